/*
 * Stand-in for the host platform: the data model behind a form: the bill head, its entries (and entries of entry rows), the current rows, and whether the data changed since the form opened.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a field of a row of a sub-entry, under the given row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** The row at this index of an entry, or null when there is none. */
    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    /** Inserts count new rows after the given row and returns their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    /** Appends one row per row of the setter, its fields set to the setter's values; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    boolean getDataChanged();

    Object getContextVariable(String key);
}
