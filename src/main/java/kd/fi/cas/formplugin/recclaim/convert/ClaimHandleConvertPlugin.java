/*
 * Fills in claim bills produced by a conversion from source bills, running once after field
 * mapping. It batch-loads the source bills (id and rulesname), the related notice bills keyed by
 * claimno, and the enabled rec/pay rules whose entry names match any source rulesname. Each target
 * bill then gets its settlement organization, its rule-driven type and fund flow item, and its
 * matched payer or payee. It is also marked as a claim or an appeal from the "appeal" option and
 * the notice status. The helper queries run before the per-bill loop so each bill only does map
 * lookups against the preloaded data.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.param.RecPayRuleParam;
import kd.fi.cas.util.EmptyUtil;

/**
 * 认领处理插件
 */
public class ClaimHandleConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Runs per conversion batch; every target bill of the target main entity gets its defaults set
     * here, and later steps may overwrite earlier ones, so the order of the blocks matters.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        OperateOption option = this.getOption();
        // The appeal flag is on only when the option variable "appeal" is exactly "1"; a missing
        // variable defaults to "0", so plain conversions are treated as claims unless the notice
        // status says otherwise.
        boolean isAppeal = StringUtils.equals(option.getVariableValue("appeal", "0"), "1");

        String targetEntityNumber = this.getTgtMainType().getName();
        // All four preload maps below are built from this one array, so the loop sees exactly the
        // bills the maps were filled from.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // 选中的源单记录集合
        Map<Long, DynamicObject> sourceBillMap = getSourceBills(e, billDataEntitys);
        // 已生成目标单记录集合
        Map<Long, DynamicObject> targetBillMap = getTargetBills(billDataEntitys);
        // 对应要处理的通知单记录集合,用单据编号处理
        Map<Object, DynamicObject> claimNoticeBillMap = getClaimNoticeBills(targetBillMap);
        // 查询出来的收付款规则
        List<DynamicObject> ruleCollect = getRecPayRules(sourceBillMap);

        /**
         * 到账 转 认领处理
         * 认领单属性赋值
         */
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 获取源单id主键信息；
            List<DynamicObject> srcRows =
                (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first ConvertSource row is used, so each target bill is tied to a single
            // source bill; its id is read through the mapped "id" field property and then looked
            // up in sourceBillMap.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            // 源单
            DynamicObject sourceBill = sourceBillMap.get(pkValue);
            // 认领单
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // Builds a detached row of the receipt entry type; it is added to the bill only when
            // entryentity is empty, otherwise only its values are copied onto the first existing
            // row.
            EntryProp prop =
                (EntryProp) EntityMetadataCache.getDataEntityType(targetBill.getDataEntityType().getName()).findProperty("entryentity");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            DynamicObject entryObject = new DynamicObject(dt);
            // setSettleValue returns the bill org if it is an accounting org, else the bank
            // account's opening org if that one is, else null; it queries again on each call, so
            // it runs twice per bill here.
            entryObject.set("e_settleorg", setSettleValue(targetBill));

            // Same pattern as the receipt row, for the payment entry "payentity" and its own
            // settle org field.
            EntryProp payProp =
                (EntryProp) EntityMetadataCache.getDataEntityType(targetBill.getDataEntityType().getName()).findProperty("payentity");
            DynamicObjectType payDt = payProp.getDynamicCollectionItemPropertyType();
            DynamicObject patEntryObject = new DynamicObject(payDt);
            patEntryObject.set("e_paysettleorg", setSettleValue(targetBill));

            // 业务类型：收款对应rec，付款对应pay
            String businessType = targetBill.getString("businesstype");
            // The pay branch is chosen by comparing with BusinessTypeEnum.PAY, while the
            // return-ticket case is recognised by the literal "recticket".
            boolean isPay = StringUtils.equals(BusinessTypeEnum.PAY.getValue(), businessType);
            // 收转认领/付转认领，规则名称一样，根据key取值不一样
            String rulesname = sourceBill.getString("rulesname");
            // Maps the business type to the rule's biztype and handle scheme: "recticket" gives
            // (recticket, ticket), the PAY value gives (pay, pay), and any other value falls back
            // to (rec, recv); these pairs must match the values queried in getRecPayRules.
            String biztype = "rec";
            String handlescheme = "recv";
            if (StringUtils.equals("recticket", businessType)) {
                // 退票类型
                biztype = "recticket";
                handlescheme = "ticket";
            } else if (isPay) {
                biztype = "pay";
                handlescheme = "pay";
            }

            // The param starts as unmatched; isMatch becomes true only when a rule entry is found
            // below, and it is then handed to RecClaimHelper for payer or payee matching.
            RecPayRuleParam recPayRuleParam = new RecPayRuleParam();
            recPayRuleParam.setBusinessType(businessType);
            recPayRuleParam.setOrg(targetBill.getDynamicObject("org").getLong("id"));
            recPayRuleParam.setName(targetBill.get("oppunit"));

            recPayRuleParam.setOppBankNumber(targetBill.get("oppbanknumber"));
            recPayRuleParam.setIsMatch(false);

            // 收款单如果带出了规则名称根据规则取值
            if (!EmptyUtil.isEmpty(rulesname)) {
                Map<String, Object> recpayrule =
                    getRecPayRule(ruleCollect, targetBill.getDynamicObject("org").getLong("id"), biztype, handlescheme,
                        rulesname);
                // getRecPayRule returns an empty map, never null, when nothing fits the org,
                // biztype, scheme and name.
                if (EmptyUtil.isNoEmpty(recpayrule)) {
                    // 付款单取值付款类型，收款单取值收款类型
                    if (isPay) {
                        // The rule stores the payment type as a Long id; it is loaded as
                        // cas_paymentbilltype and written both to the header and to every existing
                        // payentity row.
                        if (EmptyUtil.isNoEmpty(recpayrule.get("e_paymenttype"))) {
                            DynamicObject recpaytype =
                                BusinessDataServiceHelper.loadSingleFromCache(recpayrule.get("e_paymenttype"),
                                    EntityMetadataCache.getDataEntityType("cas_paymentbilltype"));
                            targetBill.set("paytype", recpaytype);
                            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("payentity");
                            for (DynamicObject entry : entries) {
                                entry.set("e_paymenttype", recpaytype);
                            }
                        }
                        recPayRuleParam.setPayeeType(recpayrule.get("e_payeetype"));
                        recPayRuleParam.setPayee(recpayrule.get("e_recer"));
                    } else {
                        // Receipt side mirrors the payment side: the receiving type id is loaded
                        // as cas_receivingbilltype and set on the header and on every entryentity
                        // row.
                        if (EmptyUtil.isNoEmpty(recpayrule.get("e_receivingtype"))) {
                            DynamicObject recpaytype =
                                BusinessDataServiceHelper.loadSingleFromCache(recpayrule.get("e_receivingtype"),
                                    EntityMetadataCache.getDataEntityType("cas_receivingbilltype"));
                            targetBill.set("recpaytype", recpaytype);
                            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entry : entries) {
                                entry.set("e_receivingtype", recpaytype);
                            }
                        }
                        recPayRuleParam.setPayerType(recpayrule.get("e_payertype"));
                        recPayRuleParam.setPayer(recpayrule.get("e_payer"));
                    }

                    // Marks the param as rule-matched and passes the rule entry's data filter tag
                    // along for the helper.
                    recPayRuleParam.setIsMatch(true);
                    recPayRuleParam.setSaveNotifiTAG((String)recpayrule.get("e_datafilter_TAG"));

                    // The fund flow item goes only onto the detached row of the matching side; it
                    // reaches the bill through the copy or add step below.
                    if (!EmptyUtil.isEmpty(recpayrule.get("e_fundflowitem"))) {
                        DynamicObject fundflowitem =
                            BusinessDataServiceHelper.loadSingleFromCache(recpayrule.get("e_fundflowitem"),
                                EntityMetadataCache.getDataEntityType("cas_fundflowitem"));
                        if (isPay) {
                            patEntryObject.set("e_payfundflowitem", fundflowitem);
                        } else {
                            entryObject.set("e_fundflowitem", fundflowitem);
                        }

                    }

                }
            }
            // 分录结算组织
            DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
            // When rows already exist, only the first row receives the settlement org, and the
            // fund flow item only when one was found, so a mapped value is not wiped by null.
            if (CasHelper.isNotEmpty(entryEntity)) {
                entryEntity.get(0).set("e_settleorg", entryObject.get("e_settleorg"));
                Object object = entryObject.get("e_fundflowitem");
                if (object != null) {
                    entryEntity.get(0).set("e_fundflowitem", object);
                }
            } else {
                // Empty entry: the prepared row is added whole, carrying settle org and any fund
                // flow item.
                entryEntity.add(entryObject);
            }
            // 付款分录结算组织
            DynamicObjectCollection payEntryEntity = targetBill.getDynamicObjectCollection("payentity");
            // Same rule for the payment entry: update the first row or add the prepared one.
            if (CasHelper.isNotEmpty(payEntryEntity)) {
                payEntryEntity.get(0).set("e_paysettleorg", patEntryObject.get("e_paysettleorg"));
                Object object = patEntryObject.get("e_payfundflowitem");
                if (object != null) {
                    payEntryEntity.get(0).set("e_payfundflowitem", object);
                }
            } else {
                payEntryEntity.add(patEntryObject);
            }
            // Matching runs whether or not a rule matched; values from the helper only overwrite
            // the bill when they are not empty.
            if (isPay) {
                // 付款单据，匹配收款方
                RecClaimHelper.matchPayeeInfo(recPayRuleParam);
                if (EmptyUtil.isNoEmpty(recPayRuleParam.getPayeeType())) {
                    targetBill.set("payeetype", recPayRuleParam.getPayeeType());
                }
                if (EmptyUtil.isNoEmpty(recPayRuleParam.getPayee())) {
                    targetBill.set("recpayee", recPayRuleParam.getPayee());
                }
                // 收款方基础资料信息
                Object recpayee = targetBill.get("recpayee");
                // 收款方类型
                String payeetype = (String)targetBill.get("payeetype");
                // A payee type other than "other" is used as the base data entity name and
                // recpayee as its id; for example payeetype set to an entity name with recpayee
                // "1001" loads that record, and its name becomes recviewpayee.
                if (EmptyUtil.isNotEmpty(payeetype) && !StringUtils.equals(payeetype, "other")) {
                    targetBill.set("recbasetype", payeetype);
                    // 取基础资料数据
                    DynamicObject baseData = getBaseData(payeetype, recpayee);
                    targetBill.set("recbasepayee", baseData);
                    Object recbasepayeeDy = targetBill.get("recbasepayee");
                    // If no base record is found, recbasepayee stays null and recviewpayee is set
                    // to null too.
                    Object payeeName = EmptyUtil.isEmpty(recbasepayeeDy) ? null : ((DynamicObject)recbasepayeeDy).getString("name");
                    targetBill.set("recviewpayee", payeeName);
                } else {
                    // For "other" or an empty type the raw recpayee value is shown as is.
                    targetBill.set("recviewpayee", recpayee);
                }
            } else {
                // 收付款单匹配 payer信息
                RecClaimHelper.matchInfo(recPayRuleParam);
                if (EmptyUtil.isNoEmpty(recPayRuleParam.getPayerType())) {
                    targetBill.set("paymenttype", recPayRuleParam.getPayerType());
                }
                if (EmptyUtil.isNoEmpty(recPayRuleParam.getPayer())) {
                    targetBill.set("recpayer", recPayRuleParam.getPayer());
                }
            }

            // 变更操作，或通知单已确认/已变更时，生成变更单
            String claimtype = ClaimTypeEnum.CLAIM.getValue();
            // Notice bills are keyed by billno, so the target bill's claimno must equal a notice
            // bill number for the status check to apply.
            DynamicObject noticeClaim = claimNoticeBillMap.get(targetBill.getString("claimno"));
            if (!EmptyUtil.isEmpty(noticeClaim)) {
                String claimstatus = noticeClaim.getString("claimstatus");
                // An appeal is produced when the option asks for one, or when the notice is
                // already in SURE or APPEAL status, even if the option flag is off.
                if (isAppeal || StringUtils.equals(claimstatus, ClaimStatusEnum.SURE.getValue())
                    || StringUtils.equals(claimstatus, ClaimStatusEnum.APPEAL.getValue())) {
                    claimtype = ClaimTypeEnum.APPEAL.getValue();
                    // 变更单日期默认当天日期
                    targetBill.set("bizdate", new Date());
                    // 是否多领变为否
                    targetBill.set("multireceivingtype", false);
                    // 收款类型置空
                    targetBill.set("recpaytype", null);
                    // 付款方类型置空
                    targetBill.set("paymenttype", null);
                    // 付款方置空
                    targetBill.set("recbasepayer", null);
                    // 重置分录，结算组织取单据组织
                    DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
                    // Clearing the entry discards the settle org, fund flow item and receiving
                    // type set earlier; the single new row gets the bill org directly as
                    // settlement org, not the setSettleValue result.
                    entries.clear();
                    DynamicObject entry = entries.addNew();
                    entry.set("e_settleorg", targetBill.get("org"));
                }
            }

            // Every bill ends with a claim type, CLAIM unless the appeal branch above changed it.
            targetBill.set("claimtype", claimtype);

        }
    }

    /**
     * 获取收付款规则
     * @param ruleCollect 规则
     * @param orgId 财务组织
     * @param bizType 业务类型
     * @param handleScheme 处理方案
     * @param ruleName 规则名称
     * @return 结果
     */
    private Map<String, Object> getRecPayRule(List<DynamicObject> ruleCollect, long orgId, String bizType,
        String handleScheme, String ruleName) {
        // Returns the first rule entry whose biztype, handle scheme and rule name all match, with
        // base data fields reduced to ids.
        Map<String, Object> map = new HashMap<>(10);
        // Rules come sorted by org_entry size descending, so org-restricted rules are tried before
        // rules without orgs; for example rule A limited to org 100 and rule B with no orgs, both
        // named R1: org 100 gets A, org 200 skips A and gets B.
        for (DynamicObject rule : ruleCollect) {
            String oBizType = rule.getString("biztype");
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryentity) {
                String eHandleScheme = entity.getString("e_handlescheme");
                String eRuleName = entity.getString("e_rulesname");
                boolean flag = StringUtils.equals(bizType, oBizType) && StringUtils.equals(handleScheme, eHandleScheme)
                    && StringUtils.equals(ruleName, eRuleName);
                if (flag) {
                    DynamicObjectCollection orgentity = rule.getDynamicObjectCollection("org_entry");
                    // 用户设置了组织，需要判断
                    if (orgentity.size() > 0) {
                        for (DynamicObject one : orgentity) {
                            long uOrg = one.getDynamicObject("u_org").getLong("id");
                            if (orgId == uOrg) {
                                map.put("ruleId", rule.getLong("id"));
                                // Reference fields are stored as Long ids or null; the caller
                                // reloads them from cache by id.
                                map.put("e_paymenttype", EmptyUtil.isNoEmpty(entity.getDynamicObject("e_paymenttype")) ? entity.getDynamicObject("e_paymenttype").getLong("id") : null);
                                map.put("e_payeetype", entity.getString("e_payeetype"));
                                map.put("e_recer", entity.getString("e_recer"));
                                map.put("e_receivingtype", EmptyUtil.isNoEmpty(entity.getDynamicObject("e_receivingtype")) ? entity.getDynamicObject("e_receivingtype").getLong("id") : null);
                                map.put("e_payertype", entity.getString("e_payertype"));
                                map.put("e_payer", entity.getString("e_payer"));
                                map.put("e_fundflowitem", EmptyUtil.isNoEmpty(entity.getDynamicObject("e_fundflowitem")) ? entity.getDynamicObject("e_fundflowitem").getLong("id") : null);
                                map.put("e_datafilter_TAG", entity.getString("e_datafilter_TAG"));
                                return map;
                            }
                        }
                    } else {// 用户没设置组织
                        map.put("ruleId", rule.getLong("id"));
                        map.put("e_paymenttype", EmptyUtil.isNoEmpty(entity.getDynamicObject("e_paymenttype")) ? entity.getDynamicObject("e_paymenttype").getLong("id") : null);
                        map.put("e_payeetype", entity.getString("e_payeetype"));
                        map.put("e_recer", entity.getString("e_recer"));
                        map.put("e_receivingtype", EmptyUtil.isNoEmpty(entity.getDynamicObject("e_receivingtype")) ? entity.getDynamicObject("e_receivingtype").getLong("id") : null);
                        map.put("e_payertype", entity.getString("e_payertype"));
                        map.put("e_payer", entity.getString("e_payer"));
                        map.put("e_fundflowitem", EmptyUtil.isNoEmpty(entity.getDynamicObject("e_fundflowitem")) ? entity.getDynamicObject("e_fundflowitem").getLong("id") : null);
                        map.put("e_datafilter_TAG", entity.getString("e_datafilter_TAG"));
                        return map;
                    }
                }
            }

        }

        // Reached only when no entry matched: the map is still empty.
        return map;
    }

    /**
     * 获取收付款规则
     * @param sourceBillMap 收款单据信息
     * @return 收付款规则（自定义属性）
     */
    private List<DynamicObject> getRecPayRules(Map<Long, DynamicObject> sourceBillMap) {
        // Collects the distinct non-empty rule names of all source bills so that a single query
        // serves the whole batch.
        Set<String> ruleNames = new HashSet<>(10);
        for (Map.Entry<Long, DynamicObject> mapEntry : sourceBillMap.entrySet()) {
            DynamicObject value = mapEntry.getValue();
            if (value != null && EmptyUtil.isNoEmpty(value.getString("rulesname"))) {
                ruleNames.add(value.getString("rulesname"));
            }
        }

        // With no rule names the query is skipped and an empty list returned, and getRecPayRule
        // then finds nothing.
        if (ruleNames.size() == 0) {
            return new ArrayList<>(8);
        }

        List<String> bizTypeList = new ArrayList<>(8);
        // 收款业务类型
        bizTypeList.add("rec");
        // 付款业务类型
        bizTypeList.add("pay");
        // 退票业务类型
        bizTypeList.add("recticket");

        List<String> handleSchemeList = new ArrayList<>(8);
        // 收款处理方案
        handleSchemeList.add("recv");
        // 付款处理方案
        handleSchemeList.add("pay");
        // 退票处理方案
        handleSchemeList.add("ticket");

        // The filter covers all three business types and schemes and only enabled rules; the exact
        // pairing per bill is done later in getRecPayRule.
        QFilter ruleFilter = new QFilter("biztype", "in", bizTypeList);
        ruleFilter.and("enable", "=", Boolean.TRUE);
        ruleFilter.and(new QFilter("entryentity.e_handlescheme", "in", handleSchemeList));
        ruleFilter.and(new QFilter("entryentity.e_rulesname", "in", ruleNames));

        String properties =
            "id,org_entry.u_org,biztype,entryentity.e_handlescheme,entryentity.e_rulesname,"
                + "entryentity.e_receivingtype,entryentity.e_payertype,entryentity.e_payer,entryentity.e_paymenttype"
                + ",entryentity.e_payeetype,entryentity.e_recer,entryentity.e_fundflowitem,entryentity.e_datafilter_TAG";
        // Loads by the field list above, so any field read in getRecPayRule must also be named in
        // properties.
        Map<Object, DynamicObject> rules =
            BusinessDataServiceHelper.loadFromCache("cas_recpayrule", properties, new QFilter[] {ruleFilter});

        // 结果，按照规则的组织数降序
        List<DynamicObject> result = rules.values().stream()
            .sorted((o1, o2) -> Integer.compare(o2.getDynamicObjectCollection("org_entry").size(),
                o1.getDynamicObjectCollection("org_entry").size()))
            .collect(Collectors.toList());

        return result;
    }

    /**
     * 获取对应要处理的通知单记录集合,用单据编号处理
     * @param targetBillMap 已生成目标单记录集合
     * @return 认领通知处理单信息
     */
    private Map<Object, DynamicObject> getClaimNoticeBills(Map<Long, DynamicObject> targetBillMap) {
        // Gathers the claimno of every target bill to fetch their notice bills in one query.
        Set<String> billNoSet = new HashSet<>(10);
        Map<Object, DynamicObject> result = new HashMap<>(10);

        if (targetBillMap != null) {
            for (Map.Entry<Long, DynamicObject> mapEntry : targetBillMap.entrySet()) {
                DynamicObject value = mapEntry.getValue();
                if (value != null) {
                    billNoSet.add(value.getString("claimno"));
                }
            }

        }

        // Without claim numbers there is no query and an empty map is returned, so no bill can
        // become an appeal from notice status.
        if (billNoSet.size() > 0) {
            String properties = "billno,claimstatus";
            QFilter transFilter = new QFilter("billno", "in", billNoSet);
            DynamicObjectCollection noticeClaim =
                QueryServiceHelper.query("cas_claimcenterbill", properties, new QFilter[] {transFilter});

            // Keyed by billno; Collectors.toMap throws IllegalStateException on a duplicate key,
            // so billno values are expected to be unique.
            result = noticeClaim.stream().collect(Collectors.toMap(k -> k.getString("billno"), v -> v));
        }

        return result;

    }

    /**
     * 获取已生成目标单记录集合
     * @param billDataEntitys 认领单信息
     * @return 已生成目标单记录
     */
    private Map<Long, DynamicObject> getTargetBills(ExtendedDataEntity[] billDataEntitys) {
        // Keys each target bill by its id; later entries with the same id replace earlier ones.
        Map<Long, DynamicObject> result = new HashMap<>(10);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 认领单
            DynamicObject targetBill = billDataEntity.getDataEntity();
            result.put(targetBill.getLong("id"), targetBill);
        }
        return result;

    }

    /**
     * 设置结算组织信息
     * @param targetBill 认领单信息
     * @return 结算组织信息
     */
    private DynamicObject setSettleValue(DynamicObject targetBill) {
        // Null is returned when the bill has no org, and setting null leaves the row's settle org
        // empty.
        DynamicObject recOrg = (DynamicObject)targetBill.get("org");
        if (EmptyUtil.isEmpty(recOrg)) {
            return null;
        }
        // Only the fisaccounting flag is loaded, to check whether the org can be used as
        // settlement org.
        DynamicObject centerOrg =
            BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
        if (!EmptyUtil.isEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
            return recOrg;
        }
        // Falls back to the opening org of the bill's bank account, under the same accounting
        // check.
        DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
        if (recAccount != null) {
            DynamicObject openOrg = recAccount.getDynamicObject("openorg");
            DynamicObject openOrgObj =
                BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(), openOrg.getDynamicObjectType().getName(), "fisaccounting");
            if (!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")) {
                return openOrg;
            }
            return null;
        }
        return null;
    }

    /**
     * 获取源单据信息
     * @param e 字段映射事件参数
     * @param billDataEntitys 目标单信息
     * @return 源单id与源单记录的映射
     */
    private Map<Long, DynamicObject> getSourceBills(AfterFieldMappingEventArgs e,
        ExtendedDataEntity[] billDataEntitys) {
        // Uses the first ConvertSource row of each target bill, the same rule the main loop uses,
        // so the lookups there find these ids.
        List<Object> pkValueList = new ArrayList<>(10);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 获取源单id主键信息；
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            pkValueList.add(pkValue);
        }
        QFilter filter = new QFilter("id", "in", pkValueList);
        DynamicObjectCollection sourceBill =
            QueryServiceHelper.query(this.getSrcMainType().getName(), "id,rulesname", filter.toArray());
        // Keyed by the Long id; a source bill shared by several target bills appears once, since
        // the query returns each id once.
        Map<Long, DynamicObject> result = sourceBill.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        return result;
    }

    /**
     * 获取基础资料单据
     * @param entityName 实体名称
     * @param pk 基础资料主键
     * @return 基础资料对象
     */
    private DynamicObject getBaseData(String entityName, Object pk) {
        // Both the entity name and the key must be non-empty, otherwise null is returned without a
        // query.
        if (!EmptyUtil.isEmpty(entityName) && !EmptyUtil.isEmpty(pk)) {
            if (pk instanceof String) {
                // String keys are converted to long, so a non-numeric string throws
                // NumberFormatException.
                pk = Long.parseLong((String)pk);
            }
            Map<Object, DynamicObject> idObjMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,name", new QFilter("id", "=", pk).toArray());
            // The id filter yields at most one record; the first value or null is returned.
            Optional<DynamicObject> first = idObjMap.values().stream().findFirst();
            return first.orElse(null);
        }
        return null;
    }

}
