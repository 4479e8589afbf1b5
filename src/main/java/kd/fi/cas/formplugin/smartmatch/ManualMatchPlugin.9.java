/*
 * Checks whether the bank transaction details and business bills picked on a list form can be
 * matched by hand, before any matching takes place. matchValidate first runs selectValidate, then
 * queries the chosen transaction details once. It then loops over each business bill list that has
 * selected rows and checks direction, bank account, currency, bill state and unmatched amounts;
 * the first failing check shows a tip and returns at once. Each list gets a ManualMatchCheck,
 * which is filled with the bills, details, amount map, direction flag and detail total only when
 * every check passes. The two static maps are read by list key, so they need an entry for every
 * bill list that can be selected.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.ManualMatchCheck;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 手动匹配
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

	/**
	 * Keyed by bill list control key; elements 1 and 2 of each list name the bank account and
	 * currency fields read from that list's bill rows.
	 */
	public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);
	/**
	 * Keyed by bill list control key; the first element of the left list names the
	 * unmatched-amount field that is passed to getUnMatchBizAmtList.
	 */
	public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);
	// 收款方向可参与匹配的业务单据列表
	private static final Set<String> REC_FLOW_DIRECTION_SAME = Stream.of(new String[] {"list_cas_recbill",
			"list_fca_transupbill", "list_cas_exchangebill", "list_cas_paybill"}).collect(Collectors.toSet());
	// 付款方向可参与匹配的业务单据列表
	private static final Set<String> PAY_FLOW_DIRECTION_SAME = Stream.of(new String[] {"list_cas_paybill",
			"list_cas_agentpaybill", "list_ifm_transhandlebill", "list_fca_transdownbill", "list_cas_exchangebill",
			"list_cas_recbill"}).collect(Collectors.toSet());

	// 校验所选交易明细与业务单据，每个业务单据列表返回一个校验结果
	public List<ManualMatchCheck> matchValidate(String opKey) {
		// 校验勾选的交易明细与业务单据
		ManualMatchCheck selectCheck = selectValidate();
		// A failed selection check ends validation at once, and its result is the only one
		// returned.
		if (selectCheck.isCheckFail()) {
			return Collections.singletonList(selectCheck);
		}
		// Maps each selected bill list key to a count; the count for list_cas_paybill is compared
		// with 1 below to detect more than one payment bill.
		Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
		// 前台可能会勾选多张业务单据列表，例如收款清单、收款单
		List<ManualMatchCheck> checkInfoList = new ArrayList<ManualMatchCheck>(bizBillIdMap.size());
		// 获取勾选的交易明细
		ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
		// Primary keys are cast to Long, so the detail list must supply Long keys.
		List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
		// 查询交易明细
		DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas",
				"id,billno,bizdate,currency,accountbank,bankcheckflag,creditamount,debitamount", new QFilter[] {
						new QFilter("id", "in", transDetailIdList)
				});
		// 遍历每个业务单据列表
		for (Map.Entry<String, Integer> bizBillIdEntry : bizBillIdMap.entrySet()) {
			// Added before any check, so an early return still hands back the entry for the list
			// being checked, along with the entries already completed for earlier lists.
			ManualMatchCheck checkInfo = new ManualMatchCheck(true);
			checkInfoList.add(checkInfo);
			// 根据业务单据列表初始化业务单据列表ID（标识）
			String bizBillListKey = bizBillIdEntry.getKey();
			// The map key is also the control key of the bill list on this form.
			BillList bizBillList = (BillList) this.getControl(bizBillListKey);
			// 获得业务单据列表的选中行
			ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
			checkInfo.setBizBillListKey(bizBillListKey);


			// Stays null unless the payment bill list is the only list and has more than one
			// selected row; the same-type rule for reverse match reads it.
			Set<Long> billTypeSet = null;
			// 仅选了付款单且多于一张时，收集其单据类型
			if (bizBillIdMap.size() == 1 && bizBillIdMap.containsKey("list_cas_paybill")
					&& bizBillIdMap.get("list_cas_paybill").intValue() > 1) {
				DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id,billtype",
						new QFilter[] { new QFilter("id", "in", bizBillSelectedRows.getPrimaryKeyValues()) });
				billTypeSet = payBillList.stream().map(o -> o.getLong("billtype")).collect(Collectors.toSet());
			}

			// 提前拼接国际化提示支持国际化多语
			List<String> tipsList = new ArrayList<>(5);

			// tipsList holds the operation name, the direction wording and the unmatched amount
			// label, in that order, and they fill %1$s, %2$s and %3$s in the messages below.
			if ("routinematch".equals(opKey)) {
				tipsList.add(ResManager.loadKDString("常规匹配", "ManualMatchPlugin_17", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("方向一致", "ManualMatchPlugin_19", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("未匹配收款金额", "ManualMatchPlugin_21", "fi-cas-formplugin", new Object[0]));
			} else if ("reversematch".equals(opKey)) {
				tipsList.add(ResManager.loadKDString("反向匹配", "ManualMatchPlugin_18", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("方向相反", "ManualMatchPlugin_20", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("未匹配付款金额", "ManualMatchPlugin_22", "fi-cas-formplugin", new Object[0]));
			}

			// 反向匹配时，所选业务单据须属于同一单据类型
			if ("reversematch".equals(opKey) && (bizBillIdMap.size() > 1 || (billTypeSet != null && billTypeSet.size() > 1))) {
				// For example, rows selected in both the receipt and payment bill lists, or two
				// payment bills of different bill types, fail here.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据均属于同一单据类型。\r\n示例：所选单据全部都是收款单或者全部都是同名转账单。", "ManualMatchPlugin_8", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
				return checkInfoList;
			}

			// 遍历交易明细，获取交易明细的金额方向，同时金额方向、开户银行和币种收集到集合，用于后面断言是否合法
			List<BigDecimal> unMatchDetailAmtList = new ArrayList<>(transDetails.size());
			// Each detail is reduced to the key direction#bank#currency. The direction is r when
			// the credit amount is nonzero, otherwise p when the debit amount is nonzero, and that
			// nonzero amount is collected as the detail's amount. For example, credit 100 and
			// debit 0 on bank 5 with currency 1 gives r#5#1 and adds 100.
			Set<String> acctBankCurrencySet = transDetails.stream().map(o -> {
				String type = null;
				BigDecimal creditAmount = o.getBigDecimal("creditamount");
				BigDecimal debitAmount = o.getBigDecimal("debitamount");
				if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
					type = "r";
					unMatchDetailAmtList.add(creditAmount);
				} else if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
					type = "p";
					unMatchDetailAmtList.add(debitAmount);
				}
				// accountbank and currency must be non-null, since toString is called on them.
				return String.join("#", type, o.get("accountbank").toString(), o.get("currency").toString());
			}).collect(Collectors.toSet());
			// 所选交易明细须同方向、同银行账户、同币种
			if (acctBankCurrencySet.size() > 1) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细的银行账户相同、币种相同、方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_6", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
				return checkInfoList;
			}
			// 解析出交易明细的方向、开户银行跟币种
			String acctBankCurrencyStr = acctBankCurrencySet.toArray()[0].toString();
			String[] acctBankCurrencyArr = acctBankCurrencyStr.split("#");
			String detailDirect = acctBankCurrencyArr[0];
			String detailBank = acctBankCurrencyArr[1];
			String detailCurrency = acctBankCurrencyArr[2];

			// 是否按收款方向匹配业务单据
			Boolean recFlag = false;
			// 判断交易明细的每张广义流水是不是方向同正负
			Set<Boolean> detailAmtDirectSet = new HashSet<>(2);
			// Routine match uses the receipt-side bill lists for receipt flows; reverse match
			// flips this, so payment flows (p) use the receipt-side set.
			if ("routinematch".equals(opKey)) {
				recFlag = "r".equals(detailDirect);
			} else if ("reversematch".equals(opKey)) {
				// 广义流水金额收集成true和false
				// 反向匹配时，要求交易明细方向一致，该场景交易明细都为正数或者都为负数。
				detailAmtDirectSet = unMatchDetailAmtList.stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
				// Mixed signs, such as -100 and 50, give {false, true} and fail.
				if (detailAmtDirectSet.size() > 1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选交易明细正负数唯一，要么全部是正数，要么全部是负数。", "ManualMatchPlugin_23", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
					return checkInfoList;
				}
				recFlag = "p".equals(detailDirect);
			}

			// 业务单据列表须与交易明细方向对应
			Set<String> bizBill = recFlag ? REC_FLOW_DIRECTION_SAME : PAY_FLOW_DIRECTION_SAME;
			// Rejects a list key that is not in the set for the chosen direction; for example,
			// list_cas_agentpaybill fails under receipt direction.
			if (bizBill != null && !bizBill.contains(bizBillListKey)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
				return checkInfoList;
			}

			// 业务单据是否选中到分录行
			Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
			// Entry-level selection is judged from the first entry key only. It changes how bills
			// are checked, how unmatched amounts are read and whether agent pay bill rows are
			// deduplicated.
			boolean entrySelected = entryPKValues.length > 0 && entryPKValues[0] != null;
			// 单据列表配置的未匹配金额字段
			String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
			DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
			// Copied into a final local so the lambda below can read it.
			Boolean finalRecFlag = recFlag;
			// 判断所选业务单据的银行账户、币种是否一致
			Set<String> bizBillAcctCurrency = bizBills.stream().map(b -> {
				String acctField = billListFieldMap.get(bizBillListKey).get(1);
				String currencyField = billListFieldMap.get(bizBillListKey).get(2);
				// An exchange bill has a buying side and a selling side; receipt direction
				// compares the buying account and currency, and payment direction compares the
				// selling ones.
				if ("list_cas_exchangebill".equals(bizBillListKey)) {
					acctField = finalRecFlag ? "buyingaccount" : "sellingaccount";
					currencyField = finalRecFlag ? "buyingcurrency" : "sellingcurrency";
				}
				return String.join("#", b.get(acctField).toString(), b.get(currencyField).toString());
			}).collect(Collectors.toSet());
			if (bizBillAcctCurrency.size() > 1) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_29", "fi-cas-formplugin", new Object[0]),
								tipsList.get(0)));
				return checkInfoList;
			}
			// Element 0 is the bills' bank account and element 1 their currency.
			String bizBillAcctCurrencyStr = bizBillAcctCurrency.toArray()[0].toString();
			String[] bizBillAcctCurrencyArr = bizBillAcctCurrencyStr.split("#");

			// 判断业务单据与交易明细的银行账户和币种是否一致
			boolean detailBizBillAcctCnyDiff;
			// 收款方向的付款单或付款方向的收款单，按对方银行账号比较
			if ((bizBillListKey.equals("list_cas_paybill") && recFlag)
					|| (bizBillListKey.equals("list_cas_recbill") && !recFlag)) {
				// 取第一条交易明细的开户银行
				Long acctBankId = transDetails.get(0).getLong("accountbank");
				// The first detail's bank account number stands for all details, which were
				// already shown to share one bank.
				DynamicObject acctBank = QueryServiceHelper.queryOne("bd_accountbanks",
						"id,bankaccountnumber", new QFilter[] { new QFilter("id", "=", acctBankId) });
				String bankAcctNumber = acctBank.getString("bankaccountnumber");

				String oppBankAcctNumberPro;
				// 使用对方银行账户比较
				if (recFlag) {
					oppBankAcctNumberPro = "payeebanknum";
				} else {
					oppBankAcctNumberPro = "payeracctbanknum";
				}
				// Every bill must be flagged relateotherflow, carry the detail's account number in
				// its counterparty field (payee for receipt, payer for payment) and share the
				// detail currency; a single miss fails the match.
				detailBizBillAcctCnyDiff = bizBills.stream().anyMatch(p -> !p.getBoolean("relateotherflow") ||
						!bankAcctNumber.equals(p.getString(oppBankAcctNumberPro)) ||
						!detailCurrency.equals(bizBillAcctCurrencyArr[1])
				);
			} else {
				// For other lists, the bills' own account id string must equal the detail's
				// accountbank string, and the currencies must also match.
				detailBizBillAcctCnyDiff = !detailBank.equals(bizBillAcctCurrencyArr[0]) ||
						!detailCurrency.equals(bizBillAcctCurrencyArr[1]);
			}
			if (detailBizBillAcctCnyDiff) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细和业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_30", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
				return checkInfoList;
			}

			// 校验所选业务单据
			List<String> errMsg = null;
			for (DynamicObject dynObj : bizBills) {
				errMsg = checkSelectBill(bizBillList.getEntityId(), dynObj, entrySelected);
			}
			if (errMsg != null && errMsg.size() > 0) {
				// 去重后按换行拼接错误提示
				this.getView().showErrorNotification(errMsg.stream().distinct().reduce((s1, s2) -> String.join("\n", s1, s2)).get());
				return checkInfoList;
			}

			// Returns the unmatched amount of each selected bill keyed by id, read from
			// unMatchAmtField according to direction and entry selection; checkInfo is passed in
			// as well.
			Map<String, BigDecimal> idToUnMatchAmtMap = getUnMatchBizAmtList(bizBills, bizBillListKey, recFlag, unMatchAmtField, entrySelected, checkInfo);
			// 判断未匹配收/付款金额均不为0
			boolean haveZeroAmt = idToUnMatchAmtMap.values().stream().anyMatch(amt -> amt.compareTo(BigDecimal.ZERO) == 0);
			if (haveZeroAmt) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
				return checkInfoList;
			}

			if ("reversematch".equals(opKey)) {
				// 反向匹配时，要求所选业务单据未匹配收款金额方向一致，该场景业务单据未匹配收款金额都为正数或者都为负数。
				Set<Boolean> unMatchAmtDirectSet = idToUnMatchAmtMap.values().stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
				if (unMatchAmtDirectSet.size() > 1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额正负数唯一。示例：如果交易明细付款金额= -100，那么所选业务单据未匹配收款金额必须全部是正数；反之，如果交易明细付款金额=100，那么所选业务单据未匹配收款金额必须全部是负数。", "ManualMatchPlugin_24", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
					return checkInfoList;
				}

				// 交易明细方向和未匹配金额方向不一致才继续匹配
				Boolean detailAmtDirect = detailAmtDirectSet.toArray(new Boolean[0])[0];
				Boolean unMatchAmtDirect = unMatchAmtDirectSet.toArray(new Boolean[0])[0];
				// Reverse match needs opposite signs. A detail of -100 (false) passes with bill
				// amounts of +100 (true), while details and bills that are both positive or both
				// negative fail.
				if ((detailAmtDirect && unMatchAmtDirect) || (!detailAmtDirect && !unMatchAmtDirect)) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("所选交易明细与业务单据不满足反向匹配条件，请重新选择。\r\n示例：交易明细付款金额= -100，那么与之反向匹配的单据的未匹配收款金额=100。", "ManualMatchPlugin_38", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
					return checkInfoList;
				}
			}
			checkInfo.setIdToUnMatchAmtMap(idToUnMatchAmtMap);
			checkInfo.setRecFlag(recFlag);

			// 交易明细金额合计
			BigDecimal transDetailAmtSum = unMatchDetailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			checkInfo.setTransDetailAmtSum(transDetailAmtSum);
			// 代付单未选中分录时，按单据id去重
			if("list_cas_agentpaybill".equals(bizBillListKey) && !entrySelected){
				List<DynamicObject> reDynObj = new ArrayList<>(5);
				Set<Long> idSet = new HashSet<>(5);
				for(DynamicObject agentBill : bizBills){
					long agentId = agentBill.getLong("id");
					if(idSet.contains(agentId)){
						reDynObj.add(agentBill);
					}else{
						idSet.add(agentId);
					}
				}
				bizBills.removeAll(reDynObj);
			}

			checkInfo.setBizBills(bizBills);
			checkInfo.setTransDetails(transDetails);
			checkInfo.setEntrySelected(entrySelected);
			// Reached only when every check for this list has passed.
			checkInfo.setCheckFail(false);
		}
		// When every list passes, the list holds one completed entry per selected bill list, in
		// the order of bizBillIdMap.
		return checkInfoList;
	}

}
