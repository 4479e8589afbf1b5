/*
 * Replacement for the bank module's matching service: records matches of transaction details
 * with business bills (or with other details). For each pair it marks the detail matched
 * (receredtype "1", receredway the matching way), takes the matched amount off the bill's
 * unmatched amount on the pair's side (for an exchange bill the buy or sell side, else the
 * direction given, else the detail's side: receipt or payment) and off the matched entry's
 * entryunmatchamount, sets the match flags of the bill (and of the exchange side and the entry:
 * "1" when nothing is left unmatched, else "2"), links the bill to the detail in the bill tracker
 * and writes a bei_matchrecord under the pair's operation number. A difference match, which pairs
 * every detail with every bill row, takes each row's amount off once.
 */
package kd.bos.servicehelper.dispatch.tmc.bei;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

public class AutoMatchHelperService {
    static final String DETAIL = "bei_transdetail";

    /**
     * Business bills by kind: kind, entity, then currency, account and unmatched amount fields of
     * the receipt side, then those of the payment side.
     */
    static final String[][] BILLS = {
        {"rec", "cas_recbill", "currency", "accountbank", "unmatchamountrec", "currency", "accountbank", "unmatchamountpay"},
        {"pay", "cas_paybill", "dpcurrency", "payeracctbank", "unmatchamountrec", "dpcurrency", "payeracctbank", "unmatchamountpay"},
        {"agentpay", "cas_agentpaybill", "dpcurrency", "payeracctbank", "unmatchamount", "dpcurrency", "payeracctbank", "unmatchamount"},
        {"transup", "fca_transupbill", "currency", "accountbank", "unmatchamount", "currency", "accountbank", "unmatchamount"},
        {"transdown", "fca_transdownbill", "currency", "accountbank", "unmatchamount", "currency", "accountbank", "unmatchamount"},
        {"transhandle", "ifm_transhandlebill", "currency", "payeracctbank", "unmatchamountpay", "currency", "payeracctbank", "unmatchamountpay"},
        {"exchange", "cas_exchangebill", "buyingcurrency", "buyingaccount", "buyunmatchamount", "sellingcurrency", "sellingaccount", "sellunmatchamount"}};

    public void excute(List<AutoMatchInfoParam> params, String receredWay, Object matchRule, boolean manual, Set<Object> autoConfirmBillIds) {
        Set<String> taken = new HashSet<>();
        for (AutoMatchInfoParam param : params) {
            // a difference match pairs every detail with every bill row, each pair carrying the row's whole amount
            boolean takeOff = !"differmatch".equals(receredWay) || taken.add(param.getBillType() + "#" + param.getBillId() + "#"
                    + param.getBillEntryId() + "#" + param.getTDataEntityType() + "#" + param.getTraceType());
            record(param, receredWay, autoConfirmBillIds != null && autoConfirmBillIds.contains(param.getBillId()), takeOff);
        }
    }

    static void record(AutoMatchInfoParam p, String receredWay, boolean autoConfirm) {
        record(p, receredWay, autoConfirm, true);
    }

    private static void record(AutoMatchInfoParam p, String receredWay, boolean autoConfirm, boolean takeOff) {
        String detailEntity = EntityMetadataCache.exists(p.getTDataEntityType()) ? p.getTDataEntityType() : DETAIL;
        boolean detailFound = markDetail(detailEntity, p.getTBillId(), receredWay);
        if (DETAIL.equals(p.getBillType())) {
            markDetail(DETAIL, p.getBillId(), receredWay);
        } else if (EntityMetadataCache.exists(p.getBillType())) {
            boolean rec = "buy".equals(p.getTraceType()) || !"sell".equals(p.getTraceType())
                    && ("rec".equals(p.getDirection()) || !"pay".equals(p.getDirection()) && "bei_intelrec".equals(p.getTDataEntityType()));
            if (takeOff) {
                takeOff(p.getBillType(), p.getBillId(), p.getBillEntryId(), rec, p.getAmount());
            }
            if (detailFound) {
                BFTrackerServiceHelper.saveLink(p.getBillType(), p.getBillId(), DETAIL, p.getTBillId());
            }
        }
        DynamicObject match = BusinessDataServiceHelper.newDynamicObject("bei_matchrecord");
        match.set("opnumber", p.getOpNumber());
        match.set("receredway", receredWay);
        match.set("detailentity", detailEntity);
        match.set("detailid", p.getTBillId());
        match.set("detailbillno", p.getTBillNo());
        match.set("billtype", p.getBillType());
        match.set("billid", p.getBillId());
        match.set("billentryid", p.getBillEntryId() == null ? 0L : p.getBillEntryId());
        match.set("billno", p.getBillNo());
        match.set("tracetype", p.getTraceType());
        match.set("amount", p.getAmount());
        match.set("autoconfirm", autoConfirm);
        SaveServiceHelper.save(new DynamicObject[]{match});
    }

    /** The bill kind row whose column (0 kind, 1 entity) holds the value, or null. */
    static String[] kind(int column, String value) {
        for (String[] kind : BILLS) {
            if (kind[column].equals(value)) {
                return kind;
            }
        }
        return null;
    }

    /** Marks a transaction detail matched; false when there is no such detail. */
    private static boolean markDetail(String entity, Long id, String receredWay) {
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(id, entity);
        if (detail == null) {
            return false;
        }
        setIfPresent(detail, "receredtype", "1");
        setIfPresent(detail, "receredway", receredWay);
        SaveServiceHelper.save(new DynamicObject[]{detail});
        return true;
    }

    private static void takeOff(String entity, Long billId, Long entryId, boolean rec, BigDecimal amount) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null || amount == null) {
            return;
        }
        String[] kind = kind(1, entity);
        String field = kind == null ? "unmatchamount" : kind[rec ? 4 : 7];
        String otherField = kind == null ? field : kind[rec ? 7 : 4];
        if (bill.containsProperty(field) && bill.containsProperty(otherField)) {
            bill.set(field, bill.getBigDecimal(field).subtract(amount));
            setIfPresent(bill, rec ? "buymatchflag" : "sellmatchflag", flag(bill.getBigDecimal(field)));
            setIfPresent(bill, "matchflag", flag(bill.getBigDecimal(field).abs().add(bill.getBigDecimal(otherField).abs())));
        }
        if (entryId != null && entryId != 0L) {
            for (EntryProp entry : ((MainEntityType) bill.getDataEntityType()).getEntries()) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                    if (entryId.equals(row.getPkValue()) && row.containsProperty("entryunmatchamount")) {
                        row.set("entryunmatchamount", row.getBigDecimal("entryunmatchamount").subtract(amount));
                        if (row.containsProperty("entrymatchamount")) {
                            row.set("entrymatchamount", row.getBigDecimal("entrymatchamount").add(amount));
                        }
                        setIfPresent(row, "entrymatchflag", flag(row.getBigDecimal("entryunmatchamount")));
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** The match flag of what is left unmatched: "1" matched when nothing is left, else "2" partly matched. */
    private static String flag(BigDecimal left) {
        return left.signum() == 0 ? "1" : "2";
    }

    private static void setIfPresent(DynamicObject obj, String field, Object value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
    }
}
