package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.param.RecPayRuleParam;

/**
 * Helpers of claims: finds the payer of a claimed bank receipt, or the payee of a claimed payment,
 * among the base data the organisation may use, by the counterparty name the bank gave; and the
 * notices a merged claim notice (cas_claimcenterbill) was made of.
 */
public class RecClaimHelper {
    private static final String NOTICE_ENTITY = "cas_claimcenterbill";
    /** Field of a notice holding the notice it was merged into. */
    private static final String MERGE_PARENT = "mergeparent";
    private static final String NOTICE_FIELDS = "id,tradedetailno,detailid,bankdetailno,accountbank,bank,tradetime,reamount,"
            + "payamount,oppunit,oppbanknumber,oppbank,datasource,description,sourceid,draftbilltype,draftbillexpiredate,drawername";
    private static final AsstActTypeEnum[] PAYER_TYPES = {AsstActTypeEnum.CUSTOMER, AsstActTypeEnum.SUPPLIER,
            AsstActTypeEnum.EMPLOYEE, AsstActTypeEnum.COMPANY};
    private static final AsstActTypeEnum[] PAYEE_TYPES = {AsstActTypeEnum.SUPPLIER, AsstActTypeEnum.CUSTOMER,
            AsstActTypeEnum.EMPLOYEE, AsstActTypeEnum.COMPANY};

    /**
     * Completes the payer: a payer type given by the rule is kept and only the record is looked up
     * in it; without a type the customers, suppliers, employees and companies are searched in
     * that order. A name that fits no single record makes the payer "other" with that name.
     */
    public static void matchInfo(RecPayRuleParam param) {
        Object[] party = match(param.getPayerType(), param.getPayer(), param, PAYER_TYPES);
        param.setPayerType(party[0]);
        param.setPayer(party[1]);
    }

    /** Completes the payee the same way, searching suppliers first. */
    public static void matchPayeeInfo(RecPayRuleParam param) {
        Object[] party = match(param.getPayeeType(), param.getPayee(), param, PAYEE_TYPES);
        param.setPayeeType(party[0]);
        param.setPayee(party[1]);
    }

    /** The party type and party (record id, or name for "other") found. */
    private static Object[] match(Object type, Object party, RecPayRuleParam param, AsstActTypeEnum[] searchOrder) {
        String name = param.getName() == null ? null : param.getName().toString().trim();
        String typeText = type == null ? "" : type.toString();
        boolean other = AsstActTypeEnum.OTHER.getValue().equals(typeText);
        if (isEmpty(party) && !other && name != null && !name.isEmpty()) {
            if (!typeText.isEmpty()) {
                Object id = findByName(typeText, param.getOrg(), name);
                if (id != null) {
                    return new Object[]{typeText, id};
                }
            } else {
                for (AsstActTypeEnum candidate : searchOrder) {
                    Object id = findByName(candidate.getValue(), param.getOrg(), name);
                    if (id != null) {
                        return new Object[]{candidate.getValue(), id};
                    }
                }
            }
            other = true;
        }
        if (other) {
            return new Object[]{AsstActTypeEnum.OTHER.getValue(), isEmpty(party) ? name : party};
        }
        return new Object[]{type, party};
    }

    /** The id of the one record of the entity with that name the organisation may use; null when none or several. */
    private static Object findByName(String entityId, long orgId, String name) {
        DynamicObjectCollection rows = BaseDataServiceHelper.queryBaseData(entityId, orgId, new QFilter("name", "=", name), "id");
        return rows.size() == 1 ? rows.get(0).get("id") : null;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty() || "0".equals(value.toString());
    }

    /**
     * The notices a claim notice was merged from, followed down through notices that were merged
     * themselves; a notice that was not merged from others gives itself.
     */
    public static List<DynamicObject> getAllChildNoticeBill(Object noticeId) {
        List<DynamicObject> leaves = new ArrayList<>();
        DynamicObject[] children = BusinessDataServiceHelper.load(NOTICE_ENTITY, NOTICE_FIELDS,
                new QFilter[]{new QFilter(MERGE_PARENT, "=", noticeId)});
        if (children.length == 0) {
            DynamicObject self = BusinessDataServiceHelper.loadSingle(noticeId, NOTICE_ENTITY, NOTICE_FIELDS);
            if (self != null) {
                leaves.add(self);
            }
            return leaves;
        }
        for (DynamicObject child : children) {
            leaves.addAll(getAllChildNoticeBill(child.getPkValue()));
        }
        return leaves;
    }
}
