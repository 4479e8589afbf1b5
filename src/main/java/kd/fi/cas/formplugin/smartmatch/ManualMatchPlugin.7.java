/*
 * Checks and dispatches manual matching between the selected bank transaction details and the
 * selected business bills on this list page, in three modes: difference, routine and reverse.
 * differMatch totals the credit and debit amounts of the details and the unmatched receipt and
 * payment amounts of the bills in each list. It then rejects the match, opens a modal dialog, or
 * hands off to difference confirmation. routineMatch and reverseMatch take their results from
 * matchValidate and compare the signs and absolute totals. They then reject, open an allocation
 * dialog, or call equalAmtMatch, which posts the match to a remote service, logs it and tells the
 * operation which lists to refresh. Each mode returns true when it rejects the match and false
 * when processing went on or was passed to a dialog.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

   /**
    * Keyed by bill list control key; differMatch reads the first element of the left list as the
    * name of the unmatched-amount field, so every selected list key must have an entry here or the
    * lookup fails with a NullPointerException.
    */
   public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<String, Pair<List<String>, String>>(16);



   /**
    * Runs the difference-match rules in order: the selection check, then the mixed-direction
    * requirement, then the dialog for bills carrying both directions, then net-total equality.
    */
   private boolean differMatch(AbstractOperate operate) {
      ManualMatchCheck selectCheck = selectValidate();
      if (selectCheck.isCheckFail()) {
         return true;
      }

      Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
      ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
      // The cast requires the detail list's primary keys to be Long values.
      List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());

      DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,currency,creditamount,debitamount,bankcheckflag,bizdate",
         new QFilter[] {new QFilter("id", "in", transDetailIdList)});

      // 是否存在收款流水以及付款流水标志
      int creditNotNullCnt = 0;
      int debitNotNullCnt = 0;
      BigDecimal creditAmtSum = BigDecimal.ZERO;
      BigDecimal debitAmtSum = BigDecimal.ZERO;
      // A single detail may count on both sides if it has both a credit and a debit amount that
      // EmptyUtil.isNoEmpty accepts; for example, details with credit 100 and debit 30 give
      // creditAmtSum 100, debitAmtSum 30 and both counters at 1.
      for (DynamicObject transDetail : transDetails) {
         BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
         BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
         if (EmptyUtil.isNoEmpty(creditAmount)) {
            creditAmtSum = creditAmtSum.add(creditAmount);
            creditNotNullCnt++;
         }
         if (EmptyUtil.isNoEmpty(debitAmount)) {
            debitAmtSum = debitAmtSum.add(debitAmount);
            debitNotNullCnt++;
         }
      }
      // True only when at least one credit and at least one debit amount were found among the
      // selected details.
      boolean transDetailSameExsit = creditNotNullCnt > 0 && debitNotNullCnt > 0;

      // 是否存在业务单据未匹配收款金额以及未匹配付款金额标志
      int recUnMatchAmtCnt = 0;
      int payUnMatchAmtCnt = 0;
      BigDecimal recUnMatchAmtSum = BigDecimal.ZERO;
      BigDecimal payUnMatchAmtSum = BigDecimal.ZERO;
      boolean isExsitRecAndPayAmt = false;
      Map<String, DynamicObjectCollection> allSelectBills = new HashMap<>(bizBillIdMap.size());
      for (String bizBillListKey : bizBillIdMap.keySet()) {
         DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
         // The unmatched-amount field is the same for receipt and payment, and the helper
         // separates the two directions by its boolean argument.
         String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);

         BillList bizBillList = this.getControl(bizBillListKey);
         ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
         Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
         // Only the first selected row is checked to decide whether entry rows, rather than whole
         // bills, were selected.
         boolean entrySelected = entryPKValues[0] == null ? false : true;
         Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
         Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);

         // The counts include only non-empty amounts, but the sums add every value, so zero
         // amounts change neither total.
         int recUnMatchAmtSize = (int) recUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
         recUnMatchAmtCnt += recUnMatchAmtSize;
         recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
         int payUnMatchAmtSize = (int) payUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
         payUnMatchAmtCnt += payUnMatchAmtSize;
         payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));

         // Zero amounts are dropped on both sides, so a bill key reaches the intersection below
         // only when both its receipt and payment amounts are nonzero; for example, bill A with
         // receipt 50 and payment 20 makes exsitRecAndPayAmt 1.
         Map<String, BigDecimal> recFiltedData =
            recUnMatchAmtMap.entrySet().stream().filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toMap(
               e -> e.getKey(), e -> e.getValue()));
         Map<String, BigDecimal> payFiltedData =
            payUnMatchAmtMap.entrySet().stream().filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toMap(
               e -> e.getKey(), e -> e.getValue()));

         long exsitRecAndPayAmt = recFiltedData.keySet().stream().filter(v -> payFiltedData.containsKey(v)).count();
         // Once any list has a bill with both directions, the flag stays true for all later lists.
         isExsitRecAndPayAmt = isExsitRecAndPayAmt == false ? exsitRecAndPayAmt > 0 : true;
         allSelectBills.put(bizBillListKey, bizBills);
      }
      boolean bizBillSameExsit = recUnMatchAmtCnt > 0 && payUnMatchAmtCnt > 0;

      // 1、交易明细不同时含有收款以及付款流水、业务单据也不同时含有未匹配收款金额以及未匹配付款金额时，不允许差额匹配
      if (!transDetailSameExsit && !bizBillSameExsit) {
         this.getView().showTipNotification(
            ResManager.loadKDString("匹配失败。差额匹配时，请保证所选交易明细同时存在收款流水以及付款流水 或保证 业务单据中同时存在未匹配收款金额以及未匹配付款金额。",
               "ManualMatchPlugin_35", "fi-cas-formplugin"));
         return true;
      }

      // 2、存在相同收款与付款金额的业务单据，弹窗处理
      if (isExsitRecAndPayAmt) {
         // The agent-payment list is read whether or not it was among the selected lists; the
         // length check keeps an empty selection from being read at index 0.
         BillList billList = this.getControl("list_cas_agentpaybill");
         Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
         boolean agentEntrySelected = entryPkValues.length > 0 && entryPkValues[0] != null;

         FormShowParameter fsp = new FormShowParameter();
         fsp.setFormId("cas_differmatch");
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         // Details and bills are passed to the dialog serialized to Base64, and the rest of the
         // match is left to the differMatchConfirm close callback, so false is returned without
         // further checks.
         fsp.setCustomParam("transdetails", SerializationUtils.serializeToBase64(transDetails));
         fsp.setCustomParam("bizBills", SerializationUtils.serializeToBase64(allSelectBills));
         boolean autoConfirm = (boolean) getModel().getValue("matchautoconfirm");
         fsp.setCustomParam("autoConfirm", autoConfirm);
         fsp.setCustomParam("agentEntrySelected", agentEntrySelected);
         CloseCallBack callBack = new CloseCallBack(this, "differMatchConfirm");
         fsp.setCloseCallBack(callBack);
         getView().showForm(fsp);
         return false;
      }

      // 3、交易明细收款金额合计-付款金额合计须等于业务单据未匹配收款金额合计-未匹配付款金额合计
      if (creditAmtSum.subtract(debitAmtSum).compareTo(recUnMatchAmtSum.subtract(payUnMatchAmtSum)) != 0) {
         this.getView().showTipNotification(
            ResManager.loadKDString("匹配失败。所选数据不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。",
               "ManualMatchPlugin_36", "fi-cas-formplugin"));
         return true;
      }
      // 满足上述条件，执行差额确认流程。
      differAmtConfirmToAcct(transDetails, allSelectBills, operate);
      return false;
   }


   /**
    * matchValidate yields one check result per selected bill list; a failure in any of them stops
    * the match.
    */
   private boolean routineMatch(AbstractOperate operate) {
      List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
      if (checkInfoList.stream().anyMatch(ManualMatchCheck::isCheckFail)) {
         return true;
      }
      // All results carry the same detail total, so the first one is used.
      BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();
      List<Map<String, BigDecimal>> idToUnMatchAmtList = checkInfoList.stream().map(ManualMatchCheck::getIdToUnMatchAmtMap).collect(Collectors.toList());
      BigDecimal unMatchBizAmtSum = BigDecimal.ZERO;
      // Unmatched amounts from every list are summed, keeping their signs.
      for (Map<String, BigDecimal> idToUnMatchAmtMap : idToUnMatchAmtList) {
         for (Map.Entry<String, BigDecimal> entry : idToUnMatchAmtMap.entrySet()) {
            unMatchBizAmtSum = unMatchBizAmtSum.add(entry.getValue());
         }
      }

      // 1、 校验与选中交易明细正负方向是否一致
      // 否，提示：匹配失败。常规匹配时，请保证所选单据未匹配金额合计与所选交易明细金额合计正负方向一致。
      if (transDetailAmtSum.compareTo(BigDecimal.ZERO) > 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) < 0
         || transDetailAmtSum.compareTo(BigDecimal.ZERO) < 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) > 0) {
         this.getView().showErrorNotification(
            ResManager.loadKDString("匹配失败。常规匹配时，请保证所选单据未匹配金额合计与所选交易明细金额合计正负数方向一致。\r\n"
                  + "示例：如果选择收款流水金额合计为正数，那么所选业务单据未匹配收款金额合计也必须是正数。",
               "ManualMatchPlugin_39", "fi-cas-formplugin"));
         return true;
      }

      // 2、跨单据匹配时，所选业务单据未匹配金额合计绝对值须等于所选交易明细金额合计绝对值
      double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
      double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());
      // With bills from more than one list, the totals must be equal; for example, details 300
      // against bills 200 plus 150 from two lists is rejected here rather than allocated.
      if (checkInfoList.size() > 1 && unMatchBizAmtSumAbs != transDetailAmtSumAbs) {
         this.getView().showErrorNotification(
            ResManager.loadKDString("匹配失败。跨单据匹配时，请保证一次性全额匹配完毕，不支持部分匹配。",
               "ManualMatchPlugin_42", "fi-cas-formplugin"));
         return true;
      }

      // 3、if 所选业务单据未匹配合计金额绝对值＜交易明细金额合计绝对值
      // 是，提示：匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值。
      if (unMatchBizAmtSumAbs < transDetailAmtSumAbs) {
         this.getView().showErrorNotification(
            ResManager.loadKDString("匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值。",
               "ManualMatchPlugin_11", "fi-cas-formplugin"));
         return true;
      }
      // else if 所选业务单据未匹配合计金额绝对值>交易明细金额合计绝对值
      String bizBillListKey = checkInfoList.get(0).getBizBillListKey();
      boolean recFlag = checkInfoList.get(0).isRecFlag();
      DynamicObjectCollection transDetails = checkInfoList.get(0).getTransDetails();
      if (unMatchBizAmtSumAbs > transDetailAmtSumAbs) {
         // 是，弹窗执行金额分配
         FormShowParameter fsp = new FormShowParameter();
         // The allocation dialog receives the direction, the detail IDs, the bill IDs and the list
         // key; matching continues in the partAmtAllotConfirm close callback.
         fsp.setFormId("cas_partamtallotconfirm");
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         // 交易类型对应业务单据类型
         fsp.setCustomParam("transDetailType", recFlag);
         // 交易明细id
         Set<Long> transDetailIdSet = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
         fsp.setCustomParam("transDetailId", transDetailIdSet);
         // 业务单据id
         Set<String> bizBillIdSet = checkInfoList.get(0).getIdToUnMatchAmtMap().keySet();
         fsp.setCustomParam("bizBillId", bizBillIdSet);
         // 列表
         fsp.setCustomParam("bizBillKey", bizBillListKey);
         CloseCallBack callBack = new CloseCallBack(this, "partAmtAllotConfirm");
         fsp.setCloseCallBack(callBack);
         getView().showForm(fsp);
      } else { // else，金额相等，直接执行匹配
         // Equal totals: each result is tagged as a manual match and posted directly.
         checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.HANDMATCH.getValue()));
         equalAmtMatch(checkInfoList, operate, ReceredWayEnum.HANDMATCH.getValue());
      }
      return false;
   }


   /**
    * Only the first validation result is tested for failure and summed; the totals must be equal
    * in absolute value, regardless of sign.
    */
   private boolean reverseMatch(AbstractOperate operate) {
      List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
      if (checkInfoList.get(0).isCheckFail()) {
         return checkInfoList.get(0).isCheckFail();
      }
      BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();
      Map<String, BigDecimal> idToUnMatchAmtMap = checkInfoList.get(0).getIdToUnMatchAmtMap();
      BigDecimal unMatchBizAmtSum = idToUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

      double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
      double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());

      // For example, details totalling -200 against bills totalling 200 pass, while -200 against
      // 150 is rejected.
      if (transDetailAmtSumAbs != unMatchBizAmtSumAbs) {
         this.getView().showTipNotification(
            ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额与所选交易明细金额绝对值相等。",
               "ManualMatchPlugin_25", "fi-cas-formplugin"));
         return true;
      }

      // 绝对值相等，执行匹配。
      checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.REVERSEMATCH.getValue()));
      equalAmtMatch(checkInfoList, operate, ReceredWayEnum.REVERSEMATCH.getValue());
      return false;
   }

   /**
    * Flattens the bills of every check result into one list, builds the match parameters, runs the
    * remote match, saves the log and sets the refresh variable.
    */
   private void equalAmtMatch(List<ManualMatchCheck> checkInfoList, AbstractOperate operate, String receredWay) {
      // 汇总所选业务单据后，调用AutoMatchHelperService的excute方法执行匹配
      List<AutoMatchInfoParam> paramList = new ArrayList<>(10);
      List<Map<String, Object>> bizBills = new ArrayList<>(10);
      List<String> bizBillListKeys = new ArrayList<>(checkInfoList.size());
      boolean recFlag = false;
      DynamicObjectCollection transDetails = new DynamicObjectCollection();
      String direction = "pay";
      for (ManualMatchCheck checkInfo : checkInfoList) {
         DynamicObjectCollection bizBill = checkInfo.getBizBills();

         String bizBillListKey = checkInfo.getBizBillListKey();
         bizBillListKeys.add(bizBillListKey);
         Map<String, BigDecimal> idToUnMatchAmtMap = checkInfo.getIdToUnMatchAmtMap();
         // recFlag, the transaction details and the direction are overwritten on each pass, so the
         // values from the last result are the ones used; with an empty list they stay false,
         // empty and "pay".
         recFlag = checkInfo.isRecFlag();
         boolean entrySelected = checkInfo.isEntrySelected();
         List<Map<String, Object>> dynObjList = bizBillToSameDynObj(bizBill, bizBillListKey, idToUnMatchAmtMap, recFlag, entrySelected);
         bizBills.addAll(dynObjList);

         transDetails = checkInfo.getTransDetails();
         direction = checkInfo.getDirection();
      }
      // Parameters are built once from the combined bills of all lists and the last result's
      // details and direction.
      paramList = equalAmtConfirmToAcct(recFlag, transDetails.toArray(new DynamicObject[0]), bizBills, receredWay, direction);
      Set<Object> autoRecPayBizBillIdSet = null;
      // When the auto-confirm option is checked, the bill IDs are collected for the service;
      // otherwise null is passed in that position.
      if ((boolean) getModel().getValue("matchautoconfirm")) {
         autoRecPayBizBillIdSet = bizBills.stream().map(b -> b.get("billid")).collect(Collectors.toSet());
      }
      // The arguments are positional and must match the signature of the remote excute method.
      DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
         new Object[] {paramList, receredWay, null, true, autoRecPayBizBillIdSet});

      CasFlowConfirmLogHelper.saveMatchLog(paramList, receredWay);
      // The list keys are stored as a JSON array in the refreshBizList option variable of the
      // operation.
      operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBillListKeys));
   }

}
