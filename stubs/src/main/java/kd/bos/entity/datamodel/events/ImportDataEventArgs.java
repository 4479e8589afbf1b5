/*
 * Stand-in for the host platform: tells a bill form's plug-ins that an import row has just been
 * written into the form's data model (the source is the form's view), so they can fill what the
 * row leaves to the form.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
