/*
 * Stand-in for the host platform: listens to clicks on a control; beforeClick may cancel the click.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
