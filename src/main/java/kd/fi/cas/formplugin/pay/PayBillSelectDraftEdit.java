/*
 * Lets the user pick drafts for one or more pay bills whose ids arrive in the "payBillId" custom
 * parameter, as a single value or a JSON array. afterCreateNewData sums the bills' actpayamt into
 * caspayamounttotal. It also caches the payer bank account ids and the first bill's settlement
 * type in the page cache. registerListener installs a filter on the draftbill F7 built from the
 * first pay bill. That filter reads the cached account ids only when the list opens.
 * propertyChanged keeps the three draft totals in step with the selection. confirmop is gated by
 * draftValidate, and on success afterDoOperation hands the ids back to the parent and closes.
 */
package kd.fi.cas.formplugin.pay;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单选择票据界面插件
 */
public class PayBillSelectDraftEdit extends AbstractFormPlugin {

    /**
     * Only draftIsQuoteCas writes to this logger, when its query or loop fails.
     */
    private static Log logger = LogFactory.getLog(PayBillSelectDraftEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is attached during registration, so every later draft selection is
        // filtered by initDraftBillF7.
        super.registerListener(e);
        this.initDraftBillF7();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only confirmop is checked here.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirmop".equals(operateKey)) {
            if (!draftValidate()) {
                // Cancelling here stops the operation, so afterDoOperation never sees a successful
                // confirmop and the form stays open.
                args.setCancel(true);
            }
        }
    }

    /**
     * 确认成功后将付款单ID和所选票据ID返回父页面
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Runs only after draftValidate passed and the operation reported success.
        if ("confirmop".equals(operateKey) && e.getOperationResult().isSuccess()) {
            DynamicObjectCollection draftBillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The raw custom parameter goes back unchanged, so the parent gets either a single id
            // or the JSON array it sent.
            Object payBillId = formShowParameter.getCustomParam("payBillId");
            // Each row of the multi-basedata field holds the draft under fbasedataid, and the ids
            // keep the row order.
            List<Object> draftBillIdList = draftBillColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
            Map<String, Object> returnData = new HashMap(16);
            returnData.put("paybillid",payBillId);
            returnData.put("draftBillIdList",draftBillIdList);
            this.getView().returnDataToParent(returnData);
            // Closing right after returnDataToParent ends the dialog once the parent has the
            // result.
            this.getView().close();
        }
    }

    /**
     * 票据校验
     * @return
     */
    private boolean draftValidate() {
        // Runs the checks in a fixed order and stops at the first failure, showing its message and
        // returning false. The order is: receivable link missing, mixed draft types, amount
        // mismatch, receivable drafts already used by other pay bills, then batch with several
        // drafts.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Set<Long> payBillIdSet = new HashSet(16);
        Object payBillId = formShowParameter.getCustomParam("payBillId");
        // A batch pass sends a JSON array and one bill sends a scalar. Every element is parsed
        // through toString, so a non-numeric id throws NumberFormatException, and the set drops
        // duplicate ids.
        if (payBillId instanceof JSONArray) {
            JSONArray payBillIdJsonArr = (JSONArray) payBillId;
            if (null != payBillIdJsonArr){
                for (Object item:payBillIdJsonArr){
                    payBillIdSet.add(Long.parseLong(item.toString()));
                }
            }
        } else {
            // A missing payBillId parameter makes this line throw, so the form needs the
            // parameter.
            payBillIdSet.add(Long.parseLong(payBillId.toString()));
        }
        // This total was written by afterCreateNewData from the pay bills' actpayamt.
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("caspayamounttotal"); //取单据上合计金额
        //票据
        DynamicObjectCollection draftBillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");
        List<Object> draftBillIdList = draftBillColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        // Loads the full draft objects through the cdm_payandrecdraft_f7 type, so draftbilltype,
        // availableamount, rptype and id can all be read below.
        DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(
                draftBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
        //需要有关联应收单，然而没有关联应收单的票据
        String needPreRecButNotRecMsg = DraftHelper.getNeedPreRecButNotRec(draftDataArr);
        // A non-empty message from DraftHelper blocks confirmation before any amount check runs.
        if(EmptyUtil.isNoEmpty(needPreRecButNotRecMsg)){
            this.getView().showTipNotification(needPreRecButNotRecMsg);
            return false;
        }
        //票据的可用金额合计
        BigDecimal billAmount = BigDecimal.ZERO;
        // Despite its name, this set gathers draft bill type ids, one per distinct type.
        Set<Long> draftIdSet = new HashSet(16);
        for (DynamicObject draftDy : draftDataArr) {
            // For example, drafts of types 1, 1 and 2 leave two entries, and the check below
            // rejects them.
            draftIdSet.add(draftDy.getDynamicObject("draftbilltype").getLong("id"));
            BigDecimal availableamount = draftDy.getBigDecimal("availableamount");
            // For example, available amounts 300 and 700 add up to 1000.
            billAmount = billAmount.add(availableamount);
        }
        if (draftIdSet.size() > 1) {
            String msg = ResManager.loadKDString("选择的结算号票据类型不一致，请重新选择。", "RecBillSelectDraftEdit_0_4", "fi-cas-formplugin",
                    new Object[]{});
            this.getView().showTipNotification(msg);
            return false;
        }
        //票据的可用金额合计与主表金额一致性检验
        if (payAmount.compareTo(billAmount) != 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("票据“票面合计金额”必须与付款处理合计金额相等。", "PayBillSelectDraftEdit_0", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        // Only receivable drafts (rptype receivebill) are checked for links to other pay bills,
        // and payable drafts skip this check.
        Set<Long> receivebillIdSet = Arrays.stream(draftDataArr).filter(draft -> "receivebill".equals(draft.getString("rptype"))).map(draft -> draft.getLong("id")).collect(Collectors.toSet());
        Set<String> hasRelatedSet = this.draftIsQuoteCas(receivebillIdSet,payBillIdSet);
        if (null != hasRelatedSet && hasRelatedSet.size() > 0) {
            // Set.toString renders the offending draft numbers in brackets, for example [A, B].
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("所选票据“%s”已关联了付款单。", "PayBillSelectDraftEdit_0_1", "fi-cas-formplugin", new Object[0]),
                    hasRelatedSet.toString()));
            return false;
        }
        //付款单据和票据数量关系，批量明细只能选一个结算号
        int payBillCount = payBillIdSet.size();
        // A batch of several pay bills may take only one draft. For example, 2 bills with 2 drafts
        // are rejected, 2 bills with 1 draft pass, and 1 bill with 5 drafts passes.
        if (payBillCount > 1 && draftBillIdList.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("付款单批量付款选票不支持多选票据。", "PayBillSelectDraftEdit_0_2", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 查询已被其他付款单关联的票据号
     *
     * @param draftIds
     * @param payBillIdSet
     * @return
     */
    private Set<String> draftIsQuoteCas(Set<Long> draftIds,Set<Long> payBillIdSet) {
        // Returns the draftbillno of each draft in draftIds that appears on a cas_paybill outside
        // payBillIdSet. An empty or null draftIds returns an empty set without querying.
        Set<String> draftbillnoSet = new HashSet<>();
        try {
            if (null == draftIds || draftIds.size() == 0) {
                return draftbillnoSet;
            }
            QFilter billIdFilter = new QFilter("draftbill.fbasedataid", "in", draftIds);
            // Leaving out the pay bills being processed keeps their own current drafts from being
            // reported as taken.
            QFilter payIdFilter = new QFilter("id","not in",payBillIdSet);
            DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill.fbasedataid,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.draftbilllogid",
                    new QFilter[]{payIdFilter,billIdFilter});
            if (null != payObjs && payObjs.length > 0){
                for(DynamicObject payObj:payObjs){
                    DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
                    DynamicObjectCollection cas_draftinfoColl = payObj.getDynamicObjectCollection("cas_draftinfo");
                    // If a pay bill has no cas_draftinfo rows, its draftbill field decides.
                    // Otherwise only the info rows decide, and the draftbill field is ignored.
                    if (EmptyUtil.isEmpty(cas_draftinfoColl)){
                        //无票据信息分录时按票据字段判断
                        for(DynamicObject draftbill:draftbillColl){
                            DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                            // Rows with no draft and drafts outside draftIds are skipped.
                            if (fbasedataid != null && draftIds.contains(fbasedataid.getLong("id"))){
                                String draftbillno = fbasedataid.getString("draftbillno");
                                draftbillnoSet.add(draftbillno);
                            }
                        }
                    }else {
                        // An info row counts only when its draftbillinfo is one of draftIds and
                        // its draftbilllogid is empty. Rows that carry a log id never flag a
                        // draft.
                        Set<String> draftBillSet = cas_draftinfoColl.stream().filter(info -> EmptyUtil.isNoEmpty(info.getDynamicObject("draftbillinfo")) && draftIds.contains(info.getDynamicObject("draftbillinfo").getLong("id"))
                                && EmptyUtil.isEmpty(Long.valueOf(info.getLong("draftbilllogid")))
                        ).map(info -> info.getDynamicObject("draftbillinfo").getString("draftbillno")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(draftBillSet)){
                            draftbillnoSet.addAll(draftBillSet);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception is logged and the numbers gathered so far are returned. An empty
            // result lets draftValidate pass this check.
            logger.error("draftIsQuoteCas has error:" , e);
        }
        return draftbillnoSet;
    }

    private void initDraftBillF7() {
        // The total is read once when the listener is registered and is captured by the lambda
        // below, not re-read on each F7 open.
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("caspayamounttotal");
        //解析付款单ID
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Set<Long> payBillIdSet = new HashSet(16);
        Object payBillId = formShowParameter.getCustomParam("payBillId");
        if (payBillId instanceof JSONArray) {
            JSONArray payBillIdJsonArr = (JSONArray) payBillId;
            if (null != payBillIdJsonArr){
                for (Object item:payBillIdJsonArr){
                    payBillIdSet.add(Long.parseLong(item.toString()));
                }
            }
        } else {
            payBillIdSet.add(Long.parseLong(payBillId.toString()));
        }
        //加载付款单
        DynamicObject[] payBillDatas = BusinessDataServiceHelper.load(payBillIdSet.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("cas_paybill"));
        //付款单数据 多选默认为第一条付款单数据
        DynamicObject payBillData = payBillDatas[0];
        DynamicObject org = (DynamicObject) payBillData.get("org");
        Object payeeType = payBillData.get("payeetype");
        Object payeeName = payBillData.get("payeename");

        BasedataEdit draftBillEdit = getControl("draftbill");
        String settlementType = this.getPageCache().get("settlementtype");
        // The settlement type comes from the page cache key that afterCreateNewData fills.
        DraftHelper.addCheckPromissoryEvent(draftBillEdit, settlementType);
        // Builds the list filter as receivable drafts OR already-selected drafts OR payable
        // drafts, each with its own conditions.
        draftBillEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject currency = (DynamicObject) payBillData.get("currency");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Audited endorse trade bills of the same company and payee provide the candidate
            // receivable draft ids.
            QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            billHandleFilter.and(new QFilter("payeetypetext", "=", payeeType));
            billHandleFilter.and(new QFilter("beendorsortext", "=", payeeName));
            billHandleFilter.and(new QFilter("tradetype", "=", "endorse"));
            billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_drafttradebill",
                    "billno,id,entrys,entrys.draftbill", new QFilter[]{billHandleFilter});
            //背书转让记录中实际可用的票据id
            Set<Long> realNeedQueryDraftIdSet = DraftHelper.getCorrectEndorseTRadeDraftId(billHandleDataArr);
            QFilter qFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            //收款用应收票据
            qFilter.and(new QFilter("rptype", "=", "receivebill"));
            //过滤可用金额
            if (EmptyUtil.isNoEmpty(payAmount) && BigDecimal.ZERO.compareTo(payAmount) < 0) {
                qFilter.and(new QFilter("availableamount", "<=", payAmount));
            }
            qFilter.and(new QFilter("currency", "=", currency.getPkValue()));
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            qFilter.and(new QFilter("draftbillstatus", "=", "endorsed"));
            qFilter.and(new QFilter("istransfer", "=", "1"));
            Set<Long> hasCasRecIdSet = DraftHelper.getReleatedCasPayBill(qFilter, "cdm_receivablebill");
            if (EmptyUtil.isNoEmpty(hasCasRecIdSet)) {
                // Ids that DraftHelper.getReleatedCasPayBill returns for the receivable filter are
                // dropped from the endorse candidates before they restrict the list.
                realNeedQueryDraftIdSet.removeAll(hasCasRecIdSet);
            }
            qFilter.and(new QFilter("id", "in", realNeedQueryDraftIdSet));
            Object settleType = payBillData.get("settletype");
            if (settleType != null) {
                DynamicObject settleTypeObj = (DynamicObject) settleType;
                // When the pay bill has a settlement type, only draft types that DraftHelper maps
                // to it are listed.
                List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
                qFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            }
            //记录已选的票据id
            List<Long> ids = new ArrayList<>();
            //票据池为空或为0的票据
            QFilter nullFilter = QFilter.isNull("billpool");
            // Only drafts with no bill pool, where billpool is 0 or null, qualify.
            qFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
            //取当前已选票据的id
            Object draftBillColl = this.getModel().getValue("draftbill");
            if (null != draftBillColl ) {
                DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                for (DynamicObject coll : colls) {
                    // Each selected row is cast straight to its fbasedataid object, so a row with
                    // no draft would fail here.
                    ids.add(((DynamicObject) coll.get("fbasedataid")).getLong("id"));
                }
            }
            if (ids.size() > 0) {
                //包含已选的票据id
                qFilter.or(new QFilter("id", "in", ids));
            }
            QFilter payFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            // Payable drafts from sources cas or ifm are never offered, and neither are drafts
            // whose available amount is zero.
            payFilter.and(new QFilter("source", "not in", new String[]{"cas", "ifm"}));
            payFilter.and(new QFilter("rptype", "=", "paybill"));
            //票据可用金额大于0才查出来
            payFilter.and(new QFilter("availableamount", ">", 0));

            //过滤可用金额
            if (EmptyUtil.isNoEmpty(payAmount) && BigDecimal.ZERO.compareTo(payAmount) < 0) {
                payFilter.and(new QFilter("availableamount", "<=", payAmount));
            }
            // The currency must match the first pay bill's currency, compared by id.
            payFilter.and(new QFilter("currency", "=", currency.get("id")));
            payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            //收票方与付款单收款人一致
            payFilter.and(new QFilter("payeetype", "=", payeeType));
            // A payee of type other matches on receiver name against payeename. Any other payee
            // type matches the receiver against the pay bill's payee object.
            payFilter.and(new QFilter("payeetype", "=", "other").and(new QFilter("receivername", "=", payeeName))
                    .or(new QFilter("payeetype", "!=", "other").and(new QFilter("receiver", "=", payBillData.get("payee")))));
            if (settleType != null) {
                DynamicObject settleTypeObj = (DynamicObject) settleType;
                List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
                payFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
                // Promissory settlement marks the list with source=pay and limits drawer accounts
                // to the cached payer accounts. It also admits the statuses registered and
                // payoffed. Every other case allows only registered.
                if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeObj.getString("settlementtype"))) {
                    showParameter.setCustomParam("source", "pay");
                    String payeracctbankIdsStr = this.getPageCache().get("payeracctbankIds");
                    if (EmptyUtil.isNoEmpty(payeracctbankIdsStr)) {
                        // The cache holds a JSON array string, for example [11,12], and a blank or
                        // empty list adds no account limit.
                        List<Long> payeracctbankIds = JSONArray.parseArray(payeracctbankIdsStr, Long.class);
                        if (EmptyUtil.isNoEmpty(payeracctbankIds)) {
                            payFilter.and("draweraccount.id", "in", payeracctbankIds);
                        }
                    }
                    payFilter.and(new QFilter("draftbillstatus", "in", Arrays.asList("registered", "payoffed")));
                } else {
                    payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
                }
            } else {
                payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
            }
            //排除已关联付款单的票据
            Set<Long> hasNoReleatedCasPayIdSet = DraftHelper.getReleatedCasPayBill(payFilter, "cdm_payablebill");
            if (EmptyUtil.isNoEmpty(hasNoReleatedCasPayIdSet)) {
                // Payable draft ids that DraftHelper reports for the payable filter are removed
                // from the list.
                payFilter.and(new QFilter("id", "not in", hasNoReleatedCasPayIdSet));
            }
            // Joins the payable part to the receivable and selected parts as one more alternative.
            qFilter.or(payFilter);
            //单张付款单时允许多选
            boolean isSinglePay = payBillIdSet.size() == 1;
            // Multi-select is on only for a single pay bill, which matches the one-draft rule for
            // batches in draftValidate.
            showParameter.setMultiSelect(isSinglePay);
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Re-parses payBillId the same way as draftValidate and initDraftBillF7. A scalar that is
        // not a number throws.
        super.afterCreateNewData(e);
        //解析付款单ID
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Set<Long> payBillIdSet = new HashSet(16);
        Object payBillId = formShowParameter.getCustomParam("payBillId");

        if (payBillId instanceof JSONArray) {
            JSONArray payBillIdJsonArr = (JSONArray) payBillId;
            if (null != payBillIdJsonArr){
                for (Object item:payBillIdJsonArr){
                    payBillIdSet.add(Long.parseLong(item.toString()));
                }
            }
        } else {
            payBillIdSet.add(Long.parseLong(payBillId.toString()));
        }
        //加载付款单
        DynamicObjectCollection casPayBills = QueryServiceHelper.query("cas_paybill","id,actpayamt,payeracctbank.id,settletype.settlementtype", new QFilter[]{new QFilter("id", "in", payBillIdSet)});
        //付款单合计金额
        BigDecimal casTotalAmount = casPayBills.stream().map(payBill -> payBill.getBigDecimal("actpayamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        this.getModel().setValue("caspayamounttotal", casTotalAmount);
        this.getModel().setValue("textfield", ResManager.loadKDString("付款处理合计金额：", "PayBillSelectDraftEdit_1", "fi-cas-formplugin", new Object[]{}));
        this.getModel().setValue("textfield1", ResManager.loadKDString("应收票据合计金额：", "PayBillSelectDraftEdit_2", "fi-cas-formplugin", new Object[]{}));
        this.getModel().setValue("textfield11", ResManager.loadKDString("应付票据合计金额：", "PayBillSelectDraftEdit_3", "fi-cas-formplugin", new Object[]{}));
        this.getModel().setValue("textfield111", ResManager.loadKDString("票面合计金额：", "PayBillSelectDraftEdit_4", "fi-cas-formplugin", new Object[]{}));
        //保存付款单的付款银行账号id
        Set<Long> accountIds = casPayBills.stream().map(payBill -> payBill.getLong("payeracctbank.id")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        this.getPageCache().put("payeracctbankIds", JSONArray.toJSONString(accountIds));
        // The settlement type is cached only when some pay bill was found, and it is taken from
        // the first row.
        if (!casPayBills.isEmpty()) {
            this.getPageCache().put("settlementtype", casPayBills.get(0).getString("settletype.settlementtype"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to draftbill triggers recalculation, and every other property is ignored.
        switch (key) {
            //可用金额合计
            case "draftbill":
                Object draftBillColl = this.getModel().getValue("draftbill");
                if (null != draftBillColl) {
                    DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                    // Rows with no draft are skipped, and duplicate ids collapse before the query.
                    Set<Long> draftBillIdSet = colls.stream().filter(coll -> null != coll.getDynamicObject("fbasedataid"))
                            .map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    DynamicObjectCollection draftColl = QueryServiceHelper.query("cdm_draftbillf7", "id,availableamount,rptype", new QFilter[]{new QFilter("id", "in", draftBillIdSet)});

                    // Each total adds up available amounts by rptype. For example, a receivable
                    // 300 and a payable 700 give 300, 700 and a grand total of 1000. Drafts of any
                    // other rptype count in neither total.
                    BigDecimal recDraftAmountTotal = draftColl.stream().filter(draft -> "receivebill".equals(draft.getString("rptype")))
                            .map(draft -> draft.getBigDecimal("availableamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    BigDecimal payDraftAmountTotal = draftColl.stream().filter(draft -> "paybill".equals(draft.getString("rptype")))
                            .map(draft -> draft.getBigDecimal("availableamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    this.getModel().setValue("totalrecdraftamount", recDraftAmountTotal);
                    this.getModel().setValue("totalpaydraftamount", payDraftAmountTotal);
                    this.getModel().setValue("totaldraftamount", payDraftAmountTotal.add(recDraftAmountTotal));
                } else {
                    // With no draftbill value, all three totals are reset to zero.
                    this.getModel().setValue("totalrecdraftamount", BigDecimal.ZERO);
                    this.getModel().setValue("totalpaydraftamount", BigDecimal.ZERO);
                    this.getModel().setValue("totaldraftamount", BigDecimal.ZERO);
                }
                break;
            default:
                break;
        }
    }

}
