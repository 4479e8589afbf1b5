/*
 * Drives the linkage payment part of a payment bill form: it finds the inner account and parent
 * account that match the bill, fills them, and sets which inner account fields are visible. Load,
 * bind and web-API import events call controlProperty or setInnerAccountInfo(false), so no error
 * is shown on those paths. User edits to settletype, payeracctbank, paymenttype, payee or currency
 * call fillLinkPayRelation. That method rejects combinations that cannot use linkage payment by
 * clearing fields and showing an error, and otherwise calls setInnerAccountInfo(true). Non-linkage
 * FUNDS_UP bills are largely left to PayBillInnerAccount. matchRuleBill and getFilterProperties
 * evaluate a serialized rule condition against a bill object.
 */
package kd.fi.cas.formplugin.pay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.entity.inneracct.LinkPayRelationMatch;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 联动支付
 */
public class PayBillLinkagePayment extends BillEditPlugin{

    @Override
    public void afterLoadData(EventObject e) {
        // Runs after the parent plugin, so the inner account fields it loaded are already in the
        // model when visibility is set.
        super.afterLoadData(e);
        controlProperty();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sourceBillType = this.getString("sourcebilltype");
        String billStatus = this.getString("billstatus");
        DynamicObject innerAccount = this.getDynamicObject("inneraccount");
        // A bill with a source bill type that is still in save status and has no inner account
        // gets one looked up without error prompts. Any other bill only has its visibility
        // refreshed.
        if(EmptyUtil.isNoEmpty(sourceBillType) && BillStatusEnum.SAVE.getValue().equals(billStatus)
                && EmptyUtil.isEmpty(innerAccount)){
            setInnerAccountInfo(false);
        }else {
            controlProperty();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handler runs first; each listed field that affects inner account matching
        // re-runs fillLinkPayRelation.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "settletype": {
                fillLinkPayRelation();
                break;
            }
            case "payeracctbank": {
                fillLinkPayRelation();
                break;
            }
            case "paymenttype": {
                fillLinkPayRelation();
                break;
            }
            case "payee": {
                fillLinkPayRelation();
                break;
            }
            case "currency": {
                fillLinkPayRelation();
                break;
            }
            // A change of payment channel only re-checks whether usage should be shown.
            case "paymentchannel": {
                showUsage();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Only models that the context variable marks as initialised through the web API are
        // filled; ordinary imports are left as they are.
        Object  isFromWebApi = getModel().getContextVariable("MODEL_INIT_BY_WEBAPI");
        if(Boolean.TRUE.equals(isFromWebApi)){
            setInnerAccountInfo(false);
        }
    }

    /**
     * Refreshes visibility only and never queries for an account. It does nothing unless both
     * settletype and paymenttype are set. Non-linkage FUNDS_UP bills fall through unchanged here.
     */
    private void controlProperty() {
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        if(settleType != null && paymentType != null) {
            String bizType = paymentType.getString("biztype");
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
            if(!isLinkagePayment && !PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(bizType)){
                this.getView().setVisible(false, new String[]{"flex_inneraccount"});
            }else {
                if (isLinkagePayment){
                    if (getModel().getValue("inneraccount") == null) {
                        this.getView().setVisible(false, "flex_inneraccount");
                    }else {
                        // Shows the panel but keeps inneraccountamount hidden for linkage
                        // payments, then restores the usage field, the channel list and the
                        // currency name.
                        this.getView().setVisible(true,"flex_inneraccount");
                        this.getView().setVisible(false,"inneraccountamount");
                        showUsage();
                        setPaymentChannel();
                        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                        if (currency != null) {
                            getModel().setValue("inneraccountcurrency", currency.get("name"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取支付单关联的内部账户的信息
     */
    private void fillLinkPayRelation() {
        DynamicObject payerAccountBank = (DynamicObject) getModel().getValue("payeracctbank");
        Object payee = getModel().getValue("payee");
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        // Without settletype or paymenttype nothing can match, so the panel is hidden and the
        // inner account fields are cleared (see the else branch below).
        if(settleType != null && paymentType != null){
            String bizType = paymentType.getString("biztype");
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
            if (!isLinkagePayment && !PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(bizType)) {
                this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                clearInnerAccountData();
            } else {
                // Linkage payment on a FUNDS_UP bill is refused when the payee is a financial org
                // of type "1". Clearing settletype then undoes the linkage selection.
                if (isLinkagePayment && PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(bizType)){
                    if (EmptyUtil.isNoEmpty(payee)) {
                        QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                        QFilter orgFilter = new QFilter("org.id", "=", payee);
                        boolean exists = QueryServiceHelper.exists("bd_finorginfo", new QFilter[]{typeFilter, orgFilter});
                        if (exists) {
                            this.getView().showErrorNotification(ResManager.loadKDString("请更换其他结算方式，主动上存结算中心资金无法使用联动支付。",
                                    "PayBillLinkagePayment_0",
                                    "fi-cas-formplugin",
                                    new Object[0]));
                            getModel().setValue("settletype", null);
                            return;
                        }
                    }
                    setInnerAccountInfo(true);
                }else {
                    // Covers linkage payment with a biztype other than FUNDS_UP. A non-linkage
                    // FUNDS_UP bill reaches this branch but does nothing here.
                    if (isLinkagePayment && payerAccountBank != null) {
                        DynamicObject bank = payerAccountBank.getDynamicObject("bank");
                        // Loads bd_finorginfo by the primary key of the payer account's bank. A
                        // missing record yields an empty Optional below rather than an error.
                        DynamicObject finorgInfo = BusinessDataServiceHelper
                                .loadSingle(
                                        bank.getPkValue(),
                                        "bd_finorginfo",
                                        "id,finorgtype.type");
                        java.util.Optional<String> type = Optional.ofNullable(finorgInfo).map(b -> b.getDynamicObject("finorgtype")).map(f -> f.getString("type"));
                        // A payer bank of financial org type "1" cannot make linkage payments, so
                        // both payeracctbank and settletype are cleared and the method stops
                        // before any lookup.
                        if (type.isPresent() && "1".equals(type.get())) {
                            getModel().setValue("payeracctbank", null);
                            getModel().setValue("settletype", null);
                            this.getView().showErrorNotification(ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。",
                                    "PayBillLinkagePayment_1",
                                    "fi-cas-formplugin",
                                    new Object[0]));
                            return;
                        }
                        // Passes true so that a failed match clears the payer account and
                        // settlement type and shows the same error.
                        setInnerAccountInfo(true);
                    }
                }
            }
        }else{
            this.getView().setVisible(false, new String[]{"flex_inneraccount"});
            clearInnerAccountData();
        }
    }

    /**
     * Returns true when filterStr is blank or builds an empty formula against the cas_paybill
     * entity type. Otherwise the formula is evaluated on detailDy through FormulaGetHandle with
     * Boolean.FALSE as its default, and the result decides the match.
     */
    public boolean matchRuleBill(String filterStr, DynamicObject detailDy) {
        Map<String, DynamicProperty> fldProperties = getFilterProperties(detailDy);
        boolean isMatchRule = false;
        if (StringUtils.isNotBlank(filterStr)) {
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_paybill");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext, baseFilterStr, Boolean.FALSE);
                boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
                if (baseBoolean) {
                    isMatchRule = true;
                }
            } else {
                isMatchRule = true;
            }
        } else {
            isMatchRule = true;
        }
        return isMatchRule;

    }

    /**
     * Builds property paths of up to three levels for every aliased cas_paybill property whose
     * name does not contain "_id". A base data property is expanded to its aliased sub-properties,
     * and a nested base data property one level further. For example, a base data field currency
     * with an aliased name gives "currency.name". Each path is then mapped to what getProperty
     * returns for it on the type of the given object.
     */
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info) {
        Map<String, DynamicProperty> fldProperties = new HashMap<>(10);

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_paybill");
        List<String> selProps = new ArrayList();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(property.getAlias())
                    && propName.contains("_id") == false) {
                if (property instanceof BasedataProp) {

                    BasedataProp bdProp = (BasedataProp) property;
                    DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                    for (IDataEntityProperty prop : bdProperties) {
                        if (!kd.bos.dataentity.utils.StringUtils.isBlank(prop.getAlias())) {
                            String secPropName = propName + "." + prop.getName();
                            if (prop instanceof BasedataProp) {
                                BasedataProp tProp = (BasedataProp) prop;
                                DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                                for (IDataEntityProperty tp : tProperties) {
                                    if (!kd.bos.dataentity.utils.StringUtils.isBlank(tp.getAlias())) {
                                        selProps.add(secPropName + "." + tp.getName());
                                    }
                                }
                            } else {
                                selProps.add(secPropName);
                            }

                        }

                    }
                } else {
                    selProps.add(propName);
                }
            }
        }
        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        return fldProperties;
    }

    /**
     * Replaces the paymentchannel combo items with every PaymentChannelEnum value, in enum order,
     * each captioned with its enum name.
     */
    private void setPaymentChannel(){
        List<ComboItem> comboItems = new ArrayList<>(3);
        for (PaymentChannelEnum paymentChannelEnum : PaymentChannelEnum.values()) {
            ComboItem item = new ComboItem();
            item.setValue(paymentChannelEnum.getValue());
            item.setCaption(new LocaleString(paymentChannelEnum.getName()));
            comboItems.add(item);
        }
        ComboEdit paymentChannel = (ComboEdit) this.getControl("paymentchannel");
        paymentChannel.setComboItems(comboItems);
    }

    /**
     * Only ever makes usage visible and never hides it, so hiding is left to the form's own
     * settings.
     */
    private void showUsage(){
        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
        if(isLinkagePayment && getModel().getValue("inneraccount") != null){
            getView().setVisible(true, "usage");
        }
    }

    /**
     * Does nothing without a settletype. A match counts only when the helper returns a parent
     * account. The inner account itself may still be empty, which hides the panel while parentacct
     * and the currency name are still filled. isShowErr is true only on user-edit paths.
     */
    private void setInnerAccountInfo(boolean isShowErr){
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        if (EmptyUtil.isNoEmpty(settleType)){
            LinkPayRelationMatch innerAccountInfo = LinkagePaymentHelper.getInnerAccountInfo(getModel().getDataEntity());
            if(innerAccountInfo != null && EmptyUtil.isNoEmpty(innerAccountInfo.getParentAccount())){
                DynamicObject innerAccount = innerAccountInfo.getInnerAccount();
                DynamicObject parentAccount = innerAccountInfo.getParentAccount();
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                getModel().setValue("inneraccount",innerAccount);
                if (EmptyUtil.isEmpty(innerAccount)){
                    this.getView().setVisible(false, "flex_inneraccount");
                }else {
                    this.getView().setVisible(true,"flex_inneraccount");
                    this.getView().setVisible(false,"inneraccountamount");
                    showUsage();
                    setPaymentChannel();
                    // Uses the settlement type's defaultpaymentchannel when it is not blank, and
                    // COUNTER otherwise.
                    String defaultPaymentChannel = PaymentChannelEnum.COUNTER.getValue();
                    if (StringUtils.isNotBlank(settleType.getString("defaultpaymentchannel"))){
                        defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
                    }
                    getModel().setValue("paymentchannel", defaultPaymentChannel);
                }
                getModel().setValue("parentacct", parentAccount);
                getModel().setValue("inneraccountcurrency", currency == null ? null : currency.getLocaleString("name"));
            } else {
                this.getView().setVisible(false, new String[]{"flex_inneraccount"});
                clearInnerAccountData();
                // On a failed match from an edit, the payer account and settlement type are
                // cleared along with the inner account data, so the user has to pick again.
                if (isShowErr){
                    getModel().setValue("payeracctbank", null);
                    getModel().setValue("settletype", null);
                    this.getView().showErrorNotification(ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。",
                            "PayBillLinkagePayment_1",
                            "fi-cas-formplugin",
                            new Object[0]));
                }
            }
        }
    }

    /**
     * Clears the three fields that setInnerAccountInfo fills; paymentchannel is left unchanged.
     */
    private void clearInnerAccountData(){
        getModel().setValue("inneraccount",null);
        getModel().setValue("parentacct",null);
        getModel().setValue("inneraccountcurrency", null);
    }
}
