/*
 * Stand-in for the host platform: rows were deleted from an entry.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;

    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp) {
        super(source);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
