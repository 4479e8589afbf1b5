package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Look-ups around receipt bills: whether a receivable draft is already received on a receipt
 * bill, and which supplier of an organisation stands for another organisation.
 */
public class RecBillHepler {

    /** Whether a receipt bill already holds the given receivable draft. */
    public static boolean existsRecBill(long draftId) {
        return QueryServiceHelper.exists("cas_recbill", new QFilter[]{new QFilter("draftbill.fbasedataid.id", "=", draftId)});
    }

    /**
     * The supplier usable by the organisation whose name is the given name (the counterpart of
     * another organisation of the group), or null when there is none.
     */
    public static DynamicObject matchByName(Long orgId, String name) {
        if (orgId == null || name == null || name.trim().isEmpty()) {
            return null;
        }
        DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgId,
                new QFilter("name", "=", name.trim()), "id,number,name");
        return suppliers == null || suppliers.isEmpty() ? null : suppliers.get(0);
    }
}
