/*
 * Stand-in for the host platform: an operation invoked on a form or list, the source of the operation events; it carries the options the operation runs with.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
    private final String operateKey;
    private final String entityId;
    private final OperateOption option;

    public AbstractOperate(String operateKey, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
