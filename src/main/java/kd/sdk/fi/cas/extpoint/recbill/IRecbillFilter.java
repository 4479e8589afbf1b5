package kd.sdk.fi.cas.extpoint.recbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListFilterParameter;

/**
 * Extension point of the receipt bill: lets an extension add conditions to the list a core bill
 * is picked from.
 */
public interface IRecbillFilter {

    void setIFilters(ListFilterParameter listFilterParameter, DynamicObject recBill);
}
