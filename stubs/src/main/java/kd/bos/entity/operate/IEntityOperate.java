/*
 * Stand-in for the host platform: an operation on an entity's records as its plug-ins see it.
 */
package kd.bos.entity.operate;

public interface IEntityOperate {
    void setCancelRefresh(boolean cancelRefresh);
}
