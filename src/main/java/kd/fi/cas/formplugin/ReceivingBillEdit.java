/*
 * Drives the edit form of a bill with a payer, a receiving type and a detail entry grid. During
 * listener registration it installs filters on the selection lists for fields such as currency,
 * settlement type, expense item and settlement organization, and each filter reads the model only
 * when its list is opened. After loading, it refills empty employee bank details and clears the
 * dirty flag in view mode. propertyChanged then routes every field edit by property name to
 * handlers that keep payer types, amounts, core bill links, fund flow items and internal accounts
 * consistent, many of them inherited from CasBillEdit.
 *
 * Drives the receiving bill edit form: when settlement type, cash account, receiving type or
 * exchange-rate date changes, it clears or refills the dependent header and entry fields, and it
 * opens pickers for core bills and letter-of-credit presentations. The picker methods read the
 * current model values, build filters or custom parameters from them, and register a CloseCallBack
 * keyed by a field name ("e_corebillno" or "settletnumber"), so the chosen rows come back to this
 * form under that key. Core-bill picking also writes the matching core-bill setting to the page
 * cache under "CORE_BILL_SETTING", or removes it, so the cache always reflects the latest pick.
 * Bulk field writes are wrapped in beginInit/endInit and followed by explicit view refreshes.
 *
 * Form plugin for a receiving bill edit page. Button and link clicks open modal pick or edit
 * forms, each with a close callback whose action id routes the result back through closedCallBack.
 * closedCallBack then fills payer data on the header, fills entry rows from chosen core bills,
 * starts draft receiving, or draws entries from a settlement selection. Core-bill filling depends
 * on shared state: the page cache key CORE_BILL_SETTING decides which fill path runs, and the
 * custom parameter isSelectCoreBillNo is "true" only while srcDealClosedCallBack is writing rows.
 *
 * Keeps a receiving bill's form fields consistent as the user edits it. It fills payer and payee
 * header fields from selection results, adds draft rows to a sub-entry, and recalculates entry
 * amounts. An org-level system parameter picks the direction of the amount calculation: either the
 * actual amount drives the receivable amount, or the receivable amount drives the actual amount.
 * Both directions follow the same order. They total the rows, get each row's fee share from
 * calculateAmount, write each row's derived amounts inside beginInit/endInit and refresh those
 * cells, then write the header totals and hand the local total to calcLastRowELocalAmt.
 *
 * Keeps a receiving bill's entry-row amounts and header totals consistent, both after import and
 * after a single row is edited. The two import paths run in opposite directions: one builds the
 * receivable amount as actual + discount + fee, the other builds the actual amount as receivable −
 * discount − fee. Both convert every amount to local currency through
 * QuotationHelper.callToCurrency, using the exchange rate, the quotation and the base currency's
 * amount precision. Before either path runs, getExchangeRateAndSetDefaultVal fills in the
 * exchange-rate table, the date, the currency and the rate. Row writes are wrapped in
 * beginInit/endInit and then pushed to the view cell by cell with updateView. Changing the payee
 * account bank drives the currency, the bank and the settlement type.
 *
 * Handles the receiving bill edit page (cas_recbill): it fills defaults on a new bill, sets up the
 * payer for converted bills, and reworks amounts and related fields when a bill is copied, offset
 * or imported. Page events drive it. afterCreateNewData calls createNewModel unless a context flag
 * or import says otherwise. beforeBindData fills payer bank data for converted bills and shows a
 * one-time lock warning. afterBindData locks dimension fields. entryGridBindData decides which
 * entry amount column can be edited. State is shared through the data model and the page cache,
 * which keeps per-bill tip flags and the JSON lock result.
 *
 * Form plugin for editing a receiving bill (cas_recbill). After data binding it works out the
 * header receiving type from the entry rows, fills defaults such as settlement organisation, bank
 * and book date, and sets which fields are visible or editable. The user's answer in a confirm box
 * starts the follow-up operation: cancel receipt, delete or clearing receiving types. Before an
 * operation runs it checks row selection and account state, adds option variables, and for
 * receiving may open a draft selection dialog instead of going on. Several steps read the
 * multireceivingtype flag, which fillterEntryReceType sets, so that method must run before them.
 *
 * Edit-form plugin for a receiving bill that reacts to finished operations, toolbar clicks, newly
 * added entry rows and delete attempts. afterDoOperation is the hub. After a successful operation
 * it re-reads model fields such as billstatus, sourcebilltype and the receiving-type flags, then
 * toggles control visibility, refreshes entry values and reapplies field locks kept in the page
 * cache. It always calls fillToolBar as its final step. Cancel-receipt and delete confirmations
 * are raised with a named callback key and this plugin as listener, so the dialog itself performs
 * no action. Entry rows get a default settlement organisation and receiving type both when rows
 * are added and after the newentry operation.
 *
 * Supports the receiving bill edit form. It fills each entry row's fund flow item from that row's
 * receiving type and checks whether payer details are present. When the organization changes, it
 * sets the exchange rate table, and it locks the settlement fields of a credit settlement that
 * already has a number. It spreads a handling fee over entry rows: every row but the one with the
 * largest net amount gets a proportional share rounded down, and that largest row takes the
 * remainder. Extension plugins may replace both the list filter setup and each row's fee
 * calculation.
 */
package kd.fi.cas.formplugin;
import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.helper.RecPayDimHelper;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee;
import kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter;

/**
 * 收款单表单插件
 *
 * The page reacts to clicks through click and to child-form results through closedCallBack. Its
 * state lives in the data model, the page cache and the form show parameter, not in fields.
 *
 * Only private helpers are shown here; they rely on inherited members such as setValue,
 * getDynamicObject, calculateAmount and isHwControl.
 *
 * Helpers such as setValue, getDynamicObject, setValueIfAbsent and fillFundflowItem are called on
 * this but not defined here, so they come from CasBillEdit or its ancestors.
 *
 * 收款单编辑界面插件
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

    /**
     * Core bill types that getCorebilltypeToChange always lets through; any other type is opened
     * only if the loaded core-bill settings list it. The set is typed as Object so contains can
     * take the raw entry value.
     */
    private static final Set<Object> OPEN_CORE_BILLS = Stream.of("ar_finarbill", "sm_salorder",
            "er_repaymentbill", "fr_glreim_recbill", "conm_salcontract", "cas_agentpaybill")
            .collect(Collectors.toSet());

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

    /**
     * 结算方式由信用证类改为非信用证类时，清除已关联的交单信息
     */
    private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue) {
        // Clears only when all three hold: a presentation number is present, the old type is
        // credit, and the new one is a non-credit type. For example, credit changed to cash clears
        // the number, the source type and id, and every billhead_lk row. If either value is null,
        // nothing is cleared.
        String settletnumber = (String)this.getModel().getValue("settletnumber");
        if (EmptyUtil.isNoEmpty(settletnumber) && Objects.nonNull(oldValue) && SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype")) && Objects.nonNull(newValue) && !SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype"))) {
            this.getModel().setValue("settletnumber", (Object)null);
            this.getModel().setValue("sourcebilltype", (Object)null);
            this.getModel().setValue("sourcebillid", (Object)null);
            this.getModel().deleteEntryData("billhead_lk");
        }
    }

    /**
     * 更新分录上的核心单据相关信息
     */
    private void updateCoreBill(boolean isClearAll,int entryIndex){
        // With isClearAll true every entry row is cleared; otherwise only the row equal to
        // entryIndex. For example, (false, 2) clears row 2 only, and an index outside the rows
        // clears nothing.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if(EmptyUtil.isNoEmpty( entrys)){
            for(int i=0;i<entrys.size();i++){
                //选择全部，或者更改的某一行
                if(isClearAll || entryIndex == i){
                    // The writes up to endInit run in init mode, so each cleared field is pushed
                    // to the view by hand further down.
                    this.getModel().beginInit();
                    this.getModel().setValue("e_corebillno", null, i);
                    this.getModel().setValue("e_corebillentryseq", null, i);
                    this.getModel().setValue("e_corebillid", null, i);
                    this.getModel().setValue("e_corebillentryid", null, i);
                    // The core bill type is read but kept. Only the identifiers below it are
                    // cleared, so the row keeps its type for the next pick.
                    String coreBillType = (String) this.getModel().getValue("e_corebilltype", i);
                    //核心单据类型为还款单时，同时清空来源单据信息
                    if(Objects.equals(ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue(), coreBillType)){
                        this.getModel().setValue("e_sourcebillentryid", null, i);
                        this.getModel().setValue("e_sourcebillid", null, i);
                    }
                    //清空源单关联字段
                    this.getModel().setValue("conbillentity", null, i);
                    this.getModel().setValue("conbillnumber", null, i);
                    this.getModel().setValue("conbillrownum", null, i);
                    this.getModel().setValue("conbillid", null, i);
                    this.getModel().setValue("conbillentryid", null, i);
                    this.getModel().endInit();

                    // Runs after endInit, so the amount recalculation sees the row with its
                    // core-bill and source links already cleared.
                    TradingTaxHelper.calRecAmountByClearTax(this.getView(),i);

                    // All eleven fields are refreshed, including the source fields, which only
                    // repayment-bill rows have cleared.
                    this.getView().updateView("e_corebillno",i);
                    this.getView().updateView("e_corebillentryseq",i);
                    this.getView().updateView("e_corebillid",i);
                    this.getView().updateView("e_corebillentryid",i);
                    this.getView().updateView("e_sourcebillentryid",i);
                    this.getView().updateView("e_sourcebillid",i);
                    this.getView().updateView("conbillentity",i);
                    this.getView().updateView("conbillnumber",i);
                    this.getView().updateView("conbillrownum",i);
                    this.getView().updateView("conbillid",i);
                    this.getView().updateView("conbillentryid",i);
                }
            }
        }

    }

    /**
     * 判断指定的核心单据类型是否不在内置支持的类型中
     */
    private boolean isOpenSelectCorebill(Object corebilltype) {
        // True for any value outside OPEN_CORE_BILLS, including null and custom types. Such types
        // must then pass the settings check in the caller.
        return !OPEN_CORE_BILLS.contains(corebilltype);
    }

    /**
     * 核心单据类型值改变触发效果
     */
    private void getCorebilltypeToChange() {
        // Works on the entry row that currently has focus. Every later row-level read uses this
        // index.
        int iRow = this.getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) this.getModel().getValue("e_corebilltype", iRow);
        // A null or empty type stops here with a tip, before any settings are loaded.
        if (corebilltype == null || "".equals(corebilltype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ReceivingBillEdit_15", "fi-cas-formplugin", new Object[0]));
            return;
        }

        DynamicObject recPayType = (DynamicObject) this.getModel().getValue("receivingtype");
        boolean isPartReceivable = false;
        if(recPayType != null){
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        boolean isMultiReceivingType = (Boolean)this.getModel().getValue("multireceivingtype");
        // Settings are loaded for cas_recbill and narrowed by the multi-receiving-type flag and by
        // the receiving type's ispartreceivable flag, which counts as false when no receiving type
        // is set.
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_recbill", isMultiReceivingType, isPartReceivable);
        Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);

        // A built-in type always proceeds. Any other type that the loaded settings don't list
        // returns silently, with no tip.
        if (isOpenSelectCorebill(corebilltype)) {
            if (!coreNumbers.contains(corebilltype)) {
                return;
            }
        }

        // 获取核心单据设置
        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
        //还款单核心单据类型选择特殊处理
        if(corebilltype.equals("er_repaymentbill")) {
            // A repayment bill opens a modal cas_repaymentbill form instead of a list. It needs
            // payer type, payer and currency, checked in that order, and the first one missing
            // stops with its own tip.
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_repaymentbill");
            para.setCustomParam("openSource", "cas_recbill");

            Object payertype = this.getValue("payertype");
            if (EmptyUtil.isEmpty(payertype)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定付款人类型。","ReceivingBillEdit_22","fi-cas-formplugin"));
                return;
            }
            para.setCustomParam("payertype", payertype);
            Object payername = null;
            // The "other" payer type carries the free-text payername. Every other payer type
            // carries the payer field value.
            if ("other".equals(payertype)) {
                payername = this.getValue("payername");
            } else {
                payername = this.getValue("payer");
            }
            if (CasHelper.isEmpty(payername)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为“还款单”，请先指定付款人。","ReceivingBillEdit_23","fi-cas-formplugin"));
                return;
            }
            para.setCustomParam("payername", payername);

            Object accountcurrency = this.getValue("currency");
            if (EmptyUtil.isEmpty(accountcurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定币种","ReceivingBillEdit_24","fi-cas-formplugin"));
                return;
            }
            // Only the currency's primary key is passed, so the opened form receives an id, not
            // the object.
            para.setCustomParam("accountcurrency", ((DynamicObject) accountcurrency).getPkValue());
            para.getOpenStyle().setShowType(ShowType.Modal);
            //设置为true生成的表单会有titlebar
            para.setShowTitle(true);
            para.setStatus(OperationStatus.ADDNEW);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // Uses the same callback key as the list path, so repayment bills come back through
            // "e_corebillno" like the other core bills.
            para.setCloseCallBack(new CloseCallBack(this, "e_corebillno"));
            this.getView().showForm(para);
            return;
        }

        /*核心单据版本：获取动态表单，设置页面参数并显示.支持某个核心单据设置单据转换规则时，获取对应的列表界面*/
        String showFormId = corebilltype;
        // With a setting, the serialized setting is cached and its formid replaces the type as the
        // list to open. Without one, the stale cache entry is removed so a previous pick's setting
        // is not reused.
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            this.getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            showFormId = coreBillSetting.getString("formid");
        } else {
            this.getPageCache().remove("CORE_BILL_SETTING");
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm(showFormId, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        //根据不同的corebilltype，设置切换后的列表参数
        switch(corebilltype) {
            case "ar_finarbill":
                // The settlement organization comes from the current entry row. Without it the
                // picker is not opened.
                Object e_settleorg = this.getModel().getValue("e_settleorg", iRow);
                if (e_settleorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Object pkValue = ((DynamicObject)e_settleorg).getPkValue();
                lfp.getQFilters().add(new QFilter("org", "=", pkValue));
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.getQFilters().add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
                break;
            case "sm_salorder":
                Object e_settleorg1 = this.getModel().getValue("e_settleorg", iRow);
                if (e_settleorg1 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。","ReceivingBillEdit_16","fi-cas-formplugin"));
                    return;
                }
                Object pkValue1 = ((DynamicObject)e_settleorg1).getPkValue();
                lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", pkValue1));

                Object payer=this.getModel().getValue("payer");
                // An empty payer still adds a customer condition, comparing against 0L instead of
                // leaving out the customer filter.
                lfp.getQFilters().add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                // Keeps only orders whose received amount is still below the total amount, i.e.
                // with an open balance.
                lfp.getQFilters().add(QFilter.of(" receiptamount < totalallamount "));
                break;
            case "conm_salcontract":
                Object e_settleorg2 = this.getModel().getValue("e_settleorg", iRow);
                if (e_settleorg2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。","ReceivingBillEdit_16","fi-cas-formplugin"));
                    return;
                }
                Object pkValue2 = ((DynamicObject)e_settleorg2).getPkValue();
                lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", pkValue2));

                Object payer1=this.getModel().getValue("payer");
                lfp.getQFilters().add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer1) ? payer1 : 0L));
                lfp.getQFilters().add(new QFilter("validstatus", "<>", "A"));
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                lfp.getQFilters().add(QFilter.of(" receiptallamount < totalallamount "));
                break;
            case "fr_glreim_recbill":
                // Reads org with the row index and requires it before opening. The reimbursement
                // list is then filtered on accounting organization, bill status and
                // castorecamount.
                Object org = this.getModel().getValue("org", iRow);
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择收款组织。", "ReceivingBillEdit_16_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Object orgPkValue = ((DynamicObject)org).getPkValue();
                lfp.getQFilters().add(new QFilter("accountingorg", "=", orgPkValue));
                lfp.getQFilters().add(new QFilter("billstatus", "=", "D"));
                lfp.getQFilters().add(new QFilter("castorecamount", ">=", 0));
                break;
            case "cas_agentpaybill":
                // Agent pay bills are picked at entry level, flagged with isEntryMain and shown
                // through an extra list plugin.
                lfp.setSelectEntity("entry");
                lsp.setCustomParam("isEntryMain",Boolean.TRUE);
                lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
                IDataModel model = this.getModel();
                // Candidates must match this bill's bank account and currency and be in PAY
                // status.
                lfp.getQFilters().add(new QFilter("payeracctbank", "=", this.getPk("accountbank")));
                lfp.getQFilters().add(new QFilter("currency", "=", this.getPk("currency")));
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                // The cutoff comes from the day after bizdate, so with the strict less-than, agent
                // pay bills dated on the receiving bill's own business day are still offered.
                Date nextDay = DateUtils.getNextDay((Date) model.getValue("bizdate"), 1);
                Date recBizDate  = DateUtils.getDataFormat(nextDay,true);
                lfp.getQFilters().add(new QFilter("bizdate", "<", recBizDate));
                // Only entries that succeeded and are neither refunded nor repaid remain
                // selectable.
                lfp.getQFilters().add(new QFilter("entry.e_isrefund","=","0"));
                lfp.getQFilters().add(new QFilter("entry.e_issuccess", "=", "1"));
                lfp.getQFilters().add(new QFilter("entry.e_isrepaid", "=", "0"));
                break;
            default:
                break;
        }
        // Filters from the whole bill data entity are applied on top of the type-specific ones
        // above.
        this.setIFilters(lfp, this.getModel().getDataEntity(true));

        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // When a setting exists, its F7 custom parameters are built from the current model and
            // set on the list.
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(),false);
            lsp.setCustomParams(showParams);
        }

        // Picks the entry entity rows are selected from for contract, order and receivable types.
        // Agent pay bills already set theirs in the switch.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("payentry");
        }else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("recplanentry");
        }else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("entry");
        }

        // Rows are returned unmerged, one per selected entry.
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        // 设置返回值处理
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * 结算方式为信用证类时，选择关联的信用证交单
     */
    private void settleNumberClick() {
        // Acts only for a credit settlement type. Any other or empty type leaves the click without
        // effect.
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            //根据业务组织获取参数
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");
            // The "recmethod" parameter of the "lc" app is read for the bill's business
            // organization, and only the value "0" opens the presentation draw.
            String recmethod = (String)SystemParamServiceHelper.loadAppParameterFromCache(param, "recmethod");
            if("0".equals(recmethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                // Only confirmed presentations that are not protested, still have arrival amount
                // above the locked amount, and are neither forfaited nor pay-configured can be
                // drawn.
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "present_confirm");
                qFilterSour.and("arrivalway", "!=", "protest");
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                qFilterSour.and("isforfaiting", "=", "0");
                qFilterSour.and("ispayconfig", "=", "0");
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(),
                        false, qFilterSour,closeCallBack);
            }
        }
    }

    private void exratedateChanged(Object newValue) {
        // A null new value is ignored, so clearing the source date keeps the current exchange-rate
        // date.
        if(newValue == null)
            return;
        this.setValue("exratedate", newValue);
    }

    private void accountCashChanged() {
        // With no cash account, the currency falls back to the base currency, except on bills
        // created by conversion, whose currency is kept.
        DynamicObject accountCash = this.getDynamicObject("accountcash");
        if(accountCash == null){
            if(!isBotpCreate()){
                this.setValue("currency", this.getDynamicObject("basecurrency"));
            }
            return;
        }
        DynamicObject currency = this.getDynamicObject("currency");
        // When the current currency is not one of the cash account's currencies, the account's
        // default is used. Converted bills only take it if no currency is set, so a pushed
        // currency survives.
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(), currency);
        if(!containCurrency){
            DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
            if(isBotpCreate()){
                this.setValueIfAbsent("currency", defaultCurrency);
            }else{
                this.setValue("currency", defaultCurrency);
            }
        }
        this.setCurrencyEditable();
        //设置现金开户组织
        this.setValue("openorg",accountCash.getDynamicObject("openorg"));
    }

    /**
     * 选择对应结算方式如果选择现金清空对方银行账户等
     */
    private void settleTypeChanged(DynamicObject settleType) {

        // A cash settlement clears the bank fields in init mode, then sets the org's default payee
        // cash account, which runs accountCash handling if change events fire. Any other type
        // clears the cash account.
        if(BaseDataHelper.isSettleTypeCash(settleType)){
            this.getModel().beginInit();
            this.setValue("accountbank", null);
            this.setValue("payeebank", null);
            this.getModel().endInit();
            this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
        }else{
            this.setValue("accountcash", null);
        }
        String matchflag = (String)this.getModel().getValue("matchflag");
        // Match-type settlements get matchflag NONEED unless the current flag is in
        // HAD_MATCH_FLAGS, so a bill already matched keeps its flag.
        if (BaseDataHelper.isSettleTypeMatch(settleType)
                && !HAD_MATCH_FLAGS.contains(matchflag))
        {
            this.setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
        setPayeeInfo4Lb();
    }

    /**
     * 收款类型改变时更改分录带入值
     */
    private void receivingTypeChanged(Object oldValue, Object newValue) {
        DynamicObject newobject = (DynamicObject) newValue;
        DynamicObject oldobject = (DynamicObject)oldValue;
        //收款类型的是否应收改变时，重建分录并保留各行的关联信息
        if(newobject != null && oldobject != null
                && newobject.getBoolean("ispartreceivable") != oldobject.getBoolean("ispartreceivable")) {
            // Runs only when the ispartreceivable flag differs between the old and new receiving
            // type. A change from or to empty skips the rebuild.
            addEntryCache();
            //缓存分录关联信息
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("entry");
            // Maps "id_seq" (for example "100_1") to each row's entry_lk links. A duplicate key
            // keeps the first row's links.
            Map<String, DynamicObjectCollection> lkMap = entryList != null ? entryList.stream().collect(Collectors.toMap((e) -> {
                return e.getString("id") + "_" + e.getString("seq");},
                (e) -> {
                    return e.getDynamicObjectCollection("entry_lk");
                },
                (k1, k2) -> k1 )) : Collections.emptyMap();
            // All rows are replaced by one blank row, so the links cached above are the only row
            // data carried across.
            this.getModel().deleteEntryData("entry");
            this.getModel().createNewEntryRow("entry");
            // 清除实收金额和本币主表金额
            this.setValue("actrecamt", BigDecimal.ZERO);
            this.setValue("localamt", BigDecimal.ZERO);
            // 恢复分录关联信息
            getEntryCache(lkMap);
            // Recalculates amounts once the links have been put back on the rebuilt entry.
            this.calculateAmt();
        }
        //收款类型更改自动带出资金流向项目
        this.fillFundflowItem(true);
        this.setEntryAmountCaption();
        // For a single receiving type, every row takes the header's new type. A null new type
        // therefore clears it on every row.
        boolean  multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
        if (!multireceivingtype){

            for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
                this.setValue("e_receivingtype", newobject,i);
            }

        }

    }

    /**
     * 根据收款类型的应收性适配分录栏位标题显示
     */
    private void setEntryAmountCaption() {
        // Headers change only for a receivable type. A non-receivable or empty type leaves
        // whatever headers the grid already shows.
        DynamicObject recType = this.getDynamicObject("receivingtype");
        if(recType == null){
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        if(isAr){
            EntryGrid entryCtr = (EntryGrid)this.getControl("entry");
            entryCtr.setColumnProperty("e_receivableamt", "header", new LocaleString(ResManager.loadKDString("应收金额", "ReceivingBillEdit_0", "fi-cas-formplugin", new Object[0])));
            entryCtr.setColumnProperty("e_receivablelocamt", "header", new LocaleString(ResManager.loadKDString("应收折本币", "ReceivingBillEdit_1", "fi-cas-formplugin", new Object[0])));
        }
    }
    /**
     * Fills entry rows from a list of maps, one map per chosen core bill, starting at the current
     * row. Rows below the current row are overwritten before any new ones are added. Example: 5
     * rows, current index 2, 4 picks gives 2 following rows, appends 4-1-2 = 1 row after the last,
     * and fills indices 2 to 5.
     */
    private void coreBillSettingClosedCallBack(Object returnData, IDataModel model, String coreBillType,
                                               int currentRowIndex, DynamicObject coreBillSetting) {
        List<Map<String, Object>> coreBillCollection = (List) returnData;
        int entryRowCount = model.getEntryRowCount("entry");
        // Rows after the current one that can be reused. No row is appended when the picks fit
        // into them.
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entry", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        // The settlement org is read once from the current row and copied to every row being
        // filled.
        DynamicObject settleorg = (DynamicObject)model.getValue("e_settleorg",currentRowIndex);
        for (int i = 0; i < coreBillCollection.size(); i++) {
            Map<String, Object> selectedRow = coreBillCollection.get(i);
            int rowIndex = currentRowIndex + i;
            // Values are written without property-changed events, so change handlers for these
            // fields do not run on the filled rows.
            ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_settleorg", settleorg, rowIndex);
            ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_corebilltype", coreBillType, rowIndex);
            // The helper copies the rest of the picked map into the row according to the cached
            // core bill setting.
            CoreBillSettingHelper.setClosedCallBackInfo(selectedRow, coreBillSetting, getView(),getModel(), rowIndex);
        }
    }

    /**
     * Fills entry rows from a list-selection result when no core bill setting is cached. Rows are
     * reused and appended with the same arithmetic as coreBillSettingClosedCallBack, then one row
     * is filled per selected row.
     */
    private void srcDealClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex) {
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
        int entryRowCount = model.getEntryRowCount("entry");
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entry", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Any code that reads this parameter while the setValue calls below run sees "true". It is
        // set back to "false" once the last row has been filled.
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");

        // Row index to repayment entry id, collected only for repayment bills so their amounts can
        // be fetched in one query after the loop.
        Map<Integer,Long> actMap = new HashMap<>(coreBillCollection.size());
        for (int i = 0; i < coreBillCollection.size(); i++) {
            ListSelectedRow listSelectedRow = coreBillCollection.get(i);
            // Written with plain setValue, so the settlement org change logic does run here,
            // unlike the init-wrapped writes that follow.
            model.setValue("e_settleorg",settleorg, currentRowIndex + i);
            // The writes between beginInit and endInit happen in model init mode, so updateView is
            // called afterward to refresh the grid cell.
            this.getModel().beginInit();
            model.setValue("e_corebilltype", coreBillType, currentRowIndex + i);
            this.getModel().endInit();
            this.getView().updateView("e_corebilltype", currentRowIndex + i);
            this.getModel().beginInit();
            model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
            this.getModel().endInit();
            this.getView().updateView("e_corebillno", currentRowIndex + i);

            // For repayment bills the picked bill and entry become the row's source, and the entry
            // id must be a Long for the later amount lookup.
            if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                model.setValue("e_sourcebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
                model.setValue("e_sourcebillentryid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i);
                actMap.put(currentRowIndex + i, (Long)listSelectedRow.getEntryPrimaryKeyValue());
            }
            model.setValue("e_corebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
            String entryEntityKey = listSelectedRow.getEntryEntityKey();
            Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
            // A pick made at entry level fills the entry sequence and id from a query. A
            // bill-level pick clears both. If the query finds nothing, earlier values stay in
            // place.
            if (!kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue)) {
                QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType, entryEntityKey + ".seq", filters);
                if (coreBill != null) {
                    model.setValue("e_corebillentryseq", coreBill.getString(entryEntityKey + ".seq"), currentRowIndex + i);
                    model.setValue("e_corebillentryid", entryPKValue, currentRowIndex + i);
                }
            } else {
                model.setValue("e_corebillentryseq", null, currentRowIndex + i);
                model.setValue("e_corebillentryid", null, currentRowIndex + i);
            }

            // Contract reference fields are filled only for sales orders and sales contracts. The
            // whole block runs in init mode, and updateView below refreshes the three fields for
            // every row.
            this.getModel().beginInit();
            if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType)
                    || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                // True only when the pick carries both an entry key and an entry id.
                boolean isSelectEntry = !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
                // Contract data is looked up at entry level only when the picked entry is
                // "billentry".
                boolean isMaterialEntry = !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
                if (isSelectEntry && isMaterialEntry) {
                    // A sales order reads the contract number and row number stored on its entry.
                    // A sales contract supplies its own billno and entry lineno.
                    List<String> conGroupFields = isSalOrder
                            ? Arrays.asList(entryEntityKey + ".conbillnumber",
                            entryEntityKey + ".conbillrownum", entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid")
                            : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                    QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                    DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                    if (queryInfo != null) {
                        // The contract entity is always conm_salcontract, whichever bill type was
                        // picked.
                        model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                        model.setValue("conbillnumber", isSalOrder
                                ? queryInfo.getString(entryEntityKey + ".conbillnumber") : queryInfo.getString("billno"), currentRowIndex + i);
                        model.setValue("conbillrownum", isSalOrder
                                ? queryInfo.getString(entryEntityKey + ".conbillrownum") : queryInfo.getString(entryEntityKey + ".lineno"), currentRowIndex + i);
                    }
                } else {
                    // For a bill-level pick, a sales order takes a contract number from one row
                    // the query returns for that bill. A sales contract keeps its current number.
                    // Both clear the contract row number to an empty string.
                    if (isSalOrder) {
                        List<String> conGroupFields = Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid");
                        QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                        if (queryInfo != null) {
                            model.setValue("conbillnumber", queryInfo.getString("billentry.conbillnumber"), currentRowIndex + i);
                        }
                    }
                    model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                    model.setValue("conbillrownum", "", currentRowIndex + i);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("conbillentity", currentRowIndex + i);
            this.getView().updateView("conbillnumber", currentRowIndex + i);
            this.getView().updateView("conbillrownum", currentRowIndex + i);
        }
        // Repayment rows get their amounts from one query over all the picked entry ids. If ids
        // repeat, the merge function keeps the first record.
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
            QFilter qFilter = new QFilter("er_repaymentbill.repaymententry.id", "in", actMap.values());
            //查询所选还款单分录的金额、备注和费用项目
            Map<Long, DynamicObject> actpayamt = QueryServiceHelper.query("er_repaymentbill",
                    "er_repaymentbill.repaymententry.id id, er_repaymentbill.repaymententry.orirepayamount orirepayamount, er_repaymentbill.repaymententry.orirecamount orirecamount,er_repaymentbill.repaymententry.remarks remarks,er_repaymentbill.repaymententry.sourceexpenseitem.id expenseitem",
                    new QFilter[]{qFilter}).stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1));
            DynamicObject repayDy =null;
            for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                repayDy =actpayamt.get(act.getValue());
                // Receivable and actual amounts both equal the original repay amount minus the
                // amount already received. Example: 1000 - 300 gives 700. Entries missing from the
                // query result have all four fields cleared.
                if (EmptyUtil.isNoEmpty(repayDy)) {
                    getModel().setValue("e_receivableamt",repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")), act.getKey());
                    getModel().setValue("e_actamt",repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")), act.getKey());
                    getModel().setValue("e_remark",repayDy.get("remarks"),act.getKey());
                    getModel().setValue("e_expenseitem",repayDy.get("expenseitem"),act.getKey());
                }else{
                    getModel().setValue("e_receivableamt",null, act.getKey());
                    getModel().setValue("e_actamt",null,act.getKey());
                    getModel().setValue("e_remark",null, act.getKey());
                    getModel().setValue("e_expenseitem",null, act.getKey());
                }
            }
        }

        // Restores the flag so later edits on the page are not treated as core-bill picks.
        formShowParameter.setCustomParam("isSelectCoreBillNo", "false");
    }

    /**
     * Saves a snapshot of the entry rows to the page cache under "entry" as JSON. For each row it
     * keeps the pk, the amount and the remark as values, and reduces base-data references to their
     * pk or null. getEntryCache reads the same key and the same field set back.
     */
    private void addEntryCache() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row: entry) {
            Map<String, Object> map = new HashMap<>();
            map.put("id",row.getPkValue());
            map.put("e_expenseitem",row.get("e_expenseitem")==null?null:((DynamicObject)row.get("e_expenseitem")).getPkValue());
            map.put("e_receivableamt",row.get("e_receivableamt"));
            map.put("project",row.get("project")==null?null:row.getDynamicObject("project").getPkValue());
            map.put("e_fundflowitem",row.get("e_fundflowitem")==null?null:row.getDynamicObject("e_fundflowitem").getPkValue());
            map.put("e_remark",row.get("e_remark"));
            map.put("e_receivingtype",row.get("e_receivingtype")==null?null:row.getDynamicObject("e_receivingtype").getPkValue());
            list.add(map);
        }
        Map<String,List<Map<String, Object>>> map = new HashMap<>();
        map.put("entry",list);
        String mapJson = SerializationUtils.toJsonString(map);
        this.getPageCache().put("entry",mapJson);
    }

    /**
     * Rebuilds the entry from the "entry" snapshot and does nothing when no snapshot is cached. It
     * removes row 0, batch-creates one row per cached map, and then restores link collections from
     * lkMap.
     */
    private void getEntryCache(Map<String, DynamicObjectCollection> lkMap) {
        String str_json = this.getPageCache().get("entry");
        if (str_json != null) {
            this.getModel().deleteEntryRow("entry",0);
            TableValueSetter vs = new TableValueSetter();
            // The field order here must match the value order in the addRow array below.
            vs.addField("id");
            vs.addField("e_expenseitem");
            vs.addField("e_receivableamt");
            vs.addField("project");
            vs.addField("e_fundflowitem");
            vs.addField("e_remark");
            vs.addField("e_receivingtype");
            // The cast is unchecked, so cached values keep whatever types JSON parsing produced.
            Map<String, ArrayList<Map<String, String>>> maps = (Map<String, ArrayList<Map<String, String>>>)SerializationUtils.fromJsonString(str_json,Map.class);
            ArrayList<Map<String, String>> list = maps.get("entry");
            for (Map<String, String> map: list) {
                vs.addRow(new Object[]{map.get("id"),map.get("e_expenseitem"),map.get("e_receivableamt"),map.get("project"),
                        map.get("e_fundflowitem"),map.get("e_remark"),map.get("e_receivingtype")});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("entry", vs);
            for (DynamicObject entry: ((AbstractFormDataModel)this.getModel()).getEntryEntity("entry")) {
                // Link collections are matched by the row id and seq joined with an underscore,
                // for example "12345_1". Rows without a match keep their current entry_lk.
                DynamicObjectCollection entry_lks =lkMap.get(entry.getString("id")+"_"+entry.getString("seq"));
                if(EmptyUtil.isNoEmpty(entry_lks)){
                    entry.set("entry_lk",entry_lks);
                }
            }
        }
    }

    /**
     * Clearing the flag empties realreccompany on every entry row. Setting it leaves the rows
     * unchanged.
     */
    private void setAgent(boolean newValue) {
        if (newValue == false) {
            int count = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < count; i++) {
                this.setValue("realreccompany", null, i);
            }
        }
    }

    /**
     * A chosen user is looked up by id and name. When a matching record is found, the payer bank,
     * account number, form id er_payeer and record id are filled in. If the user is cleared or no
     * record is found, the same four fields are set to null so no stale payer data remains.
     */
    private void userF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject user = (DynamicObject) newValue;
        if (user != null) {
            DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.get("name").toString());
            if (erPayeeInfo != null) {
                this.setValue("f7_payerbank", erPayeeInfo.getDynamicObject("payerbank"));
                this.setValue("payeracctbanknum", erPayeeInfo.getString("payeraccount"));
                this.setValue("payeraccformid", "er_payeer");
                this.setValue("payeracctbank", erPayeeInfo.getLong("id"));
            } else {
                this.setValue("payeracctbanknum", null);
                this.setValue("f7_payerbank", null);
                this.setValue("payeraccformid", null);
                this.setValue("payeracctbank", null);
            }
        } else {
            this.setValue("payeracctbanknum", null);
            this.setValue("f7_payerbank", null);
            this.setValue("payeraccformid", null);
            this.setValue("payeracctbank", null);
        }
    }

    @SdkDeprecated
    @Override
    public void click(EventObject evt) {
        // Base handling runs first. The key is lower-cased, so the case labels must be lower case.
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayee":
                changePayeePage();
                break;
            // Both add labels open the add-payer form as a new record, while changepayer opens the
            // same form in edit mode.
            case "addpayerlb1":
            case "addpayerlb2":
                addPayer(OperationStatus.ADDNEW);
                break;
            case "changepayer":
                addPayer(OperationStatus.EDIT);
                break;
            case "e_corebillno":
                getCorebilltypeToChange();
                break;
            case "settletnumber":
                settleNumberClick();
                break;
            default:
        }
    }


    /**
     * Passes header values to the modal form cas_recaddpayer. The site id is sent only when
     * isHwControl is true. The result comes back through closedCallBack under the action id
     * "addpayer".
     */
    private void addPayer(OperationStatus status) {
        Map<String, Object> paramMap = new HashMap<>();
        if (isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getDynamicObject("org"));
        paramMap.put("asstActType", this.getString("payertype"));
        paramMap.put("currency", this.getPk("currency"));
        paramMap.put("billtype", this.getString("biztype"));//作业类型
        paramMap.put("businesstype", this.getString("businesstype"));//业务类型
        paramMap.put("settletype", this.getPk("settletype"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_recaddpayer");
        parameter.setStatus(status);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayer"));
        this.getView().showForm(parameter);
    }

    /**
     * Tells the payee-change form whether the settlement type is virtual and that it was opened
     * from a receiving bill. The result comes back under the action id "changepayee".
     */
    private void changePayeePage() {
        DynamicObject settleType = getDynamicObject("settletype");
        Map<String, Object> payerInfo = new HashMap<>();
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        payerInfo.put("ReceivingBill", true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayee");
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayee"));
        this.getView().showForm(parameter);
    }

    @SdkDeprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each action id is checked on its own, and a null result is ignored for the payee and
        // payer actions.
        super.closedCallBack(e);
        if ("changepayee".equals(e.getActionId())) {
            Map<String, Object> resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                changePayeeValue(resultMap);
            }
        }

        if ("addpayer".equals(e.getActionId())) {
            Map<String, Object> resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                addPayerValue(resultMap);
            }
        }

        // The confirm dialog returns a boolean. Only true starts the submit operation.
        if ("beforeSubmit".equals(e.getActionId())
                && e != null
                && e.getReturnData() != null) {
            boolean confirm = (boolean) e.getReturnData();
            if (confirm) {
                this.getView().invokeOperation("submit");
            }
        }

        // The submit-and-new confirmation returns a string. Only "ok" starts submitandnew.
        if ("beforesubmitnew".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submitandnew");
            }
        }
        // Rows are filled from the current entry row with the core bill type already chosen on it.
        // A cached core bill setting selects the map-list path. Without one, the return data is
        // treated as a list selection. Both extension points then receive the starting row and the
        // number of picks.
        if ("e_corebillno".equals(e.getActionId())){
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                int currentRowIndex = model.getEntryCurrentRowIndex("entry");
                String coreBillType = (String) model.getValue("e_corebilltype", currentRowIndex);
                String coreBillSettingStr = this.getPageCache().get("CORE_BILL_SETTING");
                DynamicObject coreBillSetting = null;
                if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                    coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
                }
                int selectDataSize;
                if (coreBillSetting != null) {
                    List<Map<String, Object>> coreBillCollection = (List) returnData;
                    selectDataSize = EmptyUtil.isNoEmpty(coreBillCollection) ? coreBillCollection.size() : 0;
                    this.coreBillSettingClosedCallBack(returnData, model, coreBillType, currentRowIndex, coreBillSetting);
                } else {
                    ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
                    selectDataSize = EmptyUtil.isNoEmpty(coreBillCollection) ? coreBillCollection.size() : 0;
                    this.srcDealClosedCallBack(returnData, model, coreBillType, currentRowIndex);
                }
                // 调用核心单据选单回调扩展点插件
                CoreBillSettingHelper.callSelectCoreBillBackExtPoint("entry", currentRowIndex, selectDataSize, model, this.getView());
                // 调用核心单据带入信息税金补充扩展点插件
                TradingTaxHelper.callSelectCoreBillBackFillTradingTax(this.getView(), currentRowIndex, selectDataSize);
            }
        }

        // Chosen drafts are shown first. Their ids are then passed as JSON, with selectdraft
        // "true", to the receivingrec operation.
        if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
            Map<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
            Object draftIdList = null;
            if (!EmptyUtil.isEmpty(returnData)) {
                draftIdList = returnData.get("draftBillIdList");
            }
            if (draftIdList != null) {
                displayDraftInfo(draftIdList);
                OperateOption option = OperateOption.create();
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                option.setVariableValue("selectdraft", "true");
                this.getView().invokeOperation("receivingrec", option);
            }
        }
        // When rows were chosen, all three entries are emptied before drawing from lc_present into
        // this bill, so no earlier rows are mixed with the drawn data.
        if ("settletnumber".equals(e.getActionId())){
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            if(EmptyUtil.isNoEmpty(rows)){
                this.getModel().deleteEntryData("entry");
                this.getModel().deleteEntryData("detailinfo_entry");
                this.getModel().deleteEntryData("infoentry");
                CasBotpHelper.doDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(),
                            rows);
            }
        }
    }

    /**
     * 展示电子票据信息
     *
     * @param draftIdList 票据id集合
     */
    private void displayDraftInfo(Object draftIdList) {
        // An empty or null argument leaves the draft entry and the view untouched.
        if (EmptyUtil.isEmpty(draftIdList)) {
            return;
        }
        // The argument must really be a List, otherwise this cast throws ClassCastException.
        List<Object> draftIds = (List<Object>) draftIdList;

        // The query yields only ids that exist, in the data layer's order rather than the order of
        // draftIds, so unknown ids produce no entry row.
        DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_draftbillf7",
            "id,rptype,currency", new QFilter[]{new QFilter("id", "in", draftIds)});

        // 获取票据最新可用金额
        Map<Long, BigDecimal> recNewAvailamountMap = DraftHelper.getNewestAvailamountMap(draftBills, "draft");

        // The batch row API needs the concrete model type; beginInit/endInit bracket the whole
        // batch, and the view is refreshed once at the end.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // The addField order fixes the column order of every addRow array, so the two must change
        // together.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbillinfo");
        vs.addField("recbillcurrency");
        vs.addField("transamount");
        vs.addField("draftbilllogid");
        vs.addField("srcbilltype");
        vs.addField("srcbillindex");

        for (DynamicObject draftBill : draftBills) {
            long draftId = draftBill.getLong("id");
            // A draft with id 1001, currency 1 and newest available amount 500 becomes {1001, 1,
            // 500, 0, "cas_recbill", 1}; an id missing from the map gives a null transamount.
            vs.addRow(new Object[] {draftId, draftBill.getLong("currency"), recNewAvailamountMap.get(draftId), 0,
                "cas_recbill", 1});
        }

        // No existing rows are removed here, so each call appends new rows to cas_draftinfo.
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }

    /**
     * Copies payer fields from the map under the same key names, except payerbank, which goes to
     * f7_payerbank. A key that is absent is written as null.
     */
    private void addPayerValue(Map<String, Object>  resultMap){
        this.setValue("payerformid", resultMap.get("payerformid"));
        this.setValue("payer", resultMap.get("payer"));
        this.setValue("payername", resultMap.get("payername"));
        this.setValue("payernumber", resultMap.get("payernumber"));
        // The two extra fields are copied only when isHwControl is true.
        if(this.isHwControl()){
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeraccformid", resultMap.get("payeraccformid"));
        this.setValue("payeracctbank", resultMap.get("payeracctbank"));
        this.setValue("payeracctbanknum", resultMap.get("payeracctbanknum"));
        this.setValue("f7_payerbank", resultMap.get("payerbank"));
        this.setValue("payerbankname", resultMap.get("payerbankname"));

        // This must run after the fields above are set, because it reads payer, payertype,
        // payeracctbanknum and payerbankname.
        this.setPayerInfo4Lb();
        this.getValue("f7_payerbank");
    }

    /**
     * 更新页面付款人信息
     */
    private void setPayerInfo4Lb() {

        IBillModel model = (IBillModel) this.getModel();
        String payername = this.getString("payername");
        Image payeePic = (Image) this.getControl("payeepic");
        // payeeId stays 0 when no payer is selected; that is also the id given to the picture
        // lookup.
        long payeeId = 0;
        if (model.getValue("payer") != null) {
            payeeId = Long.parseLong(model.getValue("payer").toString());
        }

        String payertype = this.getString("payertype");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payertype);
        // A null picture URL falls back to the fixed default icon path.
        defaultUrl = defaultUrl == null ? "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png" : defaultUrl;
        if (!CasHelper.isEmpty(payeeId)) {
            DynamicObject obj = null;
            // The name is reloaded only for supplier, customer and user payer types; for other
            // types the payername already on the bill is kept.
            if (payertype.equals("bd_supplier") || payertype.equals("bd_customer")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            } else if (payertype.equals("bos_user")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            }
            if (obj != null) {
                payername = CasHelper.getLocalValue(obj, "name");
            }
        }
        // The same resolved name goes both to the stored field and to the display field
        // payeenamev.
        this.setValue("payername", payername);
        this.setValue("payeenamev", payername);
        payeePic.setUrl(defaultUrl);

        ((Label)this.getControl("payerbanknumv")).setText(kd.fi.cas.util.StringUtils.splitString((String) model.getValue("payeracctbanknum"), 4, " "));
        ((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));

        // Exactly one of the two panels is visible: the add-payer panel when there is no payer
        // info, the info panel otherwise.
        boolean hasPayerInfo = hasPayerInfo();
        getView().setVisible(!hasPayerInfo, "flex_addpayee");
        getView().setVisible(hasPayerInfo, "flex_payeeinfo");
    }
    private void changePayeeValue(Map<String, Object> returnMap) {

        // 当组织变化时，自动填充组织下的各字段
        DynamicObject new_org = (DynamicObject) returnMap.get("org");
        DynamicObject old_org = this.getDynamicObject("org");
        // Each field is rewritten only when CasHelper.isEquals reports a difference, so unchanged
        // values are not set again. The org has to be set before the base-currency, settle-org and
        // book-date steps, because setBookDate reads the org back through getPk("org").
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org);
            // 带出相关字段
            // 本位币
            DynamicObject cur = OrgHelper.getBaseCurrency((Long) new_org.getPkValue());
            this.setValue("basecurrency", cur);
            //结算组织
            this.setSettleOrg(false);
            BookDateHelper.setBookDate(getPk("org"), this.getModel(), getView());
        }

        DynamicObject new_acctbank = (DynamicObject) returnMap.get("accountbank");
        DynamicObject old_acctbank = this.getDynamicObject("accountbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("accountbank", new_acctbank);
        }
        DynamicObject new_acctcash = (DynamicObject) returnMap.get("accountcash");
        DynamicObject old_acctcash = this.getDynamicObject("accountcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("accountcash", new_acctcash);
        }
        DynamicObject new_bank = (DynamicObject) returnMap.get("payeebank");
        DynamicObject old_bank = this.getDynamicObject("payeebank");
        if (!CasHelper.isEquals(old_bank, new_bank)) {
            this.setValue("payeebank", new_bank);
        }
        DynamicObject newOpenOrg = (DynamicObject) returnMap.get("openorg");
        DynamicObject oldOpenOrg = this.getDynamicObject("openorg");
        // A new open org is also copied as a pk into e_settleorg on every entry row, or null on
        // every row when the open org is empty.
        if (!CasHelper.isEquals(oldOpenOrg, newOpenOrg)) {
            this.setValue("openorg", newOpenOrg);
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_settleorg", CasHelper.isNotEmpty(newOpenOrg) ? newOpenOrg.getPkValue() : null, i);
            }
        }
        // The payee display refresh runs last, after all changed fields are in the model.
        this.setPayeeInfo4Lb();

    }

    private DynamicObject getErPayeeInfo(long userId,String name){
        // The filters keep payer records for this user that have status 'C' and enable '1'.
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", Character.valueOf('C')));
        QFilter eFilter = new QFilter("enable", "=", "1");

        QFilter[] qFilters = new QFilter[]{uFilter, eFilter};
        //根据默认字段排序，获取默认收款人
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        // Sorting by isdefault descending with a limit of 1 returns the default record when one
        // exists, or else any one matching record; the result is null when nothing matches.
        String orderBys = "isdefault desc";
        DynamicObjectCollection defaultAccounts = QueryServiceHelper.query("er_payeer", selectFields, qFilters, orderBys, 1);

        DynamicObject dynamicObject = null;

        if (defaultAccounts != null && defaultAccounts.size() > 0){
            dynamicObject = defaultAccounts.get(0);
        }

        return dynamicObject;
    }

    private void payeeF7Changed(PropertyChangedArgs e, Object newValue) {

        // newValue is treated as the org object; a cleared value returns without touching any
        // field.
        DynamicObject org = (DynamicObject) newValue;
        if (org == null) {
            return;
        }
        //获取默认收款账户和本位币
        Long orgId = (Long) org.getPkValue();

        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(orgId);
        DynamicObject settleType = this.getDynamicObject("settletype");
        // The default receiving account is taken only when it matches the settle type. A virtual
        // settle type needs a virtual account; a non-virtual settle type needs a non-virtual
        // account that inSettleType accepts. Otherwise accountbank keeps its current value.
        if (defaultRecAccount != null && ((BaseDataHelper.isSettleTypeVirtual(settleType)
            && VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount))
            || (!BaseDataHelper.isSettleTypeVirtual(settleType)
            && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)
            && AccountBankHelper.inSettleType(defaultRecAccount, settleType)))) {
            this.setValue("accountbank", defaultRecAccount);
        }
        // The base currency is always reset from the org, even when the account above was not
        // changed.
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        this.setValue("basecurrency", baseCurrency);

    }

    private void payerTypeChanged(PropertyChangedArgs e, Object newValue, boolean isChanged){
        // Switching the payer type shows the add panel and clears the payer and bank fields,
        // because the old selection belonged to the previous type.
        getView().setVisible(true, "flex_addpayee");
        getView().setVisible(false, "flex_payeeinfo");
        Object value = null;
        this.setValue("payerformid",value);
        this.setValue("payer", value);
        this.setValue("payername",value);
        this.setValue("payeraccformid",value);
        this.setValue("payeracctbank", value);
        this.setValue("payeracctbanknum",value);
        this.setValue("f7_payerbank", value);
        this.setValue("payerbankname", value);
    }
    /**
     * 当切换币别时，控制汇率类型
     */
    private void currencyF7Changed() {
        setExchangerateEditable();
        // With both currencies known, the rate is looked up again for the new currency, table or date.
        if (getDynamicObject("currency") != null && getDynamicObject("basecurrency") != null) {
            this.setValue("exchangerate", null);
            this.setValue("exchangerate", getExchangeRateAndSetDefaultVal());
        }
    }

    /**
     * 当实收金额变化时，自动计算本位币金额
     */
    private void calculateAmtByActamt() {
        // Works in the actual-amount-driven direction. A missing exchange rate counts as 1, a
        // missing fee as 0, and a missing quotation comes from quoteType.
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal fee = this.getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }

        DynamicObject currency = this.getDynamicObject("currency");
        // Without a currency, nothing on the bill is recalculated.
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        //默认取值10
        int round = 10;
        if (basecurrency != null) {
            //获取金额精度
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        //合计实收金额
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        //总应收
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // The total is the sum of actual plus discount over all rows; rows (100, 10) and (200,
            // 0) give 310. This total decides below whether fee shares are applied at all.
            BigDecimal actAndDisc = rowInfo.getBigDecimal("e_actamt").add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        //存储分摊手续费
        Map<Integer, Pair<BigDecimal, Boolean>> efeePairs;
        // The result is keyed by row index. Each pair holds that row's share of the header fee and
        // a flag that decides whether the header fee is rewritten afterwards.
        efeePairs = calculateAmount("e_actamt", "e_discountamt", fee,
                        currency, count, amount);
        // Because the flag is reassigned on every row, the last row that takes a fee share decides
        // it.
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);// 修改实收或坏账金额时，自动计算本币金额
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {//折扣合计金额
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            //修改实收或坏账金额时，自动带出 未核销金额、未锁定金额
            this.setValue("e_unsettledamt", actAmount, i);
            this.setValue("e_unlockamt", actAmount, i);
            if (actAmount != null) {
                //设置实收或坏账、折扣、手续费变更时，自动获取应收金额。
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // With a zero total every row's e_fee becomes 0. Otherwise the share is added:
                // actual 100, discount 10 and share 5 give a receivable of 115, which also becomes
                // the unsettled and unlock amount.
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    this.setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                } else {
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                this.setValue("e_receivableamt", actAmtAndDisc, i);
                //设置实收或坏账、折扣、手续费变更时，自动获取应收本位币金额
                this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                this.setValue("e_unsettledamt", actAmtAndDisc, i);
                if (actAmtAndDisc != null) {
                    this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                this.setValue("e_unlockamt", actAmtAndDisc, i);
            }

            if (actAmount != null) {
                sumAmt = sumAmt.add(actAmount);
            }
            // endInit closes this row's batch; the affected cells are then refreshed one by one,
            // because the values were written inside init.
            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_receivableamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_localamt", i);
        }
        //设置实收金额合计
        this.setValue("actrecamt", sumAmt);
        // The header fee is replaced by the sum of the row shares only when the last flag allows
        // it.
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        //设置实收金额合计带出本币合计金额
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);

        this.calcLastRowELocalAmt(sumLocalAmt, count);

    }

    private String quoteType(){
        DynamicObject currency = this.getDynamicObject("currency");
        DynamicObject baseCurrency = this.getDynamicObject("basecurrency");
        DynamicObject exRateTable = this.getDynamicObject("exratetable");
        Date exRateDate = (Date) this.getValue("exratedate");
        // The result is "0" unless currency, base currency, rate table and rate date are all set
        // and the rate map's quoteType entry is Boolean true, in which case it is "1".
        String quoteType = "0";
        if(currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String,Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong
                    ("id"), exRateTable.getLong("id"), exRateDate);
            if(exchangeRateByRules.get("quoteType") != null && (Boolean)exchangeRateByRules.get("quoteType")){
                quoteType = "1";
            }
        }
        return quoteType;
    }

    private void calculateAmt(){
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if(org != null){
            // A cs117 value equal to the RECEIVABLEAMT enum value makes the receivable amount
            // drive the calculation; any other value makes the actual amount drive it. With no
            // org, nothing is recalculated.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if(RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))){
                this.calculateAmtByRecamt();
            }else{
                this.calculateAmtByActamt();
            }
        }
    }

    /**
     * 当应收金额变化时，自动计算本位币金额
     */
    private void calculateAmtByRecamt() {
        // Works in the receivable-amount-driven direction and mirrors calculateAmtByActamt with
        // the roles swapped. Here exchangerate and fee are used as read, with no defaults.
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        int round = 10;
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");

        if (basecurrency != null) {
            //精度
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        //合计实收金额
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        //总应收
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // The total is receivable minus discount over all rows; rows (120, 10) and (80, 0)
            // give 190.
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        //存储分摊手续费
        Map<Integer, Pair<BigDecimal, Boolean>> efeePairs;
        // The trading-tax switch is read once and applies to every row.
        boolean needCalTradingTax = TradingTaxHelper.tradingTaxSwitch(this.getView());
        efeePairs = calculateAmount("e_receivableamt", "e_discountamt", fee,
                        currency, count, amount);
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            //应收金额
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            if (recAmount != null) {
                //设置本位币应收金额
                this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                //设置本位币折扣金额
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            if (recAmount != null) {
                //实收金额=应收金额-折扣金额
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                //当应收金额、折扣金额和手续费变化时，自动计算实收金额
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    this.setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    // The actual amount is receivable minus discount minus the fee share, plus the
                    // withheld tax when the switch is on. For example, 120 − 10 − 4 + 6 = 112.
                    actAmt = actAmt.subtract(efee);
                } else {
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                //是否启用扣缴交易税
                if(needCalTradingTax){
                    //获取扣税金额
                    BigDecimal holdPayTax = rowInfo.getBigDecimal("e_holdpaytax");
                    // A missing withheld tax counts as zero.
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;

                    actAmt = actAmt.add(holdPayTax);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                //设置本币金额
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
            }
            // In this direction the unsettled and unlock amounts take the gross receivable amount,
            // not the net actual amount.
            this.setValue("e_unsettledamt", recAmount, i);
            if (recAmount != null) {
                this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            //未锁定金额默认带出应收金额
            this.setValue("e_unlockamt", recAmount, i);

            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_actamt", i);
            this.getView().updateView("e_localamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
        }
        // actrecamt is the sum of the net actual amounts computed above, so it already reflects
        // fee shares and any withheld tax.
        this.setValue("actrecamt", sumAmt);
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        //合计本币
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);
        this.calcLastRowELocalAmt(sumLocalAmt, count);
    }

    /**
     * 导入数据时计算金额
     */
    private void calculateAmtImport() {
        // Used for imported data. It makes the same cs117 choice as calculateAmt but calls the
        // import variants of the two calculations.
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if(org != null){
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if(RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))){
                this.calculateAmtByRecamtImport();
            }else{
                this.calculateAmtByActamtImport();
            }
        }
    }

    /**
     * Forward derivation used on import. Each row's receivable, unsettled and unlock amounts
     * become actual + discount + fee. The header actrecamt becomes the sum of the rows' actual
     * amounts only. When no row has its own fee, the header fee is spread over the rows through
     * calculateAmount. When any row has its own fee, the row fees are kept, and their sum can
     * replace the header fee.
     */
    private void calculateAmtByActamtImport() {
        // Called before currency is read, because it also defaults an empty currency to the base
        // currency. After that, the currency null check below returns only when both are empty.
        BigDecimal exchangeRate = getExchangeRateAndSetDefaultVal();
        String quotation = this.getString("quotation");
        // An empty quotation falls back to quoteType() and is written back, so every conversion
        // below and the stored bill use the same quotation.
        if (null == quotation) {
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        BigDecimal fee = this.getBigDecimal("fee");
        // A missing rate is treated as 1, so local amounts equal the foreign amounts. A missing
        // header fee becomes zero before it is spread.
        exchangeRate = exchangeRate == null ? BigDecimal.ONE : exchangeRate;
        fee = fee == null ? BigDecimal.ZERO : fee;
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // amount precision of the base currency
        int round = 10;
        // The default of 10 decimal places applies only when the bill has no base currency.
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        // The base for spreading the fee is the sum of actual + discount over all rows. For
        // example, rows of 300 + 0 and 100 + 0 give a base of 400.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal actAndDisc = rowInfo.getBigDecimal("e_actamt").add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        // whether any row already carries its own fee
        boolean feeTemp = false;
        // The search stops at the first row with a non-empty fee. From then on, every row keeps
        // the fee it already has instead of receiving a share of the header fee.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        // The shares are worked out once, before rows are rewritten. The map is keyed by row
        // index, and each pair holds that row's fee share and a flag that is later copied into
        // updateFee.
        Map<Integer,Pair<BigDecimal, Boolean>> efeePairs = calculateAmount("e_actamt", "e_discountamt", fee, currency, count, amount);
        // Holds the index of the last row whose local amount was computed here rather than
        // imported. A value of -1 means every row arrived with its own local amount.
        int lastRowForReCalculateIndex = -1;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = entries.get(i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            BigDecimal eLocalamt = rowInfo.getBigDecimal("e_localamt");
            // The local amount is computed only when the actual amount is present and the local
            // amount is empty, so imported local amounts are left as they are.
            if (EmptyUtil.isNoEmpty(actAmount) && EmptyUtil.isEmpty(eLocalamt)) {
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                lastRowForReCalculateIndex = i;
            }
            // The running local total reads the row's stored local amount, whether it was imported
            // or just computed.
            sumLocalAmt = sumLocalAmt.add(this.getBigDecimal("e_localamt", i));
            BigDecimal discountAmt  = rowInfo.getBigDecimal("e_discountamt");
            if(discountAmt != null){
                this.setValue("e_discountlocamt",QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),i);
            }
            // These preliminary values hold only for rows without an actual amount. Whenever the
            // actual amount is present, one of the two branches below overwrites them with the
            // receivable amount.
            this.setValue("e_unsettledamt", actAmount, i);
            this.setValue("e_unlockamt", actAmount, i);
            // Fee-spreading mode. For example, actual 300, discount 0 and a fee share of 7.50 give
            // receivable, unsettled and unlock amounts of 307.50. When the base is zero, every
            // row's fee is set to zero instead.
            if (actAmount != null && !feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO)!=0){
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    // updateFee ends up holding the flag of the last row processed in this mode.
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);

                    this.setValue("e_fee", efee, i);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                }else{
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                this.setValue("e_receivableamt", actAmtAndDisc, i);
                this.setValue("e_receivablelocamt",QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round),i);
                this.setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                this.setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // Own-fee mode. The row's existing fee is added to the receivable amount and to
            // sumFee. A row with a null fee adds nothing to either.
            if (actAmount != null && feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                this.setValue("e_receivableamt", actAmtAndDisc, i);
                this.setValue("e_receivablelocamt",QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round),i);
                this.setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                this.setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // actrecamt totals the actual amounts only. Discount and fee are not included.
            if (actAmount != null) {
                sumAmt = sumAmt.add(actAmount);
            }
            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_receivableamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_localamt", i);
        }

        this.setValue("actrecamt", sumAmt);
        // When no local amount was computed, the header takes the sum of the row locals. Otherwise
        // the header converts the total actual amount. The header value, the entries and the last
        // computed row index are then handed to RecFillPropHelper.calcLastRowELocalAmt.
        if (lastRowForReCalculateIndex == -1) {
            this.setValue("localamt", sumLocalAmt);
        } else {
            this.setValue("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate,quotation,round));
        }
        RecFillPropHelper.calcLastRowELocalAmt(this.getBigDecimal("localamt"), entries, lastRowForReCalculateIndex);
        // The header fee is replaced by the rows' fee sum only in own-fee mode and only when
        // updateFee is true. In spreading mode, the header fee stays as entered.
        if(updateFee && feeTemp) {
            this.setValue("fee", sumFee);
        }
    }

    /**
     * Backward derivation used on import. Each row's actual amount becomes receivable − discount −
     * fee, its local amount is converted from that, and the unsettled and unlock amounts take the
     * receivable amount. The fee modes and the header fee update work as in the forward path.
     */
    private void calculateAmtByRecamtImport() {
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        BigDecimal exchangeRate = getExchangeRateAndSetDefaultVal();
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            // Here the base for spreading the fee is receivable − discount summed over all rows.
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        // whether any row already carries its own fee
        boolean feeTemp = false;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        Map<Integer,Pair<BigDecimal, Boolean>> efeePairs = calculateAmount("e_receivableamt", "e_discountamt", fee, currency, count, amount);
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            // The receivable and discount local amounts are converted for every row, whatever the
            // fee mode.
            if(recAmount != null){
                this.setValue("e_receivablelocamt",QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round),i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if(discountAmt != null){
                this.setValue("e_discountlocamt",QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),i);
            }
            // For example, receivable 1000, discount 50 and a fee share of 5 give an actual amount
            // of 945, which is also added to sumAmt.
            if (recAmount != null && !feeTemp) {
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO)!=0){
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);

                    this.setValue("e_fee", efee, i);
                    actAmt = actAmt.subtract(efee);
                }else{
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);

                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
            }
            // Own-fee mode subtracts the row's existing fee and adds it to sumFee. A null fee
            // leaves the actual amount at receivable − discount.
            if (recAmount != null && feeTemp) {
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
            }
            // Unsettled and unlock track the receivable amount, not the actual amount, and they
            // are written even when the receivable amount is null.
            this.setValue("e_unsettledamt", recAmount, i);
            if(recAmount != null) {
                this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            this.setValue("e_unlockamt", recAmount, i);
            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_actamt", i);
            this.getView().updateView("e_localamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        // The header local amount is converted from the total actual amount, not summed from the
        // rows. calcLastRowELocalAmt then receives that total and the row count.
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);
        calcLastRowELocalAmt(sumLocalAmt, count);

        if(updateFee && feeTemp) {
            this.setValue("fee", sumFee);
        }
    }

    /**
     * Fills empty header fields with defaults: the org's exchange-rate table, the current date and
     * the base currency. It then returns the rate used for conversion. A rate already on the bill
     * is returned unchanged.
     */
    private BigDecimal getExchangeRateAndSetDefaultVal() {
        Long orgId = this.getPk("org");
        if (EmptyUtil.isEmpty(this.getValue("exratetable"))) {
            this.setValue("exratetable", SystemStatusCtrolHelper.getExrateTable(orgId.longValue()));
        }
        if (EmptyUtil.isEmpty(this.getValue("exratedate"))) {
            this.setValue("exratedate", DateUtils.getCurrentDate());
        }
        this.setValueIfAbsent("currency", this.getValue("basecurrency"));
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        // A lookup happens only when the rate field is empty. If the currency equals the base
        // currency, or no rate table is set, the method returns 1 without writing it to the field.
        if (EmptyUtil.isEmpty(exchangeRate)) {
            exchangeRate = BigDecimal.ONE;
            long currencyId = this.getDynamicObject("currency").getLong("id");
            long baseCurrencyId = this.getDynamicObject("basecurrency").getLong("id");
            DynamicObject exrateTable = this.getDynamicObject("exratetable");
            if (currencyId != baseCurrencyId && CasHelper.isNotEmpty(exrateTable)) {
                Date exrateDate = (Date)this.getValue("exratedate");
                // The rate is read from the table for the currency pair, the org and the rate
                // date. It is stored on the bill and returned.
                BigDecimal defaultExchangeRate = BaseDataHelper.getExchangeRateByTable(currencyId, baseCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                this.setValue("exchangerate", defaultExchangeRate);
                return defaultExchangeRate;
            }
        }
        return exchangeRate;
    }

    /**
     * Recalculates one edited row in the direction chosen by the org's integer parameter cs117. If
     * its string form equals the RECEIVABLEAMT enum value, the actual amount is derived from the
     * receivable amount; any other value derives the receivable amount from the actual amount.
     * Without an org, nothing is recalculated.
     */
    private void calculateFee(int iRow) {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                this.calculateFeeByRec(iRow);
            } else {
                this.calculateFeeAct(iRow);
            }
        }

    }

    /**
     * Recalculates the actual amount of the given row from its receivable amount, discount and fee,
     * then refreshes the header totals.
     *
     * @param iRow
     */
    private void calculateFeeByRec(int iRow) {
        IFormView view = this.getView();
        // When the trading-tax switch is on, the row's withheld tax is added back to the actual
        // amount. For example, receivable 1000, discount 20, fee 5 and tax 3 give 978.
        boolean needCalTradingTax = TradingTaxHelper.tradingTaxSwitch(this.getView());
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // amount precision of the base currency
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        // A single beginInit/endInit pair covers all row writes and the header writes. The header
        // cells are refreshed only after endInit.
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            if (iRow == i) {
                BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
                BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                actAmt = recAmount.subtract(discountAmt);
                actAmt = actAmt.subtract(rowInfo.getBigDecimal("e_fee"));
                if (needCalTradingTax) {
                    BigDecimal holdPayTax = rowInfo.getBigDecimal("e_holdpaytax");
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;
                    actAmt = actAmt.add(holdPayTax);
                }
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_actamt", actAmt, i);
                this.setValue("e_localamt", actLocalAmt, i);
                view.updateView("e_actamt", i);
                view.updateView("e_localamt", i);
            } else {
                // Rows other than the edited one contribute their stored actual amounts to the
                // header total.
                actAmt = rowInfo.getBigDecimal("e_actamt");
            }
            sumAmt = sumAmt.add(actAmt);
            // The header fee is rebuilt as the sum of every row's fee, not only the edited row's.
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("actrecamt", sumAmt);
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);
        // The header local amount is converted from the total actual amount, then passed with the
        // row count to calcLastRowELocalAmt.
        calcLastRowELocalAmt(sumLocalAmt, count);
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
        view.updateView("actrecamt");
        view.updateView("localamt");
    }

    /**
     * Recalculates the receivable amount of the given row from its actual amount, discount and fee,
     * then refreshes the header fee total.
     */
    private void calculateFeeAct(int iRow) {
        IFormView view = this.getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // amount precision of the base currency
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            if (iRow == i) {
                BigDecimal recAmount = rowInfo.getBigDecimal("e_actamt");
                BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                // For example, actual 500, discount 10 and fee 2 give 512. That value goes to the
                // receivable, unsettled and unlock amounts. The header actual and local totals are
                // not touched on this path.
                actAmt = recAmount.add(discountAmt);
                actAmt = actAmt.add(rowInfo.getBigDecimal("e_fee"));
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_receivableamt", actAmt, i);
                this.setValue("e_receivablelocamt", actLocalAmt, i);
                this.setValue("e_unsettledamt", actAmt, i);
                if(actAmt != null) {
                    BigDecimal unsettledLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                    this.setValue("e_unsettledlocalamt", unsettledLocalAmt, i);
                }
                this.setValue("e_unlockamt", actAmt, i);
                view.updateView("e_unsettledamt", i);
                view.updateView("e_unsettledlocalamt", i);
                view.updateView("e_unlockamt", i);
                view.updateView("e_receivableamt", i);
                view.updateView("e_receivablelocamt", i);
            }
            // Every row's fee is summed so the header fee matches the rows after the edit.
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
    }

    /**
     * Tells whether the given row is the last row of the entry.
     *
     * @param iRow row index
     * @return Boolean true if the row is the last one, otherwise false
     */
    public Boolean getLastRow(int iRow) {
        int nCount = this.getModel().getEntryRowCount("entry");
        // Any index from count − 1 upward counts as last. With 3 rows, indices 0 and 1 give FALSE
        // and 2 gives TRUE. With an empty entry, every index of −1 or more gives TRUE.
        if (iRow < nCount - 1) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * When the chosen account does not support the bill's currency, the currency switches to the
     * account's default currency. For bills where isBotpCreate is true, that switch is made only
     * if the currency is empty, so an existing value is kept. Clearing the account clears the
     * payee bank and, except for those bills, resets the currency to the base currency. Open org
     * and settle org are reset in both cases.
     */
    private void payeeAcctBankF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject payeeAcctBank = (DynamicObject)newValue;
        if (payeeAcctBank != null) {
            DynamicObject currency = this.getDynamicObject("currency");
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payeeAcctBank.getPkValue(), currency);
            if (!containCurrency) {
                Long currencyId = (Long)payeeAcctBank.get("defaultcurrency.id");
                if (this.isBotpCreate()) {
                    this.setValueIfAbsent("currency", currencyId);
                } else {
                    this.setValue("currency", currencyId);
                }
            }
            this.setValue("payeebank", payeeAcctBank.getDynamicObject("bank"));
            this.setCurrencyEditable();
            this.setSettleTypeValue(payeeAcctBank);
        } else {
            this.setValue("payeebank", null);
            if (!this.isBotpCreate()) {
                this.setValue("currency", this.getDynamicObject("basecurrency"));
            }
        }
        this.setOpenOrg();
        this.setSettleOrg(false);
    }


    /**
     * Collects the ids of the settlement types allowed on the account. If there is exactly one, it
     * becomes the bill's settlement type unless the current type is cash. If there are several,
     * the current type is cleared when it is not among them, and an empty current type is left
     * alone. An account with no settlement types changes nothing.
     */
    private void setSettleTypeValue(DynamicObject accountBank) {
        if (accountBank != null) {
            DynamicObjectCollection settlementypes = accountBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject)settlementype.get("fbasedataid")).getLong("id"));
                }

                DynamicObject settleType = this.getDynamicObject("settletype");
                if (idSet.size() == 1) {
                    Long settleTypeId = idSet.iterator().next();
                    if (!BaseDataHelper.isSettleTypeCash(settleType)) {
                        this.setValue("settletype", settleTypeId);
                    }
                } else if (settleType != null && !idSet.contains(settleType.getPkValue())) {
                    this.setValue("settletype", null);
                }

            }
        }
    }

    /**
     * Registers a listener that narrows the bank account F7 just before it opens; org is read at
     * that moment, so the filter follows the organization current at selection time, not at
     * registration.
     */
    private void fillPayeeAcctBank() {
        BasedataEdit payerAcctBankF7 = (BasedataEdit) this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // F7不按组织隔离
            showParameter.setIsolationOrg(false);
            DynamicObject payee = (DynamicObject) getModel().getValue("org");
            // With an org, that org's usable-account filters are appended to the list's existing
            // QFilters; without one, setFilter replaces the list filter with the general
            // usable-account filter.
            if (payee != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long) payee.getPkValue());
                showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(usableAccountFilter));
            } else {
                showParameter.getListFilterParameter().setFilter(AccountBankHelper.getUsableFilter());// 只能选择可用的银行账户
            }
        });
    }

    /**
     * Registers a listener that rebuilds the receiving-type F7 filter on every open, so it
     * reflects the current biztype, source bill type and multireceivingtype flag.
     */
    private void fillRecType() {
        BasedataEdit receivabletypeF7 = (BasedataEdit) this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            String rectype = this.getModel().getValue("biztype").toString();
            // Sales receipts only offer types with ispartreceivable set.
            if (RecTypeEnum.SalesRec.toString().equals(rectype)) {
                qFilter.and("ispartreceivable", "=", "1");
            }
            // Bills whose source is sm_salorder or conm_salcontract are limited to biztype 101
            // with ispartreceivable set.
            if ("sm_salorder".equals(this.getString("sourcebilltype")) || "conm_salcontract".equals(this.getString("sourcebilltype"))) {
                qFilter.and(new QFilter("biztype", "=", "101"));
                qFilter.and(new QFilter("ispartreceivable", "=", "1"));
            }
            // The flag switches between only biztype 110 and everything except 110; for example, a
            // sales bill with the flag off ends with enable=1, ispartreceivable=1 and biztype !=
            // 110.
            if (multireceivingtype) {
                qFilter.and(new QFilter("biztype", "=", "110"));
            } else {
                qFilter.and(new QFilter("biztype", "!=", "110"));
            }
            // With the flag on, the built filter is replaced by enable=1 and biztype=110 alone, so
            // the sales and source-bill conditions above play no part in that case.
            if (multireceivingtype) {
                QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
                multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
                qFilter = multipaymenttypeqFilter;
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 上下文标记忽略重载数据模型时不执行
        Object obj = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (null != obj && (boolean) obj) {
            return;
        }
        BillModel model = (BillModel) this.getModel();
        if (!model.isFromImport()) {// 单据导入 不执行
            createNewModel();
        }
    }


    /**
     * Fills a new bill in this order: default org, entry receiving types, the recmentType custom
     * parameter, then dates. Org-dependent defaults run only when an org exists. Without one, save
     * and submit are disabled and a message asks for a payee.
     */
    private void createNewModel() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        IBillModel model = (IBillModel) this.getModel();
        Object org = model.getValue("org");
        // With no org supplied, the first non-frozen org in view 08 among the orgs the current
        // user is authorised for is taken; the app id comes from the show parameter, falling back
        // to the cas app.
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cas_recbill", "47156aff000000ac");
            List<Object> notFreezeOrgs = QueryServiceHelper.queryPrimaryKeys("bos_org",
                    new QFilter[] { new QFilter("id", "in", authorizedBankOrgId), new QFilter("structure.isfreeze", "=", false).and("structure.view.number", "=", "08") }, null, -1);
            // If no org qualifies, org stays null and the final else branch blocks saving.
            if (!CollectionUtils.isEmpty(notFreezeOrgs)) {
                this.setValue("org", notFreezeOrgs.get(0));
            }
        }

        // Entries get the header receiving type now, and again below if the custom parameter leads
        // to a different default type.
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            entry.set("e_receivingtype", receivingtype);
        }

        // recmentType sets biztype and the payer type. OtherRec gives payer type OTHER and lookup
        // biztype 999, and hides e_material unless multi-type is on. Any other value gives
        // CUSTOMER, shows e_material and looks up biztype 100.
        if (customParams != null && customParams.containsKey("recmentType")) {
            String bizType = "999";
            String rectype = (String) customParams.get("recmentType");
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            this.getModel().setValue("biztype", rectype);
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {// 其他收款
                this.setValue("payertype", AsstActTypeEnum.OTHER.getValue());
                if(!multireceivingtype) {
                    this.getView().setVisible(false,new String[]{"e_material"});
                }
            } else {
                bizType = "100";
                this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue());
                this.getView().setVisible(true,new String[]{"e_material"});
            }
            // 按默认值、预置数据排序后取第一条收款类型
            QFilter filter =new QFilter("biztype", "=", bizType).and(new QFilter("enable", "=", "1"));
            if (RecTypeEnum.SalesRec.toString().equals(this.getModel().getValue("biztype"))) {
                filter.and("ispartreceivable", "=", "1");
            }
            // Types are requested sorted by default desc, then predata desc, and the entry the
            // map's iterator yields first becomes the bill's receiving type.
            Map<Object, DynamicObject> recbilltypes = BusinessDataServiceHelper.loadFromCache("cas_receivingbilltype", "fid,enable,fundflowitem,number,name,biztype,ispartreceivable,description,predata,default", new QFilter[] {filter}, "default desc,predata desc");
            // When no type matches, receivingtype is cleared while entries keep the value copied
            // into them earlier.
            if(EmptyUtil.isNoEmpty(recbilltypes)) {
                // 获取第一条数据
                Iterator<Map.Entry<Object, DynamicObject>> iterator = recbilltypes.entrySet().iterator();
                if(iterator.hasNext()) {
                    DynamicObject receivingType = iterator.next().getValue();
                    this.setValue("receivingtype", receivingType);//预置默认值
                    setEntryExpenseitemEnable();
                    for(DynamicObject entry:entrys) {
                        entry.set("e_receivingtype",receivingType);
                    }
                }
            }else {
                this.setValue("receivingtype", null);
            }
        }

        // setValueIfAbsent keeps dates already present on the model and fills the empty ones with
        // today.
        Date currentDate = DateUtils.getCurrentDate();
        this.setValueIfAbsent("bizdate", currentDate);
        this.setValueIfAbsent("exratedate", currentDate);
        // org is read again because the default lookup above may have just set it.
        org = model.getValue("org");
        if (org != null) {
            Long orgId = (Long) ((DynamicObject) org).getPkValue();
            // 默认汇率表
            this.setDefaultExratetable(orgId);
            // If the org has not finished initialisation, save and submit are disabled, the
            // not-initialised message names the org, and the early return skips all later
            // defaults.
            boolean isInitEnable = SystemStatusCtrolHelper.isInitEnable(orgId);
            if (!isInitEnable) {
                this.getView().setEnable(false, "bar_save", "bar_submit");
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
                return;
            } else {
                this.getView().setEnable(true, "bar_save", "bar_submit");
                this.getView().setEnable(false, "payeebank");
            }
            // 结算方式
            this.setValueIfAbsent("settletype", BaseDataHelper.getDefaultSettleType());
            payeeF7Changed(null, this.getValue("org"));
            // 本方银行账号
            payeeAcctBankF7Changed(null, this.getDynamicObject("accountbank"));
            // 币别
            currencyF7Changed();
            this.getView().setVisible(true, new String[] {"customerf7"});
            this.setPayeeInfo4Lb();
            fillPayerType();
            setOpenOrg();
            this.setSettleOrg(false);
            setSettleValue(0);

            // A cash settlement type replaces the bank account with the org's default cash account
            // for the payee role.
            DynamicObject settleType = this.getDynamicObject("settletype");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                Long orgId1 = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId1,"payee"));
                this.setValue("accountbank", null);
            }
            // 收款事项
            fillFundflowItem(true);
        } else {
            this.getView().setEnable(false, "bar_save", "bar_submit");
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "ReceivingBillEdit_34", "fi-cas-formplugin", new Object[0]));
            return;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (isBotpNew()) {
            // 创建
            supplePayerInfo();
            DynamicObject settleType = this.getDynamicObject("settletype");
            Object org = this.getModel().getValue("org");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                setValue("accountbank", null);
                Long orgId = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId,"payee"));
            }
            if(CasHelper.isEmpty(getModel().getValue("exchangerate"))) {
                getModel().setValue("exchangerate", BigDecimal.ONE);
            }
        }

        // 暂存状态且已匹配交易明细的单据，提示字段已锁定，每张单据只提示一次
        String sourcebilltype = (String) getModel().getValue("sourcebilltype");
        String matchflag = (String) getModel().getValue("matchflag");
        String hadTips = getPageCache().get("had_tip_match_" + getModel().getValue("id"));
        String billstatus = (String) getModel().getValue("billstatus");
        // The warning needs status SAVE, a source type outside EXCLUDE_SOURCE_TYPES, a matchflag
        // in HAD_MATCH_FLAGS and no had_tip_match_<id> page-cache entry. Writing that entry
        // afterwards limits it to once per bill id per page.
        if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips) && !EXCLUDE_SOURCE_TYPES.contains(sourcebilltype) && HAD_MATCH_FLAGS.contains(matchflag)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。", "CAS-E-600051", "fi-cas-formplugin", new Object[0]));
            this.getPageCache().put("had_tip_match_" + getModel().getValue("id"), "true");
        }
    }

    /**
     * Runs only for bills with a source bill type whose payer account number and payer bank are
     * both empty. It looks up bank data by payer, payer type and entity name, then writes the
     * results.
     */
    private void supplePayerInfo() {
        Object sourcebilltype = getModel().getValue("sourcebilltype");
        if(!CasHelper.isEmpty(sourcebilltype)) {
            Object payer = getModel().getValue("payer");
            Object payeracctbanknumMo = getModel().getValue("payeracctbanknum");
            Object payeebankMo = getModel().getValue("f7_payerbank");
            Object payertype = this.getValue("payertype");
            if(CasHelper.isEmpty(payeracctbanknumMo)&&CasHelper.isEmpty(payeebankMo)) {
                String billName = getModel().getDataEntityType().getName();
                Map<String,Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payer, payertype, billName);
                // An empty result leaves all fields unchanged; otherwise the account number is
                // always written, and the bank and its localized name only when a bank came back.
                if(resultMap.size()>0) {
                    Object payeracctbanknum = resultMap.get("payeracctbanknum");
                    DynamicObject f7_payerbank =(DynamicObject)resultMap.get("f7_payerbank");
                    getModel().setValue("payeracctbanknum", payeracctbanknum);
                    if(!CasHelper.isEmpty(f7_payerbank)) {
                        getModel().setValue("f7_payerbank", f7_payerbank);
                        getModel().setValue("payerbankname", CasHelper.getLocalValue(f7_payerbank, "name"));
                    }
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entry = e.getEntryProp().getName();
        if ("entry".equals(entry)) {
            calculateAmt();
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
        this.setValue("basecurrency", cur);
        DynamicObject accountBank = getDynamicObject("accountbank");
        if (accountBank != null) {
            this.setValue("payeebank", accountBank.getDynamicObject("bank"));
            Object openorg = getValue("openorg");
            // The bank's open org is used only when the header has none, so an imported value
            // wins.
            if(CasHelper.isEmpty(openorg)) {
                this.setValue("openorg", accountBank.getDynamicObject("openorg"));
            }
            DynamicObjectCollection entry = getModel().getEntryEntity("entry");
            for(DynamicObject rowInfo : entry) {
                Object rowOpenOrg = rowInfo.get("e_settleorg");
                if(CasHelper.isEmpty(rowOpenOrg)) {
                    // Rows are addressed by seq-1 because seq counts from 1; for example, the row
                    // with seq 3 is index 2. Only rows with an empty e_settleorg reach this call.
                    setValueIfAbsent("e_settleorg", accountBank.getDynamicObject("openorg"), rowInfo.getInt("seq")-1);
                }
            }
        }

        calculateAmtImport();
        DynamicObject receivingtype = getDynamicObject("receivingtype");
        if(receivingtype != null) {
            receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "id,fundflowitem");
            fillFundflowItem(true);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = parameter.getCustomParam("operate");
        if (operate != null && !operate.equals(OperateTypeEnum.COPY.name())) {
            if (operate.equals(OperateTypeEnum.OFFSET.name())) {
                this.create4Copy(true);
            }
        } else {
            this.create4Copy(false);
        }

        // The refund flags, draft info and log ids are cleared, so the new bill starts without the
        // source bill's refund and log state.
        this.getModel().setValue("isrefund", false);
        this.getModel().setValue("isfullrefund", false);
        this.getModel().setValue("cas_draftinfo", null);
        this.getModel().setValue("logids", "");

    }

    /**
     * Each row's e_unlockamt and e_unsettledamt are set from e_receivableamt before any negation.
     * In an offset copy, setNegateAmt then flips both: receivable 100 gives unlock 100 and
     * unsettled 100, then receivable -100, unlock -100 and unsettled -100.
     */
    private void create4Copy(boolean isOffset) {
        IBillModel model = (IBillModel) this.getModel();
        int count = model.getEntryRowCount("entry");
        for (int i = 0; i < count; ++i) {
            BigDecimal e_receivableamt = (BigDecimal) model.getValue("e_receivableamt", i);
            model.setValue("e_unlockamt", e_receivableamt, i);
            model.setValue("e_unsettledamt", e_receivableamt, i);
        }

        if (isOffset) {
            this.setNegateAmt(model);
        }

        // Org is locked on copies, and payer and payee data are refreshed from the copied values.
        this.getView().setEnable(false, new String[]{"org"});
        this.setPayerInfo4Lb();
        setPayeeInfo4Lb();
        // 付款人为员工且无银行信息时，按员工重新带出
        String payeeTypeID = (String) model.getValue("payertype");
        // An employee payer with neither a bank nor an account number has them refilled by running
        // the employee handler with the current userf7.
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeeTypeID)
                && CasHelper.isEmpty(this.getModel().getValue("f7_payerbank"))
                && CasHelper.isEmpty(this.getModel().getValue("payeracctbanknum"))) {
            userF7Changed(null,model.getValue("userf7"));

        }
        DynamicObject payeeAcctBank = (DynamicObject) this.getModel().getValue("accountbank");
        if (payeeAcctBank != null) {
            Boolean ismulcurrency = (Boolean) payeeAcctBank.get("ismulcurrency");
            // A bank account that does not allow multiple currencies locks the currency field.
            if (!ismulcurrency) {
                this.getView().setEnable(false, new String[] { "currency" });
            }
        }
    }

    /**
     * Flips the sign of eight amounts on every entry row and of the header totals actrecamt and
     * localamt; for example, e_actamt 250.00 becomes -250.00. Each field read here must hold a
     * BigDecimal value.
     */
    private void setNegateAmt(IBillModel model) {
        int count = model.getEntryRowCount("entry");

        int i;
        for (i = 0; i < count; ++i) {
            model.setValue("e_actamt", ((BigDecimal) model.getValue("e_actamt", i)).negate(), i);
            model.setValue("e_localamt", ((BigDecimal) model.getValue("e_localamt", i)).negate(), i);
            model.setValue("e_receivableamt", ((BigDecimal) model.getValue("e_receivableamt", i)).negate(), i);
            model.setValue("e_receivablelocamt", ((BigDecimal) model.getValue("e_receivablelocamt", i)).negate(), i);
            model.setValue("e_discountamt", ((BigDecimal) model.getValue("e_discountamt", i)).negate(), i);
            model.setValue("e_discountlocamt", ((BigDecimal) model.getValue("e_discountlocamt", i)).negate(), i);
            model.setValue("e_unlockamt", ((BigDecimal) model.getValue("e_unlockamt", i)).negate(), i);
            model.setValue("e_unsettledamt", ((BigDecimal) model.getValue("e_unsettledamt", i)).negate(), i);
        }

        model.setValue("actrecamt", ((BigDecimal) model.getValue("actrecamt")).negate());
        model.setValue("localamt", ((BigDecimal) model.getValue("localamt")).negate());

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.afterBindData();
        // 锁定 核心维度字段
        lockRecPayDimensionFields();
    }

    /**
     * 暂存状态的单据锁定分录的收付维度字段，并缓存锁定结果
     */
    private void lockRecPayDimensionFields() {
        // 单据状态
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Any status other than A returns at once, leaving the fields and cache as they were.
        if (!"A".equals(billStatus)) {
            return;
        }
        // 锁定核心维度字段
        Map<String, Boolean> lockMap = RecPayDimHelper.lockDimensionFields(this.getView(), this.getModel(), "entry");
        // 缓存锁定结果集
        if (lockMap != null && !lockMap.isEmpty()) {
            // The lock result is stored only when it has entries, so an empty or null result
            // leaves any earlier cached value in place.
            this.getPageCache().put("cache_recpay_dim_lock", JSON.toJSONString(lockMap));
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        EntryGridBindDataListener.super.entryGridBindData(entryGridBindDataEvent);
        // 根据参数控制分录中原币收款金额字段状态
        controlRecAmt();
    }

    /**
     * 根据参数控制分录中原币收款金额字段状态
     */
    public  void controlRecAmt(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryCount = model.getEntryRowCount("entry");
        Object org = model.getValue("org");
        String field = "e_actamt";
        if(org != null){
            boolean isFinish = SystemStatusCtrolHelper.isInitEnable(((DynamicObject) org).getLong("id"));
            // 判断当前核算组织是否完成初始化，若未完成则置灰
            getView().setEnable(isFinish, "bar_save", "bar_submit");
            if (!isFinish) { // 未完成初始化提示
                getView().showErrorNotification(
                        SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
            }
            // The integer parameter is turned into text so it can be compared with the enum's
            // string value.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"),"cs117"); //获取系统参数
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))){
                field="e_receivableamt";
                ((FieldEdit) view.getControl("e_actamt")).setMustInput(true);
            }
        }
        // enableField is always the other of the two amount fields, so exactly one of them is
        // editable on each row.
        String enableField = "e_actamt".equals(field)?"e_receivableamt":"e_actamt";
        // The state is set per row index, covering only the rows present when the grid binds.
        for (int i =0;i<entryCount;i++){
            // 根据系统参数控制相应金额字段可编辑，另一个金额字段不可编辑
            view.setEnable(true,i,enableField);
            view.setEnable(false,i,field);
        }
    }

    /**
     * Sets the form up once the model is bound. The setup writes many default values, so the last
     * step clears the changed flag to keep the bill from showing as modified.
     */
    public void afterBindData() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject editData = model.getDataEntity();
        this.fillToolBar();
        //源单类型
        String sourcebilltype = editData.getString("sourcebilltype");
        // Runs early because setSettleOrg and setEcorebilltype below read the receivingtype and
        // multireceivingtype values it may set.
        fillterEntryReceType();
        //有源单时，隐藏复制分录行按钮
        if (!CasHelper.isEmpty(sourcebilltype)) {
            getView().setVisible(false, "copyentryrow");
        }
        // A bill whose source is a payment bill may not have its payee or payer changed.
        if ("cas_paybill".equals(sourcebilltype)) {
            getView().setVisible(false, "changepayee");
            getView().setVisible(false, "changepayer");
        }
        this.fillPayerType();
        //业务流来源 并且是新增单据时
        if (this.isBotpNew()) {
            DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
            if (cur == null) {
                this.getView().setEnable(false, new String[]{"bar_save", "bar_submit"});
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
                return;
            }

                // Our bank account gives the payee bank and the account's opening organisation.
                DynamicObject accountBank = getDynamicObject("accountbank");
                if (accountBank != null) {
                    setValueIfAbsent("payeebank", accountBank.getDynamicObject("bank"));
                    setValueIfAbsent("openorg", accountBank.getDynamicObject("openorg"));//我方银行账户的开户组织
                }
                this.fillFundflowItem(false);
        }
        // True means binding mode, so only settlement organisations that are still empty get
        // filled.
        this.setSettleOrg(true);
        setPayerInfo4Lb();
        setPayeeInfo4Lb();
        this.setCurrencyEditable();//收付款币别
        this.setEntryAmountCaption();
        this.setExchangerateEditable();
        this.setEcorebilltype();
        this.showChargeReason();

        // A bill made from another receiving bill keeps its payer and actual amount fixed.
        if ("cas_recbill".equals(sourcebilltype)) {
            this.getView().setVisible(false, "changepayer");
            this.getView().setEnable(false, "e_actamt");
        }
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        // With no book date, the helper sets both the date and the control's minimum date. With a
        // date already there, only the minimum date is set and the stored value is kept.
        if (bookDate == null) {
            //设置时间控件的最小日期,并赋值给日期字段
            BookDateHelper.setBookDate(this.getPk("org"), this.getModel(), this.getView());
        } else {
            BookDateHelper.setMiniDate(this.getPk("org"), this.getView(), false);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 单据上的收款类型是否多种&&设置默认值
     */
    public void fillterEntryReceType() {
        // Set when an entry row does not add a new type to the map, for example when its type is
        // empty.
        boolean ishavenull = false;
        // Fixed receiving type record, used only as the header default when the rows hold more
        // than one type.
        DynamicObject defaultPayMentBillType = BusinessDataServiceHelper.loadSingle(Long.valueOf(1833464176371407872L), "cas_receivingbilltype");
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue("receivingtype");
        //定义集合用于判断分录行收款类型唯一性
        Map<Long, DynamicObject> entryReceTypes = new HashMap<Long, DynamicObject>(4);


        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        for (DynamicObject entry : entrys) {
            DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
            if (e_paymenttype != null && !entryReceTypes.containsKey(e_paymenttype.getLong("id"))) {
                entryReceTypes.put(e_paymenttype.getLong("id"), e_paymenttype);
            } else {
                ishavenull = true;
            }
        }

        //如果有分录行填写了收款类型
        if (entryReceTypes != null && entryReceTypes.size() > 0) {
            //如果是多种收款类型
            if (entryReceTypes.size() > 1) {
                this.getModel().setValue("multireceivingtype", true);
                //表头收款类型为空默认值
                if (receivingtype == null) {
                    this.getModel().setValue("receivingtype", defaultPayMentBillType);
                }
            }
            //分录行只有一种收款类型
            else {
                // The bill is marked single-type only when every row added its type to the map.
                if (!ishavenull) {
                    this.getModel().setValue("multireceivingtype", false);
                }
                //表头收款类型为空
                if (receivingtype == null) {
                    // The map has exactly one entry here, so the loop copies that single type into
                    // the empty header.
                    for (Map.Entry<Long, DynamicObject> payType : entryReceTypes.entrySet()) {
                        this.getModel().setValue("receivingtype", payType.getValue());
                    }
                }
            }
        } else {
            //所有分录行收款类型都为空
            if (receivingtype != null) {
                // No row has a type, so the header type is copied into every row and the bill is
                // marked single-type.
                for (int i = 0; i < entrys.size(); i++) {
                    this.getModel().setValue("e_receivingtype", receivingtype, i);
                }
                this.getModel().setValue("multireceivingtype", false);
            }
        }
    }


    /**
     * 收款单退单提示&原因
     */
    private void showChargeReason() {
        Object chargereason = this.getModel().getValue("reason");
        // The page cache key limits the charge-back message to once per page, even if binding runs
        // again.
        if (chargereason != null && !"".equals(chargereason) && this.getPageCache().get("chargereason") == null) {
            String msg = String.format(ResManager.loadKDString("收款单“%1$s”已退单。退单原因：%2$s", "ReceivingBillEdit_17", "fi-cas-formplugin"), this.getModel().getValue("billno"), String.valueOf(chargereason));
            this.getView().showMessage(msg);
            this.getPageCache().put("chargereason", "yes");
        }
    }

    /**
     * Fills the core bill type drop-down on the entry rows. The items are chosen by whether the
     * bill is multi-type and by the header type's ispartreceivable flag.
     */
    private void setEcorebilltype() {

        List<ComboItem> coreComboItem = new ArrayList<>();
        boolean isPartReceivable = false;
        //收款类型是否多种
        boolean multireceivingtype = (boolean) (this.getModel().getValue("multireceivingtype"));
        if (multireceivingtype) {
            // For a multi-type bill the list is the items of both combo properties, settle items
            // first.
            ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("settlecorebilltype");
            ComboProp propertyUn = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("unsettlecorebilltype");
            this.getCoreComboItem(coreComboItem, property, false);
            // isRepeat true drops mscon_performplanin from the second property, so it appears at
            // most once, from the settle list.
            this.getCoreComboItem(coreComboItem, propertyUn, true);
        } else {
            //收款类型是否协同处理
            DynamicObject recType = getDynamicObject("receivingtype");
            isPartReceivable = recType != null && recType.getBoolean("ispartreceivable");
            //是否协同处理
            String selectType = isPartReceivable ? "settlecorebilltype" : "unsettlecorebilltype";
            ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(selectType);
            this.getCoreComboItem(coreComboItem, property, false);
        }
        //是否多种收款类型 + 是否协同处理 + coreComboItem
        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_recbill", multireceivingtype, isPartReceivable, coreComboItem);


        ComboEdit coreCbo = (ComboEdit) this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * 收集可见的下拉项，isRepeat为true时跳过mscon_performplanin项
     */
    private void getCoreComboItem(List<ComboItem> coreComboItem, ComboProp property, boolean isRepeat) {
        // Appends to the caller's list in metadata order. A null property or an empty item list
        // adds nothing.
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> ComboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(ComboItems)) {
                for (ValueMapItem valueMapItem : ComboItems) {
                    if (isRepeat && "mscon_performplanin".equals(valueMapItem.getValue()))
                        continue;
                    // Items marked as not visible in metadata are never offered.
                    if (!valueMapItem.isItemVisible()) {
                        continue;
                    }
                    ComboItem comboItem = new ComboItem(valueMapItem.getName(), (String) valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
    }

    private void setDefaultExratetable(Long orgId) {

        // Starts at 0, and 0 is what gets written if the lookup throws.
        Long exchangeRateTableId = 0L;
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {

        }
        getModel().setValue("exratetable", exchangeRateTableId);
    }

    /**
     * Sets when the entry settlement organisation is visible, then fills it from our account's
     * opening organisation. isBindData true fills only empty rows, and false overwrites every row.
     */
    private void setSettleOrg(boolean isBindData) {
        IDataModel model = getModel();
        DynamicObject receivingtype = (DynamicObject) getValue("receivingtype");
        Object openOrg = model.getValue("openorg"); //我方账户的开户组织
        if (receivingtype != null) {
            boolean multireceivingtype = (boolean) (this.getModel().getValue("multireceivingtype"));

            // Example: a single type with ispartreceivable false is hidden here. If its biztype is
            // agent receiving, the check below makes it visible again.
            if (multireceivingtype || receivingtype.getBoolean("ispartreceivable")) {
                getView().setVisible(true, new String[]{"e_settleorg"});
            } else {
                if (!multireceivingtype) {
                    getView().setVisible(false, new String[]{"e_settleorg"});
                }
            }
            // 如果收款类型是代理收款:设置结算组织可见
            if (!multireceivingtype && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingtype.getString("biztype"))) {
                getView().setVisible(true, new String[]{"e_settleorg"});
            }
        } else {
            getView().setVisible(false, new String[]{"e_settleorg"});
        }

        //源单为财务应收单时不设置结算组织
        Object sourceBillType = model.getValue("sourcebilltype");
        // Rows on a bill from a finance receivable bill keep their settlement organisations as
        // they are.
        if ("ar_finarbill".equals(sourceBillType)) {
            return;
        }
        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject) openOrg;

            // With no opening organisation, no row is changed.
            for (int i = 0; i < model.getEntryRowCount("entry"); i++) {
                //绑定数据时，仅为空的结算组织设置默认值
                if (isBindData && CasHelper.isEmpty(model.getValue("e_settleorg", i))) {
                    setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
                //非绑定数据时，全部设置为开户组织
                if (!isBindData) {
                    setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
            }
        }
    }

    /**
     * Locks the exchange rate when the currency is the base currency and unlocks it when they
     * differ. If one is missing, it leaves the current state alone.
     */
    protected void setExchangerateEditable() {
        DynamicObject srcCurrency = getDynamicObject("currency");
        DynamicObject destCurrency = getDynamicObject("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            //币别与本位币相同时汇率不可编辑
            getView().setEnable(srcCurrency.getLong("id") != destCurrency.getLong("id"), new String[]{"exchangerate"});
            return;
        }
    }

    /**
     * Currency is locked on a bill created from a source bill. Otherwise the settlement account
     * decides, and with no account selected it stays editable.
     */
    private void setCurrencyEditable() {
        boolean isCurrencyEditable = true;
        if (isBotpCreate()) {
            isCurrencyEditable = false;
        } else {
            DynamicObject settleType = getDynamicObject("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            if (isCash) {
                DynamicObject accountCash = getDynamicObject("accountcash");
                if (accountCash != null) {
                    // A cash account flagged isbycurrency fixes the currency.
                    isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
                }
            } else {
                DynamicObject accountBank = getDynamicObject("accountbank");
                if (accountBank != null) {
                    // A bank account allows a currency change only when it is multi-currency.
                    isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
                }
            }
        }
        getView().setEnable(isCurrencyEditable, new String[]{"currency"});
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent handles its own callbacks first. Each branch below reacts only to its
        // callback id.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            DynamicObject recObj;
            String billno = (String) getModel().getValue("billno");
            // Reloads the bill by bill number to get a record with id for the settlement check.
            // Cancel receipt runs only when the helper returns false.
            recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno", new QFilter[]{new QFilter("billno", "=", billno)});
            if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, getView(), recObj)) {
                getView().invokeOperation("cancelrec");
            }
        } else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            getView().invokeOperation("cancelrec");
        } else if (id.equals("CONFIRM_DEL_CALLBACK")) {
            OperateOption option = OperateOption.create();
            if (MessageBoxResult.Yes.equals(res)) {
                // delrecpay=1 tells the delete operation that the user answered Yes.
                option.setVariableValue("delrecpay", "1");
                getView().invokeOperation("delete", option);
            }
        } else if (id.equals("CONFIRM_DELETE_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(res)) {
                getView().invokeOperation("delete");
            }
        } else if ("clearReceivingTypeConfirm".equals(id)) {
            // Yes clears the header type and every row type. Cancel sets the bill back to
            // multi-type. No changes nothing.
            if (MessageBoxResult.Yes.equals(res)) {
                getModel().setValue("receivingtype", null);
                for (int i = 0; i < getModel().getEntryRowCount("entry"); ++i) {
                    setValue("e_receivingtype", null, i);
                }
            } else if (MessageBoxResult.Cancel.equals(res)) {
                getModel().setValue("multireceivingtype", Boolean.valueOf(true));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The same source object is used as AbstractOperate for its option and as FormOperate for
        // its key.
        AbstractOperate op = (AbstractOperate) args.getSource();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("copyentryrow".equals(operateKey)) { //校验分录列表有没有选中的data
            EntryGrid entry = (EntryGrid) getControl("entry");
            // Copying rows needs at least one selected entry row, and a tip is shown when none is
            // selected.
            if (entry.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                // 若结算方式属于settleTypes时，传递botp_track_edit_status为true
                if (EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)) {
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        }

        if ("deleteentry".equals(operateKey)) { //校验分录列表有没有选中的data
            EntryGrid entry = (EntryGrid) getControl("entry");
            if (entry.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        if ("recbook".equals(operateKey)) {
            DynamicObject accountBank = getDynamicObject("accountbank");
            if (null != accountBank) {
                // A closed bank account stops booking with a business exception, which aborts the
                // operation.
                if (AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                    String errorMsg = String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business"), accountBank.getString("number"));
                    throw new KDBizException(errorMsg);
                }
            }
        }

        if ("receivingrec".equals(operateKey)) {
            Object recPkValue = this.getModel().getDataEntity().getPkValue();
            String sourceBillType = (String) this.getValue("sourcebilltype");
            // Bills whose source is the claim center are received without any draft handling.
            if ("cas_claimcenterbill".equals(sourceBillType))
                return;
            String draftIds = op.getOption().getVariableValue("draftids", ""); // 选择的票据id
            // Draft ids already in the option, for example from the selection dialog, let the
            // operation run unchanged.
            if (StringUtils.isEmpty(draftIds)) {
                // 该收款单是否已关联票据，若关联则直接带出，不弹出选择页面
                List<DynamicObject> fillDraft = RecDraftHelper.fillDraft(new Object[] { recPkValue }, false);
                if (fillDraft != null && fillDraft.size() > 0) {
                    DynamicObjectCollection draftDataColl = fillDraft.get(0).getDynamicObjectCollection("draftbill");
                    List<Object> draftNoList = draftDataColl.stream()
                            .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                    op.getOption().setVariableValue("draftids", JSON.toJSONString(draftNoList));
                    return;
                }
                DynamicObject orgData = (DynamicObject) this.getValue("org");
                Long pkValue = (Long) orgData.getPkValue();
                // The dialog opens only when organisation parameter cs123 is on and the helper
                // says the bill needs a draft chosen.
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");// 是否启用收款汇票
                DynamicObject data = this.getModel().getDataEntity(true);
                if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_receiver_selectdraft");
                    showParameter.setCustomParam("recBillId", data.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The chosen drafts come back through the CALLBACK_SELECTDRAFT close callback.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
                    this.getView().showForm(showParameter);

                    // Cancels this run of the operation. The modal dialog now drives the next
                    // step.
                    args.setCancel(true);
                }
            }
        }

        if ("submit".equals(operateKey)) {
            // Every submit asks the operation to show warning messages.
            op.getOption().setVariableValue("showwarnmsg", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg)
    {
        // The base class handles the operation first, so this plugin reads the model after any
        // changes the base class makes.
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        OperationResult operationResult = arg.getOperationResult();
        // After a successful beforesubmit, the receipt-warning validation runs on the current data
        // entity, and this plugin is passed so the helper can work with the view.
        if ("beforesubmit".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            RecWarningHelper.submitValidate(dataEntity, this);
        } else if ("save".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            ((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));
        }

        // After a successful confirm-receipt, the payer is resolved to a company to choose the
        // notification. Supplier and customer payers map to their internal_company, and a company
        // payer is used directly. Any other payer type, a missing record or an empty
        // internal_company ends with the plain success message.
        if ("receivingrec".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // Refresh runs before payer, payertype and bizdate are read, so those values come from
            // the reloaded bill.
            this.getView().invokeOperation("refresh", OperateOption.create());

            long payer = (Long)this.getModel().getValue("payer");
            String payerType = (String)this.getModel().getValue("payertype");
            Object companyId = null;
            Boolean showSuccess = Boolean.FALSE;
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)) {
                // Filters on the single payer id, so loadSingle returns that supplier or nothing.
                QFilter filter = new QFilter("id", "in", payer);
                DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", filter.toArray());
                if (EmptyUtil.isEmpty(supplierDO)) {
                    showSuccess = Boolean.TRUE;
                } else{
                    DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                    if(CasHelper.isEmpty(internal_company)){
                        showSuccess = Boolean.TRUE;
                    }else{
                        companyId = internal_company.getPkValue();
                    }
                }
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) {
                QFilter filter = new QFilter("id", "in", payer);
                DynamicObject customerDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", filter.toArray());
                if (EmptyUtil.isEmpty(customerDO)) {
                    showSuccess = Boolean.TRUE;
                } else{
                    DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                    if(CasHelper.isEmpty(internal_company)){
                        showSuccess = Boolean.TRUE;
                    }else{
                        companyId = internal_company.getPkValue();
                    }
                }
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                // For a company payer, the payer id itself is the company id, with no lookup.
                companyId = payer;
            }else{
                showSuccess = Boolean.TRUE;
            }
            if (showSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                return;
            }
            // This block runs only when a company was found. If bizdate falls before the begindate
            // of that company's current period, parameters cs048 and cs103 pick the message. cs048
            // true with cs103 false gives the tip message ReceivingBillEdit_37. cs048 true with
            // cs103 true, or cs048 false or empty, gives plain success. cs048 true with cs103
            // empty shows nothing.
            if(EmptyUtil.isNoEmpty(companyId)){
                Date bizDate = (Date)this.getModel().getValue("bizdate");
                // When there is no current period or no bizdate, no comparison is made and the
                // plain success message at the else branch is shown.
                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long)companyId);
                if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod) && bizDate.before(currentPeriod.getDate("begindate"))) {
                    Object CS048 = SystemParameterHelper.getCASParamByOrgIds((Long)companyId, "cs048");
                    if (EmptyUtil.isNoEmpty(CS048)){
                        boolean isCheck = ((Boolean) CS048).booleanValue();
                        if(isCheck){
                            Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long)companyId, "cs103");
                            if (EmptyUtil.isNoEmpty(allowObj)) {
                                boolean allow = ((Boolean)allowObj).booleanValue();
                                if(!allow){
                                    this.getView().showTipNotification(ResManager.loadKDString("确认收款成功。因付款方设置不允许新增已结账期间的付款业务，因此收付协同生成付款单失败。","ReceivingBillEdit_37","fi-cas-formplugin",new Object[0]));
                                }else{
                                    this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                                }
                            }
                        }else{
                            this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                        }
                    }else{
                        this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                    }
                }else{
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                }
            }
        }
        // Amounts are recalculated after copyentryrow without checking whether the operation
        // succeeded.
        if("copyentryrow".equals(operateKey)) {
            calculateAmt();
        }

        if("viewdraftbill".equals(operateKey)&& operationResult != null && operationResult.isSuccess()) {
            this.viewDrafBill();
        }
        // When multireceivingtype is off, the last entry row gets the header receivingtype. For
        // example, with 3 rows the index is 3 - 1 = 2. No success check is made here.
        if("newentry".equals(operateKey)){
            boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
            DynamicObject receivingtype = this.getModel().getDataEntity().getDynamicObject("receivingtype");
            if(!multireceivingtype){
                int index = this.getModel().getEntryRowCount("entry")-1;
                this.getModel().setValue("e_receivingtype",receivingtype,index);
            }
        }

        // Everything from here runs after any successful operation, including the ones handled
        // above.
        if(operationResult != null && operationResult.isSuccess()) {
            String billStatus=(String)this.getModel().getValue("billstatus");
            if(BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                Object sourceBillType = this.getModel().getValue("sourcebilltype");
                // For a saved bill, a cas_recbill source hides changepayer and shows changepayee,
                // and a cas_paybill source hides both. Any other source shows both. Bills in any
                // other status hide both.
                if ("cas_recbill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayer"});
                    this.getView().setVisible(true, new String[]{"changepayee"});
                } else if("cas_paybill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});

                } else {
                    this.getView().setVisible(true, new String[]{"changepayee", "changepayer"});
                }

                // 信用证编号编辑下的可编辑性控制
                this.setAbleLcArrivalSettletnumber();

            }else {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
            }

            // 控制收款金额字段的可编辑性
            if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                // Receiving-amount editability is recomputed only after status-changing
                // operations: submit, unsubmit and unaudit.
                controlRecAmt();
            }
            // After save or submit, the header receiving-type fields and every entry row's
            // e_receivingtype and e_settleorg are pushed back to the client, so it shows the saved
            // values.
            if("save".equals(operateKey)||"submit".equals(operateKey)){
                this.getView().updateView("multireceivingtype");
                this.getView().updateView("receivingtype");
                for (int i = 0; i<this.getModel().getEntryRowCount("entry"); i++){
                    this.getView().updateView("e_receivingtype",i);
                    this.getView().updateView("e_settleorg",i);
                }
            }
            if (Arrays.asList("save", "unsubmit", "unaudit").contains(operateKey)) {
                // The lock configuration is read from the page cache key cache_recpay_dim_lock and
                // reapplied after save, unsubmit and unaudit.
                String cacheRecpayDimLock = this.getPageCache().get("cache_recpay_dim_lock");
                RecPayDimHelper.applyLockFields(this.getView(), cacheRecpayDimLock);
            }
            // Called last, so its visibility settings override the ones above for bills that are
            // neither supplementary-contract nor orgs-divide bills.
            this.fillToolBar();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Item keys are lower-cased before matching, so the comparisons ignore the case the
        // toolbar reports.
        super.itemClick(evt);
        String key = evt.getItemKey().toLowerCase();
        if ("bar_cancelrec".equals(key)) {
            this.cancelRec();
        } else if ("viewarsettle".equals(key)) {
            // Opens the AR settlement view for this bill, keyed by its primary key as a Long.
            ArApCasPluginHelper.viewArSettleRec((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
        }
    }

   /**
     * 查看关联的票据
     */
    private void viewDrafBill() {
        // draftbill is a collection whose elements hold the referenced draft under fbasedataid;
        // each referenced id is collected.
        DynamicObjectCollection draftBills = (DynamicObjectCollection)this.getModel().getValue("draftbill");
        if(draftBills!=null && draftBills.size()>0) {
            // A set is used, so a draft referenced twice is filtered only once.
            Set<Long> idSet = new HashSet<>();
            for(DynamicObject draftBill:draftBills) {
                idSet.add(((DynamicObject)draftBill.get("fbasedataid")).getLong("id"));
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cdm_payandrecdraft_f7");
            // The lookup list opens in a new main tab, restricted by an id-in filter to the
            // collected drafts.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setLookUp(true);
            QFilter qFilter = new QFilter("id","in",idSet);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(parameter);
        }else {
            // Both a null collection and an empty one lead to this tip and no list opens.
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * 取消收款
     */
    public void cancelRec() {
        // The bill is reloaded from cas_recbill by billno, so billstatus and isvoucher come from
        // stored data and not from the form.
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill",
            "id,billno,isvoucher,billstatus,receivingtype", new QFilter[]{new QFilter("billno", "=", billno)});
        String billstatus = recObj.getString("billstatus");
        // Any status other than "D" invokes cancelrec directly, with no voucher or settlement
        // check here.
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelrec");
            return;
        }
        Object org = this.getModel().getValue("org");
        // Without an org the parameter cannot be read, so the method returns without acting or
        // refreshing.
        if (org == null) {
            return;
        }
        int CS114 = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs114");
        Boolean isv = recObj.getBoolean("isvoucher");
        // When cs114 equals 3 and a voucher exists, the user is asked to confirm under
        // CONFIRM_CANCELREC_CALLBACK instead of cancelling. Otherwise, cancelrec runs only when
        // cancelCheckSettleForRec returns false.
        if (3 == CS114 && isv) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("“%s”单据已经生成凭证，是否继续取消收款？", "ReceivingBillEdit_10", "fi-cas-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
        } else if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, this.getView(), recObj)) {
            this.getView().invokeOperation("cancelrec");
        }
        // The entry grid and the amount panel are refreshed on every path past the early returns,
        // including right after a confirmation is shown.
        this.getView().updateView("entry");
        this.getView().updateView("flex_amountinfo");
    }

    /**
     * 工具条显隐控制
     */
    private void fillToolBar() {
        boolean isSuppleContract = (Boolean)this.getModel().getValue("issupplecontract");
        boolean isOrgsDivide = (Boolean)this.getModel().getValue("isorgsdivide");
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        // contractnumber stays visible only for supplementary-contract bills, orgs-divide bills,
        // or bills sourced from pmct_incomeapply.
        if (!isSuppleContract && !isOrgsDivide && !"pmct_incomeapply".equals(sourceBillType)) {
            this.getView().setVisible(false, new String[]{"contractnumber"});
        }

        // For bills that are neither supplementary-contract nor orgs-divide, every listed toolbar
        // and entry button is hidden, then a subset is re-shown by billstatus. Saved bills get the
        // edit buttons. Submitted bills get unsubmit and audit. Audited bills get unaudit, rec and
        // the voucher buttons. Status "D" gets cancelrec, the voucher buttons and baritemap. Any
        // other status leaves all of them hidden. When either flag is set, the toolbar is left
        // untouched.
        if (!isSuppleContract && !isOrgsDivide) {
            this.getView().setVisible(false, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_audit", "bar_unaudit", "bar_rec", "bar_cancelrec", "genvoucher", "deletevoucher", "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup"});
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                // Both change buttons are shown first and then hidden by source type, which gives
                // the same result as the saved-status branch in afterDoOperation.
                this.getView().setVisible(true, new String[]{"changepayee", "changepayer"});
                if ("cas_recbill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayer"});
                } else if("cas_paybill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});

                }

                this.getView().setVisible(true, new String[]{"bar_save", "bar_submit", "bar_del", "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup"});
            } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
                this.getView().setVisible(true, new String[]{"bar_unsubmit", "bar_audit"});
            } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
                this.getView().setVisible(true, new String[]{"bar_unaudit", "bar_rec", "genvoucher", "deletevoucher"});
            } else if (billStatus.equals("D")) {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
                this.getView().setVisible(true, new String[]{"bar_cancelrec", "genvoucher", "deletevoucher", "baritemap"});
            }
        }
    }

    /**
     * Fills display labels from the org, the settlement type and the receiving accounts, and shows
     * a fixed org image.
     */
    private void setPayeeInfo4Lb() {
        DynamicObject org = this.getDynamicObject("org");
        ((Label)this.getControl("orgv")).setText(CasHelper.getLocalValue(org,"name"));
        Image orgPic = (Image)this.getControl("orgpic");
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        orgPic.setUrl(defaultUrl);
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject)this.getModel().getValue("settletype"));
        DynamicObject payerAcctBank = this.getDynamicObject("accountbank");
        DynamicObject accountCash = this.getDynamicObject("accountcash");
        String v_payeebanknum = "";
        // Cash settlement shows the cash account number. Otherwise the bank account number is
        // shown, passed through splitString with 4 and a space. With no matching account the label
        // is set to empty text.
        if (isCash && accountCash != null) {
            v_payeebanknum = accountCash.getString("number");
        }

        if (!isCash && payerAcctBank != null) {
            v_payeebanknum = kd.fi.cas.util.StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        }

        ((Label)this.getControl("payeebanknumv")).setText(v_payeebanknum);
        // The bank name label is filled from the payeebank field and is empty when that field is
        // null.
        DynamicObject payerBank = this.getDynamicObject("payeebank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank,"name");
        }
        ((Label)this.getControl("payeebanknamev")).setText(v_payerbankname);
        // The bank name controls are hidden for cash settlement.
        this.getView().setVisible(!isCash, new String[]{"payerbanknamelb", "payeebanknamev"});
    }

    @Override
    protected String recPayAccount() {
        // Tells the base class that accountbank is the field holding the receiving account.
        return "accountbank";
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The base class runs first. Defaults apply only to rows added to the "entry" entity,
        // while controlRecAmt runs for rows added to any entry.
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        boolean multireceivingtype = (boolean)this.getModel().getValue("multireceivingtype");
        DynamicObject receivingtype = (DynamicObject)this.getModel().getValue("receivingtype");
        if("entry".equals(entryProp.getName())){
            RowDataEntity[] rows = e.getRowDataEntities();
            for(RowDataEntity row: rows){
                // Only rows without an e_settleorg get the default, so a row that already carries
                // one keeps it.
                if(row.getDataEntity().get("e_settleorg")==null){
                    this.setSettleValue(row.getRowIndex());
                }
                // When the bill does not allow multiple receiving types, each new row copies the
                // header receivingtype.
                if(!multireceivingtype) {
                    this.getModel().setValue("e_receivingtype", receivingtype, row.getRowIndex());
                }
            }
        }
        // 控制收款金额字段的可编辑性
        controlRecAmt();
    }

    /**
     * 删除前校验是否为收付协同生成或虚拟收款单，是则弹框确认
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        // Only the delete operation is intercepted. Cancelling the event stops the delete, and the
        // named confirm callback decides what happens next.
        if ("delete".equals(opKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // For a bill sourced from cas_paybill whose hotaccount is not HOTBILL, the source pay
            // bill is queried. The delete is held for confirmation under CONFIRM_DEL_CALLBACK only
            // when isGenByPayBill says this bill was generated from it.
            if ("cas_paybill".equals(getString("sourcebilltype")) && !HotAccountEnum.HOTBILL.getValue().equals(getString("hotaccount"))) {
                // 查询源付款单，判断本单是否由其协同生成
                DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "id,org,payee,inneraccount,paymenttype.biztype", new QFilter("id", "=", this.getValue("sourcebillid")).toArray());
                if (ReceServiceHelper.isGenByPayBill(dataEntity, payBill, true)) {
                    evt.setCancel(true);
                    String billno = this.getString("billno");
                    this.getView().showConfirm(String.format(ResManager.loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？", "ReceivingBillEdit_19", "fi-cas-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this));
                }
            }
            // A separate check holds virtual bills sourced from cas_recbill for confirmation under
            // CONFIRM_DELETE_CALLBACK. Because the two checks need different source types, at most
            // one dialog appears.
            boolean isvirtual = dataEntity.getBoolean("isvirtual");
            if ("cas_recbill".equals(getString("sourcebilltype")) && isvirtual) {
                evt.setCancel(true);
                String billno = dataEntity.getString("billno");
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33", "fi-cas-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_DELETE_CALLBACK", this));
            }
        }
    }

    /**
     * 收款结算组织默认值
     * @param index 分录行号
     */
    private void setSettleValue(int index){
        DynamicObject recOrg = this.getModel().getDataEntity().getDynamicObject("org");
        // The header org is loaded again with only fisaccounting, so the flag comes from stored
        // base data.
        recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),recOrg.getDynamicObjectType().getName(),"fisaccounting");
        // An org with fisaccounting set becomes the row's settlement org. Otherwise the openorg of
        // accountbank is used, and with no account the row is left without one.
        if(recOrg.getBoolean("fisaccounting")){
            this.getModel().setValue("e_settleorg",this.getValue("org"),index);
        }else {
            DynamicObject recAccount = this.getModel().getDataEntity().getDynamicObject("accountbank");
            if(recAccount!=null){
                this.getModel().setValue("e_settleorg",recAccount.get("openorg"),index);
            }
        }
    }

    private boolean isHwControl() {
        // Only the presence of the isHwControl key in the page cache matters; its value is not
        // read.
        return this.getPageCache().getAll().containsKey("isHwControl");
    }

    /**
     * 根据收款类型填充资金流量项
     * @param isCover
     */
    private void fillFundflowItem(boolean isCover){
        // Rows with no receiving type, or whose type has no fund flow item, are left unchanged.
        // With isCover false the value goes through setValueIfAbsent rather than setValue.
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            DynamicObject  e_receivingtype = (DynamicObject)this.getModel().getValue("e_receivingtype",i);
            if(!EmptyUtil.isEmpty(e_receivingtype)){
                DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
                if(!EmptyUtil.isEmpty(fundflowitem)){
                    if(isCover){
                        this.setValue("e_fundflowitem",fundflowitem.getPkValue(),i);
                    }else{
                        this.setValueIfAbsent("e_fundflowitem",fundflowitem.getPkValue(),i);
                    }
                }
            }

        }
    }

    /**
     * 是否填有付款人信息
     * */
    private boolean hasPayerInfo() {
        // A missing payer is read as id 0, and Long.parseLong throws if the payer's string form is
        // not numeric.
        Long payerId = Long.parseLong(this.getValue("payer") == null ? "0" : this.getValue("payer").toString());
        String payertype = getString("payertype");
        // A payer of type OTHER has no id, so only its name text is checked.
        if (AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
            return !kd.fi.cas.util.StringUtils.isBlank(getString("payername"));
        } else {
            return CasHelper.isNotEmpty(payerId);
        }
    }


    /**
     * 设置过滤条件
     * @param lfp
     * @param recBill
     */
    private void setIFilters(ListFilterParameter lfp,DynamicObject recBill) {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter");
        PluginProxy<IRecbillFilter> pluginProxy = PluginProxy.create(IRecbillFilter.class, "fi.cas.filter.recbill");
        // callReplace runs the registered IRecbillFilter plugins so they can add conditions to lfp
        // for this bill; nothing is collected, hence the null.
        pluginProxy.callReplace(pluginObj -> {
            pluginObj.setIFilters(lfp,recBill);
            return null;
        });
    }

    /**
     * 切换组织时，修改汇率表字段
     * @param newValue
     */
    private void resetExrateTableWhenSwitchOrg(Object newValue){
        // An empty value leaves exratetable unchanged; otherwise newValue must be a DynamicObject
        // carrying an id.
        if(EmptyUtil.isNoEmpty(newValue)){
            DynamicObject org = (DynamicObject) newValue;
            long orgId = org.getLong("id");
            if (EmptyUtil.isNoEmpty(Long.valueOf(orgId))) {
                long exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
                this.getModel().setValue("exratetable", Long.valueOf(exchangeRateTableId));
            }
        }
    }

    // 结算方式为信用证且结算号不为空时，结算方式和结算号不可编辑
    private void setAbleLcArrivalSettletnumber() {

        DynamicObject settlementtypeObj = this.getDynamicObject("settletype");

        // Fields are only ever disabled here, never re-enabled.
        if (settlementtypeObj != null && SettleMentTypeEnum.CREDIT.getValue().equals(settlementtypeObj.getString("settlementtype")) &&
                EmptyUtil.isNoEmpty(this.getString("settletnumber"))) {
            this.getView().setEnable(false, "settletype","settletnumber");
        }
    }

    /**
     * 按行分摊手续费，金额最大的行承担尾差
     * @param amountName
     * @param disCountName
     * @param fee
     * @param currency
     * @param count
     * @param sumLocalAmt
     * @return
     */
    private Map<Integer, Pair<BigDecimal, Boolean>> calculateAmount(String amountName, String disCountName, BigDecimal fee, DynamicObject currency, int count, BigDecimal sumLocalAmt) {
        Map<Integer, Pair<BigDecimal, Boolean>> result = new HashMap<>();
        // count is the number of leading entry rows to share the fee over; zero or less yields an
        // empty map.
        if (count <= 0) {
            return result;
        }

        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal maxAmount = BigDecimal.ZERO;
        int maxIndex = 0;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal recAmount = rowInfo.getBigDecimal(amountName);
            BigDecimal discountAmt = rowInfo.getBigDecimal(disCountName);
            //应收单面金额-折扣后得到要计算手续费的实收
            BigDecimal actAmt = (recAmount.subtract(discountAmt));
            // The comparison is strict, so ties keep the earlier row. If no net amount is above
            // zero, row 0 takes the remainder.
            if (maxAmount.compareTo(actAmt) < 0) {
                maxAmount = actAmt;
                maxIndex = i;
            }
        }

        for (int i = 0; i < count; i++) {
            // A zero sumLocalAmt skips every row, because calcEfee divides by it.
            if (maxIndex != i && BigDecimal.ZERO.compareTo(sumLocalAmt) != 0) {
                Pair<BigDecimal, Boolean> pair = calculateFee(amountName, disCountName, fee, currency, sumLocalAmt, countFee, result, i, false);
                // countFee sums the shares already handed out, including any values returned by
                // extension plugins.
                countFee = countFee.add(pair.getKey());
            }
        }
        if (BigDecimal.ZERO.compareTo(sumLocalAmt) == 0) {
            return result;
        }
        // For example, with fee 10, precision 2 and net amounts 1, 1, 1 (sum 3), rows 1 and 2 each
        // get 3.33 (3.333 rounded down). Row 0 then gets 10 − 6.66 = 3.34, so the shares add up to
        // exactly 10.
        calculateFee(amountName, disCountName, fee, currency, sumLocalAmt, countFee, result, maxIndex, true);

        return result;
    }

    /**
     * 计算手续费
     * @param amountName
     * @param disCountName
     * @param fee
     * @param currency
     * @param sumLocalAmt
     * @param countFee
     * @param result
     * @param index
     * @param isMax
     * @return
     */
    private Pair<BigDecimal, Boolean> calculateFee(String amountName, String disCountName, BigDecimal fee, DynamicObject currency, BigDecimal sumLocalAmt, BigDecimal countFee, Map<Integer, Pair<BigDecimal, Boolean>> result, int index, boolean isMax) {
        // Net amount is amount minus discount, the same measure used to pick the largest row. The
        // pair is stored under its row index and also returned so the caller can accumulate
        // countFee.
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", index);
        BigDecimal recAmount = rowInfo.getBigDecimal(amountName);
        BigDecimal discountAmt = rowInfo.getBigDecimal(disCountName);
        //应收单面金额-折扣后得到要计算手续费的实收
        BigDecimal actAmt = (recAmount.subtract(discountAmt));
        Pair<BigDecimal,Boolean> efeePair = calcEfee(actAmt, fee, sumLocalAmt, currency, countFee,index,isMax);
        result.put(index,efeePair);
        return efeePair;
    }

    /**
     * 计算最后一条记录的本位币金额
     * @param sumLocalAmt
     * @param count
     */
    private void calcLastRowELocalAmt(BigDecimal sumLocalAmt, int count) {
        // With a single row nothing is done. Otherwise the last processed row absorbs rounding:
        // for a total of 100.00 with earlier rows 33.33 and 33.33, the last row becomes 33.34.
        if (count > 1) {
            BigDecimal sumTopCountDiff2 = this.getModel().getEntryEntity("entry").stream().limit(count - 1).map(dynamicObject -> dynamicObject.getBigDecimal("e_localamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.setValue("e_localamt", sumLocalAmt.subtract(sumTopCountDiff2), count - 1);
        }

    }

    /**
     * 计算手续费
     * @param actAmtAndDisc
     * @param fee
     * @param sumLocalAmt
     * @return
     */
    private Pair<BigDecimal,Boolean> calcEfee(BigDecimal actAmtAndDisc, BigDecimal fee, BigDecimal sumLocalAmt, DynamicObject currency, BigDecimal countFee, int i, boolean isMax) {
        PluginProxy<IRecBillCalcEFee> pluginProxy = PluginProxy.create(IRecBillCalcEFee.class, "kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee.calcEFee");
        // Plugins receive the whole data entity and the row index. A non-empty result replaces the
        // default calculation, and the pair's FALSE flag marks a fee that came from an extension.
        List<BigDecimal> eFees = pluginProxy.callReplace(pluginObj -> {
            return pluginObj.calcEFee(this.getModel().getDataEntity(true), i);
        });
        if(EmptyUtil.isNoEmpty(eFees)){
            logger.info("IRecBillCalcEFee.calcEFee: {}", eFees.get(0));
            return new Pair<>(eFees.get(0), Boolean.FALSE);
        }
        // The default share is net × fee ÷ sumLocalAmt, scaled to the currency's amtprecision and
        // rounded down. The largest row's value is then replaced by fee minus countFee, and the
        // TRUE flag marks a fee calculated here.
        BigDecimal efee = actAmtAndDisc.multiply(fee).divide(sumLocalAmt, currency.getInt("amtprecision"), RoundingMode.DOWN);
        if(isMax){
            efee = fee.subtract(countFee);
        }

        return new Pair<>(efee, Boolean.TRUE);
    }



}
