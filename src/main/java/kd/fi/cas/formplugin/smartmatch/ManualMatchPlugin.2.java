/*
 * Drives a manual matching list page that pairs bank transaction details with business bills such
 * as pay, receive, agent pay, transfer and exchange bills. Button clicks, tab switches and row
 * clicks read and write page cache keys. "selectedTab" lists the tabs already loaded since the
 * last query, the two query flags choose which lists a query reloads, and the per-list
 * "sumamt"/"sumcny" keys let totals from several lists be combined. Row clicks on business lists
 * update the tab badge and the unmatched receipt and payment totals. Match operations are checked
 * for transfer entry selection and then handed to their own method, whose result decides whether
 * the operation is cancelled.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Besides list events, it receives tab selection and toolbar item clicks through the listener
 * interfaces it implements.
 */
public class ManualMatchPlugin extends AbstractListPlugin
		implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

	// 列表字段映射，下标2为币别字段
	public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);

	// 参与匹配的业务单据列表
	public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

	// 匹配操作集合
	private static final Set<String> MATCH_OPS =
			Stream.of("routinematch", "reversematch", "differmatch", "singlematch").collect(Collectors.toSet());

	// 上划/下拨单列表
	private static final Set<String> FCA_BILL_LIST =
			Stream.of("list_fca_transupbill", "list_fca_transdownbill").collect(Collectors.toSet());
	// tab页签对应listkey
	private static final Map<String, String> TAB_BILLLIST_MAP = new HashMap<>();

	/**
	 * Runs on the refresh operation before the query. It saves the agent pay list's
	 * header-or-entry mode, drops every selection, blanks both totals and re-enables the precise
	 * match controls.
	 */
	private void beforeQueryAndRefresh() {
		// 记录代发单是否为表头选中
		BillList billList = this.getControl("list_cas_agentpaybill");
		// Header mode holds when the cached fields lack "entry.id". If "entry.id" is present,
		// "false" is stored under agent_selected_type.
		Boolean headSelected =
				!new HashSet<>(billList.getCachedListFields()).contains("entry.id");
		getPageCache().put("agent_selected_type", headSelected.toString());
		this.clearAllBizBillSelected();
		BillList listBizBill = this.getControl("list_bei_transdetail_cas");
		listBizBill.clearSelection();
		// 清除统计金额信息
		this.getModel().setValue("unmatchrecamtsum", "");
		this.getModel().setValue("unmatchpayamtsum", "");
		this.getView()
				.setEnable(true, "amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch");
	}

	/**
	 * Removing selectedTab lets tabSelected load every tab again on its next selection after this
	 * query.
	 */
	private void afterQueryAndRefresh() {
		this.getPageCache().remove("selectedTab");
		this.getPageCache().remove("btn_filter_click");
		String bizBillNoQuery = this.getPageCache().get("bizBillNoQuery");
		String transDetailNoQuery = this.getPageCache().get("transDetailNoQuery");
		// bizBillNoQuery wins when both flags are set: only the transaction detail list is
		// queried. Otherwise transDetailNoQuery queries the business lists, and with neither flag
		// set all lists are queried.
		if (StringUtils.isNotEmpty(bizBillNoQuery)) {
			queryBillListByQFilter("list_bei_transdetail_cas", null, null);
		} else if (StringUtils.isNotEmpty(transDetailNoQuery)) {
			queryBizBillList();
		} else {
			queryBillList();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// The switch has no default, so other control keys do nothing after the superclass
		// handling.
		switch (key) {
			case "btn_reset":
				// Clears the organization, bank account, currency and date range filters, then
				// re-enables the fields that filtering may have locked.
				List<String> filterField =
						Arrays.asList("filter_org", "filter_accountbank", "filter_currency", "bizstartdate", "bizenddate");
				for (String ff : filterField) {
					this.getModel().setValue(ff, null);
				}
				this.getView()
						.setEnable(true, "filter_org", "filter_accountbank", "filter_currency", "autofilter");
				// Once both query flags are gone, the next btn_query falls through to the full
				// queryBillList branch.
				this.getPageCache().remove("bizBillNoQuery");
				this.getPageCache().remove("transDetailNoQuery");
				this.getPageCache().remove("selectedTab");
				this.getPageCache().remove("btn_filter_click");
				this.getModel().setValue("unmatchrecamtsum", "");
				this.getModel().setValue("unmatchpayamtsum", "");
				break;
			case "btn_query":
				afterQueryAndRefresh();
				break;
			case "btn_filter":
				// The autofilter value decides which side's selection is dropped. "transdetail"
				// clears the business selections and the tab memory, "bizbill" clears the detail
				// selection, and any other value changes nothing.
				String autoFilter = (String)this.getModel().getValue("autofilter");
				if ("transdetail".equals(autoFilter)) {
					this.getPageCache().remove("selectedTab");
					this.clearAllBizBillSelected();
				} else if ("bizbill".equals(autoFilter)) {
					BillList billList = this.getControl("list_bei_transdetail_cas");
					billList.clearSelection();
				}
				break;
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// currTabName is always updated, but a list is only filtered the first time its tab is
		// chosen since selectedTab was last cleared.
		String tabKey = evt.getTabKey();
		this.getPageCache().put("currTabName", tabKey);
		String selectedTabKey = this.getPageCache().get("selectedTab");
		if (EmptyUtil.isEmpty(selectedTabKey)) {
			this.getPageCache().put("selectedTab", tabKey);
			String billListKey = TAB_BILLLIST_MAP.get(tabKey);
			tabSelectedFilterList(billListKey);
		} else {
			// Split on commas and compared whole. Example: with cache "tab_a", choosing tab_b
			// stores "tab_a,tab_b" and filters tab_b's list, while choosing tab_a again reloads
			// nothing.
			List<String> selectedTabKeyList = Arrays.asList(selectedTabKey.split(","));
			if (!selectedTabKeyList.contains(tabKey)) {
				selectedTabKey = selectedTabKey + "," + tabKey;
				this.getPageCache().put("selectedTab", selectedTabKey);
				String billListKey = TAB_BILLLIST_MAP.get(tabKey);
				tabSelectedFilterList(billListKey);
			}
		}
	}

	// 当点击筛选单据按钮动态过滤、过滤银行流水单为一行但切换页签时执行
	private void tabSelectedFilterList(String billListKey) {
		String btn_filter_selected = this.getPageCache().get("btn_filter_click");
		BillList billList = this.getControl("list_bei_transdetail_cas");
		int detailSize = billList.getSelectedRows().size();
		String multipleSelected = (String)this.getView().getPageCache().get("multipleSelectedDetail");
		// When the filter button flag is "true", the detail list's selected keys filter the list,
		// but only with exactly one detail row or the multipleSelectedDetail flag set. With the
		// flag on and neither condition true, nothing is queried.
		if (StringUtils.isNotEmpty(btn_filter_selected) && "true".equals(btn_filter_selected)) {
			if (detailSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
				Object[] pkValue = billList.getSelectedRows().getPrimaryKeyValues();
				filterByTransDetailBySelected(pkValue, billList.getEntityId());
			}
		} else {
			// Without the filter button flag, the tab's list is queried with both filter arguments
			// null.
			queryBillListByQFilter(billListKey, null, null);
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = (BillList)evt.getSource();
		int size = billList.getSelectedRows().size();
		// table key
		String listKey = billList.getKey();
		// Tab key example: list_cas_paybill becomes tab_cas_paybill. The badge shows the selected
		// row count and is hidden at zero.
		if (matchFieldMap.containsKey(listKey)) {
			String tabKey = listKey.replace("list_", "tab_");
			TabPage tabPage = this.getControl(tabKey);
			BadgeInfo badgeInfo = new BadgeInfo();
			badgeInfo.setShowZero(false);
			badgeInfo.setCount(size);
			tabPage.setBadgeInfo(badgeInfo);
			// 汇总单据传递金额
			sumSelectedBizBillAmt(billList);
		}
		// Detail list clicks filter only in "transdetail" mode. In "bizbill" mode a click on any
		// list, the detail list included, runs filterByBizBillByMultipleChg.
		String autoFilter = (String)this.getModel().getValue("autofilter");
		if ("list_bei_transdetail_cas".equals(listKey) && "transdetail".equals(autoFilter)) {
			filterByTransDetailByMultipleChg();
		} else if ("bizbill".equals(autoFilter)) {
			filterByBizBillByMultipleChg();
		}
	}

	/**
	 * First totals the selected rows of the clicked list by bill type, then caches them and adds
	 * up the cached totals of every business list to fill both summary fields.
	 */
	private void sumSelectedBizBillAmt(BillList billList) {
		String listKey = billList.getKey();
		DynamicObjectCollection data = this.getBizBillSelectedData(listKey, null);
		// 收入金额与多币种
		BigDecimal recAmtSum = BigDecimal.ZERO;
		Set<String> recSumCnySet = new HashSet<>(5);
		// 付款金额与多币种
		BigDecimal payAmtSum = BigDecimal.ZERO;
		Set<String> paySumCnySet = new HashSet<>(5);
		// 币别字段
		String currencyField = billListFieldMap.get(listKey).get(2);
		// Pay bills: the payment total covers all rows, the receipt total only rows flagged
		// relateotherflow. Their currencies go into both sets, since either total may be shown.
		// Receive bills below mirror this.
		if ("list_cas_paybill".equals(listKey)) {
			payAmtSum = data.stream().map(d -> d.getBigDecimal("unmatchamountpay"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			recAmtSum = data.stream().filter(d -> d.getBoolean("relateotherflow"))
					.map(d -> d.getBigDecimal("unmatchamountrec"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			Set<String> payCnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(payCnySet);
			recSumCnySet.addAll(payCnySet);
		} else if ("list_cas_recbill".equals(listKey)) {
			recAmtSum = data.stream().map(d -> d.getBigDecimal("unmatchamountrec"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			payAmtSum = data.stream().filter(d -> d.getBoolean("relateotherflow"))
					.map(d -> d.getBigDecimal("unmatchamountpay"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			Set<String> recCnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			recSumCnySet.addAll(recCnySet);
			paySumCnySet.addAll(recCnySet);
		} else if ("list_cas_agentpaybill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(cnySet);
			// A non-null first entry key means entry rows were picked, so the entry's unmatched
			// amount is summed. An empty array or a null first key sums the header amount.
			Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
			boolean entrySelected = entryPkValues.length > 0 && entryPkValues[0] != null;
			String unMatchAmtKey = entrySelected ? "entry.entryunmatchamount" : "unmatchamount";
			payAmtSum = data.stream().map(d -> d.getBigDecimal(unMatchAmtKey))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_fca_transupbill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			recSumCnySet.addAll(cnySet);
			recAmtSum = data.stream().map(d -> d.getBigDecimal("entrys.entryunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_fca_transdownbill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(cnySet);
			payAmtSum = data.stream().map(d -> d.getBigDecimal("entrys.entryunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_ifm_transhandlebill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(cnySet);
			payAmtSum = data.stream().map(d -> d.getBigDecimal("unmatchamountpay"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_cas_exchangebill".equals(listKey)) {
			// 付：卖出币别 rec：买入币别
			Set<String> recCnySet = data.stream().map(d -> d.getString("buyingcurrency"))
					.collect(Collectors.toSet());
			Set<String> PayCnySet = data.stream().map(d -> d.getString("sellingcurrency"))
					.collect(Collectors.toSet());
			recSumCnySet.addAll(recCnySet);
			paySumCnySet.addAll(PayCnySet);
			recAmtSum = data.stream().map(d -> d.getBigDecimal("buyunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			payAmtSum = data.stream().map(d -> d.getBigDecimal("sellunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		}
		// 设置多币种分别写入
		this.setUnMatchAmtSum(recSumCnySet, "unmatchrecamtsum");
		this.setUnMatchAmtSum(paySumCnySet, "unmatchpayamtsum");
		// 收、付都为多币种时停止统计
		if (recSumCnySet.size() > 1 && paySumCnySet.size() > 1) {
			return;
		}
		// 币别id
		this.getPageCache().put("sumcnypay_" + listKey, JSON.toJSONString(paySumCnySet));
		this.getPageCache().put("sumcnyrec_" + listKey, JSON.toJSONString(recSumCnySet));
		// 付金额总和 收金额总和
		Set<String> recCnySet = new HashSet<>(8);
		Set<String> payCnySet = new HashSet<>(8);
		this.getPageCache().put("sumamtpay_" + listKey, payAmtSum.toString());
		this.getPageCache().put("sumamtrec_" + listKey, recAmtSum.toString());
		List<BigDecimal> payAmtList = new ArrayList<>(8);
		List<BigDecimal> recAmtList = new ArrayList<>(8);
		// Unions currencies and collects totals over all business lists. Example: pay bill pay
		// total 100.456 and receive bill pay total 0, both in currency 1, give payCnySet {1} and a
		// pay total of 100.456.
		for (String key : matchFieldMap.keySet()) {
			String sumPayAmt = this.getPageCache().get("sumamtpay_" + key);
			String sumRecAmt = this.getPageCache().get("sumamtrec_" + key);
			if (StringUtils.isNotEmpty(sumPayAmt)) {
				payAmtList.add(new BigDecimal(sumPayAmt));
			}
			if (StringUtils.isNotEmpty(sumRecAmt)) {
				recAmtList.add(new BigDecimal(sumRecAmt));
			}
			Set<String> sumPayCny = this.getJsonToSet("sumcnypay_" + key, String.class);
			Set<String> sumRecCny = this.getJsonToSet("sumcnyrec_" + key, String.class);
			if (sumPayCny != null) {
				payCnySet.addAll(sumPayCny);
			}
			if (sumRecCny != null) {
				recCnySet.addAll(sumRecCny);
			}
		}
		Map<String, List<DynamicObject>> currencyMap = new HashMap<>(5);
		// 当接收、付款 任意币种为1时
		if (recCnySet.size() == 1 || payCnySet.size() == 1) {
			Set<Long> cnySet = new HashSet<>();
			cnySet.addAll(recCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
			cnySet.addAll(payCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
			QFilter cnyFilter = new QFilter("id", "in", cnySet);
			DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency", "id,amtprecision,sign",
					new QFilter[] {
							cnyFilter});
			currencyMap = bdCurrency.stream().collect(Collectors.groupingBy(c -> c.getString("id")));
		}
		// More than one currency shows the message. One currency rounds HALF_UP to its
		// amtprecision and prefixes its sign, so 100.456 at precision 2 becomes sign + "100.46".
		// No currency blanks the field.
		if (recCnySet.size() > 1) {
			this.setUnMatchAmtSum(recCnySet, "unmatchrecamtsum");
		} else if (recCnySet.size() == 1) {
			String recCnyId = recCnySet.toArray()[0].toString();
			DynamicObject currency = currencyMap.get(recCnyId).get(0);
			BigDecimal unRecAmtSum = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
					.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
			String value = currency.getString("sign") + unRecAmtSum;
			this.getModel().setValue("unmatchrecamtsum", value);
		} else {
			this.getModel().setValue("unmatchrecamtsum", "");
		}
		// 付款总和
		if (payCnySet.size() > 1) {
			this.setUnMatchAmtSum(payCnySet, "unmatchpayamtsum");
		} else if (payCnySet.size() == 1) {
			String payCnyId = payCnySet.toArray()[0].toString();
			DynamicObject currency = currencyMap.get(payCnyId).get(0);
			BigDecimal unPayAmtSum = payAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
					.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
			String value = currency.getString("sign") + unPayAmtSum;
			this.getModel().setValue("unmatchpayamtsum", value);
		} else {
			this.getModel().setValue("unmatchpayamtsum", "");
		}
	}

	/**
	 * With zero or one currency the field is left untouched, so callers write or clear
	 * single-currency values themselves.
	 */
	private void setUnMatchAmtSum(Set<String> sumCnySet, String amtSum) {
		if (sumCnySet.size() > 1) {
			this.getModel().setValue(amtSum, ResManager.loadKDString("所选数据包含多币种，无法统计。", "ManualMatchPlugin_31",
					"fi-cas-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads the cached JSON text and parses it as a Set. Callers check the result for null before
	 * use.
	 */
	private <T> Set<T> getJsonToSet(String cacheKey, Class<T> clazz) {
		String listStr = this.getPageCache().get(cacheKey);
		return JSON.parseObject(listStr, Set.class);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// A single match with business bills selected and no detail rows asks for confirmation
		// first, because a one-sided business match cannot be cancelled. Any other selection
		// invokes singlematch directly.
		if ("beforesinglematch".equals(key)) {
			BillList detailList = this.getControl("list_bei_transdetail_cas");
			ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
			Map<String, Integer> bizBillIdMap = this.getBizBillSelectedCountMap();
			if (bizBillIdMap.size() > 0 && detailSelectedRows.size() == 0) {
				this.getView()
						.showConfirm(ResManager.loadKDString(
								"本次单边匹配的数据均为业务单据，业务单据单边匹配后暂不支持取消匹配，请务必谨慎操作。如确认无误点击确定，如返回检查点击取消。",
								"ManualMatchPlugin_40", "fi-cas-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("singlematchconfirm"));
			} else {
				this.getView().invokeOperation("singlematch");
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// Only the Yes button on the single match dialog runs the operation. hadNoticeConfirm
		// refreshes the detail list whatever button was pressed.
		if ("singlematchconfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("singlematch");
		} else if (StringUtils.equals("hadNoticeConfirm", id)) {
			successCallBackRefresh("list_bei_transdetail_cas");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// For match operations, every transfer list with selected rows must be in entry mode. The
		// first one in header mode cancels the operation with a tip and returns before any match
		// method runs.
		if (MATCH_OPS.contains(operateKey)) {
			List<String> selectFcaList =
					this.getBizBillSelectedCountMap().entrySet().stream()
							.filter(e -> FCA_BILL_LIST.contains(e.getKey()) && e.getValue() > 0)
							.map(Map.Entry::getKey).collect(Collectors.toList());
			for (String fcaListKey : selectFcaList) {
				BillList billList = this.getControl(fcaListKey);
				if (!billList.getCachedListFields().contains("entrys.id")) {
					args.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString(
									"手工匹配关联选择了上划/下拨单，需选择分录行数据匹配。",
									"CAS-E-112027", "fi-cas-formplugin", new Object[0]));
					return;
				}
			}
		}
		// Each match method returns true when the operation must be cancelled, and that value is
		// passed on as is.
		switch (operateKey) {
			case "routinematch":
				boolean cancel = routineMatch(operate);
				args.setCancel(cancel);
				break;
			case "reversematch":
				cancel = reverseMatch(operate);
				args.setCancel(cancel);
				break;
			case "differmatch":
				cancel = differMatch(operate);
				args.setCancel(cancel);
				break;
			case "singlematch":
				cancel = singleMatch(operate);
				args.setCancel(cancel);
				break;
			case "refresh":
				// A non-empty validation message cancels the refresh, yet beforeQueryAndRefresh
				// still runs and clears selections and totals.
				String errorMsg = validateFilterField(true);
				if (StringUtils.isNotEmpty(errorMsg)) {
					args.setCancel(true);
				}
				this.beforeQueryAndRefresh();
				break;
		}
	}
}
