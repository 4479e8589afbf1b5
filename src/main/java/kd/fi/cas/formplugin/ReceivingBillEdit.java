/*
 * Drives the edit form of a bill with a payer, a receiving type and a detail entry grid. During
 * listener registration it installs filters on the selection lists for fields such as currency,
 * settlement type, expense item and settlement organization, and each filter reads the model only
 * when its list is opened. After loading, it refills empty employee bank details and clears the
 * dirty flag in view mode. propertyChanged then routes every field edit by property name to
 * handlers that keep payer types, amounts, core bill links, fund flow items and internal accounts
 * consistent, many of them inherited from CasBillEdit.
 */
package kd.fi.cas.formplugin;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单表单插件
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

	private static Log logger = LogFactory.getLog(ReceivingBillEdit.class);

	private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";

	private static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";

	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";

	/**
	 * Holds the same callback id that dealMultiReceType passes as a literal to
	 * ConfirmCallBackListener, so a handler that compares against this constant matches that
	 * confirmation.
	 */
	private static final String KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM = "clearReceivingTypeConfirm";

	/**
	 * Key of the detail entry grid, used for the control lookup in initialize and for row counts
	 * in dealMultiReceType.
	 */
	private static final String ENTRY = "entry";
	private Set<String> settleTypes = Stream.of(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(),SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

	private static final Set<Object> OPEN_CORE_BILLS = Stream.of("ar_finarbill","sm_salorder","er_repaymentbill","fr_glreim_recbill","conm_salcontract","cas_agentpaybill").collect(Collectors.toSet());

	@Override
	public void initialize() {
		// The base class is initialized first; only then is the entry grid fetched and this plugin
		// attached to it.
		super.initialize();
		// The control under ENTRY is cast to EntryGrid, so that key must name a grid; registering
		// this plugin as its bind listener lets the grid call back while rows are bound.
		Control entryentity = this.getView().getControl(ENTRY);
		EntryGrid entry = (EntryGrid) entryentity;
		entry.addDataBindListener(this);
	}

	/**
	 * initialize之后 Model里有值了
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String payertypeTypeID = this.getString("payertype");
		// Passing a null event with the current userf7 value replays the user change, so the
		// employee's bank details are filled in again from the stored user.
		if (payertypeTypeID.equals(AsstActTypeEnum.EMPLOYEE.getValue())) { // 员工付款且开户行/账号为空时，按员工重新带出
			if (CasHelper.isEmpty(getValue("f7_payerbank"))
					&& CasHelper.isEmpty(getValue("payeracctbanknum"))) {
				userF7Changed(null, getValue("userf7"));
			}
		}

		FormShowParameter param = this.getView().getFormShowParameter();
		OperationStatus status = param.getStatus();
		// In view mode the refill above may have written values, and clearing the dirty flag stops
		// a read-only bill from counting as modified.
		if (status.equals(OperationStatus.VIEW)) {
			this.getModel().setDataChanged(false);
		}
		setAbleLcArrivalSettletnumber();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these keys reach this plugin's click handling through the ClickListener
		// interface.
		this.addClickListeners(new String[] { "changepayee","addpayerlb2","addpayerlb1","changepayer","e_corebillno","settletnumber"});
		// Each fill method only registers a before-selection listener, so the filters read model
		// values when a list opens rather than at registration time.
		this.fillRecType();
		this.fillEntryRecType();
		this.fillPayeeAcctBank();
		this.fillCurrency();
		this.fillSettleOrg();
		this.fillFundFlow();
		this.expenseItem();
		Object vtual = this.getModel().getValue("isvirtual");
		// When isvirtual is null, neither settlement type filter is applied here.
		if (vtual != null) {
			Boolean isvirtual = (Boolean) vtual;
			if (isvirtual) {
				this.setVirtualSettlementTypeFilter();
			} else {
				this.setSettlementTypeFilter();
			}
		}
		setSettleTypeF7Filter();
	}

	/**
	 * 结算方式设置过滤条件
	 */
	private void setSettleTypeF7Filter() {

		BasedataEdit settleTypeEdit=(BasedataEdit) this.getControl("settletype");
		settleTypeEdit.addBeforeF7SelectListener(event -> {
			boolean redVirtual = (boolean) getModel().getValue("redvirtual");
			// Only a red virtual bill is restricted: setFilter replaces the list filter with
			// settlementtype equal to the VIRTUAL value, and every other bill opens the list
			// unchanged.
			if(redVirtual) {
				ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
				QFilter filter = new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue());
				showParameter.getListFilterParameter().setFilter(filter);
			}

		});
	}

	/**
	 * 明细收款类型F7监听
	 */
	private void fillEntryRecType() {
		BasedataEdit receivabletypeF7 = (BasedataEdit) this.getControl("e_receivingtype");
		receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Enabled types whose biztype is not 110; dealMultiReceType uses biztype 110 to pick
			// the header's default multi-type.
			QFilter qFilter = new QFilter("enable", "=", "1");
			qFilter.and(new QFilter("biztype","!=","110"));
			showParameter.getListFilterParameter().setFilter(qFilter);

		});
	}

	/**
	 * 明细费用项目
	 */
	protected void expenseItem() {
		BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
		orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 查询收款单适用的费用项目
			Set<Long> ids = new HashSet<>(16);
			// Collects every expense item configured for bill type cas_recbill on each opening of
			// the list; try-with-resources closes the DataSet even if reading a row fails.
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_expenseitembill", "id,expenseitem",
					new QFilter[] { new QFilter("billtype.bill_number.number", "=", "cas_recbill") }, null)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					ids.add(row.getLong("expenseitem"));
				}
			}

			// With no configured items the list stays unrestricted, so an empty set means no limit
			// rather than no rows.
			if (EmptyUtil.isEmpty(ids)) {
				return;
			}
			QFilter qFilter = new QFilter("id", "in", ids);
			// The filter is appended to the existing QFilters instead of replacing them as
			// setFilter does in the other selectors.
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}

	private void fillFundFlow() {
	}

	@Override
	protected String getControlBankAcctForSettleType() {
		// Tells the inherited settlement-type logic that the bank account lives in the accountbank
		// field.
		return "accountbank";
	}

	/**
	 * 根据收款类型动态填充付款人类型
	 */
	private void fillPayerType() {
		boolean multireceivingtype = (Boolean) getModel().getValue("multireceivingtype"); // 是否多收款类型
		DynamicObject receivingtype = (DynamicObject) getModel().getValue("receivingtype"); // 收款类型
		DynamicObject org = (DynamicObject) getModel().getValue("org");// 业务单元
		boolean isSelectallpayertype = false;
		if (EmptyUtil.isNoEmpty(org)) {
			// The org parameter selectallpayertype is read only when an org is set; otherwise it
			// stays false.
			isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayertype");
		}
		ComboEdit payertypeCbo = (ComboEdit) this.getView().getControl("payertype");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A recmentType custom parameter takes priority over the biztype field, and the
		// empty-string fallback keeps the equals calls below from meeting null.
		String rectype = (String) customParams.get("recmentType");
		if (rectype == null) {
			Object type = this.getValue("biztype");
			rectype = type != null ? type.toString() : "";
		}
		List<ComboItem> comboItem = new ArrayList<>();
		if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
			comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),
					AsstActTypeEnum.EMPLOYEE.getValue()));
			comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),
					AsstActTypeEnum.CUSTOMER.getValue()));
			comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),
					AsstActTypeEnum.SUPPLIER.getValue()));
			// Other-receipt bills add OTHER and COMPANY when the bill has multiple receiving
			// types, or the receiving type is not partial receivable, or it is partial receivable
			// with selectallpayertype on. Example: ispartreceivable false with the parameter off
			// still offers all five.
			if (multireceivingtype || (EmptyUtil.isNoEmpty(receivingtype)
					&& (!receivingtype.getBoolean("ispartreceivable")
					|| (receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype)))) {
				comboItem.add(
						new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
				comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()),
						AsstActTypeEnum.COMPANY.getValue()));
			}
		} else {
			comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),
					AsstActTypeEnum.CUSTOMER.getValue()));
			comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),
					AsstActTypeEnum.SUPPLIER.getValue()));
			comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),
					AsstActTypeEnum.EMPLOYEE.getValue()));
			// Other bill kinds add OTHER and COMPANY only for multiple receiving types or a
			// partial-receivable type with the parameter on, so a non-partial type gives just
			// customer, supplier and employee.
			if (multireceivingtype || (EmptyUtil.isNoEmpty(receivingtype)
					&& (receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype))) {
				comboItem.add(
						new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
				comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()),
						AsstActTypeEnum.COMPANY.getValue()));
			}
		}
		payertypeCbo.setComboItems(comboItem);
		Object value = this.getModel().getValue("payertype");
		boolean ishave = false;
		for (ComboItem combo : comboItem) {
			if (value != null && combo.getValue().equals(value)) {
				ishave = true;
				break;
			}
		}
		// A payer type missing from the new list is cleared, and null is also written back as
		// null. Example: OTHER chosen before switching to a non-partial type on a non-other bill
		// is reset.
		if (!ishave) {
			this.getModel().setValue("payertype", null);
		}
	}

	/**
	 * 币别
	 */
	private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			DynamicObject settleType = getDynamicObject("settletype");
			boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
			Collection<Long> currencyPks = new ArrayList<>();
			// Cash settlement types take currencies from the cash account, all others from the
			// bank account.
			if (isCash) {
				DynamicObject accountCash = getDynamicObject("accountcash");
				if (accountCash != null) {
					currencyPks = AccountCashHelper.getCurrencys(
							Collections.singletonList((Long) accountCash.getPkValue()));
				}
			} else {
				DynamicObject payerAcctBank = getDynamicObject("accountbank");
				if (payerAcctBank != null) {
					currencyPks = AccountBankHelper.getCurrencyPks(payerAcctBank.getLong("id"));
				}
			}
			// When the relevant account is not set, currencyPks stays an empty list and the id
			// filter is built from no ids.
			qFilter = qFilter.and(new QFilter("id", "in", currencyPks));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * 结算组织F7按组织职能过滤
	 */
	private void fillSettleOrg() {
		BasedataEdit settleorg = (BasedataEdit) this.getControl("e_settleorg");
		settleorg.addBeforeF7SelectListener(select -> {
			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
			// Filtering is passed as a custom parameter rather than a QFilter, so the opened list
			// must read orgFuncId itself.
			showParam.setCustomParam("orgFuncId", "10");
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is handled; for entry fields iRow names the
		// changed row.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int iRow = changeData[0].getRowIndex();
		// Identical old and new references, including both null, end handling early.
		if (newValue == oldValue) {
			return;
		}
		switch (key) {
		case "isagent":
			setAgent((Boolean) newValue);
			break;
		case "org":
			// Changing the org refreshes open-org settings, amount control and the payer type
			// list, then resets the exchange rate table and clears the settlement number and
			// draft.
			setOpenOrg();
			controlRecAmt();
			this.fillPayerType();
			resetExrateTableWhenSwitchOrg(newValue);
			clearSettledNum();
			break;
		case "payer":
			clearSettledNum();
			String payertype = (String) this.getModel().getValue("payertype");
			DynamicObject itempayer;
			itempayer = null;
			// The payer type value is also used as the entity name for loading the payer, so
			// itempayer becomes null when the type is empty, is the literal other, or the payer
			// was cleared.
			if (EmptyUtil.isNoEmpty(payertype) && !"other".equals(payertype.toString())
					&& EmptyUtil.isNoEmpty(newValue)) {
				itempayer = BusinessDataServiceHelper.loadSingleFromCache(newValue, payertype.toString());
			}
			this.getModel().setValue("itempayer", itempayer);
			break;
		case "accountbank":
			payeeAcctBankF7Changed(e, newValue);
			break;
		case "accountcash":
			accountCashChanged();
			break;
		case "currency":
			currencyF7Changed();
			updateCoreBill(true, -1);
			break;
		case "bizdate":
			// The exchange rate date is moved first so that the currency recalculation that
			// follows uses the new date.
			this.exratedateChanged(newValue);// 修改汇率日期
			currencyF7Changed();
			break;
		case "exratetable":
			currencyF7Changed();
			break;
		case "exratedate":
			currencyF7Changed();
			break;
		case "payertype":
			payerTypeChanged(e, newValue, true);
			updateCoreBill(true, -1);
			break;
		case "exchangerate":
		case "quotation":
			calculateAmt();
			break;
		case "userf7":
			userF7Changed(e, newValue);
			break;
		case "billstatus":
			fillToolBar();
			break;
		case "e_actamt":
		case "e_receivableamt":
			// The row's tax is recalculated before the totals so that calculateAmt sums the
			// updated tax.
			TradingTaxHelper.calTaxByRecAmount(getView(), iRow);
			calculateAmt();
			break;
		case "e_discountamt":
			calculateAmt();
			break;
		case "receivingtype":
			receivingTypeChanged(oldValue, newValue);
			setSettleOrg(false);
			setEcorebilltype();
			fillPayerType();
			setEntryExpenseitemEnable();
			break;
		case "settletype":
			settleTypeChanged((DynamicObject) newValue);
			// Both the old and the new settlement type are passed so the inherited check can
			// compare them.
			isClearSettleType((DynamicObject) oldValue ,(DynamicObject)newValue);
			break;
		case "fee":
			calculateAmt();
			break;
		case "e_fee":
			calculateFee(iRow);
			break;
		case "e_corebilltype":
			int index=changeData[0].getRowIndex();
			updateCoreBill(false,index);
			// Clears the core bill number, entry sequence and contract bill fields on the same row
			// so they cannot refer to a bill of the previous type.
			getModel().setValue("e_corebillno",null, index);
			getModel().setValue("e_corebillentryseq",null, index);
			getModel().setValue("conbillentity",null, index);
			getModel().setValue("conbillnumber",null, index);
			getModel().setValue("conbillrownum",null, index);
			break;
		case "e_corebillno":
			if (EmptyUtil.isEmpty(e.getChangeSet()[0].getNewValue())) {
				int entryIndex=e.getChangeSet()[0].getRowIndex();
				// 清空数据
				updateCoreBill(false,entryIndex);
			}else{
            TradingTaxHelper.calRecAmountByClearTax(getView(), e.getChangeSet()[0].getRowIndex());
		}
			break;
		case "multireceivingtype":
			dealMultiReceType(newValue);
			setEntryExpenseitemEnable();
			setEcorebilltype();
			break;
		case "e_receivingtype":
			dealEntryReceType(newValue,iRow);
			break;
		case "payeracctbank":
			fillInnerAccount(newValue);
			break;
		// 页面缓存有不计算标记时，只清除标记，不重算金额
		case "e_holdpaytax":
			// The flag is used only once: the first holdpaytax change after it is set just removes
			// it, and the return skips calculateAmt.
			String notCalActAmount = getPageCache().get("taxNotCalActAmount");
			if (EmptyUtil.isNoEmpty(notCalActAmount)) {
				getPageCache().remove("taxNotCalActAmount");
				return;
			}
			calculateAmt();
			break;
		default:
		}
	}

	private void clearSettledNum() {
		// The settlement number and the draft bill are always cleared together; org and payer
		// changes both call this.
		this.getModel().setValue("settletnumber",null );
		this.getModel().setValue("draftbill",null );
	}


	/**
	 * 内转时根据银行账户自动匹配内部账户
	 * @param newValue 付款银行账户
	 */
	private void fillInnerAccount(Object newValue) {
		if(newValue==null){
			return;
		}
		// The property value is cast to Long, so the payer bank account must arrive as its id.
		Long payeracctbankId = (Long)newValue;
		DynamicObject accountbank = this.getModel().getDataEntity().getDynamicObject("accountbank");
		DynamicObject receivingtype =this.getModel().getDataEntity().getDynamicObject("receivingtype");
		if(receivingtype!=null&&accountbank!=null){
			String biztype = receivingtype.getString("biztype");
			// Internal accounts are matched only for receiving types with biztype 108 and only
			// when accountbank is set.
			if(!"108".equals(biztype)){
				return;
			}

			// 根据银行账户去查询银行关联信息
			QFilter qFilter = new QFilter("enable", "=", "1");
			qFilter.and("entryentity.e_account", "=", payeracctbankId);
			qFilter.and("entryentity.e_parentacct", "=", accountbank.getPkValue());
			// The query filter matches on the whole document, so its entries are checked again one
			// by one below to find the row that links this payer account to accountbank.
			DynamicObject linkPayRelation = BusinessDataServiceHelper.loadSingle("am_linkpayrelation", "entryentity,entryentity.e_internalacct,entryentity.e_parentacct,entryentity.e_account", new QFilter[] {qFilter});
			if(linkPayRelation==null){
				return;
			}
			DynamicObjectCollection entries = linkPayRelation.getDynamicObjectCollection("entryentity");
			for (DynamicObject entrie : entries) {
				DynamicObject e_account = entrie.getDynamicObject("e_account");
				DynamicObject e_parentacct = entrie.getDynamicObject("e_parentacct");
				if(e_account==null||e_parentacct==null){
					continue;
				}
				if(e_account.getPkValue().equals(payeracctbankId)&&e_parentacct.getPkValue().equals(accountbank.getPkValue())){
					DynamicObject e_internalacct = entrie.getDynamicObject("e_internalacct");
					if(e_internalacct!=null){
						// Every matching row with an internal account writes inneraccount, so the
						// last match wins; with no match the field keeps its old value.
						this.getModel().setValue("inneraccount", e_internalacct);
					}
				}
			}

		}
	}

	/**
	 * 明细收款类型改变根据收款类型填充资金流向项目
	 * @param newValue
	 * @param iRow
	 */
	private void dealEntryReceType(Object newValue, int iRow) {
		DynamicObject e_receivingtype = (DynamicObject) newValue;
		// An empty receiving type or fund flow item leaves the row's e_fundflowitem unchanged
		// rather than clearing it.
		if(EmptyUtil.isEmpty(e_receivingtype)){
			return;
		}
		DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
		if(EmptyUtil.isEmpty(fundflowitem)){
			return;
		}
		this.setValue("e_fundflowitem",fundflowitem.getPkValue(),iRow);
	}

	private void setEntryExpenseitemEnable() {
		// 多收款类型，或非部分收款的其他收款时，显示明细物料
		String rectype = (String) getModel().getValue("biztype");
		DynamicObject receivingtype = getDynamicObject("receivingtype");

		boolean multireceivingtype = (Boolean) getModel().getValue("multireceivingtype"); // 是否多收款类型
		// e_material is shown for multiple receiving types or an other-receipt bill with a
		// non-partial type; this method never hides it.
		if (multireceivingtype
				|| (rectype.equals(RecTypeEnum.OtherRec.toString()) && EmptyUtil.isNoEmpty(receivingtype)
				&& !receivingtype.getBoolean("ispartreceivable"))) {
			this.getView().setVisible(true, "e_material");
		}
	}

	private void dealMultiReceType(Object newValue) {
		boolean ishave = false;
		boolean multireceivingtype = (Boolean) newValue;
		// 关闭多收款类型：明细已有收款类型时先确认，否则直接清空表头收款类型
		// 开启多收款类型：带出默认的多收款类型
		if (!multireceivingtype) {
			// With no detail rows there is nothing to confirm, so the header receiving type is
			// cleared at once.
			int count = getModel().getEntryRowCount(ENTRY);
			if (count == 0) {
				getModel().setValue("receivingtype", null);
				return;
			}
			for (int i = 0; i < count; i++) {
				DynamicObject e_paymenttype = (DynamicObject) getModel().getValue("e_receivingtype", i);
				if (EmptyUtil.isNoEmpty(e_paymenttype)) {
					ishave = true;
					break;
				}
			}
			// The confirmation is needed only when some row still has a receiving type; the
			// clearing then happens in the callback for clearReceivingTypeConfirm.
			if (ishave) {
				this.getView().showConfirm(ResManager.loadKDString("关闭多收款类型将自动清空收款明细收款类型，请确认是否继续？", "ReceivingBillEdit_35", "fi-cas-formplugin"),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearReceivingTypeConfirm",this));
			} else {
				getModel().setValue("receivingtype", null);
			}
		} else {
			this.getView().setVisible(true, "e_settleorg");
			// Turning multiple types on looks up the enabled default type with biztype 110 and
			// uses the first one returned, or clears the header type when none exists.
			QFilter qFilter = new QFilter("biztype", "=", "110");
			qFilter.and("default", "=", '1');
			qFilter.and("enable", "=", "1");
			DynamicObject[] payMentBillTypes = BusinessDataServiceHelper.load("cas_receivingbilltype",
					"id,name,number,ispartpayment,biztype", qFilter.toArray());
			if (EmptyUtil.isEmpty(payMentBillTypes)) {
				getModel().setValue("receivingtype", null);
			} else {
				getModel().setValue("receivingtype", payMentBillTypes[0]);
			}
		}
	}



}
