/*
 * Drives the dialog for editing claim data on one or several received-payment rows and hands the
 * chosen values back to the calling page. beforeBindData fills the fields from the caller's custom
 * parameters. propertyChanged keeps the payment type, payer and core-bill fields consistent as the
 * user edits them. click and showCoreBillF7 open a single-select list of core bills filtered by
 * bill type, and closedCallBack copies the picked bill back in. The page cache links these steps:
 * showCoreBillF7 stores CORE_BILL_SETTING for closedCallBack, and closedCallBack stores
 * batchcorebill, which returnDataToParent forwards and then removes when OK is pressed.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.xnyos.XnyosClaimHandleEditUtils;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 批量编辑插件
 */
public class BatchClaimEditPlugin extends BillEditPlugin {
    @Override
    public void initialize() {
        // Both core bill number controls get click listeners, so either one can open the core bill
        // picker in click(), whichever of them setTypeVisible has left visible.
        super.initialize();
        addClickListeners(new String[]{"corebillno"});
        addClickListeners(new String[]{"corebillnoinput"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs in two modes chosen by the caller's isbatchedit parameter, which must be present.
        // Single-row mode copies every claim value from the caller. Batch mode copies only the
        // organisations and the first bank account. Both modes then set business type and
        // currency, apply the claimtag lock and build the payer type options.
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Boolean isBatchEdit = (Boolean) showParameter.getCustomParam("isbatchedit");
        if (!isBatchEdit) {
            //收款/付款类型
            Object recpaytype = showParameter.getCustomParam("recpaytype");
            if (CasHelper.isNotEmpty(recpaytype)) {
                this.getModel().setValue("recpaytype", recpaytype);
            }
            String paymenttype = (String) showParameter.getCustomParam("paymenttype");
            if (CasHelper.isNotEmpty(paymenttype)) {
                this.getModel().setValue("paymenttype", paymenttype);
                // payerbasetype first mirrors paymenttype, and the explicit payerbasetype
                // parameter read next overrides it when given, so the order of these two steps
                // matters.
                this.getModel().setValue("payerbasetype", paymenttype);
            }

            Object payerbasetype = showParameter.getCustomParam("payerbasetype");
            if (CasHelper.isNotEmpty(payerbasetype)) {
                this.getModel().setValue("payerbasetype", payerbasetype);
            }
            //公司银行账号
            Object accountbank = showParameter.getCustomParam("accountbank");
            this.getModel().setValue("accountbank", accountbank);
            Object orgObj = showParameter.getCustomParam("org");
            this.getModel().setValue("org", orgObj);
            //结算组织
            Object settleOrgObj = showParameter.getCustomParam("settleorg");
            this.getModel().setValue("settleorg", settleOrgObj);
            Object oppbanknumber = showParameter.getCustomParam("oppbanknumber");
            this.getModel().setValue("oppbanknumber", oppbanknumber);
            Object payer = showParameter.getCustomParam("payer");
            this.getModel().setValue("payer", payer);
            //付款单位
            Object recpayer = showParameter.getCustomParam("recpayer");
            // payerid is a base-data field and is filled only for a concrete payer type; with
            // "other" the payer is kept as free text in the payer field instead.
            if (CasHelper.isNotEmpty(paymenttype) && !"other".equals(paymenttype)) {
                this.getModel().setValue("payerid", recpayer);
            }
            //核心单据类型
            Object corebilltype = showParameter.getCustomParam("corebilltype");
            this.getModel().setValue("corebilltype", corebilltype);
            Object corebillno = showParameter.getCustomParam("corebillno");
            this.getModel().setValue("corebillno", corebillno);
            // The same number goes into corebillno and corebillnoinput because setTypeVisible
            // shows only one of the two controls, depending on whether the receipt type allows
            // partial claims.
            this.getModel().setValue("corebillnoinput", corebillno);
            this.getModel().setValue("corebillid", showParameter.getCustomParam("corebillid"));
            this.getModel().setValue("corebillentryid", showParameter.getCustomParam("corebillentryid"));
            this.getModel().setValue("corebillentryseq", showParameter.getCustomParam("corebillentryseq"));
            this.getModel().setValue("corebillentrykey", showParameter.getCustomParam("corebillentrykey"));
        } else {
            Object settleOrgObj = showParameter.getCustomParam("settleorg");
            this.getModel().setValue("settleorg", settleOrgObj);
            Object orgObj = showParameter.getCustomParam("org");
            // When the caller gives no org, the settlement organisation stands in for it.
            this.getModel().setValue("org", orgObj == null ? settleOrgObj : orgObj);
            // In batch mode accountbank arrives as an array of the selected rows' accounts. Only
            // the first goes into the field; click() and showCoreBillF7 check the array size on
            // their own.
            JSONArray accountSet = (JSONArray) getView().getFormShowParameter().getCustomParam("accountbank");
            if (accountSet != null && accountSet.size() > 0) {
                this.getModel().setValue("accountbank", accountSet.get(0));
            }
        }
        //业务类型
        String businessType = (String) showParameter.getCustomParam("businesstype");
        this.getModel().setValue("businesstype", businessType);
        //币种
        Object currencyId = ((JSONObject) showParameter.getCustomParam("currency")).get("id");
        this.getModel().setValue("currency", currencyId);

        // claimtag is cast to a primitive boolean, so the caller must always pass it.
        boolean claimTag = (boolean) showParameter.getCustomParam("claimtag");
        this.setEnable(claimTag);
        ComboEdit payerTypeField = this.getControl("paymenttype");
        // isInit is true here, so setTypeVisible only rebuilds combo items and visibility and
        // never resets the payer values loaded above.
        setTypeVisible(getDynamicObject("recpaytype"), payerTypeField, "ispartreceivable", true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        // initF7 attaches the F7 listeners when listeners are registered; fillPayOrg checks
        // payerbasetype each time the payer picker opens.
        initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The OK button returns the edited values to the parent page and closes this dialog.
        if (key.equals("btnok")) {
            this.returnDataToParent();
        } else if (StringUtils.equals("corebillno", key)
                || StringUtils.equals("corebillnoinput", key)) {
            String corebilltype = (String) this.getModel().getValue("corebilltype");
            // Clicking a core bill number without a core bill type only shows a tip, because the
            // picker's list form and filters depend on that type.
            if (StringUtils.isEmpty(corebilltype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            DynamicObject recPayType = (DynamicObject) getModel().getValue("recpaytype");
            boolean isPartReceivable = false;
            if (recPayType != null) {
                isPartReceivable = recPayType.getBoolean("ispartreceivable");
            }
            Boolean isBatchEdit = (Boolean) this.getView().getFormShowParameter().getCustomParam("isbatchedit");
            if (Boolean.TRUE.equals(isBatchEdit)) {
                JSONArray accountSet = (JSONArray) this.getView().getFormShowParameter().getCustomParam("accountbank");
                JSONArray oppAccountSet = (JSONArray) this.getView().getFormShowParameter().getCustomParam("oppbanknumber");
                // In batch mode the picker opens only if exactly one bank account and one
                // counterparty account were selected, or the core bill type is not the payment
                // bill, or the receipt type allows partial claims. For example, two different bank
                // accounts with a payment bill core type and a non-partial receipt type lead to
                // the mismatch tip.
                if ((accountSet.size() == 1 && oppAccountSet.size() == 1)
                        || !StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())
                        || isPartReceivable
                ) {
                    this.showCoreBillF7();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("勾选批量编辑数据的银行账号或对方账号不一致，请检查。", "ClaimHandleEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                }
            } else {
                this.showCoreBillF7();
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case below ignores a change whose new non-empty value equals the old value. Only
        // the first entry of the change set is read, so the handler assumes single-row fields.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        switch (propName) {
            case "recpaytype":
                if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }
                // Clearing the receipt type clears the payment type and the core bill type and
                // number, and skips setTypeVisible entirely.
                if (CasHelper.isEmpty(newValue)) {
                    this.getModel().setValue("paymenttype", "");
                    this.getModel().setValue("corebilltype", null);
                    this.getModel().setValue("corebillno", null);
                    this.getModel().setValue("corebillnoinput", null);
                    return;
                }
                // A new receipt type can change which core bill types are offered, so the chosen
                // type and all core bill identifiers are reset. isInit false lets setTypeVisible
                // reset an unmatched payment type.
                this.getModel().setValue("corebilltype", null);
                this.clearCoreBillData();
                ComboEdit payerTypeField = this.getControl("paymenttype");
                setTypeVisible(newValue, payerTypeField, "ispartreceivable", false);
                break;
            case "paymenttype":
                if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }
                // For the "other" payer type there is no base-data type, so payerbasetype is
                // blanked along with both payer fields.
                if (CasHelper.isNotEmpty(newValue)
                        && "other".equals(newValue)) {
                    this.getModel().setValue("payerbasetype", "");
                    this.getModel().setValue("payerid", "");
                    this.getModel().setValue("payer", "");
                    break;
                }
                this.getModel().setValue("payerid", "");
                this.getModel().setValue("payer", "");
                // For every other type payerbasetype follows the payment type, which decides what
                // base data the payerid picker lists; the previous payer is dropped because it may
                // belong to another type.
                this.getModel().setValue("payerbasetype", newValue);
                break;
            case "corebilltype":
                if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }
                // Any change of core bill type drops the previous bill, since its number and ids
                // belong to the old type.
                this.clearCoreBillData();
                if ("ar_finarbill".equals(newValue)) {
                    // For ar_finarbill all cas_claimcontrol records are loaded without a filter.
                    // When the first one has entry rows, manual entry of the core bill number is
                    // disabled; when no record exists, both number controls stay editable.
                    DynamicObject[] claimControls = BusinessDataServiceHelper.load("cas_claimcontrol", "id,entry.claimdimension,entry.claimcomtrol", new QFilter[]{});
                    if (CasHelper.isNotEmpty(claimControls) && claimControls.length > 0) {
                        DynamicObject claimControl = claimControls[0];
                        if (claimControl.getDynamicObjectCollection("entry").size() > 0) {
                            this.getView().setEnable(false, new String[]{"corebillno", "corebillnoinput"});
                        }
                    } else {
                        this.getView().setEnable(true, new String[]{"corebillno", "corebillnoinput"});//默认可编辑
                    }
                } else {
                    this.getView().setEnable(true, new String[]{"corebillno", "corebillnoinput"});
                }
                break;
            case "payerid":
                Object payerid = this.getModel().getValue("payerid");
                if (payerid != null) {
                    // The payer field receives the selected base-data primary key, and an empty
                    // payerid empties it.
                    this.getModel().setValue("payer", ((DynamicObject) payerid).getPkValue());
                } else {
                    this.getModel().setValue("payer", "");
                }
                break;
            case "corebillno":
                Object newValueObj = e.getChangeSet()[0].getNewValue();
                // corebillid is cleared without firing another change event, so a typed number
                // never keeps the id of a bill chosen earlier.
                ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "corebillid", null);
                if (EmptyUtil.isNoEmpty(newValueObj)) {
                    Object coreBillTypeObj = this.getModel().getValue("corebilltype");

                    if (EmptyUtil.isNoEmpty(coreBillTypeObj)) {
                        String coreBillType = (String) coreBillTypeObj;
                        //是否部分认领
                        DynamicObject recPayType = (DynamicObject) getModel().getValue("recpaytype");
                        boolean isPartReceivable = false;
                        if (recPayType != null) {
                            isPartReceivable = recPayType.getBoolean("ispartreceivable");
                        }

                        // Core bill settings are loaded for cas_claimbill with the partial-claim
                        // flag and filtered to the current type; a configured type takes this
                        // branch instead of the built-in check below.
                        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", false, isPartReceivable);
                        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, coreBillType);
                        if (CasHelper.isNotEmpty(coreBillSetting)) {
                            boolean isHandInput = coreBillSetting.getBoolean("handinput");
                            // For hand-input settings a settlement organisation is required. The
                            // typed number, the entity number and the batch flag are then added to
                            // the F7 parameters so setCoreBillInfo can resolve the bill with row
                            // index -1. Configured types always break out here, whether or not
                            // handinput is set.
                            if (isHandInput) {
                                DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
                                if (EmptyUtil.isEmpty(settleorg)) {
                                    this.getModel().setValue("corebillno", null);
                                    this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
                                    return;
                                }
                                Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(), true);
                                showParams.put("billno", newValueObj);
                                showParams.put("entitynumber", coreBillType);
                                showParams.put("IS_BATCH_OP", "true");
                                CoreBillSettingHelper.setCoreBillInfo(coreBillSetting, showParams, this.getView(), -1, true);
                            }
                            break;
                        }

                        // Only types known to ClaimCoreBillTypeEnum are checked for existence; an
                        // unknown type keeps the typed number unchecked.
                        if (EmptyUtil.isNoEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))) {
                            String corebillno = (String) newValueObj;
                            QFilter filter = new QFilter("billno", "=", corebillno);
                            List<QFilter> coreBillFilters = new ArrayList<>(2);
                            coreBillFilters.add(filter);
                            Object currencyId = ((JSONObject) this.getView().getFormShowParameter().getCustomParam("currency")).get("id");
                            String businessType = (String) this.getModel().getValue("businesstype");
                            DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
                            //收取附加条件
                            if (Arrays.asList(BusinessTypeEnum.REC.getValue(), BusinessTypeEnum.RECTICKET.getValue(),
                                    BusinessTypeEnum.REC.getName(), BusinessTypeEnum.RECTICKET.getName()).contains(businessType)
                                    && isPartReceivable
                                    && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                                coreBillFilters.addAll(getRecTypePayBillFilter(currencyId, settleorg));
                            }
                            DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(coreBillType, "id", coreBillFilters.toArray(new QFilter[0]));
                            // A number with no matching bill is cleared with a tip, but only when
                            // the login tenant is not the main tenant; for the main tenant an
                            // unmatched number is kept.
                            if (EmptyUtil.isEmpty(coreBillColl) && !BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant())) {
                                this.getModel().setValue("corebillno", null);
                                this.getView().showTipNotification(ResManager.loadKDString("对应核心单据类型不存在此核心单据编号", "ClaimHandleEditPlugin_4", "fi-cas-formplugin", new Object[0]));
                                return;
                            }
                        }
                    } else {
                        this.getModel().setValue("corebillno", null);
                        this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                        return;
                    }

                }
                break;
            default:
                break;
        }
    }


    //清除核心单据信息
    private void clearCoreBillData() {
        // Each setValue here fires propertyChanged. Setting corebillno to null reaches the
        // corebillno case, which clears corebillid again without an event and does no lookup for
        // an empty value.
        this.getModel().setValue("corebillno", null);
        this.getModel().setValue("corebillnoinput", null);
        this.getModel().setValue("corebillid", null);
        this.getModel().setValue("corebillentryid", null);
        this.getModel().setValue("corebillentryseq", null);
        this.getModel().setValue("corebillentrykey", null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);

        // cach_callback is read and removed at once, so it affects only this one callback. When it
        // is non-blank, the return data is accepted whatever the action id.
        String cach_callback = this.getPageCache().get("cach_callback");
        this.getPageCache().remove("cach_callback");
        boolean isCallbyGroupCop = StringUtils.isNotBlank(cach_callback);

        if ("corebillno".equals(e.getActionId()) || "corebillnoinput".equals(e.getActionId()) || isCallbyGroupCop) {
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                String coreBillType = (String) model.getValue("corebilltype");
                // A core bill setting cached by showCoreBillF7 means the picker was a configured
                // form. Its return value is then read as a list of maps, and each map is applied
                // through setClosedCallBackInfo with row index -1.
                String coreBillSettingStr = getPageCache().get("CORE_BILL_SETTING");
                DynamicObject coreBillSetting = null;
                if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                    coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
                }
                if (coreBillSetting != null) {
                    List<Map<String, Object>> coreBillCollection = (List) returnData;

                    for (Map<String, Object> selectedRow : coreBillCollection) {
                        if (selectedRow.containsKey("corebillno")) {
                            model.setValue("corebillnoinput", selectedRow.get("corebillno"));
                        }

                        CoreBillSettingHelper.setClosedCallBackInfo(selectedRow, coreBillSetting, this.getView(), model, -1);
                    }
                } else {
                    // Without a cached setting only enum-known types are handled. The return value
                    // is read as a ListSelectedRowCollection and only its first row is used, which
                    // matches the single-select picker.
                    if (EmptyUtil.isEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))) {
                        return;
                    }

                    ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;

                    // Old core bill data is cleared before the picked values are written, so no
                    // entry id or seq from an earlier pick survives.
                    this.clearCoreBillData();
                    this.getModel().setValue("corebillno", coreBillCollection.get(0).getBillNo());
                    this.getModel().setValue("corebillnoinput", coreBillCollection.get(0).getBillNo());
                    this.getModel().setValue("corebillid", coreBillCollection.get(0).getPrimaryKeyValue());
                    Long coreBillEntryId = (Long) coreBillCollection.get(0).getEntryPrimaryKeyValue();
                    this.getModel().setValue("corebillentryid", coreBillEntryId);
                    String coreBillEntryKey = coreBillCollection.get(0).getEntryEntityKey();
                    this.getModel().setValue("corebillentrykey", coreBillEntryKey);

                    // The selected row gives the entry id and entry key but not the row sequence,
                    // so it is queried. For example, with key billentry and entry id 123,
                    // billentry.seq is read where billentry.id = 123.
                    if (EmptyUtil.isNoEmpty(coreBillEntryId) && EmptyUtil.isNoEmpty(coreBillEntryKey)) {
                        QFilter filter = new QFilter(coreBillEntryKey + ".id", "=", coreBillEntryId);
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, coreBillEntryKey + ".seq", new QFilter[]{filter});
                        if (EmptyUtil.isNoEmpty(queryInfo)) {
                            Integer seq = queryInfo.getInt(coreBillEntryKey + ".seq");
                            this.getModel().setValue("corebillentryseq", seq);
                        }
                    }
                    // On the cach_callback path the picked bill id is stored as batchcorebill, and
                    // a null id is stored as the text "0L".
                    if (isCallbyGroupCop) {
                        Object coreBillId = coreBillCollection.get(0).getPrimaryKeyValue();
                        getPageCache().put("batchcorebill", (coreBillId == null ? "0L" : coreBillId.toString()));
                    }
                }
            }
        }
    }

    //关闭本页面，返回数据到父页面
    private void returnDataToParent() {
        // Builds the map handed back to the parent from the current field values, with the core
        // bill identifiers passed through as they are.
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>();
        DynamicObject recpaytype = (DynamicObject) model.getValue("recpaytype");
        Object paymenttype = model.getValue("paymenttype");
        Object payerbasetype = model.getValue("payerbasetype");
        Object settleorg = model.getValue("settleorg");
        Object corebilltype = model.getValue("corebilltype");
        Object corebillno = recpaytype != null && !recpaytype.getBoolean("ispartreceivable")
                ? model.getValue("corebillnoinput") : model.getValue("corebillno");
        data.put("recpaytype", recpaytype);
        data.put("paymenttype", paymenttype);
        data.put("payerbasetype", payerbasetype);
        data.put("settleorg", settleorg);
        data.put("corebilltype", corebilltype);
        data.put("corebillno", corebillno);

        data.put("corebillid", model.getValue("corebillid"));
        data.put("corebillentryid", model.getValue("corebillentryid"));
        data.put("corebillentrykey", model.getValue("corebillentrykey"));
        data.put("corebillentryseq", model.getValue("corebillentryseq"));

        // Payer handling depends on paymenttype. "other" returns the free-text payer; another
        // non-empty type returns the payerid's localized name as payer and its primary key as
        // payerid; an empty type returns neither key.
        if ("other".equals(paymenttype)) {
            Object payer = model.getValue("payer");
            data.put("payer", payer);
        } else if (CasHelper.isNotEmpty(paymenttype)) {
            DynamicObject payerid = (DynamicObject) model.getValue("payerid");
            if (CasHelper.isNotEmpty(payerid)) {
                String payer = payerid.getLocaleString("name").toString();
                data.put("payer", payer);
                data.put("payerid", payerid.getPkValue());
            }
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        data.put("isbatchedit", showParameter.getCustomParam("isbatchedit"));
        // batchcorebill is read and then removed so the same value is not returned again on a
        // later OK.
        data.put("batchcorebill", getPageCache().get("batchcorebill"));
        getPageCache().remove("batchcorebill");
        // The data goes to the parent before the view is closed, so the parent's closed callback
        // receives this map.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }


    private void initF7() {
        // Called from registerListener, so the listeners are attached once per page before the
        // user can open any picker.
        fillSettleOrg();
        fillPayOrg();
        fillRecBasePayer();
    }

    /**
     * 结算组织F7按组织职能过滤
     */
    private void fillSettleOrg() {
        BasedataEdit settleorg = getControl("settleorg");
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId", "10");
        });
    }

    private void fillRecBasePayer() {
        BasedataEdit recbasepayer = this.getControl("payerid");
        // The payer picker is cancelled with a tip while no payment type is chosen, since the
        // base-data type it lists comes from that choice.
        recbasepayer.addBeforeF7SelectListener(evt -> {
            String paymenttype = this.getString("paymenttype");
            if (StringUtils.isBlank(paymenttype)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型", "ClaimNoticeEditPlugin_38", "fi-cas-formplugin", new Object[0]));
            }
        });
    }

    //付款人基础资料为组织时，过滤可用的资金组织
    private void fillPayOrg() {
        // The filter is applied only when payerbasetype is bos_org at the moment the picker opens.
        BasedataEdit orgF7 = this.getControl("payerid");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object paymentbasetype = getModel().getValue("payerbasetype");
            if (!EmptyUtil.isNoEmpty(paymentbasetype)
                    || !StringUtils.equals("bos_org", paymentbasetype.toString())) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The org picker's list filter becomes enable = 1 and fisbankroll = 1, replacing it
            // through setFilter.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("fisbankroll", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    //更新核心单据类型
    private void rebuildCoreBillType(boolean ispartreceivable) {
        List<ComboItem> coreComboItem = new ArrayList<>();
        // Reads the combo items of cas_claimbill's settlecorebilltype property for partial-claim
        // receipt types, or unsettlecorebilltype otherwise, and keeps only the visible ones.
        ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_claimbill").getProperty(ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype");
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                for (ValueMapItem valueMapItem : comboItems) {
                    if (valueMapItem.isItemVisible()) {
                        ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                        coreComboItem.add(comboItem);
                    }
                }
            }
        }

        // CoreBillSettingHelper may add configured core bill types to the list before it becomes
        // the corebilltype combo's items.
        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_claimbill", false, ispartreceivable, coreComboItem);
        ComboEdit coreCbo = (ComboEdit) this.getView().getControl("corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }


    private void setEnable(boolean claimTag) {
        // Only locks the receipt type and payer fields; a false claimTag leaves them as they are
        // and never re-enables them.
        if (claimTag) {
            this.getView().setEnable(false, "recpaytype", "paymenttype", "payerid", "payer");
        }
    }


    /**
     * 设置付款人类型 可见性
     *
     * @param isPartProp     标记收款或付款类型是否允许部分认领的字段：ispartreceivable 或 ispartpayment
     */
    private void setTypeVisible(Object newValue, ComboEdit payerTypeField, String isPartProp, boolean isInit) {
        // Stays true when no receipt type is given, so rebuildCoreBillType then offers the
        // settlecorebilltype list.
        boolean ispartreceivable = true;
        List<ComboItem> comboItems = new ArrayList(5);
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

        DynamicObject receivingType = (DynamicObject) newValue;
        String paymentType = "";
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The org id is taken only from a Long or Integer parameter; any other value leaves 0 for
        // the system parameter lookup.
        Object orgObj = showParameter.getCustomParam("org");
        long orgId = 0L;
        if (orgObj instanceof Long) {
            orgId = (Long) orgObj;
        } else if (orgObj instanceof Integer) {
            orgId = ((Integer) orgObj).longValue();
        }
        boolean selectAllType = SystemParameterHelper.getParameterBoolean(orgId, "selectallpayertype");
        if (!CasHelper.isEmpty(receivingType)) {

            boolean isPart = receivingType.getBoolean(isPartProp);
            // Partial-claim receipt types show settleorg and the picker-style corebillno and hide
            // corebillnoinput; other receipt types do the opposite.
            if (isPart) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"corebillnoinput"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"settleorg", "corebillno"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"corebillnoinput"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleorg", "corebillno"});
            }
            // Agent-receiving receipt types always show the settlement organisation, even when
            // they are not partial.
            if (RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingType.getString("biztype"))) {
                getView().setVisible(true, new String[]{"settleorg"});
            }
            // A partial receipt type without selectallpayertype offers customer, supplier and
            // employee and defaults to CUSTOMER. Every other case offers all five types and
            // defaults to OTHER.
            if (isPart && !selectAllType) {
                comboItems.add(customerCI);
                comboItems.add(supplierCI);
                comboItems.add(employeeCI);
                payerTypeField.setComboItems(comboItems);
                paymentType = ClaimPaymentTypeEnum.CUSTOMER.getValue();
            } else {
                comboItems.add(customerCI);
                comboItems.add(supplierCI);
                comboItems.add(employeeCI);
                comboItems.add(companyCI);
                comboItems.add(otherCI);
                payerTypeField.setComboItems(comboItems);
                paymentType = ClaimPaymentTypeEnum.OTHER.getValue();
            }
            ispartreceivable = isPart;
        } else {
            // With no receipt type the option list stays empty and paymentType stays "".
            this.getView().setVisible(Boolean.FALSE, new String[]{"corebillnoinput"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"corebillno"});
        }

        boolean needInitPaymentType = Boolean.FALSE;
        if (selectAllType) {
            needInitPaymentType = Boolean.FALSE;
        } else {
            String oldPaymentType = (String) this.getModel().getValue("paymenttype");
            // A reset is needed when the current payment type is not among the offered items. For
            // example, a partial receipt type replacing a non-partial one turns a current "other"
            // into CUSTOMER. With no receipt type the empty list never matches.
            boolean isMatch = comboItems.stream().anyMatch(o -> o.getValue().equals(oldPaymentType));

            if (!isMatch) {
                needInitPaymentType = Boolean.TRUE;
            }
        }

        // Inside beginInit/endInit payerid and payerbasetype change without firing events.
        // paymenttype is set after endInit so its own change handler runs, and updateView
        // refreshes the two fields set quietly.
        if (needInitPaymentType && !isInit) {
            this.getModel().beginInit();
            this.getModel().setValue("payerid", "");
            this.getModel().setValue("payerbasetype", StringUtils.equals("other", paymentType) ? "" : paymentType);
            this.getModel().endInit();
            this.getModel().setValue("paymenttype", paymentType);
            this.getView().updateView("payerid");
            this.getView().updateView("payerbasetype");
        }
        // The core bill type options are rebuilt on every call, during initialisation too, from
        // the partial flag worked out above.
        this.rebuildCoreBillType(ispartreceivable);
    }

    //点核心单据类型弹出列表F7
    private void showCoreBillF7() {
        // Opens the single-select core bill list for the chosen type with filters specific to that
        // type; it is called only after click() has checked the type and the batch account
        // conditions.
        String corebilltype = (String) this.getModel().getValue("corebilltype");
        //是否部分认领
        DynamicObject recPayType = (DynamicObject) getModel().getValue("recpaytype");
        boolean isPartReceivable = false;
        if (recPayType != null) {
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        // The fixed enum types plus every configured core bill number require a settlement
        // organisation; the payment bill requires it only for partial-claim receipt types.
        Set<String> billList = Stream.of(new String[]{
                        ClaimCoreBillTypeEnum.FINARBILL.getValue(),
                        ClaimCoreBillTypeEnum.SALORDER.getValue(),
                        ClaimCoreBillTypeEnum.GLREIMBILL.getValue(),
                        ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue()})
                .collect(Collectors.toSet());
        DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", false, isPartReceivable);
        Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);
        billList.addAll(coreNumbers);
        if (EmptyUtil.isEmpty(settleorg) && (
                billList.contains(corebilltype)
                        ||
                        (
                                isPartReceivable
                                        && StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())
                        )

        )) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
            return;
        }

        String showFormId = corebilltype;
        boolean isMainTenant = BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant());
        Long orgId = settleorg == null ? 0L : settleorg.getLong("id");
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(orgId);
        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // The matching setting is cached so closedCallBack knows to read the return as
            // configured rows, and its formid replaces the list form. Without a setting the cache
            // entry is removed so a stale one cannot change how the next return is read.
            this.getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            showFormId = coreBillSetting.getString("formid");
        } else {
            this.getPageCache().remove("CORE_BILL_SETTING");
        }
        // The list parameters come from XnyosClaimHandleEditUtils with the multi-tenant flag
        // derived from the settlement organisation.
        ListShowParameter lsp = XnyosClaimHandleEditUtils.createListShowParam(this, isMultiTenant, showFormId, orgId, true);
        ListFilterParameter lfp = new ListFilterParameter();
        // Receivable bills are limited to unsettled or partly settled ones of the settlement
        // organisation.
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.FINARBILL.getValue())) {
            lfp.getQFilters().add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
            lfp.getQFilters().add(new QFilter("org", "=", settleorg.getPkValue()));
        }

        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            Object payerType = this.getModel().getValue("paymenttype");
            // Sales orders need a concrete payer type; for "other" or none, the filter "1 != 1"
            // leaves the list empty.
            if ("other".equals(payerType) || EmptyUtil.isEmpty(payerType)) {
                lfp.getQFilters().add(QFilter.of("1 != 1"));
            } else {
                // The boolean ar parameter read for the org picks the pay mode filter: true allows
                // only CREDIT, false allows CREDIT or CASH.
                String appId = AppMetadataCache.getAppInfo("ar").getId();
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Object o = SystemParamServiceHelper.getAppParameter(appId, "10", org.getLong("id"), "ar_011");
                boolean isAutoCreateBill = ((Boolean) o).booleanValue();
                if (isAutoCreateBill) {
                    lfp.getQFilters().add(new QFilter("paymode", "=", "CREDIT"));
                } else {
                    lfp.getQFilters().add(new QFilter("paymode", "in", new String[]{"CREDIT", "CASH"}));
                }
                DynamicObject payerDyn = (DynamicObject) this.getModel().getValue("payerid");
                // Outside the main tenant settlement org and customer are matched by id, inside it
                // by number; a missing payer becomes 0 or an empty number rather than null.
                if (!isMainTenant) {
                    lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
                    lfp.getQFilters().add(new QFilter("customer", "=", payerDyn == null ? Long.valueOf(0L) : payerDyn.getPkValue()));
                } else {
                    lfp.getQFilters().add(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
                    lfp.getQFilters().add(new QFilter("customer.number", "=", payerDyn == null ? "" : payerDyn.getString("number")));
                }
                // Orders already fully received and kit parent or child product lines are
                // excluded.
                lfp.getQFilters().add(QFilter.of(" receiptamount < totalallamount "));
                lfp.getQFilters().add(new QFilter("billentry.producttype", "!=", "kitchild"));
                lfp.getQFilters().add(new QFilter("billentry.producttype", "!=", "kitparent"));
            }
        }
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue()) || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            lfp.getQFilters().add(new QFilter("accountingorg", "=", settleorg.getPkValue()));
            if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
                lfp.getQFilters().add(new QFilter("castorecamount", ">=", 0));
            }
        }

        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            Object payerType = this.getModel().getValue("paymenttype");
            // Sales contracts follow the sales order rules for payer type and
            // organisation/customer matching, then add their own status and received-amount
            // filters.
            if ("other".equals(payerType) || EmptyUtil.isEmpty(payerType)) {
                lfp.getQFilters().add(QFilter.of("1 != 1"));
            } else {
                DynamicObject payerDyn = (DynamicObject) this.getModel().getValue("payerid");
                if (!isMainTenant) {
                    lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
                    lfp.getQFilters().add(new QFilter("customer", "=", payerDyn == null ? Long.valueOf(0L) : payerDyn.getPkValue()));
                } else {
                    lfp.getQFilters().add(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
                    lfp.getQFilters().add(new QFilter("customer.number", "=", payerDyn == null ? "" : payerDyn.getString("number")));
                }
                lfp.getQFilters().add(new QFilter("validstatus", "<>", "A"));
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                lfp.getQFilters().add(QFilter.of(" receiptallamount < totalallamount "));
            }
        }

        // Reimbursement types require status D and repayment bills status E. Agent pay bills get
        // their own filters. Every other type requires status C, except MSCON_PERFORMPLANIN and
        // configured types, which get no status filter here.
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue()) || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            lfp.getQFilters().add(new QFilter("billstatus", "=", "D"));
        } else if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
            lfp.getQFilters().add(new QFilter("billstatus", "=", "E"));
        } else if (ClaimCoreBillTypeEnum.CAS_AGENT_PAY_BILL.getValue().equals(corebilltype)) {  // 代发单
            // Agent pay bills are listed by entry through a dedicated list plugin. In batch mode
            // they are refused when the rows mix currencies or more than one bank account was
            // selected.
            lsp.setCustomParam("isEntryMain", Boolean.TRUE);
            lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Boolean isBatchEdit = (Boolean) showParameter.getCustomParam("isbatchedit");
            String tradeTimeStr = (String) showParameter.getCustomParam("tradetime");
            if (isBatchEdit) {
                JSONArray accountSet = (JSONArray) showParameter.getCustomParam("accountbank");
                List<Object> acctIds = accountSet.stream().collect(Collectors.toList());
                Boolean isMulCurrency = (Boolean) showParameter.getCustomParam("ismulcurrency");
                if (isMulCurrency || acctIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("勾选批量编辑数据的银行账号或币种不一致，不能选择代发单。", "BatchClaimPlugin_6", "fi-cas-formplugin", new Object[0]), 5000);
                    return;
                }
            }

            // The bill's payer account must be this dialog's bank account, and its currency must
            // match.
            lfp.getQFilters().add(new QFilter("payeracctbank", "=", this.getPk("accountbank")));
            lfp.getQFilters().add(new QFilter("currency", "=", this.getPk("currency")));
            // tradetime is parsed as yyyy-MM-dd, and bizdate is limited to before a point derived
            // from the following day, so bills from the trade day itself stay selectable.
            if (EmptyUtil.isNotEmpty(tradeTimeStr)) {
                Date tradeTime = DateUtils.stringToDate(tradeTimeStr, "yyyy-MM-dd");
                Date nextDay = DateUtils.getNextDay(tradeTime, 1);
                Date nextDayZero = DateUtils.getDataFormat(nextDay, true);
                lfp.getQFilters().add(new QFilter("bizdate", "<", nextDayZero));
            }

            lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
            lfp.getQFilters().add(new QFilter("entry.e_isrefund", "=", "0"));
            lfp.getQFilters().add(new QFilter("entry.e_issuccess", "=", "1"));
            lfp.getQFilters().add(new QFilter("entry.e_isrepaid", "=", "0"));

        } else if (!ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(corebilltype) && !coreNumbers.contains(corebilltype)) {
            lfp.getQFilters().add(new QFilter("billstatus", "=", "C"));
        }

        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // Configured types pass the helper's F7 parameters, marked with IS_BATCH_OP, to the
            // list form.
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(), true);
            showParams.put("IS_BATCH_OP", "true");
            lsp.setCustomParams(showParams);
        }

        CoreBillSettingHelper.setCoreBillSelectEntity(corebilltype, lfp);
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        lsp.setMultiSelect(false);
        // The close callback is built with action id corebillno, which closedCallBack accepts;
        // multi-select is off, so at most one row comes back.
        CloseCallBack closeCallBack = XnyosClaimHandleEditUtils.createCloseCallBack(this, corebilltype, isMultiTenant, lsp, "corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    //收款单作为核心单据时的附加条件：付款类型允许部分认领、币种、单据状态、结算组织
    private List<QFilter> getRecTypePayBillFilter(Object currencyId, DynamicObject settleorg) {

        // Used only by the corebillno existence check, for receiving business types with a
        // partial-claim receipt type and a payment bill core type. The bill's payment type must
        // allow partial payment, with matching currency and settlement organisation and status D.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("paymenttype.ispartpayment", "=", "1"));
        qFilters.add(new QFilter("dpcurrency", "=", currencyId));
        qFilters.add(new QFilter("billstatus", "=", "D"));
        qFilters.add(new QFilter("entry.settleorg", "=", settleorg.getPkValue()));

        return qFilters;

    }

}
