package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The receivable drafts ("cdm_receivablebill") a receipt bill is received with.
 */
public class RecDraftHelper {

    /**
     * The receipt bills among the given ones that hold drafts. A bill without drafts whose
     * settlement number is the number of an audited receivable draft gets that draft filled in;
     * with save set the filled bills are saved.
     */
    public static List<DynamicObject> fillDraft(Object[] recBillIds, boolean save) {
        List<DynamicObject> withDrafts = new ArrayList<>();
        if (recBillIds == null || recBillIds.length == 0) {
            return withDrafts;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,settletnumber,draftbill",
                new QFilter[]{new QFilter("id", "in", recBillIds)});
        List<DynamicObject> filled = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection drafts = bill.getDynamicObjectCollection("draftbill");
            String settleNumber = bill.getString("settletnumber");
            if (drafts.isEmpty() && settleNumber != null && !settleNumber.trim().isEmpty()) {
                DynamicObject draft = BusinessDataServiceHelper.loadSingle("cdm_receivablebill", "id,draftbillno",
                        new QFilter[]{new QFilter("draftbillno", "=", settleNumber.trim()), new QFilter("billstatus", "=", "C")});
                if (draft != null) {
                    drafts.addNew().set("fbasedataid", draft);
                    filled.add(bill);
                }
            }
            if (!drafts.isEmpty()) {
                withDrafts.add(bill);
            }
        }
        if (save && !filled.isEmpty()) {
            SaveServiceHelper.save(filled.toArray(new DynamicObject[0]));
        }
        return withDrafts;
    }
}
