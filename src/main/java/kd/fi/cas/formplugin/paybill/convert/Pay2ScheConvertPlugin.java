/*
 * Fills in the bills produced by a conversion whose source rows carry cas_paybill ids.
 * afterConvert links each target to the id of its first source row and loads all of those payment
 * bills in one query. It then resolves source bill numbers through getSrcIdNumMap and sets dates,
 * status, amounts, settlement, account and channel fields on each target. getSrcIdNumMap must run
 * before the per-target loop, because it may write sourcebillid onto targets and the loop reads
 * that field back. A target whose payment bill the query does not return is left unchanged.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.util.PsdUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class Pay2ScheConvertPlugin extends AbstractConvertPlugIn {
    /**
     * When the settlement type of applysettletype equals this code, the payment bill's
     * settletnumber is copied to lcarrivalno; the same code is also in DRAFT_TYPE_LIST, so such a
     * type lands in draftsettletype.
     */
    private static final String SETTLE_TYPE_ARRIVAL = "7";
    /**
     * Settlement type codes that go to draftsettletype instead of settletype.
     */
    private static final Set<String> DRAFT_TYPE_LIST = Stream.of("2", "5", "6", "7", "16").collect(Collectors.toSet());
    /**
     * QueryServiceHelper.query returns only these columns, so every key later read from a payment
     * bill row must be listed here.
     */
    private static final String PAYBILL_SELECT_FIELDS = "id,sourcebillid,sourcebilltype,expectdate,bizdate,createtime,settletnumber,businesstype,institutioncode,institutionname";

    @Override
    public void afterConvert(AfterConvertEventArgs args) {
        super.afterConvert(args);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = args.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        Set<Object> payBillIds = new HashSet<>(16);
        // Keyed by the target DynamicObject instance; the later loops look it up with the same
        // instances taken from billDataEntitys.
        Map<DynamicObject, Object> tragetToSrcIdMap = new HashMap<>(16);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row's id is used, so a target built from several payment bills
            // is linked to the first one alone.
            Object id = ((DynamicProperty) args.getFldProperties().get("id")).getValue(srcData.get(0));
            payBillIds.add(id);
            tragetToSrcIdMap.put(billDataEntity.getDataEntity(), id);
        }

        Map<Object, DynamicObject> payBillMap = new HashMap<>();
        // One query for all ids; an id with no matching row gets no map entry, and its target is
        // skipped later.
        DynamicObjectCollection payBillDs = QueryServiceHelper.query("cas_paybill", PAYBILL_SELECT_FIELDS,
                new QFilter("id", "in", payBillIds).toArray());
        for (DynamicObject payBill : payBillDs) {
            payBillMap.put(payBill.get("id"), payBill);
        }

        // 将源单按类型分组，同类型的源单调一次接口查询源单编号，减少查询次数
        Map<Long,String> srcIdNumMap = getSrcIdNumMap(billDataEntitys, tragetToSrcIdMap, payBillMap);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            Object payBillId = tragetToSrcIdMap.get(targetBill);
            DynamicObject payBillDO = payBillMap.get(payBillId);
            if (payBillDO != null) {
                // Read after getSrcIdNumMap, so this sees the payment bill's sourcebillid when the
                // target had none or 0.
                Long sourceBillId = targetBill.getLong("sourcebillid");
                String sourceBillType = payBillDO.getString("sourcebilltype");
                // This is the same test getSrcIdNumMap uses for grouping, so the id was queried;
                // if its entity had no such row the number set is null.
                if (!CasHelper.isEmpty(sourceBillId) && !CasHelper.isEmpty(sourceBillType)) {
                    String billno = srcIdNumMap.get(sourceBillId);
                    // 设置源单编号
                    targetBill.set("sourcebillnumber", billno);
                }

                // expectdate is filled only when the payment bill has none, falling back from
                // bizdate to createtime to the current time.
                if (payBillDO.get("expectdate") == null) {
                    Object srcBizDate = payBillDO.get("bizdate");
                    if (srcBizDate == null) {
                        srcBizDate = payBillDO.get("createtime");
                    }
                    if (srcBizDate == null) {
                        srcBizDate = new Date();
                    }
                    targetBill.set("expectdate", srcBizDate);
                }
                //设置状态已审核
                targetBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                // Both balances start at the full applied amount; for example, applyamt 1000 gives
                // balanceamt 1000 and waitpayamt 1000.
                targetBill.set("balanceamt", targetBill.getBigDecimal("applyamt"));
                targetBill.set("waitpayamt", targetBill.getBigDecimal("applyamt"));
                DynamicObject applysettletype = targetBill.getDynamicObject("applysettletype");
                if (EmptyUtil.isNoEmpty(applysettletype)) {
                    //识别支付结算方式，给结算信息赋值
                    String settlementtype = applysettletype.getString("settlementtype");
                    // For example, code "5" goes to draftsettletype and "1" goes to settletype;
                    // only one of the two fields is set.
                    if (DRAFT_TYPE_LIST.contains(settlementtype)) {
                        targetBill.set("draftsettletype", applysettletype);
                    } else {
                        targetBill.set("settletype", applysettletype);
                    }
                    // 识别出来结算类型，然后根据结算类型找到账号类型
                    if (SettleMentTypeEnum.MONEY.getValue().equals(applysettletype.getString("settlementtype"))) {
                        targetBill.set("acctbanktype", "cas_accountcash");
                    } else {
                        targetBill.set("acctbanktype", "bd_accountbanks");
                        targetBill.set("acctbank", targetBill.getDynamicObject("applyacctbank"));
                    }
                    if(SETTLE_TYPE_ARRIVAL.equals(settlementtype)){
                        targetBill.set("lcarrivalno", payBillDO.getString("settletnumber"));
                    }
                }
                // 支付渠道层转化过来支付渠道的值
                targetBill.set("paymentchannel", targetBill.get("applypaychannel"));
                // 商票支付渠道
                targetBill.set("draftpaychannel", targetBill.get("applypaychannel"));
                // Links the target back to the payment bill's own id when PsdUtils.isEntrust
                // accepts that bill.
                if(PsdUtils.isEntrust(payBillDO)){
                    targetBill.set("entrustpayid",payBillDO.getLong("id"));
                }
                // The institution fields are copied only for the WALLETUP business type.
                if(StringUtils.equals(PayBusinessTypeEnum.WALLETUP.getValue(),payBillDO.getString("businesstype"))){
                    targetBill.set("institutioncode",payBillDO.getString("institutioncode"));
                    targetBill.set("institutionname",payBillDO.getString("institutionname"));
                }
            }
        }
    }

    /**
     * Groups the targets' source bill ids by the payment bill's sourcebilltype and queries each
     * type's entity once for id and billno, returning billno by id. As a side effect it writes
     * sourcebillid onto targets that lacked it.
     */
    private static Map<Long, String> getSrcIdNumMap(ExtendedDataEntity[] billDataEntitys, Map<DynamicObject, Object> tragetToSrcIdMap, Map<Object, DynamicObject> payBillMap) {
        // 将源单按类型分组，同类型的源单调一次接口查询源单编号，减少查询次数；

        Map<String,Set<Long>> payBillSrcMap = new HashMap<>();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            Object payBillId = tragetToSrcIdMap.get(targetBill);
            DynamicObject payBillDO = payBillMap.get(payBillId);
            if (payBillDO != null) {
                Long sourceBillId = targetBill.getLong("sourcebillid");
                boolean resetSourceBill = false;
                // A null or 0 id counts as missing and is replaced by the payment bill's
                // sourcebillid.
                if (sourceBillId == null || sourceBillId.equals(0L)) {
                    sourceBillId = payBillDO.getLong("sourcebillid");
                    resetSourceBill = true;
                }
                String sourceBillType = payBillDO.getString("sourcebilltype");
                if (!CasHelper.isEmpty(sourceBillId) && !CasHelper.isEmpty(sourceBillType)) {
                    if (resetSourceBill) {
                        targetBill.set("sourcebillid", sourceBillId);
                    }
                    // The set removes duplicates, so a source bill shared by several targets is
                    // queried once.
                    Set<Long> srcIds = payBillSrcMap.computeIfAbsent(sourceBillType, o-> new HashSet<>());
                    srcIds.add(sourceBillId);
                }
            }
        }

        Map<Long, String> srcIdNumMap = new HashMap<>();
        for (Map.Entry<String, Set<Long>> payBillSrc : payBillSrcMap.entrySet()) {
            // 接口查询
            try(DataSet srcDs = QueryServiceHelper.queryDataSet(payBillSrc.getKey(), payBillSrc.getKey(), "id,billno",
                    new QFilter("id", "in", payBillSrc.getValue()).toArray(), null, -1)) {
                srcDs.forEach(row-> {
                    String s = srcIdNumMap.put(row.getLong("id"), row.getString("billno"));
                });
            }
        }
        // Ids whose entity returned no row are absent from the result.
        return srcIdNumMap;
    }


}
