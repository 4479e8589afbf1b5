/*
 * Copies commercial-draft payment rows from the source payment application bills
 * (cas_payapplybill) into the target's cas_draftinfo entry after field mapping. Only drafts that
 * the target's draftbill field already references are copied. afterFieldMapping first gathers the
 * source ids of targets that have a non-empty draftbill, loads those application bills in one
 * call, and then passes each such target and its source's cas_draftinfo rows to handleDraftEntry.
 * Both loops apply the same emptiness check, so every target handled in the second loop had its
 * source id requested in the first.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description: 付款单商票支付信息分录转换插件
 */
public class PaymentBillDraftInfoEntryConverter extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(PaymentBillDraftInfoEntryConverter.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs args) {
        super.afterFieldMapping(args);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = args.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // The set removes duplicate ids when several targets come from the same application bill.
        Set<Object> srcIdList = new HashSet<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection draftbills = targetBill.getDynamicObjectCollection("draftbill");
            if (EmptyUtil.isEmpty(draftbills)) {
                // 商票支付信息分录没有数据则不进行处理
                continue;
            }
            // Only the first source row's id is taken, matching the lookup in the second loop.
            Object pkValue = ((DynamicProperty)args.getFldProperties().get("id")).getValue(srcRows.get(0));
            srcIdList.add(pkValue);
        }
        // Stays empty when no target has drafts; the second loop then skips every target, so the
        // empty map is never read.
        Map<Long, DynamicObject> sourceBillMap = Collections.EMPTY_MAP;
        if (EmptyUtil.isNoEmpty(srcIdList)) {
            QFilter sQF = new QFilter("id", "in", srcIdList.toArray());
            // Loads only id and the cas_draftinfo sub-fields that handleDraftEntry copies.
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(
                    "cas_payapplybill",
                    "id,cas_draftinfo.draftbillinfo, cas_draftinfo.transamount, cas_draftinfo.draftbilllogid, cas_draftinfo.paybillcurrency",
                    sQF.toArray()
            );
            if (EmptyUtil.isNoEmpty(sourceBills)) {
                // One map entry per loaded bill, keyed by its id for the lookup by source id
                // below.
                sourceBillMap = Arrays.stream(sourceBills).collect(Collectors.toMap(k->k.getLong("id"), v->v));
            }
        }

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection draftbills = targetBill.getDynamicObjectCollection("draftbill");
            if (EmptyUtil.isEmpty(draftbills) || draftbills.size() == 0) {
                // 商票支付信息分录没有数据则不进行处理
                continue;
            }
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = ((DynamicProperty)args.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject sourceBill = sourceBillMap.get(pkValue);
            DynamicObjectCollection sourceFieldRows = sourceBill.getDynamicObjectCollection("cas_draftinfo");
            handleDraftEntry(targetBill, draftbills, sourceFieldRows);
        }

    }

    /**
     * 商票支付信息分录处理
     * @param draftbills 目标单商票
     * @param sourceFieldRows 付款申请单商票支付信息分录
     */
    protected void handleDraftEntry(DynamicObject targetBill, DynamicObjectCollection draftbills, DynamicObjectCollection sourceFieldRows) {
        // Ids of the drafts selected on the target; draftbill rows with an empty fbasedataid are
        // ignored.
        Set<Long> draftBillIds = draftbills.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(sourceFieldRows) && sourceFieldRows.size() > 0) {
            for (DynamicObject sourceFieldRow : sourceFieldRows) {
                // Source rows for drafts not selected on the target are skipped; for example, with
                // drafts 11 and 12 selected and source rows for 11, 12 and 13, two entries are
                // added.
                long id = sourceFieldRow.getDynamicObject("draftbillinfo").getLong("id");
                if(!draftBillIds.contains(id)){
                    continue;
                }
                // addNew appends, so existing cas_draftinfo rows stay, and each matching source
                // row adds one entry even if a draft repeats.
                DynamicObject entry = targetBill.getDynamicObjectCollection("cas_draftinfo").addNew();
                DynamicObject draftinfo = sourceFieldRow.getDynamicObject("draftbillinfo");
                BigDecimal transamount = sourceFieldRow.getBigDecimal("transamount");
                Long draftBillLogId = sourceFieldRow.getLong("draftbilllogid");
                DynamicObject paybillcurrency = sourceFieldRow.getDynamicObject("paybillcurrency");
                entry.set("draftbillinfo", draftinfo);
                entry.set("transamount", transamount);
                entry.set("draftbilllogid", draftBillLogId);
                entry.set("paybillcurrency", paybillcurrency);
                // Every copied entry gets the same fixed srcbilltype and srcbillindex.
                entry.set("srcbilltype", "cas_paybill");
                entry.set("srcbillindex", "1");
            }
        }
    }
}
