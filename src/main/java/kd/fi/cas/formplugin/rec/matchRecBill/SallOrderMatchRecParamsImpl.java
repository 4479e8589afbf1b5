/*
 * Checks, performs and undoes the link between receipt bill entries (cas_recbill) and sales orders
 * or sales contracts described by SallDetailParams. The locked validation takes a per-entry mutex
 * on every selected entry ID and keeps those locks when it succeeds. match and canceMatch later
 * release the same IDs in their finally blocks, so the expected order is a locked validate call
 * followed by the matching call. A successful match validation also stages each detail as a
 * cas_salldetail row, whose amount counts against the entry's unlocked amount in later validations
 * until match deletes it. Match and cancel each save the changed bills in a new transaction, then
 * refresh journals and run the pushchgsave operation with snapshots taken before the change.
 */
package kd.fi.cas.formplugin.rec.matchRecBill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.param.SallDetailParams;
import kd.fi.cas.param.SallOrderMatchResult;
import kd.fi.cas.param.SallOrderParams;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

/**
 * 销售订单与收款单的匹配、取消匹配
 */
public class SallOrderMatchRecParamsImpl implements ISallOrderMatchRecParams {

    private static Log log = LogFactory.getLog(SallOrderMatchRecParamsImpl.class);

    /** 销售订单匹配互斥Key，禁止同一分录ID并发匹配 */
    private static final String SALL_MATCH_MUTEX_KEY = "sall_order_match";

    /**
     * 匹配方法
     */
    @Override
    public SallOrderMatchResult match(SallOrderParams sallOrderParams){

        // Expects the selected entries to be locked by an earlier locked matchValidate call,
        // because sallOrderMatch releases those locks whether it succeeds or fails.
        return sallOrderMatch(sallOrderParams);
    }

    /**
     * 取消匹配方法
     */
    @Override
    public SallOrderMatchResult canceMatch(SallOrderParams cancelMatchParams) {
        // Takes no entry locks itself, but sallCanceMatch releases them at the end, so a locked
        // canceMatchValidate call is expected to come first.
        return sallCanceMatch(cancelMatchParams);
    }

    /**
     * 匹配校验（加锁）
     */
    @Override
    public SallOrderMatchResult matchValidate(SallOrderParams sallOrderParams) {
        // When every check passes, the entry locks stay held after this returns and are freed only
        // by the following match call.
        return validateData(sallOrderParams);
    }

    /**
     * 匹配校验，不加锁
     */
    public SallOrderMatchResult matchValidateWithoutLock(SallOrderParams sallOrderParams) {
        // Which rule set runs depends only on the operate string inside the params, not on which
        // public method is called. With operate matchValidate this still stages cas_salldetail
        // rows on success; it just takes and releases no mutex.
        return validateData(sallOrderParams, false);
    }

    /**
     * 取消匹配校验，不加锁
     */
    public SallOrderMatchResult canceMatchValidateWithoutLock(SallOrderParams sallOrderParams) {
        // Runs exactly the same code as matchValidateWithoutLock; the operate value in the params
        // decides whether the match or the cancel rules apply.
        return validateData(sallOrderParams, false);
    }

    /**
     * 加锁校验数据
     */
    private SallOrderMatchResult validateData(SallOrderParams sallOrderParams) {
        // Overload that always locks; used by both locked validation entry points.
        return validateData(sallOrderParams, true);
    }

    /**
     * 校验数据，支持加锁控制
     * @param sallOrderParams 匹配参数
     * @param needLock 是否需要加锁
     */
    private SallOrderMatchResult validateData(SallOrderParams sallOrderParams, boolean needLock) {

        // Builds one result for the whole request. When locking, it first locks all entries or
        // none, then checks each detail's own amount, groups the details by bill, and hands them
        // to validateBillData. Every detail's status and message are rewritten in place, and the
        // overall status is SUCCESS only when errorList stays empty.
        SallOrderMatchResult result = new SallOrderMatchResult();

        String operateStr = sallOrderParams.getOperate();

        // Entry IDs this call actually locked; finally releases them unless validation fully
        // succeeded.
        List<String> lockedEntryIds = new ArrayList<>();
        // Set true only on full success, which tells finally to keep the locks for the following
        // match or cancel call.
        boolean lockSuccess = false;

        try {
            // One item per failure. Only its size matters: any item turns the overall result into
            // ERROR, and the texts are not returned.
            List<String> errorList = new ArrayList<>();
            //收款单ID和分录ID
            Map<Long,List<Long>> billAndEntryIdMap = new HashMap<>();
            // Distinct receipt bill IDs, so each bill is loaded once.
            Set<Long> keys = new HashSet<>();

            List<SallDetailParams> detailParamsList = sallOrderParams.getDetails();

            // 需要加锁时提前锁定分录，存在锁定失败则全部释放
            if (needLock) {
                // Lock keys are entry IDs as strings, de-duplicated because several details may
                // target the same entry; null details are skipped when building keys.
                List<String> entryIdStrList = detailParamsList.stream()
                        .filter(EmptyUtil::isNoEmpty)
                        .map(d -> String.valueOf(d.getBillEntryId()))
                        .distinct()
                        .collect(Collectors.toList());
                // Requests every lock in one batch; the returned map says, per key, whether that
                // lock was obtained.
                Map<String, Boolean> lockResult = MutexServiceHelper.batchRequestWithLostTime(entryIdStrList, "cas_recbill", SALL_MATCH_MUTEX_KEY);
                List<String> lockFailIds = new ArrayList<>();
                for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
                    if (entry.getValue()) {
                        lockedEntryIds.add(entry.getKey());
                    } else {
                        lockFailIds.add(entry.getKey());
                    }
                }
                // All-or-nothing. If even one entry is held elsewhere, the locks just obtained are
                // released and cleared so that finally does not release them a second time, and no
                // detail is checked at all.
                if (!lockFailIds.isEmpty()) {
                    if (!lockedEntryIds.isEmpty()) {
                        MutexServiceHelper.batchRelease(lockedEntryIds, "cas_recbill", SALL_MATCH_MUTEX_KEY);
                        lockedEntryIds.clear();
                    }
                    result.setStatus("ERROR");
                    result.setErrMsg(ResManager.loadKDString("收款单分录正在被其他匹配操作处理中，请稍后重试", "SallOrderMatchRecParamsImpl_16", "fi-cas-formplugin", new Object[0]));
                    return result;
                }
            }

            //遍历勾选数据,将单据ID、分录ID分别组装到keys、billAndEntryIdMap
            for (SallDetailParams detailParams : detailParamsList) {
                Long billId = detailParams.getBillId();
                Long billEntryId = detailParams.getBillEntryId();
                // Each detail's own amount must be positive; for example a matchAmt of 0 or -5 is
                // flagged here. For any operate value other than the two named ones, only
                // errorList records this failure and no message is set.
                if(detailParams.getMatchAmt().compareTo(BigDecimal.ZERO) <= 0){
                    errorList.add("money is error");
                    detailParams.setStatus("ERROR");
                    if ("matchValidate".equalsIgnoreCase(operateStr)) {
                        detailParams.setErrMsg(ResManager.loadKDString("匹配金额不能小于等于0", "SallOrderMatchRecParamsImpl_1", "fi-cas-formplugin", new Object[0]));
                    } else if("cancelMatchValidate".equalsIgnoreCase(operateStr)){
                        detailParams.setErrMsg(ResManager.loadKDString("取消匹配金额不能小于等于0", "SallOrderMatchRecParamsImpl_15", "fi-cas-formplugin", new Object[0]));
                    }
                }
                // Collects entry IDs under their bill ID; keys receives a bill ID only the first
                // time it is seen.
                if(billAndEntryIdMap.containsKey(billId)){
                    billAndEntryIdMap.get(billId).add(billEntryId);

                }else {
                    List<Long> billEntryList = new ArrayList<>();
                    billEntryList.add(billEntryId);
                    billAndEntryIdMap.put(billId,billEntryList);
                    keys.add(billId);
                }
            }

            // Runs the bill and entry rules. It also writes into the same SallDetailParams objects
            // and adds to errorList, which the status check below reads.
            List<SallDetailParams> sallDetailParamsList = validateBillData(detailParamsList, keys, billAndEntryIdMap, errorList, operateStr);
            result.setDetails(sallDetailParamsList);
            // One failed detail makes the whole result ERROR even when the others passed; the
            // per-detail statuses in the returned list show which ones failed.
            if(errorList.size() > 0){
                result.setStatus("ERROR");
                result.setErrMsg(ResManager.loadKDString("存在匹配失败数据", "SallOrderMatchRecParamsImpl_0", "fi-cas-formplugin", new Object[0]));
            }else{
                result.setStatus("SUCCESS");
                result.setErrMsg("");
                lockSuccess = true;
            }

        } catch (Exception e) {
            // Any exception, including one from the lock request, returns ERROR with no details;
            // finally still releases whatever was locked.
            log.error("e", e);
            result.setStatus("ERROR");
            result.setErrMsg("SystemException" + e.getMessage());
            result.setDetails(null);
        } finally {
            // Locks survive only a fully successful locked validation; after errors or exceptions
            // they are freed here.
            if (needLock && !lockSuccess && !lockedEntryIds.isEmpty()) {
                releaseSallMatchMutex(lockedEntryIds);
            }
        }
        return result;
    }

    /**
     * 校验单据数据
     */
    private List<SallDetailParams> validateBillData(List<SallDetailParams> detailParamsList, Set<Long> keys, Map<Long,List<Long>> billAndEntryIdMap, List<String> errorList, String operateStr) {
        //billId:detailParamsList
        Map<Long, List<SallDetailParams>> billAndDetailBenaMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillId()));
        //entryId:detailParams
        Map<Long, List<SallDetailParams>> billEntryIdAndDetailBenaListMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillEntryId()));

        // Loads each selected bill once and checks every selected entry against the rules for the
        // operate string, then applies bill-level rules to the same details. Results are written
        // back into the detail objects. The returned list is grouped by entry ID and need not
        // follow the input order. For matchValidate with no errors, passing details are also
        // staged as cas_salldetail rows.
        List<Long> BillEntryIdList = detailParamsList.stream().map(o -> o.getBillEntryId()).collect(Collectors.toList());
        //查询所有entryId对应的可匹配信息
        DynamicObject[] sallDetailObjs = BusinessDataServiceHelper.load("cas_salldetail", "id,matchamt,billentryid", new QFilter[]{new QFilter("billentryid", "in", BillEntryIdList)});
        //entryId:已存在的可匹配单据分录
        Map<Long,List<DynamicObject>> sallDetailListMap = Arrays.stream(sallDetailObjs).collect(Collectors.groupingBy(e -> e.getLong("billentryid")));


        //封装入参，所有收款单数据
        Object[] arr = keys.toArray();
        //查询入参数据的详细信息，锁定金额、未锁定金额
        DynamicObject[] billEntryDataArr = BusinessDataServiceHelper.load(arr, EntityMetadataCache.getDataEntityType("cas_recbill"));
        // Entry messages are applied per entry inside this loop, and bill messages collect in
        // stringJoiner and are applied after it.
        for (DynamicObject billData : billEntryDataArr) {

            //创建字符串累加器
            StringJoiner stringJoiner = new StringJoiner("；");
            //billAndEntryIdMap 获取billId数据分录
            List<Long> billEntryIdList = billAndEntryIdMap.get(billData.getLong("id"));
            //收款单据编号
            String billno = billData.getString("billno");
            //获取单据的分录数据
            DynamicObjectCollection billEntrys = billData.getDynamicObjectCollection("entry");
            //遍历收款单据分录
            for (DynamicObject billEntry: billEntrys) {
                // Only entries selected in this request are checked; the bill's other entries are
                // ignored.
                if(EmptyUtil.isNoEmpty(billEntryIdList) && billEntryIdList.contains(billEntry.getLong("id"))) {
                    //获取当前分录对应的勾选数据
                    List<SallDetailParams> sallDetailParams = billEntryIdAndDetailBenaListMap.get(billEntry.getLong("id"));
                    //创建字符串累加器
                    StringJoiner stringJoiner1 = new StringJoiner("；");

                    String e_corebillno = billEntry.getString("e_corebillno");
                    //未锁定金额
                    BigDecimal e_unlockamt = billEntry.getBigDecimal("e_unlockamt");
                    //核心单据类型
                    String e_corebilltype = billEntry.getString("e_corebilltype");
                    //已结算金额
                    BigDecimal e_settledamt = billEntry.getBigDecimal("e_settledamt");
                    //核心匹配标志
                    Boolean e_matchselltag = billEntry.getBoolean("e_matchselltag");
                    //选择单据总金额
                    BigDecimal amt =  sallDetailParams.stream().map(SallDetailParams::getMatchAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // amt above sums every selected detail for this entry, so two details of 200
                    // and 150 are checked together as 350.
                    int entrySeq = billEntry.getInt("seq");
                    if (operateStr.equalsIgnoreCase("matchValidate")) {//匹配
                        // Rows staged by earlier successful match validations for this entry that
                        // have not been matched or deleted yet.
                        List<DynamicObject> sallDetailList = sallDetailListMap.get(billEntry.getLong("id"));
                        BigDecimal sallDetailAmt = BigDecimal.ZERO;
                        if(CasHelper.isNotEmpty(sallDetailList)){
                            // Amount already reserved by those rows; zero when there are none.
                            sallDetailAmt =  sallDetailList.stream().map(o -> o.getBigDecimal("matchamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        }
                        // A filled core bill number means the entry is already linked, so it
                        // cannot be matched again.
                        if(EmptyUtil.isNoEmpty(e_corebillno)){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的核心单据号不为空。", "SallOrderMatchRecParamsImpl_2", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        if(EmptyUtil.isNoEmpty(e_matchselltag) && e_matchselltag){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录已经匹配了销售订单或者销售合同", "SallOrderMatchRecParamsImpl_13", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        // Zero or negative unlocked amount means the entry is already fully
                        // locked.
                        if(BigDecimal.ZERO.compareTo(e_unlockamt) >= 0){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的未锁定金额小于等于0，已经全部锁定", "SallOrderMatchRecParamsImpl_3", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        // Example: unlocked 500, selected 300, reserved 250. 300 ≤ 500 passes this
                        // test, but 250 + 300 = 550 > 500 hits the else branch. Because of the
                        // else-if, the reserved-amount test runs only when the selection alone
                        // fits.
                        if(e_unlockamt.compareTo(amt) < 0){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的匹配金额超过未锁定金额", "SallOrderMatchRecParamsImpl_4", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }else if (e_unlockamt.compareTo(sallDetailAmt.add(amt)) < 0){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的匹配金额已经超额", "SallOrderMatchRecParamsImpl_12", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                    } else if (operateStr.equalsIgnoreCase("cancelMatchValidate")) { //取消匹配
                        // Cancel rules: the entry must be linked, to a sales order or contract
                        // type, tagged, unsettled, and released in full.
                        if(EmptyUtil.isEmpty(e_corebillno)){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的核心单据号为空", "SallOrderMatchRecParamsImpl_5", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        if(!"sm_salorder".equalsIgnoreCase(e_corebilltype) && !"conm_salcontract".equalsIgnoreCase(e_corebilltype)){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的核心单据类型不为销售订单或者销售合同。", "SallOrderMatchRecParamsImpl_6", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        if(EmptyUtil.isEmpty(e_matchselltag) || !e_matchselltag){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录未匹配销售订单或者销售合同。", "SallOrderMatchRecParamsImpl_14", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        // Any settled amount, positive or negative, blocks cancellation.
                        if(BigDecimal.ZERO.compareTo(e_settledamt) != 0){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的已结算金额不为0，已经产生结算记录", "SallOrderMatchRecParamsImpl_7", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                        // The cancel amount must equal the unlocked amount exactly; unlocked 300
                        // with details totalling 200 fails.
                        if(e_unlockamt.compareTo(amt)!=0){
                            stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的未锁定金额与取消匹配金额不一致", "SallOrderMatchRecParamsImpl_8", "fi-cas-formplugin", new Object[0]), entrySeq));
                        }
                    }
                    // isEntry true also stamps the entry seq and bill number onto every detail of
                    // this entry; the entry messages are added after any message the detail
                    // already had.
                    setErrorMsgAndStatusForDetail(stringJoiner1, sallDetailParams, errorList, entrySeq, billno, true);
                }
            }
            Long billId = billData.getLong("id");
            String billStatus = billData.getString("billstatus");
            // The bill status must be exactly "D", compared without case.
            if(!"D".equalsIgnoreCase(billStatus)){
                stringJoiner.add(ResManager.loadKDString("该收款单的单据状态不是已收款", "SallOrderMatchRecParamsImpl_9", "fi-cas-formplugin", new Object[0]));
            }
            DynamicObject receivingtype = billData.getDynamicObject("receivingtype");
            // Bills whose receiving type has ispartreceivable false are rejected.
            boolean ispartreceivable = receivingtype.getBoolean("ispartreceivable");
            if(!ispartreceivable){
                stringJoiner.add(ResManager.loadKDString("该收款单的收款类型不参与应收结算。", "SallOrderMatchRecParamsImpl_11", "fi-cas-formplugin", new Object[0]));
            }
            //当分录按照单据维度汇总存在重复分录时，从勾选数据找对应的处理数据
            Set<String> sameBillEntryIdAndbillId = new HashSet<>(16);
            // Bill messages are then merged into every selected entry of this bill. The set
            // ensures each entry is handled once, because the lookup below already returns all
            // details of that entry; without it, repeated details would receive the bill message
            // more than once.
            for (SallDetailParams sallDetailParams : billAndDetailBenaMap.get(billId)) {
                String idStr = billId + "_" + sallDetailParams.getBillEntryId();
                if(sameBillEntryIdAndbillId.contains(idStr)){
                    continue;
                }else{
                    sameBillEntryIdAndbillId.add(idStr);
                }
                List<SallDetailParams> sallDetailParams1 = billEntryIdAndDetailBenaListMap.get(sallDetailParams.getBillEntryId());
                // Called with isEntry false, so the seq and bill number set in the entry pass are
                // kept. Status is recomputed from the combined message, so an entry that passed
                // its own rules still ends ERROR if its bill failed.
                setErrorMsgAndStatusForDetail(stringJoiner, sallDetailParams1, errorList, null, null, false);

            }
        }

        //获取校验后的的勾选的数据
        List<SallDetailParams> list = new ArrayList<>();
        // Every detail appears exactly once here, since each was grouped by its entry ID.
        billEntryIdAndDetailBenaListMap.forEach((key,value)->list.addAll(value));

        //匹配时校验完成暂存SallDetail
        if(operateStr.equalsIgnoreCase("matchValidate") && errorList.isEmpty()){
            // Staging happens only when the whole request passed; nothing is staged after a
            // partial failure.
            List<DynamicObject> sallDetailList = new ArrayList<>(10);
            for (SallDetailParams sallDetailParams : list) {
                // Only details marked SUCCESS by the passes above are staged.
                if("SUCCESS".equals(sallDetailParams.getStatus())){
                    DynamicObject sallDetail = new DynamicObject(MetadataServiceHelper.getDataEntityType("cas_salldetail"));
                    // salldetailid is the key that deleteSallDetail later uses to remove these
                    // rows after the match.
                    sallDetail.set("salldetailid", sallDetailParams.getSallDetailId());
                    sallDetail.set("billid", sallDetailParams.getBillId());
                    sallDetail.set("billentryid", sallDetailParams.getBillEntryId());
                    sallDetail.set("sourcebillid", sallDetailParams.getSourceBillId());
                    sallDetail.set("sourcebillentryid", sallDetailParams.getSourceBillEntryId());
                    // These matchamt values are what the reserved-amount check sums for the same
                    // billentryid in later validations.
                    sallDetail.set("matchamt", sallDetailParams.getMatchAmt());
                    sallDetailList.add(sallDetail);
                }
            }
            if(sallDetailList.size() > 0){
                SaveServiceHelper.save(sallDetailList.toArray(new DynamicObject[0]));
            }
        }


        return list;
    }

    /**
     * 封装匹配校验的结果
     * @param stringJoiner  匹配累计的错误信息
     * @param sallDetailParamList  校验数据
     * @param errorList  失败列表
     * @param entryIndex    行号
     */
    private void setErrorMsgAndStatusForDetail(StringJoiner stringJoiner,List<SallDetailParams> sallDetailParamList, List<String> errorList, Integer entryIndex, String billNo,boolean isEntry){

        // Combines each detail's existing errMsg with the accumulated messages, joined by the
        // full-width semicolon, and sets status from the result: empty means SUCCESS, otherwise
        // ERROR plus one errorList item. Because the existing message is kept, a second call adds
        // to the first; for example "A" merged with "B；C" gives "A；B；C". The joiner passed in is
        // read, not changed, so the same messages reach every detail in the list.
        for (SallDetailParams sallDetailParams : sallDetailParamList) {
            if(isEntry){
                //设置行号信息
                sallDetailParams.setBillEntryIndex(entryIndex);
                sallDetailParams.setBillno(billNo);
            }

            String errorMsg = sallDetailParams.getErrMsg();
            StringJoiner stringJoiner2 = new StringJoiner("；");
            if(EmptyUtil.isNoEmpty(errorMsg)){
                stringJoiner2.add(errorMsg);
            }
            // With no prefix or suffix set, a joiner without elements renders as an empty string,
            // which this test skips.
            if(EmptyUtil.isNoEmpty(stringJoiner.toString())) {
                stringJoiner2.merge(stringJoiner);
            }

            sallDetailParams.setErrMsg(stringJoiner2.toString());
            if(EmptyUtil.isEmpty(stringJoiner2.toString())){
                sallDetailParams.setStatus("SUCCESS");
            }else{
                sallDetailParams.setStatus("ERROR");
                errorList.add(stringJoiner2.toString());
            }
        }


    }


    /**
     * 取消匹配校验（加锁）
     */
    @Override
    public SallOrderMatchResult canceMatchValidate(SallOrderParams cancelMatchParams) {
        // Locked like matchValidate; locks kept on success are released by canceMatch.
        return validateData(cancelMatchParams);
    }


    /**
     * 匹配销售订单与收款单的功能
     */
    private SallOrderMatchResult sallOrderMatch(SallOrderParams sallOrderParams) {
        // For each bill, reloads it, snapshots it and applies each selected detail to its entry. A
        // full match tags the entry in place. A partial match splits it into a reduced original
        // and a new tagged entry that carries the matched amount. All bills are saved together in
        // a new transaction. Staged cas_salldetail rows are deleted whether the save succeeds or
        // fails, and the entry locks are always released.
        SallOrderMatchResult result = new SallOrderMatchResult();
        List<SallDetailParams> detailParamsList = sallOrderParams.getDetails();

        //勾选分录处理后存在的新分录
        List<SallDetailParams> detailParamsListNew = new ArrayList<>(detailParamsList.size());

        List<DynamicObject> recBillList = new ArrayList<>(10);
        List<Long> successIdList = new ArrayList<>(10);
        // Pre-change JSON snapshots, one per bill, later passed to pushchgsave.
        List<String> serializeRecList = new ArrayList<>(10);
        //按照单据ID分组，便于后续批量保存
        Map<Long, List<SallDetailParams>> billAndDetailBenaMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillId()));

        // Built the same way as the keys in the locked validation, so the release below frees
        // exactly the locks it took.
        List<String> lockedEntryIds = detailParamsList.stream()
                .filter(EmptyUtil::isNoEmpty)
                .map(d -> String.valueOf(d.getBillEntryId()))
                .distinct().collect(Collectors.toList());

        // Bill saves run in their own new transaction, separate from the caller's.
        try (TXHandle h = TX.requiresNew()) {
            try {

                for (Map.Entry<Long, List<SallDetailParams>> entry : billAndDetailBenaMap.entrySet()) {
                    //获取需要处理的收款单
                    Long recBillId = entry.getKey();
                    DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
                    //序列化原单，用于后续changedata
                    String serializeRec = SerializeHelper.serializeDynamicObj(recBill);
                    // The snapshot is taken before any entry of this bill is changed.
                    serializeRecList.add(serializeRec);
                    //遍历该收款单下的勾选明细
                    for (SallDetailParams detailParams : entry.getValue()) {
                        //获取收款单分分录ID，金额，源单类型，源单Id，源单分录ID
                        Long recBillEntryId = detailParams.getBillEntryId();
                        BigDecimal money = detailParams.getMatchAmt();
                        String sourceBillType = detailParams.getSourceBillType();
                        Long sourceBillId = detailParams.getSourceBillId();
                        Long sourceBillEntryId = detailParams.getSourceBillEntryId();
                        Long sourceBillEntrySeq = detailParams.getSourceBillEntrySeq();
                        //源单编号
                        String sourceBillNo = detailParams.getSourceBillNo();

                        if(null != recBill){
                            //汇率
                            BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
                            //如果汇率为空，修正为1
                            if(exchangeRate == null){
                                // A missing rate is treated as 1, so local amounts equal the
                                // original amounts.
                                exchangeRate = BigDecimal.ONE;
                            }
                            //金额精度
                            DynamicObject currency = recBill.getDynamicObject("currency");
                            // Defaults to 10 decimal places when the bill has no currency.
                            int round = 10;
                            if(currency != null){
                                round = currency.getInt("amtprecision");
                            }
                            // When quotation is unset, quoteType derives "1" or "0" from the
                            // bill's exchange-rate settings.
                            String quotation = recBill.getString("quotation");
                            if(null == quotation) {
                                quotation = quoteType(recBill);
                            }
                            //收款单分录
                            DynamicObjectCollection recBillCol = recBill.getDynamicObjectCollection("entry");
                            // Holds the split-off entry so it can be added after the loop, which
                            // avoids changing recBillCol while it is being iterated.
                            DynamicObject recBillEntryNew = null;
                            //遍历收款单的收款分录，找出匹配的分录
                            for (DynamicObject recBillEntry : recBillCol) {
                                //比较分录ID
                                if(recBillEntryId.compareTo(recBillEntry.getLong("id")) == 0){
                                    //标记成功并设置单据编号
                                    detailParams.setStatus("SUCCESS");
                                    detailParams.setBillno(recBill.getString("billno"));
                                    //如果匹配的金额等于未锁定的金额，直接设置
                                    if(money.compareTo(recBillEntry.getBigDecimal("e_unlockamt")) == 0){
                                        // Full match: the matched amount equals the unlocked
                                        // amount, so the entry is tagged in place with the source
                                        // document fields and no new entry is created.
                                        recBillEntry.set("e_matchselltag","1");
                                        recBillEntry.set("e_corebilltype",sourceBillType);
                                        recBillEntry.set("e_corebillno",sourceBillNo);
                                        recBillEntry.set("e_corebillid",sourceBillId);
                                        recBillEntry.set("e_corebillentryid",sourceBillEntryId);
                                        recBillEntry.set("e_corebillentryseq",sourceBillEntrySeq);

                                        // Contract sources also fill the contract fields; the
                                        // entity object is loaded with the source bill type as its
                                        // key.
                                        if("conm_salcontract".equals(sourceBillType)){
                                            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle(sourceBillType, "bos_entityobject");
                                            recBillEntry.set("conbillentity",bosEntityobject);
                                            recBillEntry.set("conbillnumber",sourceBillNo);
                                            recBillEntry.set("conbillid",detailParams.getSourceBillId());
                                        }

                                        //设置分录序号
                                        detailParams.setBillEntryIndex(recBillEntry.getInt("seq"));
                                        //设置分录ID
                                        detailParams.setNewBillEntryId(recBillEntry.getLong("id"));
                                    }else{
                                        //原先的应收金额
                                        BigDecimal rceDecimal = recBillEntry.getBigDecimal("e_receivableamt");
                                        //原分录剩余的应收金额
                                        BigDecimal erceivableamt = rceDecimal.subtract(money);
                                        // Partial match: the original keeps receivable minus
                                        // matched. Example: receivable 1000 and matched 300 leave
                                        // 700.
                                        recBillEntry.set("e_receivableamt", erceivableamt);
                                        //设置本位币
                                        recBillEntry.set("e_receivablelocamt",QuotationHelper.callToCurrency(erceivableamt,exchangeRate, quotation, round));
                                        //计算分摊的单据一、单据二的手续费和折扣金额
                                        BigDecimal disCountAmtRatio = erceivableamt.divide(rceDecimal, 2, BigDecimal.ROUND_HALF_UP);
                                        // The remainder's share is rounded to 2 places: 700/1000
                                        // gives 0.70 and the new entry's share 0.30, while
                                        // 667/1000 gives 0.67 and 0.33, so the split fees and
                                        // discounts follow the rounded ratio. A zero receivable
                                        // makes the division throw, which the catch below turns
                                        // into ERROR.
                                        BigDecimal disCountAmtRatioNew = new BigDecimal("1").subtract(disCountAmtRatio);

                                        //更新原条目的折扣金额
                                        BigDecimal edisCountAmt = recBillEntry.getBigDecimal("e_discountamt");
                                        // Continuing the example, a discount of 10 becomes 0.70 ×
                                        // 10 = 7.00 on the original.
                                        recBillEntry.set("e_discountamt",disCountAmtRatio.multiply(edisCountAmt));
                                        //更新原条目的手续费
                                        BigDecimal feeAmt = recBillEntry.getBigDecimal("e_fee");
                                        // A fee of 5 becomes 0.70 × 5 = 3.50 on the original.
                                        recBillEntry.set("e_fee",disCountAmtRatio.multiply(feeAmt));

                                        //更新原分录的本位币折扣金额
                                        recBillEntry.set("e_discountlocamt",QuotationHelper.callToCurrency(disCountAmtRatio.multiply(edisCountAmt),exchangeRate, quotation, round));

                                        //计算以及更新原尾款的实收金额
                                        BigDecimal eactAmt = erceivableamt.subtract(disCountAmtRatio.multiply(feeAmt)).subtract(disCountAmtRatio.multiply(edisCountAmt));
                                        // Actual amount of the original: 700 − 3.50 − 7.00 =
                                        // 689.50.
                                        recBillEntry.set("e_actamt",eactAmt);
                                        recBillEntry.set("e_localamt",QuotationHelper.callToCurrency(eactAmt,exchangeRate, quotation, round));


                                        //更新原分录未锁定金额
                                        recBillEntry.set("e_unlockamt",recBillEntry.getBigDecimal("e_unlockamt").subtract(money));
                                        //更新原尾款未结算金额
                                        BigDecimal eunSettledAmt = recBillEntry.getBigDecimal("e_unsettledamt").subtract(money);
                                        // Unlocked and unsettled amounts both drop by the matched
                                        // amount; for example unsettled 1000 with 300 matched
                                        // leaves 700.
                                        recBillEntry.set("e_unsettledamt",eunSettledAmt);
                                        //更新原尾款未结算本位币金额
                                        recBillEntry.set("e_unsettledlocalamt",QuotationHelper.callToCurrency(eunSettledAmt,exchangeRate, quotation, round));


                                        //克隆一条数据
                                        recBillEntryNew = clone(recBillEntry);
                                        //进行尾款更新
                                        //应收金额
                                        recBillEntryNew.set("e_receivableamt", money);
                                        //本位币
                                        recBillEntryNew.set("e_receivablelocamt",QuotationHelper.callToCurrency(money,exchangeRate, quotation, round));
                                        //计算尾款的折扣金额、手续费、实收金额
                                        BigDecimal edisCountAmtNew = disCountAmtRatioNew.multiply(edisCountAmt);
                                        // New entry discount: 0.30 × 10 = 3.00, so the two
                                        // discounts add back to 10.
                                        recBillEntryNew.set("e_discountamt", edisCountAmtNew);
                                        recBillEntryNew.set("e_discountlocamt",QuotationHelper.callToCurrency(edisCountAmtNew,exchangeRate, quotation, round));
                                        // New entry fee: 0.30 × 5 = 1.50.
                                        BigDecimal feeAmtNew = disCountAmtRatioNew.multiply(feeAmt);
                                        recBillEntryNew.set("e_fee", feeAmtNew);
                                        // 300 − 1.50 − 3.00 = 295.50; together with 689.50 this
                                        // gives 985, which is 1000 − 5 − 10.
                                        BigDecimal eactAmtNew = money.subtract(feeAmtNew).subtract(edisCountAmtNew);
                                        recBillEntryNew.set("e_actamt", eactAmtNew);
                                        recBillEntryNew.set("e_localamt",QuotationHelper.callToCurrency(eactAmtNew,exchangeRate, quotation, round));

                                        // The new entry starts fully unlocked and unsettled for
                                        // the matched amount, with nothing locked or settled.
                                        recBillEntryNew.set("e_unlockamt", money);
                                        recBillEntryNew.set("e_lockamt", BigDecimal.ZERO);
                                        recBillEntryNew.set("e_unsettledamt", money);
                                        recBillEntryNew.set("e_unsettledlocalamt",QuotationHelper.callToCurrency(money,exchangeRate, quotation, round));
                                        recBillEntryNew.set("e_settledamt", BigDecimal.ZERO);
                                        recBillEntryNew.set("e_settledlocalamt", BigDecimal.ZERO);
                                        // Only the new entry is tagged; the reduced original stays
                                        // unmatched and can be matched again later.
                                        recBillEntryNew.set("e_matchselltag","1");
                                        recBillEntryNew.set("e_corebilltype",sourceBillType);
                                        recBillEntryNew.set("e_corebillno",sourceBillNo);
                                        recBillEntryNew.set("e_corebillid",sourceBillId);
                                        recBillEntryNew.set("e_corebillentryid",sourceBillEntryId);
                                        recBillEntryNew.set("e_corebillentryseq",sourceBillEntrySeq);

                                        if("conm_salcontract".equals(sourceBillType)){
                                            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle(sourceBillType, "bos_entityobject");
                                            recBillEntryNew.set("conbillentity",bosEntityobject);
                                            recBillEntryNew.set("conbillnumber",sourceBillNo);
                                            recBillEntryNew.set("conbillid",detailParams.getSourceBillId());
                                        }

                                        //设置新分录的ID
                                        Long recBillEntryIdNew = DB.genLongId("T_CAS_ReceivingBillEntry");
                                        // A fresh ID from the receiving-bill entry sequence
                                        // replaces the cloned one and is returned to the caller as
                                        // newBillEntryId.
                                        recBillEntryNew.set("id",recBillEntryIdNew);
                                        //detailParams赋值
                                        detailParams.setNewBillEntryId(recBillEntryIdNew);
                                        //设置新分录的序号
                                        recBillEntryNew.set("seq",recBillCol.size()+1);
                                        // The seq is the current entry count plus one.
                                        // recBillCol.size() is read before this clone is added,
                                        // but earlier splits on the same bill were already
                                        // appended, so successive splits get consecutive numbers.
                                        detailParams.setBillEntryIndex(recBillCol.size()+1);
                                    }

                                    // Only details whose entry was found in the bill are returned.
                                    detailParamsListNew.add(detailParams);
                                }

                            }
                            //将克隆的尾款数据，添加到recBillCol
                            if(null != recBillEntryNew){
                                recBillCol.add(recBillEntryNew);
                            }
                        }
                    }
                    // Every bill of the request is collected so that all of them are saved in one
                    // call.
                    recBillList.add(recBill);
                }

                // The returned IDs decide which bills get journal updates and change pushes.
                DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(recBillList.toArray(new DynamicObject[0]));
                successIdList = Arrays.stream(save).map(o -> o.getLong("id")).collect(Collectors.toList());
                result.setStatus("SUCCESS");
                result.setDetails(detailParamsListNew);

                // Removes the staged reservations once the split is saved. The catch removes them
                // too, so a failed match frees the amount for a new validation.
                deleteSallDetail(detailParamsList);

            } catch (Exception e) {
                log.error("e", e);
                result.setStatus("ERROR");
                result.setErrMsg("SystemException---" + e.getMessage());
                result.setDetails(null);
                deleteSallDetail(detailParamsList);
            }
        } finally {
            // 释放互斥锁
            releaseSallMatchMutex(lockedEntryIds);
        }
        //推送变更
        pushRecBillChange(successIdList, "sallMatch", serializeRecList);
        //保存处理结果
        saveSallResult(sallOrderParams,result);

        // pushRecBillChange and saveSallResult above run after the bill-save transaction block has
        // closed, so their saves are not part of it.
        return result;
    }
    /**
     * 取消匹配销售订单与收款单关联数据
     */
    private SallOrderMatchResult sallCanceMatch(SallOrderParams sallOrderParams) {

        // Clears the sales document link from each selected entry without touching any amount, so
        // a split made by match stays split. It saves in a new transaction, always releases the
        // entry locks and then pushes the change. Unlike match, it neither deletes cas_salldetail
        // rows nor records a result.
        SallOrderMatchResult result = new SallOrderMatchResult();
        List<SallDetailParams> detailParamsList = sallOrderParams.getDetails();
        Map<Long, List<SallDetailParams>> billAndDetailBenaMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillId()));
        List<DynamicObject> recBillList = new ArrayList<>(10);
        List<Long> successIdList = new ArrayList<>(10);
        List<String> serializeRecList = new ArrayList<>(10);

        // 获取所有需要释放锁的分录ID
        List<String> lockedEntryIds = detailParamsList.stream()
                .filter(EmptyUtil::isNoEmpty)
                .map(d -> String.valueOf(d.getBillEntryId()))
                .distinct()
                .collect(Collectors.toList());

        try (TXHandle h = TX.requiresNew()) {
            try {
                //遍历关联明细，清空收款单分录的核心单据信息
                for (Map.Entry<Long, List<SallDetailParams>> entry : billAndDetailBenaMap.entrySet()) {
                    Long recBillId = entry.getKey();
                    DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
                    String serializeRec = SerializeHelper.serializeDynamicObj(recBill);
                    // The snapshot is taken before any entry is cleared.
                    serializeRecList.add(serializeRec);
                    for (SallDetailParams detailParams : entry.getValue()) {
                        //获取收款单分录ID
                        Long recBillEntryId = detailParams.getBillEntryId();
                        if(null != recBill){
                            //收款单分录
                            DynamicObjectCollection recBillCol = recBill.getDynamicObjectCollection("entry");
                            for (DynamicObject recBillEntry : recBillCol) {
                                if(recBillEntryId.compareTo(recBillEntry.getLong("id")) == 0){
                                    // Clears the tag and every core and contract field that match
                                    // set; the amounts stay as they are.
                                    recBillEntry.set("e_matchselltag","0");
                                    recBillEntry.set("e_corebilltype",null);//核心单据类型
                                    recBillEntry.set("e_corebillno","");//核心单据编号
                                    recBillEntry.set("e_corebillid","");//核心单据ID
                                    recBillEntry.set("conbillentity",null);//合同单据类型
                                    recBillEntry.set("conbillnumber","");//合同单据编号
                                    recBillEntry.set("conbillid",0);//合同单据ID
                                    recBillEntry.set("e_corebillentryid",0);//核心单据分录ID
                                    recBillEntry.set("e_corebillentryseq",0);//核心单据分录行号
                                }

                            }
                        }
                    }
                    recBillList.add(recBill);
                }
                DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(recBillList.toArray(new DynamicObject[0]));
                successIdList = Arrays.stream(save).map(o -> o.getLong("id")).collect(Collectors.toList());
                result.setStatus("SUCCESS");
                // Returns the input details as given, without seq or new-entry data.
                result.setDetails(detailParamsList);


            } catch (Exception e) {
                log.error("e", e);
                result.setStatus("ERROR");
                result.setErrMsg("SystemException" + e.getMessage());
                result.setDetails(null);
            }
        } finally {
            // 释放互斥锁
            releaseSallMatchMutex(lockedEntryIds);
        }
        pushRecBillChange(successIdList, "sallCanceMatch", serializeRecList);
        return result;
    }

    /**
     * 克隆收款单分录
     * @param info
     */
    private static DynamicObject clone(DynamicObject info) {
        // Copies the entry with its values; the caller then overwrites id and seq so the copy is
        // saved as a new row.
        DynamicObject clone = (DynamicObject) OrmUtils.clone(info, info.getDataEntityType(), true, true);
        return clone;
    }

    /**
     * 删除匹配的可匹配单据分录数据
     * @param detailParamsList
     */
    private static void deleteSallDetail(List<SallDetailParams> detailParamsList) {
        // Deletes by the salldetailid values that staging wrote, so rows staged by other requests
        // are untouched.
        List<Long> getSallDetailIdList = detailParamsList.stream().map(o -> o.getSallDetailId()).collect(Collectors.toList());
        DeleteServiceHelper.delete("cas_salldetail", new QFilter[]{new QFilter("salldetailid", "in", getSallDetailIdList)});

    }

    /**
     * 释放销售订单匹配互斥锁
     * @param lockedEntryIds 已锁定的分录ID列表
     */
    private static void releaseSallMatchMutex(List<String> lockedEntryIds) {
        // Null or empty lists are ignored, so callers can pass the list unconditionally.
        if (lockedEntryIds != null && !lockedEntryIds.isEmpty()) {
            MutexServiceHelper.batchRelease(lockedEntryIds, "cas_recbill", SALL_MATCH_MUTEX_KEY);
        }
    }

    /**
     * 更新流水并推送收款单变更
     * @param successIdList
     */
    private static void pushRecBillChange(List<Long> successIdList, String operate, List<String> serializeRecList) {

        // Journals are refreshed only for bills that were saved; after a failed save successIdList
        // is empty.
        if(successIdList.size() > 0){
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_recbill");
            DynamicObject[] recBillObjs = BusinessDataServiceHelper.load(successIdList.toArray(), type);
            for (DynamicObject recBillObj : recBillObjs) {
                updateJournal(recBillObj);

            }
        }


        // pushchgsave runs in its own new transaction and any exception is only logged, so a
        // failed push never changes the returned result.
        try(TXHandle h = TX.requiresNew("pushRecBillChange")) {
            try {

                OperateOption operateOption = OperateOption.create();
                // The snapshots travel as one JSON array string; source is the fixed value "sm",
                // and operate is sallMatch or sallCanceMatch.
                operateOption.setVariableValue("serializeRecList", JSON.toJSONString(serializeRecList));
                operateOption.setVariableValue("source", "sm");
                operateOption.setVariableValue("operate", operate);
                OperationServiceHelper.executeOperate("pushchgsave", "cas_recbill", successIdList.toArray(new Long[0]), operateOption);
            } catch (Exception e) {
                log.error("e SallOrderMatchRecParamsImpl", e);
            }
        }

    }



    /**
     * 保存返回的结果
     * @param sallOrderParams
     * @param result
     */
    private static void saveSallResult(SallOrderParams sallOrderParams, SallOrderMatchResult result) {

        // Stores the result JSON twice: message holds it after CasHelper.subFlag, and message_tag
        // holds the unmodified JSON; batchnumber ties the record to the request.
        DynamicObject sallResultObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("cas_salldetailparams"));
        sallResultObj.set("batchnumber", sallOrderParams.getBatchNumber());
        sallResultObj.set("message", CasHelper.subFlag(JSON.toJSONString(result)));
        sallResultObj.set("message_tag", JSON.toJSONString(result));
        sallResultObj.set("successflag", "1");
        SaveServiceHelper.save(new DynamicObject[]{sallResultObj});
    }


    //更新流水
    private static void updateJournal(DynamicObject bill) {

        // Only bills whose status equals BillStatusEnum.PAY's value have their journals updated.
        if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
            return;
        }
        DynamicObject[] journals = null;
        QFilter filters = new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=", bill.getPkValue());
        // A bank account selects the bank journal, otherwise a cash account selects the cash
        // journal; with neither, nothing is updated.
        if (bill.getDynamicObject("accountbank") != null) {
            journals = BusinessDataServiceHelper.load("cas_bankjournal",
                    String.join(",", EntityPropertyHelper.getEntryPropertys("cas_bankjournal", "")), new QFilter[] {filters});
        } else if (bill.getDynamicObject("accountcash") != null) {
            journals = BusinessDataServiceHelper.load("cas_cashjournal",
                    "id,settlementtype,settlementnumber,direction,bizdate,bookdate,oppunit,oppacctnumber,oppbank,org,accountbank,entry.e_amount,entry.e_localamount,entry.e_fundflowitem",
                    new QFilter[] {filters});
        }
        if (journals == null) {
            return;
        }
        for (DynamicObject journal : journals) {
            journal.set("settlementtype", bill.get("settletype"));
            journal.set("settlementnumber", bill.get("settletnumber"));
            journal.set("bizdate", bill.get("bizdate"));
            //参数cs104为1时，入账日期取业务日期
            int CS104 = SystemParameterHelper.getParameterInteger(bill.getDynamicObject("org").getLong("id"), "cs104");
            // The org's cs104 parameter is read per journal; only the value 1 overwrites the book
            // date with the business date.
            if (1 == CS104) {
                journal.set("bookdate", bill.get("bizdate"));
            }
            journal.set("oppunit", bill.get("payername"));
            journal.set("oppacctnumber", bill.get("payeracctbanknum"));
            DynamicObject payerBank = bill.getDynamicObject("f7_payerbank");
            // A selected payer bank gives its name; otherwise the free-text payer bank name is
            // copied.
            if (payerBank != null) {
                journal.set("oppbank", payerBank.getString("name"));
            } else {
                journal.set("oppbank", bill.getString("payerbankname")); //自由文本（对应名称）
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            DynamicObjectCollection journalEntrys = journal.getDynamicObjectCollection("entry");
            // Journal entries are rebuilt from scratch, one per receipt entry, so a split made by
            // match appears as an extra journal line carrying that entry's actual and local
            // amounts.
            journalEntrys.clear();
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject journalEntry = journalEntrys.addNew();
                DynamicObject recentryInfo = entry.get(i);
                journalEntry.set("e_amount", recentryInfo.getBigDecimal("e_actamt"));
                journalEntry.set("e_localamount", recentryInfo.getBigDecimal("e_localamt"));
                journalEntry.set("e_fundflowitem", recentryInfo.getDynamicObject("e_fundflowitem"));
            }
        }
        // The journals are saved first, and then CasBankJournalHelper.updateBillValue is applied
        // to the same objects.
        SaveServiceHelper.save(journals);
        CasBankJournalHelper.updateBillValue(journals);
    }

    /**
     * 获取汇率报价方式（定值为"1"，否则为"0"）
     * @param recBill
     */
    private String quoteType(DynamicObject recBill){
        // Returns "1" only when currency, base currency, rate table and rate date are all present
        // and the rate lookup reports quoteType true; any missing input, or a null or false flag,
        // gives "0".
        DynamicObject currency = recBill.getDynamicObject("currency");
        DynamicObject baseCurrency = recBill.getDynamicObject("basecurrency");
        DynamicObject exRateTable = recBill.getDynamicObject("exratetable");
        Date exRateDate = (Date)recBill.get("exratedate");
        String quoteType = "0";
        if(currency != null && baseCurrency != null && exRateTable != null && exRateDate != null){
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            //定值
            if(exchangeRateByRules.get("quoteType") != null && (Boolean)exchangeRateByRules.get("quoteType")){
                quoteType = "1";
            }

        }
        return quoteType;

    }
}
