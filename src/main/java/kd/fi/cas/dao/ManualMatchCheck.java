package kd.fi.cas.dao;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Outcome of checking a hand match on the matching workbench: whether the check failed, the
 * selected transaction details and, per business-bill list, the selected bills with their
 * unmatched amounts and the matching direction.
 */
public class ManualMatchCheck {
    private boolean checkFail;
    private Map<String, Integer> bizBillIdMap;
    private ListSelectedRowCollection detailSelectedRows;
    private String bizBillListKey;
    private DynamicObjectCollection bizBills;
    private DynamicObjectCollection transDetails;
    private Map<String, BigDecimal> idToUnMatchAmtMap;
    private BigDecimal transDetailAmtSum = BigDecimal.ZERO;
    private boolean recFlag;
    private boolean entrySelected;
    private String direction;
    private String receredWay;

    public ManualMatchCheck(boolean checkFail) {
        this.checkFail = checkFail;
    }

    public boolean isCheckFail() {
        return checkFail;
    }

    public void setCheckFail(boolean checkFail) {
        this.checkFail = checkFail;
    }

    /** Selected row count by business-bill list key. */
    public Map<String, Integer> getBizBillIdMap() {
        return bizBillIdMap;
    }

    public void setBizBillIdMap(Map<String, Integer> bizBillIdMap) {
        this.bizBillIdMap = bizBillIdMap;
    }

    public ListSelectedRowCollection getDetailSelectedRows() {
        return detailSelectedRows;
    }

    public void setDetailSelectedRows(ListSelectedRowCollection detailSelectedRows) {
        this.detailSelectedRows = detailSelectedRows;
    }

    public String getBizBillListKey() {
        return bizBillListKey;
    }

    public void setBizBillListKey(String bizBillListKey) {
        this.bizBillListKey = bizBillListKey;
    }

    public DynamicObjectCollection getBizBills() {
        return bizBills;
    }

    public void setBizBills(DynamicObjectCollection bizBills) {
        this.bizBills = bizBills;
    }

    public DynamicObjectCollection getTransDetails() {
        return transDetails;
    }

    public void setTransDetails(DynamicObjectCollection transDetails) {
        this.transDetails = transDetails;
    }

    /** Unmatched amount by bill id, or by "billId,entryId" for entry rows. */
    public Map<String, BigDecimal> getIdToUnMatchAmtMap() {
        return idToUnMatchAmtMap;
    }

    public void setIdToUnMatchAmtMap(Map<String, BigDecimal> idToUnMatchAmtMap) {
        this.idToUnMatchAmtMap = idToUnMatchAmtMap;
    }

    public BigDecimal getTransDetailAmtSum() {
        return transDetailAmtSum;
    }

    public void setTransDetailAmtSum(BigDecimal transDetailAmtSum) {
        this.transDetailAmtSum = transDetailAmtSum;
    }

    public boolean isRecFlag() {
        return recFlag;
    }

    public void setRecFlag(boolean recFlag) {
        this.recFlag = recFlag;
    }

    public boolean isEntrySelected() {
        return entrySelected;
    }

    public void setEntrySelected(boolean entrySelected) {
        this.entrySelected = entrySelected;
    }

    /** "rec" or "pay". */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /** How the match is recorded on the details, a ReceredWayEnum value. */
    public void setReceredWay(String receredWay) {
        this.receredWay = receredWay;
    }
}
