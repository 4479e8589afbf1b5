package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * Commercial drafts used to settle cash bills: receivable drafts (cdm_receivablebill, rptype
 * receivebill) and payable drafts (cdm_payablebill), seen together through cdm_draftbillf7. A
 * cash bill uses a draft through its draftbill field or its cas_draftinfo rows (draftbillinfo).
 */
public class DraftHelper {

    private static final String DRAFT_VIEW = "cdm_draftbillf7";

    /**
     * The newest available amount of each draft of the rows: rows of drafts (kind "draft", the
     * draft's id in id) or rows of a multi-select draft field (the draft in fbasedataid).
     */
    public static Map<Long, BigDecimal> getNewestAvailamountMap(DynamicObjectCollection rows, String kind) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            if ("draft".equals(kind)) {
                ids.add(row.getLong("id"));
            } else {
                DynamicObject draft = row.getDynamicObject("fbasedataid");
                if (draft != null) {
                    ids.add(Long.valueOf(String.valueOf(draft.getPkValue())));
                }
            }
        }
        Map<Long, BigDecimal> amounts = new HashMap<>();
        if (ids.isEmpty()) {
            return amounts;
        }
        for (DynamicObject draft : QueryServiceHelper.query(DRAFT_VIEW, "id,availableamount", new QFilter[]{new QFilter("id", "in", ids)})) {
            amounts.put(draft.getLong("id"), draft.getBigDecimal("availableamount"));
        }
        return amounts;
    }

    /**
     * The draft types (cdm_draftbilltype) that settle with the settlement type: those linked to it
     * (settlementtype) or those of its kind (billtype).
     */
    public static List<Object> getBillTypeIdList(Object settleTypeId, String settlementKind) {
        List<Object> ids = new ArrayList<>();
        QFilter filter = new QFilter("settlementtype", "=", settleTypeId).or(new QFilter("billtype", "=", settlementKind));
        for (DynamicObject type : QueryServiceHelper.query("cdm_draftbilltype", "id", new QFilter[]{filter})) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }

    /** The drafts of the entity meeting the filter that a payment bill already uses. */
    public static Set<Long> getReleatedCasPayBill(QFilter draftFilter, String draftEntity) {
        Set<Long> drafts = draftIds(draftEntity, draftFilter);
        Set<Long> used = usedBy("cas_paybill", drafts, true);
        drafts.retainAll(used);
        return drafts;
    }

    /** The drafts of the entity meeting the filter that a receipt or payment bill already uses. */
    public static Set<Long> getReleatedRecPayBill(QFilter draftFilter, String draftEntity) {
        Set<Long> drafts = draftIds(draftEntity, draftFilter);
        Set<Long> used = usedBy("cas_paybill", drafts, true);
        used.addAll(usedBy("cas_recbill", drafts, false));
        drafts.retainAll(used);
        return drafts;
    }

    /**
     * The message naming the receivable drafts that came from outside the cash module and were
     * never received on a receipt bill, so they cannot pay yet; empty when there are none.
     */
    public static String getNeedPreRecButNotRec(DynamicObject[] drafts) {
        Set<Long> candidates = new LinkedHashSet<>();
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject draft : drafts) {
            boolean receivable = "receivebill".equals(draft.getString("rptype"));
            boolean fromCash = draft.containsProperty("source") && "cas".equals(draft.getString("source"));
            if (receivable && !fromCash) {
                long id = Long.parseLong(String.valueOf(draft.getPkValue()));
                candidates.add(id);
                numbers.put(id, draft.containsProperty("draftbillno") ? draft.getString("draftbillno") : String.valueOf(id));
            }
        }
        candidates.removeAll(usedBy("cas_recbill", candidates, false));
        if (candidates.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (Long id : candidates) {
            names.add(numbers.get(id));
        }
        return String.format(ResManager.loadKDString("票据“%s”尚未收票登记，请先通过收款单收票。", "DraftHelper_0",
                "fi-cas-helper", new Object[0]), String.join(",", names));
    }

    /** The drafts the endorsement trades transfer (entrys.draftbill). */
    public static Set<Long> getCorrectEndorseTRadeDraftId(DynamicObject[] tradeBills) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject trade : tradeBills) {
            for (DynamicObject row : trade.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = row.getDynamicObject("draftbill");
                if (draft != null) {
                    ids.add(Long.valueOf(String.valueOf(draft.getPkValue())));
                }
            }
        }
        return ids;
    }

    /**
     * For a promissory-note settlement, the draft picker takes one note at a time and is told to
     * check that the notes are promissory notes.
     */
    public static void addCheckPromissoryEvent(BasedataEdit draftEdit, String settlementKind) {
        if (!SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementKind)) {
            return;
        }
        draftEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.setMultiSelect(false);
            parameter.setCustomParam("checkpromissory", Boolean.TRUE);
        });
    }

    private static Set<Long> draftIds(String draftEntity, QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(draftEntity, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The drafts among the ids that bills of the entity use (cas_draftinfo rows, and the draftbill field if withField). */
    private static Set<Long> usedBy(String billEntity, Set<Long> draftIds, boolean withField) {
        Set<Long> used = new LinkedHashSet<>();
        if (draftIds.isEmpty()) {
            return used;
        }
        for (DynamicObject row : QueryServiceHelper.query(billEntity, "cas_draftinfo.draftbillinfo as draft",
                new QFilter[]{new QFilter("cas_draftinfo.draftbillinfo", "in", draftIds)})) {
            used.add(row.getLong("draft"));
        }
        if (withField) {
            for (DynamicObject row : QueryServiceHelper.query(billEntity, "draftbill.fbasedataid as draft",
                    new QFilter[]{new QFilter("draftbill.fbasedataid", "in", draftIds)})) {
                used.add(row.getLong("draft"));
            }
        }
        return used;
    }
}
