/*
 * Stand-in for the host platform: opens a bill form, new or on a saved record; its bill status follows from that unless set.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private Object billTypeId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The status the bill opens in, as set, else: new when there is no record, else as the form status says (edit by default). */
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        if (pkId == null || OperationStatus.ADDNEW == getStatus()) {
            return BillOperationStatus.ADDNEW;
        }
        return OperationStatus.VIEW == getStatus() ? BillOperationStatus.VIEW : BillOperationStatus.EDIT;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The bill type (bos_billtype id) a new bill is of: its billtype field starts with it; null for none. */
    public Object getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Object billTypeId) {
        this.billTypeId = billTypeId;
    }

    /** The parameter the bill form opens with. */
    public FormShowParameter getShowParameter() {
        return this;
    }
}
