/*
 * Runs a modal dialog that collects the payment type, payee type, payee and settlement org for a
 * batch edit, then hands them back to the opening form. beforeBindData seeds the fields from the
 * opener's custom params. setTypeVisible rebuilds the payeetype combo from the chosen paytype
 * record's part-payment flag and an org-level system parameter. propertyChanged keeps the
 * dependent payee fields consistent as the types change. On btnok, returnDataToParent packs the
 * values into a map and closes the dialog. A true claimtag param locks the type and payee fields.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class BatchPayClaimEditPlugin extends BillEditPlugin {

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(new String[] { "corebillno" });
		addClickListeners(new String[] { "corebillnoinput" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object paytype = showParameter.getCustomParam("paytype");
		if (CasHelper.isNotEmpty(paytype)) {
			this.getModel().setValue("paytype", paytype);
		}
		String payeetype = (String) showParameter.getCustomParam("payeetype");
		if (CasHelper.isNotEmpty(payeetype)) {
			this.getModel().setValue("payeetype", payeetype);
			// recbasetype is kept equal to payeetype, or empty for "other", the same pairing
			// propertyChanged maintains.
			this.getModel().setValue("recbasetype", "other".equals(payeetype) ? "" : payeetype);
		}
		Object settleOrgObj = showParameter.getCustomParam("settleorg");
		this.getModel().setValue("settleorg", settleOrgObj);
		Object recpayee = showParameter.getCustomParam("recpayee");
		this.getModel().setValue("recpayee", recpayee);
		// For "other" the payee exists only as text in recpayee; for any other type the same value
		// also goes to the base-data field recbasepayee.
		if (CasHelper.isNotEmpty(payeetype) && !"other".equals(payeetype)) {
			this.getModel().setValue("recbasepayee", recpayee);
		}
		ComboEdit payeeTypeField = (ComboEdit) this.getControl("payeetype");
		// Passing "" instead of "pay" rebuilds the combo options without resetting payeetype, so
		// the value just seeded from the params survives.
		setTypeVisible(getDynamicObject("paytype"), payeeTypeField, "ispartpayment", "");
		// The opener must pass a Boolean claimtag; the unboxing cast throws if it is absent.
		boolean claimTag = (boolean) showParameter.getCustomParam("claimtag");
		this.setEnable(claimTag);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
		this.initF7();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			returnDataToParent();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change row is read, since both handled properties are single header
		// fields.
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		switch (propName) {
		case "paytype":
			// Re-setting the same non-empty value returns early, so payee data is not cleared when
			// nothing changed.
			if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
				return;
			}
			if (CasHelper.isEmpty(newValue)) {
				this.getModel().setValue("payeetype", "");
			} else {
				ComboEdit payerTypeField = (ComboEdit) this.getControl("payeetype");
				// "pay" lets setTypeVisible reset payeetype when its current value is no longer
				// among the rebuilt options.
				setTypeVisible(newValue, payerTypeField, "ispartpayment", "pay");
			}
			break;
		case "payeetype":
			if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
				return;
			}
			// Both branches clear recbasepayee and recpayee, so a payee picked under the previous
			// type cannot remain; only the recbasetype handling differs.
			if (CasHelper.isNotEmpty(newValue) && "other".equals(newValue)) {
				this.getModel().setValue("recbasetype", "");
				this.getModel().setValue("recbasepayee", "");
				this.getModel().setValue("recpayee", "");
			} else {
				this.getModel().setValue("recbasepayee", "");
				this.getModel().setValue("recpayee", "");
				this.getModel().setValue("recbasetype", newValue);
			}
			break;
		default:
			break;
		}

	}

	// 数据返回。
	private void returnDataToParent() {
		IDataModel model = this.getModel();
		Map<String, Object> data = new HashMap<>(16);

		DynamicObject paytype = (DynamicObject) model.getValue("paytype");
		Object payeetype = model.getValue("payeetype");
		Object recbasetype = model.getValue("recbasetype");
		Object settleorg = model.getValue("settleorg");
		data.put("paytype", paytype);
		data.put("payeetype", payeetype);
		data.put("recbasetype", recbasetype);
		data.put("settleorg", settleorg);

		// For "other" only the text payee is returned. For base-data types the payee text comes
		// from the selected record's localized name, and the record itself goes in recbasepayee.
		// With an empty payeetype neither key is put.
		if ("other".equals(payeetype)) {
			Object recpayee = model.getValue("recpayee");
			data.put("recpayee", recpayee);
		} else if (CasHelper.isNotEmpty(payeetype)) {
			DynamicObject recbasepayee = (DynamicObject) model.getValue("recbasepayee");
			if (CasHelper.isNotEmpty(recbasepayee)) {
				String recpayee = recbasepayee.getLocaleString("name").getLocaleValue();
				data.put("recpayee", recpayee);
			}
			data.put("recbasepayee", recbasepayee);
		}
		// Returning the data before closing makes the map available to the opener's close
		// callback.
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	private void initF7() {
		this.fillRecBasePayer();
	}

	private void fillRecBasePayer() {
		BasedataEdit recbasepayer = (BasedataEdit) this.getControl("recbasepayee");
		// Cancels opening the payee selector while payeetype is blank, showing a tip to choose the
		// payee type first.
		recbasepayer.addBeforeF7SelectListener(evt -> {
			String payeetype = getString("payeetype");
			if (StringUtils.isBlank(payeetype)) {
				evt.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型",
						"ClaimNoticeEditPlugin_38_1", "fi-cas-formplugin", new Object[0]));
			}
		});
	}

	private void setEnable(boolean claimTag) {
		// Only ever disables fields; false leaves the view's enable state as it is.
		if (claimTag) {
			this.getView().setEnable(false, new String[] { "paytype", "payeetype", "recbasepayee", "recpayee" });
		}

	}

	/**
	 * Builds the payeetype options from the paytype record, toggles settleorg visibility, and for
	 * type "pay" may reset the current payee type to the default for the new option set.
	 */
	private void setTypeVisible(Object newValue, ComboEdit payeeTypeField, String isPartProp, String type) {
		List<ComboItem> comboItems = new ArrayList<>();
		ComboItem customerCI = new ComboItem();
		customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
		customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());

		ComboItem supplierCI = new ComboItem();
		supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
		supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());

		ComboItem employeeCI = new ComboItem();
		employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
		employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());

		ComboItem companyCI = new ComboItem();
		companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
		companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());

		ComboItem otherCI = new ComboItem();
		otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
		otherCI.setValue(AsstActTypeEnum.OTHER.getValue());

		DynamicObject paytype = (DynamicObject) newValue;
		String oldPayeetype = (String) getModel().getValue("payeetype");// 记录变更前的类型
		String newPayeetype = "";
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object orgObj = showParameter.getCustomParam("org");
		long orgId = 0;
		// The org param may arrive as Long or Integer; any other or empty value leaves orgId at 0,
		// and the system parameter is then read for 0.
		if (EmptyUtil.isNoEmpty(orgObj)) {
			// 传递过来的组织可能是Long或Integer
			if (orgObj instanceof Long) {
				orgId = (Long) orgObj;
			} else if (orgObj instanceof Integer) {
				orgId = ((Integer) orgObj).longValue();
			}
		}
		boolean selectAllType = SystemParameterHelper.getParameterBoolean(orgId, "selectallpayeetype");

		if (!CasHelper.isEmpty(paytype)) {
			boolean ispart = paytype.getBoolean(isPartProp);
			this.getView().setVisible(ispart, new String[] { "settleorg" });
			// Example: ispartpayment true and selectallpayeetype false offers customer, supplier
			// and employee with a supplier default. Any other combination offers all five with an
			// "other" default. settleorg is shown only when ispartpayment is true.
			if (ispart && !selectAllType) {
				comboItems.add(customerCI);
				comboItems.add(supplierCI);
				comboItems.add(employeeCI);
				payeeTypeField.setComboItems(comboItems);

				newPayeetype = ClaimPaymentTypeEnum.SUPPLIER.getValue();
			} else {
				newPayeetype = ClaimPaymentTypeEnum.OTHER.getValue();
				comboItems.add(customerCI);
				comboItems.add(supplierCI);
				comboItems.add(employeeCI);
				comboItems.add(companyCI);
				comboItems.add(otherCI);
				payeeTypeField.setComboItems(comboItems);
			}
		}
		// 重新匹配是否修改现有枚举值
		if (!comboItems.stream().anyMatch(c -> c.getValue().equals(oldPayeetype)) && "pay".equals(type)) {
			// Reached only for "pay" when the old payeetype is missing from the new options.
			// Between beginInit and endInit the two fields are written without raising change
			// events; the payeetype write after endInit is raised normally.
			getModel().beginInit();
			getModel().setValue("recbasepayee", "");// 设置预设类型需要同步清空基础资料
			getModel().setValue("recbasetype", StringUtils.equals("other", newPayeetype) ? "" : newPayeetype);
			getModel().endInit();
			getModel().setValue("payeetype", newPayeetype);// 同时修改成选择类型中相同的枚举值
			// Refreshes the two fields written in init mode so the page shows their new values.
			this.getView().updateView("recbasepayee");
			this.getView().updateView("recbasetype");
		}
	}
}
