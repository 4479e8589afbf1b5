/*
 * Stand-in for the host platform: hears a list control's setFilter event before each query of its rows.
 */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
