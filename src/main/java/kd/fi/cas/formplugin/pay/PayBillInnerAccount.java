/*
 * Keeps the inner account panel of a payment bill form and its fields in step with the bill. Load
 * and change events call showOrHideInnerAccountPanel, which decides whether flex_inneraccount is
 * visible and may fill inneraccount through setInnerVal. They also call changeCurrencyOrActPayAmt,
 * which copies the bill currency name and actual pay amount into the inner account fields for
 * FUNDS_UP payments. setFinAccF7Filter adds a lookup listener once, so the inneraccount picker
 * lists only matching open accounts. The methods share no fields; all state lives in the form
 * model.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayBillInnerAccount extends BillEditPlugin {

    /**
     * Registers the lookup filter when listeners are set up, so it applies to every later
     * inneraccount lookup on this form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setFinAccF7Filter();
    }

    /**
     * Recomputes visibility and the display fields before binding, so a loaded bill shows the same
     * state as one edited live.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        showOrHideInnerAccountPanel();
        changeCurrencyOrActPayAmt();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Returns early when the first change entry holds the same reference as old and new value,
        // so nothing is looked up or rewritten.
        if (newValue == oldValue) {
            return;
        }
        // Payment type drives both branches below, since both visibility and the copied currency
        // and amount depend on its biztype.
        if (key.equals("paymenttype")) {
            showOrHideInnerAccountPanel();
            changeCurrencyOrActPayAmt();
        }
        if (key.equals("currency")) {
            changeCurrencyOrActPayAmt();
        }
        if (key.equals("actpayamt")) {
            changeCurrencyOrActPayAmt();
        }
        // Org and payee feed the settlement-center lookups in showOrHideInnerAccountPanel, so a
        // change to either must re-evaluate the panel.
        if (key.equals("org") || "payee".equals(key)) {
            showOrHideInnerAccountPanel();
        }
        if (key.equals("payeracctbank")) {
            showOrHideInnerAccountPanel();
        }
    }

    /**
     * Fills inneraccount only while it is empty. It loads the ifm_inneracct records whose
     * multi-value relationacc contains the payer bank account, then looks up the bd_accountbanks
     * record with the same number and stores its id. When there is no payer account, no inner
     * account or no matching number, the field is left as it is.
     */
    private void setInnerVal() {
        if (EmptyUtil.isNoEmpty(getModel().getValue("inneraccount"))) {
            return;
        }
        DynamicObject payerAcctBank = (DynamicObject) getModel().getValue("payeracctbank");
        if (payerAcctBank != null) {
            DynamicObject[] innerAccounts = BusinessDataServiceHelper.load("ifm_inneracct",
                            "number,relationacc", new QFilter("relationacc.fbasedataid.id", "=", payerAcctBank.getLong("id")).toArray());
            // When several inner accounts relate to the same payer account, only the first one
            // loaded is used.
            if (innerAccounts != null && innerAccounts.length > 0) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbanks", "id", new QFilter[]{new QFilter("number", "=", innerAccounts[0].getString("number"))});
                if (dynamicObject != null) {
                    getModel().setValue("inneraccount", dynamicObject.getLong("id"));
                }
            }
        }
    }

    private void showOrHideInnerAccountPanel() {
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        // Bills from fca_transupbill are decided by the payer account, the payment type and an
        // org-level system parameter. All other bills are decided by whether the payee is a
        // settlement-center org.
        if ("fca_transupbill".equals(sourceBillType)) {
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
            // A payer account that PayBillCrossHelper reports as an ifm bank account always hides
            // and clears the inner account, whatever the payment type.
            if (payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
                this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                getModel().setValue("inneraccount", null);
                return;
            }
            if (paymentType != null) {
                if (paymentType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
                    DynamicObject org = (DynamicObject) getModel().getValue("org");
                    if (org != null && SystemParameterHelper.isShowInternalAccount(org.getLong("id"))) {
                        setInnerVal();
                        // The panel is shown only if setInnerVal found or kept a value, so a
                        // FUNDS_UP bill with no matching account still hides it.
                        this.getView().setVisible(getModel().getValue("inneraccount") != null, new String[]{"flex_inneraccount"});
                    } else {
                        getModel().setValue("inneraccount", null);
                        this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                    }
                } else {
                    getModel().setValue("inneraccount", null);
                    this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                }
            } else {
                getModel().setValue("inneraccount", null);
                this.getView().setVisible(false, new String[]{"flex_inneraccount"});
            }
        } else {
            String payeeType = (String) this.getModel().getValue("payeetype");
            // Requires a FUNDS_UP payment type and a payee of type bos_org, bd_customer or
            // bd_supplier.
            if ((paymentType != null) && (paymentType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())
                && Arrays.asList("bos_org", "bd_customer", "bd_supplier").contains(payeeType))) {
                Object org = getModel().getValue("payee");
                // BigDecimal.ONE.toPlainString() yields the string "1", the same literal
                // PayBillLinkagePayment compares finorgtype.type with.
                QFilter typeFilter = new QFilter("finorgtype.type", "=", BigDecimal.ONE.toPlainString());
                QFilter orgFilter = new QFilter("org.id", "=", org);
                List<Long> bds = new ArrayList<>(16);
                // Collects the ids of bd_finorginfo records of that type whose org is the payee.
                // Try-with-resources closes the DataSet even if reading fails.
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)}, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        bds.add(row.getLong("id"));
                    }
                }
                // Hides the panel but leaves any existing inneraccount value in place, unlike the
                // other hiding paths.
                if (bds == null || bds.size() == 0) {
                    this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                    return;
                }
                DynamicObject payOrg = (DynamicObject)getModel().getValue("org");
                QFilter orgFilterP = new QFilter("finorg.id", "in", bds);
                QFilter orgFilterC = payOrg == null ? null : new QFilter("company.id", "=", payOrg.getLong("id"));
                // Checks whether any inner account belongs to one of those financial orgs and has
                // the paying org as its company.
                boolean exists = payOrg != null && QueryServiceHelper.exists("ifm_inneracct", new QFilter[]{orgFilterP.and(orgFilterC)});
                if (exists) {
                    setInnerVal();
                    this.getView().setVisible(getModel().getValue("inneraccount") != null, new String[]{"flex_inneraccount"});
                } else {
                    this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                    getModel().setValue("inneraccount", null);
                }
            }  else {
                // Linkage payment bills are left alone here, because PayBillLinkagePayment manages
                // their panel and inneraccount.
                boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
                if (!isLinkagePayment) {
                    this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                    getModel().setValue("inneraccount", null);
                }
            }
        }
    }

    /**
     * Acts only for FUNDS_UP payment types. The currency name is written as an empty string when
     * no currency is set. The amount is rewritten through BigDecimal.toPlainString, so a value
     * whose string form is "1E+3" is stored as "1000".
     */
    private void changeCurrencyOrActPayAmt() {
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        if (paymentType != null &&  paymentType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            getModel().setValue("inneraccountcurrency", currency == null ? "" : currency.get("name"));
            BigDecimal actPayAmt = new BigDecimal(getModel().getValue("actpayamt").toString());
            getModel().setValue("inneraccountamount", actPayAmt.toPlainString());
        }
    }

    private void setFinAccF7Filter() {
        BasedataEdit finAcc = (BasedataEdit) this.getControl("inneraccount");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The base filter keeps accounts of financial org type "1" whose acctstatus is not
            // closed. Each optional condition below is ANDed onto it.
            QFilter innerAccQFilter = new QFilter("finorgtype", "=", BigDecimal.ONE.toPlainString());
            innerAccQFilter.and(new QFilter("acctstatus", "!=", "closed"));
            Long org = (Long) getModel().getValue("payee");
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
            // The payee restriction applies only outside linkage payment. The payee value is cast
            // to Long here.
            if (null != org && !isLinkagePayment) {
                innerAccQFilter.and(new QFilter("bank.org.id", "in", org));
            }
            DynamicObject payOrg = (DynamicObject)getModel().getValue("org");
            if (EmptyUtil.isNoEmpty(payOrg)) {
                QFilter orgFilterC = new QFilter("company.id", "=", payOrg.getLong("id"));
                innerAccQFilter.and(orgFilterC);
            }
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            if (currency != null) {
                // Currency is matched against the multi-value currency field, so an account
                // qualifies if any of its currencies is the bill currency.
                innerAccQFilter.and(new QFilter("currency.fbasedataid.id", "in",currency.getPkValue()));
            }
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Replaces the list filter on the lookup form, so only the filter built here applies
            // to the list.
            showPara.getListFilterParameter().setFilter(innerAccQFilter);
        });
    }

}
