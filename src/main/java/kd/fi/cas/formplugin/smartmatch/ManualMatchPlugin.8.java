/*
 * Builds bank-match records that pair selected bank transaction details with selected business
 * bills on a manual matching list page. equalAmtConfirmToAcct turns already-normalized bill maps
 * into AutoMatchInfoParam rows for one-to-many, many-to-one or many-to-many matching.
 * differAmtConfirmToAcct builds rows straight from the bill lists, hands them to the remote match
 * service and then logs them. bizBillToSameDynObj produces the normalized maps that the
 * equal-amount path reads. selectValidate and checkMaxCountSelected check the selections first and
 * cap the product of detail and bill counts at maxSizeHandMatch.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {
    /**
     * Upper bound, exclusive, on the detail count times the bill count; every guard below throws
     * once the product reaches it.
     */
    public static final Long maxSizeHandMatch = 500000L;
    /**
     * Keyed by bill list control key. The first name in the left list is the unmatched-amount
     * field read in differAmtConfirmToAcct, and the key set decides which lists
     * checkMaxCountSelected counts.
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

    /**
     * 等额匹配确认入账
     */
    public List<AutoMatchInfoParam> equalAmtConfirmToAcct(boolean recFlag, DynamicObject[] details, List<Map<String, Object>> bizBills,
                                                          String receredWay, String direction) {
        // Distinct bill keys of the form "billid,billentryid,tracetype". This count, not
        // bizBills.size(), picks the branch below and feeds the size check.
        Set<String> CheckCollect = bizBills.stream().map(o -> String.join(",", o.get("billid").toString(), o.get("billentryid") != null ? o.get("billentryid").toString() : null, (String) o.get("tracetype"))).collect(Collectors.toSet());
        // One generated operation number is shared by every row built in this call, so all of them
        // belong to the same confirmation.
        String thisOpnumber = DB.genGlobalLongId() + "";
        // In reverse matching the target entity is swapped: a receipt-side call writes to
        // bei_intelpay, and a payment-side call writes to bei_intelrec.
        boolean reverse = ReceredWayEnum.REVERSEMATCH.getValue().equals(receredWay);
        String tDataEntityType;
        if (reverse) {
            tDataEntityType = recFlag ? "bei_intelpay" : "bei_intelrec";
        } else {
            tDataEntityType = recFlag ? "bei_intelrec" : "bei_intelpay";
        }
        // For example, 1000 details times 500 distinct bills gives 500000, which is rejected; 999
        // times 500 is allowed.
        if (details.length * CheckCollect.size() >= maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。", "PartAmtAllotPlugin_5", "fi-cas-formplugin"));
        }
        // Held in an AtomicBoolean so the toMap lambda below can clear it. It ends up false when
        // any bill amount was negative in reverse mode.
        AtomicBoolean reverseAmtDirect = new AtomicBoolean(true);
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * CheckCollect.size());
        // One detail, not reversed: each bill is matched with its own matchamount against
        // details[0], and that detail supplies the currency, bank check flag and date.
        if (details.length <= 1 && !reverse) {
            // Keeps only bills that have a non-empty billtype, a billid above zero and a non-zero
            // matchamount.
            List<Map<String, Object>> entryEntityList = bizBills.stream().filter(dynObj -> {
                String billtype1 = (String) (String) dynObj.get("billtype");
                if (billtype1 != null && billtype1.length() >= 1) {
                    if ((Long) dynObj.get("billid") <= 0) {
                        return false;
                    } else {
                        if (BigDecimal.ZERO.compareTo((BigDecimal) dynObj.get("matchamount")) == 0) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
            String bankcheckflag = details[0].getString("bankcheckflag");
            Date traceDate = details[0].getDate("bizdate");
            entryEntityList.forEach(entryEntity -> {
                tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, details[0].getString("billno"), details[0].getLong("id"), (String) entryEntity.get("billtype"), (String) entryEntity.get("billno"), (Long) entryEntity.get("billid"), (Long) entryEntity.get("billentryid"), details[0].getLong("currency"),
                        (String) entryEntity.get("tracetype"), (BigDecimal) entryEntity.get("matchamount"), bankcheckflag, traceDate, thisOpnumber, direction));
            });
        } else if (CheckCollect.size() <= 1 && !reverse) {
            // If the single bill has no billno, the method returns an empty list.
            if (CheckCollect.size() == 1 && bizBills.get(0).get("billno") != null) {
                String billtype = (String) bizBills.get(0).get("billtype");
                String billno = (String) bizBills.get(0).get("billno");
                Long billid = (Long) bizBills.get(0).get("billid");
                Long billEntryId = (Long) bizBills.get(0).get("billentryid");
                String tracetype = (String) bizBills.get(0).get("tracetype");
                // All rows share the latest bizdate among the details. With details dated day 3
                // and day 7, every row gets day 7.
                Date traceDate = Arrays.stream(details).map(o -> o.getDate("bizdate")).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                String amountProp = recFlag ? "creditamount" : "debitamount";
                Arrays.stream(details).forEach(detail1 -> {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail1.getString("billno"), detail1.getLong("id"), billtype, billno, billid, billEntryId, detail1.getLong("currency"), tracetype,
                            detail1.getBigDecimal(amountProp), detail1.getString("bankcheckflag"), traceDate, thisOpnumber, direction));
                });
            }
        } else {
            // Reverse matching reads the side opposite to normal, so receipts use debitamount and
            // payments use creditamount.
            String amountProp;
            if (reverse) {
                amountProp = recFlag ? "debitamount" : "creditamount";
            } else {
                amountProp = recFlag ? "creditamount" : "debitamount";
            }
            // Collectors.toMap throws IllegalStateException on duplicate keys, so detail ids must
            // be unique. In reverse mode negative amounts are turned positive, for example -80
            // becomes 80.
            Map<String, BigDecimal> detailAmtMap = Arrays.stream(details).collect(Collectors.toMap(d -> d.getString("id"), d -> {
                BigDecimal tmpAmt = d.getBigDecimal(amountProp);
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                }
                return tmpAmt;
            }));
            // Bills are keyed as "billid,billentryid", without tracetype, so two selected rows
            // with the same bill and entry would also make toMap throw.
            Map<String, BigDecimal> bizBillAmtMap = bizBills.stream().collect(Collectors.toMap(b -> String.join(",", b.get("billid").toString(), b.get("billentryid") != null ? b.get("billentryid").toString() : null), b -> {
                BigDecimal tmpAmt = (BigDecimal) b.get("matchamount");
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                    if (reverseAmtDirect.get()) {
                        reverseAmtDirect.set(false);
                    }
                }
                return tmpAmt;
            }));
            // The allotment of detail amounts across bill amounts is done by
            // PartAmtAllotPlugin.getRecMatchAmtMap. Its result is looked up below with keys
            // "detailId,billid,billentryid".
            Map<String, BigDecimal> idToRecMatchAmt = PartAmtAllotPlugin.getRecMatchAmtMap(detailAmtMap, bizBillAmtMap);
            for (Map<String, Object> bizBill : bizBills) {
                for (DynamicObject detail : details) {
                    String idStr = String.join(",", detail.getString("id"), bizBill.get("billid").toString(),
                            bizBill.get("billentryid") != null ? bizBill.get("billentryid").toString() : null);
                    BigDecimal matchAmount = idToRecMatchAmt.get(idStr);
                    // If any bill amount had been negative in reverse mode, the sign is restored
                    // on every allotted amount. For example, an allotted 80 is written as -80.
                    if (reverse && !reverseAmtDirect.get()) {
                        matchAmount = BigDecimal.ZERO.subtract(matchAmount);
                    }
                    // Pairs that received no allotment are skipped, so the list holds only pairs
                    // with a non-zero amount.
                    if (BigDecimal.ZERO.compareTo(matchAmount) != 0) {
                        tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail.getString("billno"), detail.getLong("id"), (String) bizBill.get("billtype"), (String) bizBill.get("billno"), (Long) bizBill.get("billid"),
                                (Long) bizBill.get("billentryid"), detail.getLong("currency"), (String) bizBill.get("tracetype"), matchAmount, detail.getString("bankcheckflag"), detail.getDate("bizdate"), thisOpnumber, direction));
                    }
                }
            }
        }
        return tAutoMatchInfoList;
    }

    /**
     * 多对多确认入账
     */
    public void differAmtConfirmToAcct(DynamicObjectCollection transDetails, Map<String, DynamicObjectCollection> allSelectBills, AbstractOperate operate) {
        // The limit here compares transDetails.size() times allSelectBills.size(), where the
        // second number is the count of map entries keyed by list.
        if (transDetails.size() * allSelectBills.size() >= maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。", "PartAmtAllotPlugin_5", "fi-cas-formplugin"));
        }
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size() * allSelectBills.size());
        // Gets one key appended for every detail and list visited. It is sent back as JSON through
        // refreshBizList at the end.
        List<String> bizBIllKeyList = new ArrayList<>(10);
        String thisOpnumber = DB.genGlobalLongId() + "";
        // Filled only when the page's matchautoconfirm value is true, and then passed to the
        // service so those bill ids take part in the service's auto handling.
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        // Unboxed directly, so the model value is read as a Boolean.
        boolean autoConfirm = (Boolean) this.getModel().getValue("matchautoconfirm");
        for (DynamicObject transDetail : transDetails) {
            // A detail with a non-empty creditamount is recorded as coming from bei_intelrec;
            // otherwise it is recorded as coming from bei_intelpay.
            String differMatchEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelrec" : "bei_intelpay";
            for (Map.Entry<String, DynamicObjectCollection> entry : allSelectBills.entrySet()) {
                String bizBillListKey = entry.getKey();
                bizBIllKeyList.add(bizBillListKey);
                DynamicObjectCollection bizBills = entry.getValue();
                if (autoConfirm) {
                    autoRecPayBizBillIdSet.addAll((Collection) bizBills.stream().map(v -> v.get("id")).collect(Collectors.toSet()));
                }

                // The first configured field name for this list is the column that holds the
                // bill's unmatched amount.
                String unMatchAmtField = (String) ((List) matchFieldMap.get(bizBillListKey).getLeft()).get(0);
                BillList bizBillList = (BillList) this.getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                // Entry-level selection is detected from the first entry key of the list's
                // selected rows.
                boolean entrySelected = entryPKValues[0] != null;
                // Builds two maps, one for the receipt side and one for the payment side. Each
                // bill is then looked up in both.
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                for (DynamicObject bizBill : bizBills) {
                    // Removes the "list_" prefix to get the bill type, so "list_cas_paybill"
                    // becomes "cas_paybill".
                    String bizBillType = bizBillListKey.substring(5);
                    long entryId = 0;
                    // Agent pay bills carry an entry id only when entries were selected, while the
                    // two fca transfer bills always use entrys.id. Every other bill keeps 0.
                    if ("list_cas_agentpaybill".equals(bizBillListKey) && entrySelected) {
                        entryId = bizBill.getLong("entry.id");
                    } else if ("list_fca_transupbill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)) {
                        entryId = bizBill.getLong("entrys.id");
                    }
                    String traceType = "";
                    // Uses the same key form as bizBillToSameDynObj: "id" alone, or "id,entryId"
                    // when an entry id is present.
                    String unMatchAmtKey = EmptyUtil.isNoEmpty(entryId) ? bizBill.getString("id") + "," + entryId : bizBill.getString("id");
                    BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(unMatchAmtKey);
                    BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(unMatchAmtKey);
                    // Defaults to bei_intelpay. Only cas_recbill and fca_transupbill switch it to
                    // bei_intelrec.
                    String tDataEntityType = "bei_intelpay";
                    if (Arrays.asList("list_cas_paybill", "list_ifm_transhandlebill", "list_cas_agentpaybill", "list_fca_transdownbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelpay";
                    } else if (Arrays.asList("list_cas_recbill", "list_fca_transupbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelrec";
                    }
                    if ("list_cas_exchangebill".equals(bizBillListKey)) {
                        // An exchange bill with a receipt-side unmatched amount is traced as buy;
                        // otherwise it is traced as sell.
                        traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                    }
                    //匹配金额使用该单据的收方未匹配金额，否则用付方未匹配金额
                    BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ? recUnMatchAmt : payUnMatchAmt;
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(tDataEntityType, transDetail.getString("billno"), transDetail.getLong("id"), bizBillType,
                            (String) bizBill.get("billno"), bizBill.getLong("id"), entryId, transDetail.getLong("currency"),
                            traceType, amount, transDetail.getString("bankcheckflag"), transDetail.getDate("bizdate"), thisOpnumber, "");
                    // Records which bank entity the detail came from, which may differ from
                    // tDataEntityType chosen by bill type.
                    autoMatchInfoParam.setDifferMatchSourceEntity(differMatchEntityType);//手工多对多匹配来源实体
                    tAutoMatchInfoList.add(autoMatchInfoParam);
                }
            }
        }
        // Runs the match in the tmc/bei AutoMatchHelperService in DIFFERMATCH mode. The log is
        // written only after this call returns.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService",
                "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.DIFFERMATCH.getValue(), null, true, autoRecPayBizBillIdSet});
        //写入多对多匹配日志
        CasFlowConfirmLogHelper.saveDifferMatchLog(tAutoMatchInfoList);
        // Passes the visited list keys back through the operation option so the caller can refresh
        // those lists.
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
    }

    /**
     * 将不同来源单据集合转换为对应相同形式的字典
     */
    public static List<Map<String, Object>> bizBillToSameDynObj(DynamicObjectCollection bizBills, String listKey, Map<String, BigDecimal> idToUnMatchAmtMap, boolean recFlag, boolean entrySelected) {
        List<Map<String, Object>> resultList = new ArrayList<>(bizBills.size());
        for (DynamicObject bizBill : bizBills) {
            Map<String, Object> dynObj = new HashMap<>(16);
            Long id = bizBill.getLong("id");
            dynObj.put("billid", id);
            dynObj.put("billno", bizBill.getString("billno"));
            // Removes the "list_" prefix, so "list_cas_recbill" becomes "cas_recbill".
            dynObj.put("billtype", listKey.substring(5));
            String idStr = id.toString();
            // Agent pay bills add an entry id only when entries were selected, while fca transfer
            // bills always add one. The lookup key then becomes "id,entryId".
            if (("list_cas_agentpaybill".equals(listKey) && entrySelected) ||
                    "list_fca_transupbill".equals(listKey) ||
                    "list_fca_transdownbill".equals(listKey)) {
                // Agent pay bills store their entry under entry.id; the fca transfer bills use
                // entrys.id.
                String entryIdField = "list_cas_agentpaybill".equals(listKey) ? "entry.id" : "entrys.id";
                Long entryId = bizBill.getLong(entryIdField);
                dynObj.put("billentryid", entryId);
                idStr = idStr + "," + entryId;
            } else if ("list_cas_exchangebill".equals(listKey)) {
                //外汇买卖入账币种交易类型为买入，方向为收入
                //外汇买卖兑出币种交易类型为卖出，方向为付出
                String traceType = recFlag ? "buy" : "sell";
                dynObj.put("tracetype", traceType);
            }
            // When no map is given, matchamount is left out. When a key is absent from the map,
            // matchamount is stored as null.
            if (idToUnMatchAmtMap != null) {
                BigDecimal matchAmt = idToUnMatchAmtMap.get(idStr);
                dynObj.put("matchamount", matchAmt);
            }
            resultList.add(dynObj);
        }
        return resultList;
    }

    /**
     * 校验并获取左右两个列表选择行
     */
    private ManualMatchCheck selectValidate() {
        ManualMatchCheck selectCheck = new ManualMatchCheck(false);
        // 交易明细单据
        BillList detailList = (BillList) this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
        if (detailSelectedRows == null || detailSelectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。", "ManualMatchPlugin_7", "fi-cas-formplugin"));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        // Reloads only the selected details, with the fields the following notice and write-off
        // checks need.
        DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,writeoffstatus,claimnoticebillno",
                new QFilter[]{new QFilter("id", "in", detailSelectedRows.getPrimaryKeyValues())});
        //已做过通知认领校验
        Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetailList.toArray(new DynamicObject[0]));
        if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet)) {
            String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44", "fi-cas-formplugin");
            // Shows a confirm box that lists the detail numbers one per line. The reply comes back
            // under the callback id hadNoticeConfirm.
            this.getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet), MessageBoxOptions.OK,
                    ConfirmTypes.Default, new ConfirmCallBackListener("hadNoticeConfirm", this));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetailList.toArray(new DynamicObject[0]));
        if (!detailNos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43", "fi-cas-formplugin",
                    String.join(",", detailNos)));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        //业务单据
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();

        // 校验交易明细与业务单据选中数量之积是否超过最大值
        checkMaxCountSelected(detailSelectedRows.getPrimaryKeyValues());

        // Adds up the counts from all lists; an empty map gives 0.
        int bizBillSizeSum = bizBillIdMap.values().stream().reduce(Integer::sum).orElse(0);
        if (bizBillSizeSum == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。", "ManualMatchPlugin_7", "fi-cas-formplugin"));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        selectCheck.setBizBillIdMap(bizBillIdMap);
        selectCheck.setDetailSelectedRows(detailSelectedRows);
        return selectCheck;
    }

    /**
     * Multiplies the detail count by the selected bill count across every list in matchFieldMap.
     * If no detail keys are given, nothing is checked.
     */
    public void checkMaxCountSelected(Object[] primaryKeyValues) {
        if (EmptyUtil.isNoEmpty(primaryKeyValues)) {
            // Long arithmetic keeps the product from overflowing.
            long detailSize = (long) primaryKeyValues.length;
            long bizBillCnt = 0L;
            // 业务单据列表
            for (String listKey : matchFieldMap.keySet()) {
                BillList listBizBill = (BillList) this.getControl(listKey);
                Object[] primaryKey = listBizBill.getSelectedRows().getPrimaryKeyValues();
                Object[] entryPrimaryKey = listBizBill.getSelectedRows().getEntryPrimaryKeyValues();
                // A list with selected entries is counted by entry rather than by header. For
                // example, 2 bills with 3 entries each count as 6.
                if (EmptyUtil.isNoEmpty(entryPrimaryKey)) {
                    bizBillCnt += (long) entryPrimaryKey.length;
                } else if (EmptyUtil.isNoEmpty(primaryKey)) {
                    bizBillCnt += (long) primaryKey.length;
                }
            }

            // For example, 200 details times 2500 bill rows gives 500000, which throws; 200 times
            // 2499 passes.
            if (detailSize * bizBillCnt >= maxSizeHandMatch) {
                throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。", "PartAmtAllotPlugin_5", "fi-cas-formplugin"));
            }
        }
    }
}
