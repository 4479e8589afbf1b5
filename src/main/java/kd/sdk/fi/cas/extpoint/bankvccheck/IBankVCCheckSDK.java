package kd.sdk.fi.cas.extpoint.bankvccheck;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Extension point of the bank reconciliation list: lets an extension add its own columns to the
 * list rows. Every method has a default that leaves the list as it is, so an extension overrides
 * only what it needs.
 */
public interface IBankVCCheckSDK {

    /** Fills the extension's columns of the rows of one page read for the period. */
    default void fillRowWithSDKValue(DynamicObjectCollection rows, Date beginDate, Date endDate, String pageId) {
    }

    /** Fills the extension's columns of one row from the values collected by getDataSetWithSDKColumn, by row id. */
    default void fillRowWithSDKValue(DynamicObject row, Map<Long, Object[]> sdkColumnValues, String pageId) {
    }

    /** Names of the columns the extension supplies. */
    default Set<String> getSDKColumnKey() {
        return Collections.emptySet();
    }

    /**
     * Gives the list's data set with the extension's columns added, and may record their values by
     * row id in sdkColumnValues.
     */
    default DataSet getDataSetWithSDKColumn(DataSet dataSet, Map<Long, Object[]> sdkColumnValues, Date beginDate,
            Date endDate, String pageId) {
        return dataSet;
    }

    /** The fields the list computes itself, given the list's own; the extension may add to them. */
    default String[] getDynamicFieldKeys(String[] dynamicFields) {
        return dynamicFields;
    }
}
