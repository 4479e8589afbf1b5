/*
 * Builds the receipt change bill pushed from a receipt bill, taking its payer, entry lines and
 * amounts from the bill that receipt itself was generated from, and from any pending audited claim
 * applications. afterGetSourceData blanks the payer id on the first source row when its payer type
 * is "other". afterFieldMapping then loads, for each target bill, the receipt named by the
 * target's source fields, and then that receipt's own source bill. From that source bill it sets
 * the change reason, payer account form, quotation mode, rebuilt entries with optionally
 * reallocated fees, and unsettled totals. Last, each matching cas_claimbill overwrites the payer,
 * receiving type and business date in audit-date order, so the latest one wins.
 */
package kd.fi.cas.formplugin.recbill.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款管理-收款单下推收款变更单
 */
public class RecBilllToChangeConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicObject dynamicObject = e.getSourceRows().get(0);
        // Only the first source row is inspected and changed.
        String itempayertype = dynamicObject.getString(fldProperties.get("itempayertype"));
        if(StringUtils.equals(itempayertype, "other")) {
            // Zeroing itempayer leaves the mapped target without a payer id when the payer is free
            // text.
            dynamicObject.set(fldProperties.get("itempayer"), 0L);
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        // The target bills are found in the extended data set by the target main entity name.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // The receipt is loaded by the target's sourcebillid and sourcebilltype; it is used
            // only to reach its own source bill.
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle(targetBill.get("sourcebillid"), targetBill.getString("sourcebilltype"));
            Object sourceId = recBill.get("sourcebillid");
            String sourceType = recBill.getString("sourcebilltype");
            // Skipping here leaves only this target bill with its mapped values; later target
            // bills are still processed.
            if(EmptyUtil.isEmpty(sourceId) || EmptyUtil.isEmpty(sourceType)){
                continue;
            }
            DynamicObject[] loads = BusinessDataServiceHelper.load(new Object[]{sourceId}, EntityMetadataCache.getDataEntityType(sourceType));
            if(EmptyUtil.isEmpty(loads)){
                continue;
            }
            DynamicObject sourceBill = loads[0];
            // Every target that gets this far is marked with isdelete set to true.
            targetBill.set("isdelete", true);
            StringBuilder chgreson = new StringBuilder();
            String claimtype = "";
            // The claim status selects both the reason text and the claimtype that later filters
            // claim applications. Any status other than appeal or change is treated as a plain
            // claim.
            String claimstatus = sourceBill.getString("claimstatus");
            if (StringUtils.equals(ClaimStatusEnum.APPEAL.getValue(), claimstatus)) {
                chgreson.append(ResManager.loadKDString("认领申诉成功", "RecBilllToChangeConvertPlugin_0", "fi-cas-formplugin"));
                claimtype = ClaimTypeEnum.APPEAL.getValue();
            } else if (StringUtils.equals(ClaimStatusEnum.CHANGE.getValue(), claimstatus)) {
                chgreson.append(ResManager.loadKDString("认领变更成功", "RecBilllToChangeConvertPlugin_1", "fi-cas-formplugin"));
                claimtype = ClaimTypeEnum.CHANGE.getValue();
            } else {
                chgreson.append(ResManager.loadKDString("未认领入账后续认领确认", "RecBilllToChangeConvertPlugin_2", "fi-cas-formplugin"));
                claimtype = ClaimTypeEnum.CLAIM.getValue();
            }
            chgreson.append("，");
            chgreson.append(ResManager.loadKDString("触发收款业务变更", "RecBilllToChangeConvertPlugin_3", "fi-cas-formplugin"));
            targetBill.set("chgreson",chgreson.toString());
            // 付款人类型
            String paymentType = sourceBill.getString("paymenttype");
            // 对方银行账号
            String oppbankNumber = sourceBill.getString("oppbanknumber");
            // The default stays "other" unless a bank account matching oppbanknumber is found, in
            // which case it becomes bd_accountbanks.
            String payerFormId = "other";
            // For supplier or customer payers, a match needs the payer record to be audited and
            // enabled, and to hold a bank entry with this account number.
            if("bd_supplier".equals(paymentType) || "bd_customer".equals(paymentType)){
                // 付款人
                String recpayer = sourceBill.getString("recpayer");
                // 付款人下存在该银行账号时取银行账户
                if(CasHelper.isNotEmpty(recpayer)){
                    QFilter payerFilter = new QFilter("id", "=", Long.valueOf(recpayer));
                    QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                            .and("enable", "=", "1");
                    QFilter accountbankFilter = new QFilter("entry_bank.bankaccount", "=", oppbankNumber);
                    if(QueryServiceHelper.exists(paymentType, new QFilter[]{payerFilter, filter, accountbankFilter})){
                        payerFormId = "bd_accountbanks";
                    }
                }
            }else if("bos_org".equals(paymentType)){
                // For organisation payers, only the account number is checked against
                // bd_accountbanks.
                if(CasHelper.isNotEmpty(oppbankNumber)){
                    if(QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{new QFilter("bankaccountnumber",
                            "=", oppbankNumber)})){
                        payerFormId = "bd_accountbanks";
                    }
                }
            }else if("bos_user".equals(paymentType)){
                payerFormId = "er_payeer";
            }

            String recpayer = sourceBill.getString("recpayer");
            // Every payer type except "other" must carry a payer id, or the push fails. If the
            // query finds no record, the mapped payer fields are kept.
            if (!"other".equals(paymentType)) {
                if (CasHelper.isEmpty(recpayer)) {
                    throw new KDBizException(ResManager.loadKDString("付款人为空，无法下推收款单。", "Claim2RecBillConvertPlugin_1", "fi-cas-formplugin",new Object[0]));
                }
                DynamicObjectCollection baseBills = QueryServiceHelper.query(paymentType, "id,name", new QFilter[]{new QFilter("id", "=",Long.valueOf(recpayer))});
                if(!CasHelper.isEmpty(baseBills)){
                    DynamicObject baseBill = baseBills.get(0);
                    targetBill.set("payername", baseBill.getString("name"));
                    targetBill.set("payer", Long.valueOf(baseBill.getLong("id")));
                    targetBill.set("itempayer",Long.valueOf(baseBill.getLong("id")));
                }
            }else {
                // For "other", recpayer holds the payer's name as text, not an id.
                targetBill.set("payername", sourceBill.getString("recpayer"));
            }
            targetBill.set("payeraccformid", payerFormId);
            // 报价方式
            String quotation;
            // 汇率表
            DynamicObject cur = targetBill.getDynamicObject("currency");
            DynamicObject exRateTable = targetBill.getDynamicObject("exratetable");
            Date exRateDate = (Date) targetBill.get("exratedate");
            BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
            // A missing rate is treated as 1, so local amounts equal the original amounts.
            if (exchangeRate == null) {
                exchangeRate = BigDecimal.ONE;
            }
            DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");//本位币
            // Amounts are rounded to 10 places when there is no base currency; otherwise the base
            // currency's amtprecision is used.
            int round = 10;
            if (baseCurrency != null) {
                round = baseCurrency.getInt("amtprecision");
            }
            quotation = targetBill.getString("quotation");
            // Quotation is derived only when the field is null. It is "0" by default and becomes
            // "1" when the rate lookup reports quoteType true. That lookup runs only when
            // currency, base currency, rate table and rate date are all present.
            if (null == quotation) {
                quotation = "0";
                if (cur != null && baseCurrency != null && null != exRateTable && null != exRateDate) {
                    Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(cur.getLong("id"), baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
                    if (exchangeRateByRules.get("quoteType") != null && (Boolean)exchangeRateByRules.get("quoteType") ==true) {
                        quotation = "1";
                    }
                }
            }
            // The mapped entries are discarded and rebuilt from the source bill's entryentity
            // lines.
            targetBill.getDynamicObjectCollection("entry").clear();
            DynamicObjectCollection recFirstEntrys = targetBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection sourceEntrys = sourceBill.getDynamicObjectCollection("entryentity");
            // Only properties defined in both the claim-center entry and the change-bill entry are
            // copied across.
            Set<String> chgFields = EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity");
            Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "entry");
            DynamicObjectCollection entrysTemp = null;
            //系统中收款明细要去掉临时认领的数据
            BigDecimal allfee = sourceBill.getBigDecimal("fee");
            Boolean isaddfee = sourceBill.getBoolean("isaddfee");
            BigDecimal unSettleAmount = BigDecimal.ZERO;
            BigDecimal unSettleAmountBase = BigDecimal.ZERO;
            if(EmptyUtil.isNoEmpty(sourceEntrys)){
                // Entries whose e_billstatus is true are excluded. If the source has no entries,
                // no lines are added and both unsettled totals stay zero.
                entrysTemp = sourceEntrys.stream().filter(dy -> !dy.getBoolean("e_billstatus")).collect(Collectors.toCollection(DynamicObjectCollection::new));
                DynamicObject entry = null;
                //收款业务下推，计算分摊手续费
                if(isaddfee){
                    // Entries are sorted by ascending id, so the same entry, the last one, always
                    // takes the rounding remainder.
                    entrysTemp.sort((dy1,dy2) -> dy1.getLong("id") - dy2.getLong("id") > 0 ? 1 : -1 );
                    DynamicObject currency = sourceBill.getDynamicObject("currency");
                    BigDecimal fee = BigDecimal.ZERO;
                    BigDecimal totolfee = BigDecimal.ZERO;
                    BigDecimal actamt = BigDecimal.ZERO;
                    BigDecimal totolamt = entrysTemp.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    for (int i = 0; i < entrysTemp.size(); i++) {
                        entry = entrysTemp.get(i);
                        // 原手续费
                        BigDecimal tempFee = entry.getBigDecimal("e_fee");
                        fee = entry.getBigDecimal("e_receivableamt");
                        // Each entry's share of the header fee is its receivable amount over the
                        // total, truncated to the currency precision, and the last entry gets the
                        // remainder. For example, a fee of 1.00 over three equal amounts at
                        // precision 2 gives 0.33, 0.33 and 1.00 − 0.66 = 0.34, so the shares
                        // always sum to the header fee.
                        fee = fee.multiply(allfee).divide(totolamt,currency.getInt("amtprecision"), RoundingMode.DOWN);
                        if(i == entrysTemp.size() - 1){
                            fee = allfee.subtract(totolfee);
                        }else{
                            totolfee = totolfee.add(fee);
                        }
                        entry.set("e_fee", fee);
                        // 实收
                        actamt = entry.getBigDecimal("e_actamt");
                        // The old fee is added back and the new one subtracted. For example,
                        // actamt 97.00 with old fee 3.00 and new fee 3.33 gives 96.67.
                        actamt = actamt.add(tempFee).subtract(fee);
                        entry.set("e_actamt", actamt);
                    }
                }
                for(int i = 0; i < entrysTemp.size(); i++){
                    entry = entrysTemp.get(i);
                    final DynamicObject newEntry = recFirstEntrys.addNew();
                    for(String chgField: chgFields){
                        if(changeFields.contains(chgField)){
                            newEntry.set(chgField, entry.get(chgField));
                        }
                    }
                    newEntry.set("project", entry.get("e_project"));
                    // Unsettled and unlocked amounts both start at the copied receivable amount,
                    // and they are summed into the header totals.
                    BigDecimal eUnsettledAmt = newEntry.getBigDecimal("e_receivableamt");
                    newEntry.set("e_unsettledamt", eUnsettledAmt);
                    unSettleAmount = unSettleAmount.add(eUnsettledAmt);
                    newEntry.set("e_unlockamt", newEntry.get(("e_receivableamt")));
                    // 未结算本位币
                    BigDecimal eUnsettledLocalAmt = QuotationHelper.callToCurrency(newEntry.getBigDecimal("e_receivableamt"), exchangeRate, quotation, round);
                    newEntry.set("e_unsettledlocalamt", eUnsettledLocalAmt);
                    unSettleAmountBase = unSettleAmountBase.add(eUnsettledLocalAmt);
                }
            }
            // The header fee is always the source bill's fee, whether or not it was reallocated.
            targetBill.set("fee", allfee);
            targetBill.set("bbizdate", sourceBill.get("bizdate"));
            targetBill.set("unsettleamount", unSettleAmount);
            targetBill.set("unsettleamountbase", unSettleAmountBase);
            // 查找认领申请单
            QFilter filter = new QFilter("sourceid", "=", sourceBill.getPkValue().toString())
                    .and(new QFilter("sourcetype", "=", sourceBill.getDataEntityType().getName()))
                    .and(new QFilter("claimtype", "=", claimtype))
                    // 已审核的申请单
                    .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                    // 未处理
                    .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
            // Claim applications for this source bill must have the matching claimtype, be audited
            // and be unhandled. They load in ascending audit date, so each one overwrites the
            // fields set by the one before.
            DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill", "id,multireceivingtype,recpaytype,paymenttype,recpayer,bizdate,cprofitcenter", new QFilter[]{filter}," auditdate asc ");
            for (DynamicObject claim : claims) {

                String payType = claim.getString("paymenttype");
                boolean multiReceivingType = claim.getBoolean("multireceivingtype");

                targetBill.set("payerformid", payType);
                targetBill.set("itempayertype", payType);
                targetBill.set("receivingtype", claim.getDynamicObject("recpaytype"));
                targetBill.set("payertype", payType);
                targetBill.set("multireceivingtype", multiReceivingType);

                String recPayer = claim.getString("recpayer");
                // For "other", recpayer is the payer name. For other types it is an id that is
                // loaded to get the name, and only those types also copy the profit center.
                if("other".equals(payType)){
                    targetBill.set("payername", recPayer);
                } else {
                    targetBill.set("payer", recPayer);
                    targetBill.set("itempayer", recPayer);
                    DynamicObject[] payer = BusinessDataServiceHelper.load(new Object[]{Long.valueOf(recPayer)}, EntityMetadataCache.getDataEntityType(payType));
                    if(payer != null && payer.length > 0){
                        targetBill.set("payername", payer[0].get("name"));
                    }
                    targetBill.set("cprofitcenter", claim.get("cprofitcenter"));
                }
                // The business date comes from the latest matching claim application, while
                // bbizdate above keeps the source bill's date.
                targetBill.set("bizdate", claim.getDate("bizdate"));
            }
        }
    }
}
