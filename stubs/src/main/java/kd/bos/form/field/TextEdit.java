/*
 * Stand-in for the host platform: the edit control of a text field; clicking its button reaches the button click listeners.
 */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
