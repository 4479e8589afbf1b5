/*
 * Drives payment bill edit behaviour for cash deposit (CASHIN) and cash withdrawal (CASHOUT).
 * Every step acts only when the bill type is PAYBILL_CASH; other bill types pass through
 * untouched. A new bill gets the organisation as payee, CASHOUT as its business type and a
 * matching settlement type. On bind, unused controls are hidden and the business type options are
 * narrowed. Changes to org, businesstype and currency re-sync the payee, the payee account fields,
 * the settlement type and the match flag. Whenever account fields are cleared, the display labels
 * are rewritten so they match the model.
 */
package kd.fi.cas.formplugin.pay;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单现金存取业务处理
 */
public class PayBillCashPlugin extends BillEditPlugin implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registration is what makes beforeClick fire for the changepayee control.
		this.addClickListeners("changepayee");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs before businesstype is set; synSettleType runs after it, so it sees CASHOUT, picks
		// the COLLECT settlement type and clears payeracctcash.
		synPayRec();
		DynamicObject billtype = this.getDynamicObject("billtype");
		if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
			this.getModel().setValue("businesstype", PayBusinessTypeEnum.CASHOUT.getValue());
		}
		synSettleType();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setEntryVisible();
		// false keeps the loaded account values and only adjusts visibility and labels.
		synAcctBankOrCash(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first entry of the change set is examined.
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		if (newValue == oldValue) {
			return;
		}

		switch (key) {
		case "org":
			synPayRec();
			break;
		case "businesstype":
			// Order matters: payee account fields are cleared first, then the settlement type and
			// the match flag are derived from the new business type.
			synAcctBankOrCash(true);
			synSettleType();
			syncMatchFlag();
			break;
		case "currency":
			// The new currency is checked against the payee account that is currently chosen.
			clearPayeeAcctBankFoCashPay((DynamicObject) newValue);
			break;
		default:
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "changepayee":
			DynamicObject billtype = this.getDynamicObject("billtype");
			// For cash bills a click goes through only when businesstype is non-empty; otherwise
			// an error is shown and the click is cancelled.
			if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
				String businessType = this.getString("businesstype");
				if (!EmptyUtil.isEmpty(businessType)) {
					return;
				}
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择业务类型。", "PayBillCashPlugin_0", "fi-cas-formplugin", new Object[0]));
				evt.setCancel(true);
			}

		}
	}

	/**
	 * 将收款人同步为当前组织
	 */
	private void synPayRec() {
		DynamicObject org = this.getDynamicObject("org");
		DynamicObject billtype = this.getDynamicObject("billtype");
		if (org != null && billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
			// Payee becomes the org's primary key and its name in the current locale; payeeformid
			// is copied from payeetype.
			this.setValue("payee", org.getPkValue());
			this.setValue("payeename", org.getLocaleString("name").getLocaleValue());
			this.setValue("payeeformid", this.getString("payeetype"));
			setPayeeInfo4Lb();
			// Account fields of the previous payee are cleared and the labels refreshed, so no
			// account stays linked to the wrong payee.
			clearPayeeAccValue();
		}
	}

	/**
	 * 根据业务类型同步结算方式
	 */
	private void synSettleType() {
		DynamicObject billtype = this.getDynamicObject("billtype");
		if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
			String businessType = this.getString("businesstype");
			String settlementtype = "";
			// CASHIN maps to MONEY and clears the payer bank account; CASHOUT maps to COLLECT and
			// clears the payer cash account; any other value returns with settletype unchanged.
			if (PayBusinessTypeEnum.CASHIN.getValue().equals(businessType)) {
				settlementtype = SettleMentTypeEnum.MONEY.getValue();
				// 存现时清空付款银行账号
				this.setValue("payeracctbank", null);
				this.setValue("payerbank", null);
			} else if (PayBusinessTypeEnum.CASHOUT.getValue().equals(businessType)) {
				settlementtype = SettleMentTypeEnum.COLLECT.getValue();
				this.setValue("payeracctcash", null);
			} else {
				return;
			}
			DynamicObject settleType = loadSettleType(settlementtype);
			// When no matching settlement type exists, the current settletype is kept.
			if (settleType != null) {
				this.setValue("settletype", settleType.getPkValue());
			}
		}
	}

	/**
	 * 匹配标志
	 */
	private void syncMatchFlag() {
		DynamicObject billtype = this.getDynamicObject("billtype");
		if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
			String businessType = this.getString("businesstype");
			// Only CASHIN sets the flag: NONE when relateotherflow is true, NONEED otherwise;
			// CASHOUT leaves it as it was.
			if (PayBusinessTypeEnum.CASHIN.getValue().equals(businessType)) {
				Boolean relateOtherFlow = (Boolean)this.getValue("relateotherflow");
				if (relateOtherFlow) {
					this.setValue("matchflag", AutoMatchFlagEnum.NONE.getValue());
				} else {
					this.setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
				}
			}
		}
	}

	/**
	 * false 不改变表头值 true 改变表头值
	 */
	private void synAcctBankOrCash(boolean isChange) {
		DynamicObject billtype = this.getDynamicObject("billtype");
		if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
			// true only on a businesstype change, where any old payee account no longer fits the
			// new kind of account.
			if (isChange) {
				// 清空
				this.setValue("payeeaccformid", null);
				this.setValue("payeeacctbank", null);
				this.setValue("payeeacctcash", null);
				this.setValue("payeebanknum", null);
				this.setValue("payeebank", null);
				this.setValue("payeebankname", null);
			}
			String businessType = this.getString("businesstype");
			// The payee bank name controls show for CASHIN and hide for CASHOUT; other values
			// leave visibility as it is.
			if (PayBusinessTypeEnum.CASHOUT.getValue().equals(businessType)) {
				this.getView().setVisible(false, new String[] { "payeebanknamelb", "payeebanknamev" });
			} else if (PayBusinessTypeEnum.CASHIN.getValue().equals(businessType)) {
				this.getView().setVisible(true, new String[] { "payeebanknamelb", "payeebanknamev" });
			}
			// Refreshes the labels from the model; the bank number is shown in blocks of four
			// characters separated by spaces.
			setPayeeAcctInfo4Lb();
		}
	}

	/**
	 * 收款账号与币别不匹配时清空收款账号相关字段
	 */
	private void clearPayeeAcctBankFoCashPay(DynamicObject currency) {
		DynamicObject billtype = this.getDynamicObject("billtype");
		if (currency != null && billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
			String entityName = "";
			Object payeeacctId;
			String businesstype = this.getString("businesstype");
			// The account kind follows the business type: CASHOUT looks in cas_accountcash,
			// anything else in bd_accountbanks.
			if (PayBusinessTypeEnum.CASHOUT.getValue().equals(businesstype)) {// 取现时收款账号为现金账户
				payeeacctId = this.getValue("payeeacctcash");
				entityName = "cas_accountcash";
			} else {// 否则收款账号为银行账户
				payeeacctId = this.getValue("payeeacctbank");
				entityName = "bd_accountbanks";
			}
			// Skips the check when no account is chosen or the id is 0.
			if (payeeacctId != null && Long.parseLong(payeeacctId.toString()) != 0) {
				QFilter currFilter = new QFilter("currency.fbasedataid.id", "=", currency.getLong("id"));
				QFilter pkFilter = new QFilter("id", "=", payeeacctId);
				// Checks that the chosen account lists the new currency among its currencies. For
				// example, an account held only in CNY fails after a switch to USD, so all payee
				// account fields are cleared.
				boolean isExists = QueryServiceHelper.exists(entityName, new QFilter[] { pkFilter, currFilter });
				if (!isExists) {
					Object value = null;
					this.setValue("payeeaccformid", value);
					this.setValue("payeeacctbank", value);
					this.setValue("payeeacctcash", value);
					this.setValue("payeebanknum", value);
					this.setValue("payeebank", value);
					this.setValue("payeebankname", value);
					this.setValue("recaccbankname", value);
					this.setValue("recbanknumber", value);
					setPayeeAcctInfo4Lb();
				}
			}
		}
	}

	/**
	 * 加载默认结算方式
	 */
	private DynamicObject loadSettleType(String settlementtype) {
		QFilter settlementtypeFilter = new QFilter("settlementtype", "=", settlementtype);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter[] filters = { settlementtypeFilter, enableFilter, new QFilter("isdefault", "=", "1") };
		// Prefers the enabled default of this settlement type, then any enabled one; returns null
		// if neither exists.
		DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id", filters);
		if (settleType != null) {
			return settleType;
		} else {// 没有缺省结算方式时，取启用的该类结算方式
			QFilter[] filters1 = { settlementtypeFilter, enableFilter };
			return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id", filters1);
		}
	}

	/**
	 * 设置收款人显示信息
	 */
	private void setPayeeInfo4Lb() {
		this.setValue("payeenamev", this.getValue("payeename"));
		Image payeePic = (Image) this.getControl("payeepic");
		String payeeformid = this.getString("payeeformid");
		long payeeId = (Long) this.getValue("payee");
		// The picture comes from the payee id and form id; a fixed icon is used when no URL is
		// returned.
		String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payeeformid);
		defaultUrl = defaultUrl == null ? "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png" : defaultUrl;
		payeePic.setUrl(defaultUrl);
	}

	/**
	 * 显示账户信息
	 */
	private void setPayeeAcctInfo4Lb() {
		((Label) this.getControl("payeebanknumv"))
				.setText(StringUtils.splitString(this.getString("payeebanknum"), 4, " "));
		((Label) this.getControl("payeebanknamev")).setText(this.getString("payeebankname"));
		((Label) this.getControl("recaccbanknamev")).setText(this.getString("recaccbankname"));
		((Label) this.getControl("recbanknumberv")).setText(this.getString("recbanknumber"));
	}

	/**
	 * 设置某些控件可见性
	 */
	private void setEntryVisible() {
		DynamicObject billType = this.getDynamicObject("billtype");
		if (billType != null && BillTypeConstants.PAYBILL_CASH.equals(billType.getPkValue())) {
			// Advance and cross-currency controls are hidden, and business type choices are
			// narrowed to CASHOUT and CASHIN.
			this.getView().setVisible(false, new String[] { "advconap" });
			this.getView().setVisible(false, new String[] { "isdiffcur" });
			PaymentBillPluginHelper.initBusinessType(this.getView(), new String[] { PayBusinessTypeEnum.CASHOUT.getValue(), PayBusinessTypeEnum.CASHIN.getValue() });
		}
	}

	/**
	 * 清空收款账户相关字段
	 */
	private void clearPayeeAccValue() {
		// Unlike the currency check, this also clears payeenumber, because the payee itself has
		// changed.
		Object value = null;
		this.setValue("payeeaccformid", value);
		this.setValue("payeeacctbank", value);
		this.setValue("payeeacctcash", value);
		this.setValue("payeebanknum", value);
		this.setValue("payeebank", value);
		this.setValue("payeebankname", value);
		this.setValue("recaccbankname", value);
		this.setValue("recbanknumber", value);
		this.setValue("payeenumber", null);
		setPayeeAcctInfo4Lb();
	}


}
