/*
 * Stand-in for the host platform: one row of a list as a selection: the record's id and bill number, and for a list that shows entry rows, the entry and its row id; also the record's main organisation and name.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String billNo;
    private String name;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntry(String entryEntityKey, Object entryPrimaryKeyValue) {
        this.entryEntityKey = entryEntityKey;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
