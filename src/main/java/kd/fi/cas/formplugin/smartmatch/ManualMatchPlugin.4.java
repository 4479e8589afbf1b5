/*
 * Builds query filters that pair bank transaction details (the list_bei_transdetail_cas list) with
 * selected business bills on a manual matching list page, and switches the matching toggles on or
 * off. Four model toggles control which conditions apply: amtprecisematch, agentamtfilter,
 * bizdateprecisematch and targetacctprecisematch. On a multi-row selection the toggles stay
 * enabled only if all rows share direction, counterparty, account and business date; otherwise
 * they are cleared and disabled. filterByBizBill checks the selection, and
 * filterByBizBillBySelected then combines amount, counterparty and date conditions and reloads the
 * detail list. The page cache holds the multi-selection flags and, under "date_" + listKey +
 * orgId, each list's date field.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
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
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener,
		SetFilterListener, BeforeF7SelectListener {

	/** 业务单据包含的流水字段, key：billlistap */
	public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);

	/**key：billlistap；value left：匹配字段（金额、对方户名、对方账号），right：查询字段*/
	public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);


	/**
	 * Adds a counterparty condition to qFilter, built from one transaction's oppUnit and
	 * oppBankNumber. The method returns void, so the result reaches the caller only through
	 * qFilter.and mutating the passed filter. If targetacctprecisematch is off, qFilter is left
	 * unchanged.
	 */
	private void targetAcctMatchByTransDetail(QFilter qFilter, String listKey, Boolean recFlag, String oppUnit,
			String oppBankNumber, String targetNameField, String targetNumberField) {
		// 对方精确匹配
		Boolean targetAcctMatch = (Boolean) getModel().getValue("targetacctprecisematch");
		if (targetAcctMatch) {
			// 获取交易明细对方单位
			QFilter targetFilter = null;
			// Here targetNameField holds two names as "a#b", giving a = oppUnit OR b = oppUnit.
			if ("list_cas_paybill".equals(listKey) || "list_ifm_transhandlebill".equals(listKey)){
				// 付款单、资金交易单获取两个字段组成过滤条件
				String[] split = targetNameField.split("#");
				targetFilter = new QFilter(split[0], "=", oppUnit).or(split[1], "=", oppUnit);
			} else if("list_cas_agentpaybill".equals(listKey)) {
				Boolean amtMatch = (Boolean) getModel().getValue("amtprecisematch");
				String  agentAmtFilter = (String)getModel().getValue("agentamtfilter");
				// The agent payment name condition is used only when amount matching is off, or
				// when it is on and agentamtfilter is "entry". Otherwise targetFilter stays null,
				// and only the relateotherflow branches below can supply a condition.
				if (Boolean.FALSE.equals(amtMatch) || (Boolean.TRUE.equals(amtMatch)
						&& "entry".equals(agentAmtFilter))) {
					String[] split = targetNameField.split("#");
					targetFilter = new QFilter(split[0], "=", oppUnit);
				}
			} else {
				targetFilter = new QFilter(targetNameField, "=", oppUnit);
			}
			// 获取交易明细对方账号
			if (!"list_cas_exchangebill".equals(listKey)) {
				if (targetFilter != null) {
					// The return value is not reassigned, so this line relies on or() extending
					// targetFilter in place.
					targetFilter.or(targetNumberField, "=", oppBankNumber);
				}
			}
			// 过滤条件添加对方内部账户
			// 付款单的付款账户
			if (recFlag && "list_cas_paybill".equals(listKey)) {
				QFilter pay = new QFilter("relateotherflow", "=", true);
				QFilter acct = new QFilter("org.name", "=", oppUnit).or("payeracctbank.bankaccountnumber", "=",
						oppBankNumber);
				QFilter payAcctFilter = pay.and(acct);
				targetFilter = targetFilter != null ? targetFilter.or(payAcctFilter) : payAcctFilter;
			} else if (!recFlag && "list_cas_recbill".equals(listKey)) {
				//收款单的收款账户
				QFilter rec = new QFilter("relateotherflow", "=", true);
				QFilter acct = new QFilter("org.name", "=", oppUnit).or("accountbank.bankaccountnumber", "=",
						oppBankNumber);
				QFilter recAcctFilter = rec.and(acct);
				targetFilter = targetFilter != null ? targetFilter.or(recAcctFilter) : recAcctFilter;
			}
			if (targetFilter != null) {
				// Nothing is added when no branch produced a condition.
				qFilter.and(targetFilter);
			}
		}
	}

	/**
	 * 交易明细重新选择时，多选记录的借贷方向、对方户名、对方账号或业务日期不一致则清空多选匹配条件
	 */
	private void filterByTransDetailByMultipleChg() {
		// Uses only the selected rows of the transaction detail list and fetches their amounts,
		// counterparty and business date in one query.
		BillList billList = getControl("list_bei_transdetail_cas");
		if (billList.getSelectedRows().size() > 1) {
			Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
			DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(),
					"id,creditamount,debitamount,oppunit,oppbanknumber,bizdate", new QFilter[] { new QFilter("id", "in", pkValues) });
			List<DynamicObject> creditAmtList = selectRows.stream()
					.filter(r -> r.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
			List<DynamicObject> debitAmtList = selectRows.stream()
					.filter(r -> r.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
			// Key format is oppunit#oppbanknumber#yyyyMMdd. Rows differing only in bizdate day
			// give two keys, so size 2 fails the check below.
			Set<String> groupKey = selectRows.stream().map(r -> r.getString("oppunit") + "#" + r.getString("oppbanknumber")
					+ "#" + DateUtils.formatString(r.getDate("bizdate"), "yyyyMMdd")).collect(Collectors.toSet());
			// Direction is mixed only when at least one row has credit > 0 and another has debit >
			// 0. A row with both amounts zero falls in neither list.
			boolean directDiff = creditAmtList.size() > 0 && debitAmtList.size() > 0;
			if (!directDiff && groupKey.size() <= 1) {
				getModel().setValue("agentamtfilter", "entry");
				getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
						"targetacctprecisematch" });
				// Records that the current multi-selection is consistent enough for matching.
				getView().getPageCache().put("multipleSelectedDetail", "true");
			} else {
				// 取消多选后数据匹配条件置空
				filterMultipleChg();
				getView().getPageCache().remove("multipleSelectedDetail");
			}
		} else {
			// 没有多选记录时，直接恢复默认值
			getModel().setValue("agentamtfilter", "entry");
			getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
					"targetacctprecisematch" });
			getView().getPageCache().remove("multipleSelectedDetail");
		}
	}

	/**
	 * 业务单据重新选择时，只有多选记录的金额方向、对方户名、对方账号和业务日期一致时才保留多选条件
	 */
	private void filterByBizBillByMultipleChg() {
		// 获取业务单据选中多选的业务单据
		Set<String> selectedBizBill = getBizBillSelectedCountMap().keySet();
		// Consistency is checked only when all selected rows come from a single bill list.
		// Selections spanning several lists disable matching in the last branch.
		if (selectedBizBill.size() == 1) {
			String listKey = (String) selectedBizBill.toArray()[0];
			BillList billList = getControl(listKey);
			Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
			if (matchFieldMap.containsKey(listKey) && pkValues.length > 1) {
				List<String> fieldList = matchFieldMap.get(listKey).getLeft();
				String queryField = matchFieldMap.get(listKey).getRight();
				// Assumes filter_org is set; its id forms part of the cache key for the date
				// field.
				Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
				// 获取业务日期
				String dateField = getPageCache().get("date_" + listKey + orgId);
				// 获取业务单据选中的单据的金额和匹配条件字段值
				DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(),
						queryField + "," + dateField, new QFilter[] { new QFilter("id", "in", pkValues) });
				// 付款单单据类型不同时不保留多选条件
				if ("list_cas_paybill".equals(listKey)) {
					// For payment bills, rows must share one billtype. This relies on queryField
					// selecting billtype.
					Set<Object> billTypeSet = selectRows.stream().map(s -> s.get("billtype")).collect(Collectors.toSet());
					if (billTypeSet.size() > 1) {
						filterMultipleChg();
						return;
					}
				}
				// Reuses the amount mapping only for its field names. Each field appears under
				// both a true and a false key, and the set collapses these duplicates.
				Map<Pair<Boolean, String>, String> amtMap = bizBillAmtField(listKey, fieldList.get(0));
				Set<String> amtFieldSet = new HashSet<>(amtMap.size());
				for (Pair<Boolean, String> pair : amtMap.keySet()) {
					amtFieldSet.add(pair.getRight());
				}
				// 是否存在借贷金额不一致，true 存在；false 不存在
				Set<Boolean> directDiffSet = new HashSet<>(4);
				// 判断金额(借/贷)是否都是大于0的情况
				for (String field : amtFieldSet) {
					// For each amount field, every row must be > 0. Example: three rows with 100,
					// 50 and 0 give 2 ≠ 3, so the direction is marked inconsistent. For exchange
					// bills both fields are checked, so either one failing is enough.
					List<DynamicObject> amtList = selectRows.stream().filter(r -> r.getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
					if (amtList.size() != selectRows.size()) {
						// 存在借贷金额不一致的情况
						directDiffSet.add(true);
					} else {
						// 不存在借贷金额不一致的情况
						directDiffSet.add(false);
					}
				}
				// 判断匹配条件字段值组是否都是相等的情况
				Set<String> groupKey = selectRows.stream().map(r -> {
					// Only the first of a "#"-packed name field is compared. The account part is
					// blank when the list has no account field.
					String payeeName = fieldList.get(1).split("#")[0];
					String oppBankNumber = StringUtils.isNotEmpty(fieldList.get(2)) ? r.getString(fieldList.get(2)) : "";
					String bizDate = DateUtils.formatString(r.getDate(dateField), "yyyyMMdd");
					return r.getString(payeeName) + "#" + oppBankNumber + "#" + bizDate;
				}).collect(Collectors.toSet());
				// groupKey是业务日期、对方户名、对方账号组成的和；说明只有一条记录或者是多条记录是同一业务日期、同一对方、同一账号
				if (!directDiffSet.contains(true) && groupKey.size() <= 1) {
					getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
							"targetacctprecisematch" });
					getView().getPageCache().put("multipleSelectedBizBill", "true");
				} else {
					filterMultipleChg();
					getView().getPageCache().remove("multipleSelectedBizBill");
				}
			} else {
				// A single selected row, or a list without match configuration, simply enables the
				// toggles and clears the flag.
				getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
						"targetacctprecisematch" });
				getView().getPageCache().remove("multipleSelectedBizBill");
			}
		} else if (selectedBizBill.size() > 1) {
			filterMultipleChg();
			getView().getPageCache().remove("multipleSelectedBizBill");
		}
	}

	/**
	 * 清空并禁用匹配条件
	 */
	private void filterMultipleChg() {
		// Nulls and disables the four toggles so that stale conditions cannot apply to an
		// inconsistent selection.
		getModel().setValue("amtprecisematch", null);
		getModel().setValue("agentamtfilter", null);
		getModel().setValue("bizdateprecisematch", null);
		getModel().setValue("targetacctprecisematch", null);
		getView().setEnable(false, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
				"targetacctprecisematch" });
	}

	/**
	 * 按选中的业务单据过滤交易明细
	 */
	private void filterByBizBill() {
		// 获取业务单据选中的数量
		Map<String, Integer> bizBillCnt = getBizBillSelectedCountMap();
		// Total selected rows across all lists; an empty count map yields 0.
		int bizBillSize = bizBillCnt.values().stream().reduce(Integer::sum).orElse(0);
		if (bizBillSize == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请勾选业务单据。", "ManualMatchPlugin_4", "fi-cas-formplugin", new Object[0]));
		} else {
			String multipleSelected = getView().getPageCache().get("multipleSelectedBizBill");
			// Filtering runs for exactly one selected row, or for a multi-selection already
			// flagged consistent. In both cases only the first list key is used.
			if (bizBillSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
				// 获取选中业务单据类型
				String listKey = (String) bizBillCnt.keySet().toArray()[0];
				filterByBizBillBySelected(listKey);
			}
		}
	}

	/**
	 * Each helper returns null when its toggle is off, and a null drops that condition. The final
	 * filter is (amount1 OR amount2 ...) AND (counterparty OR special) AND bizdate = first row's
	 * date. Any part may be missing.
	 */
	private void filterByBizBillBySelected(String listKey) {
		Pair<List<String>, String> bizBillPair = matchFieldMap.get(listKey);
		List<String> fieldList = bizBillPair.getLeft();
		Map<Pair<Boolean, String>, String> amtMatchMap = amtMatchByBizBill(listKey, fieldList.get(0));
		String dateField = bizDateMatchByBizBill(listKey);
		Map<String, String> targetAcctMap = targetAcctMatchByBizBill(listKey, fieldList.get(1), fieldList.get(2));
		// 获取业务单据选择的行单据数据
		DynamicObjectCollection bizBillList = getBizBillSelectedData(listKey, dateField);
		QFilter qFilter = null;
		List<QFilter> amtFilterList = null;
		if (amtMatchMap != null && !bizBillList.isEmpty()) {
			amtFilterList = new ArrayList<>(amtMatchMap.size());
			Object[] pkValues = null;
			Object[] entryPkValues = null;
			ListSelectedRowCollection selectedRows = ((BillList) getControl(listKey)).getSelectedRows();
			// For transfer up and down bills, primary and entry keys are kept to detect a
			// header-only selection.
			if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
				pkValues = selectedRows.getPrimaryKeyValues();
				entryPkValues = selectedRows.getEntryPrimaryKeyValues();
			}
			for (Map.Entry<Pair<Boolean, String>, String> entry : amtMatchMap.entrySet()) {
				String bizField = entry.getKey().getRight();
				BigDecimal amt = null;
				// Agent payment entry amounts are summed only over rows whose isencryption is
				// false. If every row is encrypted, this amount condition is skipped.
				if ("list_cas_agentpaybill".equals(listKey)) {
					//委托付款单金额汇总
					if (bizField.startsWith("entry")) {
						// 过滤出加密为false的数据，再进行金额累加
						List<DynamicObject> noEncrypt = bizBillList.stream()
								.filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
						if (noEncrypt.isEmpty()) {
							continue;
						}
						amt = noEncrypt.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add)
								.orElse(BigDecimal.ZERO);
					} else {
						//主表字段金额重复，使用gropBy 不重复取一条数据
						Map<Long, List<DynamicObject>> idAgentBillMap = bizBillList.stream()
								.collect(Collectors.groupingBy(b -> b.getLong("id")));
						// Header amounts repeat on every entry row, so rows are grouped by bill id
						// and one row per bill is summed. Example: one bill with three rows and a
						// header amount of 300 gives 300, not 900.
						amt = idAgentBillMap.values().stream().map(b -> b.get(0).getBigDecimal(bizField))
								.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
					}
				} else {
					//上划/下拨单只选择主表且对应多条记录时，跳过金额过滤条件
					if (("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey))
							&& (pkValues != null && pkValues.length == 1 && entryPkValues != null && entryPkValues[0] == null) && bizBillList.size() > 1) {
						// A header-only transfer bill selection that expands to several rows has
						// no amount condition for this field.
						continue;
					}
					// 获取金额字段的金额
					amt = bizBillList.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add)
							.orElse(BigDecimal.ZERO);
				}
				// 左侧为true时取正数金额，否则取负数金额
				BigDecimal amtValue = entry.getKey().getLeft() ? amt : BigDecimal.ZERO.subtract(amt);
				String detailField = entry.getValue();
				// A true key compares the sum, a false key compares its negation. Example: a
				// payment bill summing 100 matches debitamount = 100 or creditamount = -100.
				QFilter amtFilter = new QFilter(detailField, "=", amtValue);
				// 金额字段间用or连接
				amtFilterList.add(amtFilter);
			}
		}
		List<QFilter> targetFilterList = null;
		if (targetAcctMap != null && !bizBillList.isEmpty()) {
			targetFilterList = new ArrayList<>(targetAcctMap.size());
			for (Map.Entry<String, String> entry : targetAcctMap.entrySet()) {
				String bizBillField = entry.getKey();
				DynamicObject bizBillData = null;
				// 委托付款单使用子录单据的对方单位和对方账号
				if ("list_cas_agentpaybill".equals(listKey) && bizBillField.startsWith("entry")) {
					// 过滤出加密为false的数据
					List<DynamicObject> noEncrypt = bizBillList.stream()
							.filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
					if (noEncrypt.isEmpty()) {
						continue;
					}
					bizBillData = noEncrypt.get(0);
				} else {
					bizBillData = bizBillList.get(0);
				}
				// Counterparty values are read from the first row, or from the first non-encrypted
				// row for agent entries. Multi-selections were earlier required to share them.
				String bizValue = bizBillData.getString(bizBillField);
				String detailField = entry.getValue();
				QFilter targetFilter = new QFilter(detailField, "=", bizValue);
				// 对方单位/账号间的过滤条件使用or连接
				targetFilterList.add(targetFilter);
			}
		}
		// 金额、对方单位/账号字段过滤条件做合并
		if (amtFilterList != null && !amtFilterList.isEmpty()) {
			for (QFilter filter : amtFilterList) {
				// Amount alternatives are OR-ed together, because a transaction matches on either
				// direction.
				qFilter = qFilter == null ? filter : qFilter.or(filter);
			}
		}
		// 对方单位/账号匹配时，同时获取记录关联关系的特殊单据数据
		if (targetFilterList != null && !targetFilterList.isEmpty()) {
			QFilter targetFilter = null;
			for (QFilter filter : targetFilterList) {
				targetFilter = targetFilter == null ? filter : targetFilter.or(filter);
			}
			// 根据业务单据获取直接关联的Qfilter
			QFilter specialFilter = getSpecialByBizBill(listKey, bizBillList);
			// Detail rows tied to relateotherflow bills are accepted as another counterparty
			// alternative.
			if (specialFilter != null) {
				targetFilter = targetFilter == null ? specialFilter : targetFilter.or(specialFilter);
			}
			// Counterparty conditions are AND-ed onto the amount conditions, or stand alone when
			// amount matching is off.
			qFilter = qFilter == null ? targetFilter : qFilter.and(targetFilter);
		}
		if (dateField != null && !bizBillList.isEmpty()) {
			// Business dates must be equal to the first selected row's date.
			QFilter dateFilter = new QFilter("bizdate", "=", bizBillList.get(0).getDate(dateField));
			qFilter = qFilter == null ? dateFilter : qFilter.and(dateFilter);
		}
		// Passes a null filter when no toggle contributed a condition.
		queryBillListByQFilter("list_bei_transdetail_cas", qFilter, null);
	}

	/**
	 * 根据业务单据金额匹配条件的匹配
	 * Pair<>:左侧，匹配字段的借贷方向;右侧，业务单据的匹配字段
	 * @return key: Pair<>, value:流水金额字段
	 */
	private Map<Pair<Boolean, String>, String> amtMatchByBizBill(String listKey, String amtField) {
		// Returns null when amount matching is off, so no amount condition is built.
		Boolean amtMatch = (Boolean) getModel().getValue("amtprecisematch");
		Map<Pair<Boolean, String>, String> result = null;
		if (amtMatch) {
			result = bizBillAmtField(listKey, amtField);
		}
		return result;
	}

	/**
	 * 各业务单据匹配金额字段
	 * @return key: Pair<是否取正数金额, 业务单据金额字段>, value: 流水金额字段
	 */
	public Map<Pair<Boolean, String>, String> bizBillAmtField(String listKey, String amtField) {
		// Maps each bill amount field, paired with a sign flag, to the transaction column it is
		// compared against. Example: for a receipt bill payFlag is false, so (true, f) →
		// creditamount and (false, f) → debitamount, and a receipt of 100 matches credit 100 or
		// debit -100.
		String RecStr = "creditamount";
		String payStr = "debitamount";
		boolean payFlag = true;
		String field = null;
		// key:Pair<>, value:流水金额字段
		Map<Pair<Boolean, String>, String> result = new HashMap<>(8);
		// 单据上的交易金额字段
		if ("list_cas_recbill".equals(listKey)) {
			field = amtField.split("#")[0];
			payFlag = false;
		} else if ("list_cas_paybill".equals(listKey)) {
			field = amtField.split("#")[1];
		} else if ("list_ifm_transhandlebill".equals(listKey)) {
			field = amtField;
		} else if ("list_cas_agentpaybill".equals(listKey)) {
			BillList billList = getControl(listKey);
			Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
			// 委托付款单有子录，选择子录金额进行比对，没有选择子录，比对主表金额
			if (entryPkValues.length == 1 && entryPkValues[0] == null) {
				field = amtField.split("#")[1];
			} else {
				field = amtField.split("#")[0];
			}
		} else if ("list_fca_transupbill".equals(listKey)) {
			field = amtField.split("#")[0];
			payFlag = false;
		} else if ("list_fca_transdownbill".equals(listKey)) {
			field = amtField.split("#")[0];
		}

		// 汇兑单两组字段都要匹配
		if ("list_cas_exchangebill".equals(listKey)) {
			// Exchange bills map both amount fields to both columns with opposite signs, giving
			// four alternatives.
			String[] split = amtField.split("#");
			result.put(Pair.of(true, split[0]), RecStr);
			result.put(Pair.of(false, split[0]), payStr);
			result.put(Pair.of(true, split[1]), payStr);
			result.put(Pair.of(false, split[1]), RecStr);
		} else {
			if (payFlag) {
				result.put(Pair.of(false, field), RecStr);
				result.put(Pair.of(true, field), payStr);
			} else {
				result.put(Pair.of(true, field), RecStr);
				result.put(Pair.of(false, field), payStr);
			}
		}
		return result;
	}

	/**
	 * 根据业务单据日期匹配条件的匹配
	 * @return String:业务单据日期字段
	 */
	private String bizDateMatchByBizBill(String listKey) {
		// Returns the cached date field name. The result is null when date matching is off or the
		// cache lacks the entry.
		Boolean bizDateMatch = (Boolean) getModel().getValue("bizdateprecisematch");
		if (bizDateMatch) {
			Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
			String bizDatePro = "date_" + listKey + orgId;
			return getPageCache().get(bizDatePro);
		}
		return null;
	}

	/**
	 * 根据业务单据对方匹配条件的匹配
	 * @return Map<String, String>:key:单据上的匹配字段, value:流水上的匹配字段
	 */
	private Map<String, String> targetAcctMatchByBizBill(String listKey, String targetNameField,
			String targetNumberField) {
		Boolean targetAcctMatch = (Boolean) getModel().getValue("targetacctprecisematch");
		Map<String, String> result = null;
		// Keys are bill fields and values are detail fields, both oppunit and oppbanknumber. Map
		// order does not matter, because every entry is later OR-ed.
		if (targetAcctMatch) {
			String oppUnit = "oppunit";
			String oppBankNumber = "oppbanknumber";
			result = new HashMap<>(4);
			if ("list_cas_paybill".equals(listKey) || "list_ifm_transhandlebill".equals(listKey)) {
				String[] split = targetNameField.split("#");
				result.put(split[0], oppUnit);
				result.put(split[1], oppUnit);
				result.put(targetNumberField, oppBankNumber);
			} else if ("list_cas_agentpaybill".equals(listKey)) {
				// 只能选择子录，才有对方单位对方账号
				BillList billList = getControl(listKey);
				Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
				// Agent bills carry a counterparty only on entry rows, so a header-only selection
				// leaves the map empty.
				if (entryPkValues.length > 0 && entryPkValues[0] != null) {
					String[] split = targetNameField.split("#");
					result.put(split[0], oppUnit);
					result.put(targetNumberField, oppBankNumber);
				}
			} else {
				// 单据上：帐户名称、帐号；交易明细：对方户名、对方账号
				result.put(targetNameField, oppUnit);
				// The account number condition is added only when the list defines an account
				// field.
				if (StringUtils.isNotEmpty(targetNumberField)) {
					result.put(targetNumberField, oppBankNumber);
				}
			}
		}
		return result;
	}

	/**
	 * 获取记录关联关系的特殊单据数据
	 * @param listKey 选择的单据
	 * @param bizBillList 选择的单据记录
	 * @return 过滤器
	 */
	private QFilter getSpecialByBizBill(String listKey, DynamicObjectCollection bizBillList) {
		// For payment and receipt bills, collects the org names and internal account numbers of
		// rows flagged relateotherflow. It matches details whose oppunit is among those names or
		// whose oppbanknumber is among those numbers. It returns null when no such row exists or
		// for any other list.
		QFilter qFilter = null;
		String oppUnit = "oppunit";
		String oppBankNumber = "oppbanknumber";

		if ("list_cas_paybill".equals(listKey)) {
			// 付款单的需要单独处理，（关联其他流程=true，对方单位/账号=行上内部账户=付款方账号）
			List<DynamicObject> relateOtherFlow = bizBillList.stream()
					.filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
			if (!relateOtherFlow.isEmpty()) {
				Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
				Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("payeracctbank.bankaccountnumber"))
						.collect(Collectors.toSet());
				qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
			}
		}
		if ("list_cas_recbill".equals(listKey)) {
			// 收款单的需要单独处理，（关联其他流程=true，对方单位/账号=行上内部账户=收款方账号）
			List<DynamicObject> relateOtherFlow = bizBillList.stream()
					.filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
			if (!relateOtherFlow.isEmpty()) {
				Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
				Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("accountbank.bankaccountnumber"))
						.collect(Collectors.toSet());
				qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
			}
		}
		return qFilter;
	}

	/**
	 * 清空所有业务单据列表的数据
	 */
	private void queryNoDataList() {
		// Applies an id = 0 condition to each bill list and refreshes it, so every list reloads
		// under that condition.
		for (String listKey : billListFieldMap.keySet()) {
			QFilter qFilter = new QFilter("id", "=", 0);
			BillList billList = getControl(listKey);
			billList.setFilter(qFilter);
			billList.refresh();
		}
	}

}
