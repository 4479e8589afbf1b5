/*
 * Stand-in for the host platform: listens to hyperlink clicks in a grid.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
