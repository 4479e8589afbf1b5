package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Values of multi-select base data fields: a collection of rows that each hold one picked record
 * in fbasedataid.
 */
public class MultiBaseDataHelper {

    /** A new value for the multi-select field of the data entity holding the given records, in order. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String field, DynamicObject[] records) {
        DynamicObjectCollection current = dataEntity.getDynamicObjectCollection(field);
        DynamicObjectCollection value = new DynamicObjectCollection(current.getDynamicObjectType(), dataEntity);
        if (records == null) {
            return value;
        }
        for (DynamicObject record : records) {
            if (record == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(current.getDynamicObjectType());
            row.set("fbasedataid", record);
            if (row.containsProperty("fbasedataid_id")) {
                row.set("fbasedataid_id", record.getPkValue());
            }
            value.add(row);
        }
        return value;
    }
}
