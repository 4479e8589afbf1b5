/*
 * Stand-in for the host platform: an operation invoked on a form or list, the source of the operation events.
 */
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    private final String entityId;

    public AbstractOperate(String operateKey, String entityId) {
        this.operateKey = operateKey;
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }
}
