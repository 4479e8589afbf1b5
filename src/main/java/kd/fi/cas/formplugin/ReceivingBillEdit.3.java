/*
 * Form plugin for a receiving bill edit page. Button and link clicks open modal pick or edit
 * forms, each with a close callback whose action id routes the result back through closedCallBack.
 * closedCallBack then fills payer data on the header, fills entry rows from chosen core bills,
 * starts draft receiving, or draws entries from a settlement selection. Core-bill filling depends
 * on shared state: the page cache key CORE_BILL_SETTING decides which fill path runs, and the
 * custom parameter isSelectCoreBillNo is "true" only while srcDealClosedCallBack is writing rows.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * The page reacts to clicks through click and to child-form results through closedCallBack. Its
 * state lives in the data model, the page cache and the form show parameter, not in fields.
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {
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

}
