/*
 * Stand-in for the host platform: listens to a basedata field's picker about to open.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
