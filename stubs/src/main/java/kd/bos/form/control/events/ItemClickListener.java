/*
 * Stand-in for the host platform: listens to the items of a toolbar; beforeItemClick may cancel the click.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    void itemClick(ItemClickEvent evt);
}
