/*
 * Stand-in for the host platform: one node of a report's tree; nodes are handed over as a flat list
 * where each node names its parent (a root has none).
 */
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return id + "(" + text + ")";
    }
}
