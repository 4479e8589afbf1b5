/*
 * Stand-in for the host platform: a form is about to close.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
