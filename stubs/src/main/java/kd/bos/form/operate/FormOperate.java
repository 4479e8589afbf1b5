/*
 * Stand-in for the host platform: an operation a form or list runs; a list refreshes its rows after it unless a plug-in cancels the refresh.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.IEntityOperate;

public class FormOperate extends AbstractOperate implements IEntityOperate {
    private boolean cancelRefresh;

    public FormOperate(String operateKey, String entityId, OperateOption option) {
        super(operateKey, entityId, option);
    }

    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

}
