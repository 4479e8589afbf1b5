/*
 * Fills in a receipt bill that is being converted from a payment bill ("cas_paybill") with its
 * organization, payee bank account, settlement organization, base currency, exchange rate and
 * local-currency amounts. afterCreateTarget loads the source payment bills and the supplier,
 * customer and organization records behind each payee, then sets the target org from the payee's
 * internal company or from the payee itself. afterFieldMapping then reuses the srcBills and
 * needQueryIds maps that afterCreateTarget stored, so it depends on afterCreateTarget having run
 * first for the same conversion. Within each bill the steps run in order: bank account, settlement
 * org, base currency, exchange-rate table and rate, entry amounts, then header local amount.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.ConvertPluginEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class Pay2RecConvertPlugin extends AbstractConvertPlugIn {

	private static Log logger = LogFactory.getLog(Pay2RecConvertPlugin.class);

	/**
	 * Source payment bills keyed by their id, holding only the fields queried in afterCreateTarget
	 * (org, payee data, bank data, basecurrency); it stays empty until that method runs.
	 */
	private Map<Object, DynamicObject> srcBills = new HashMap<>(2);

	/**
	 * Id sets grouped under keys such as "key_Supplier", "key_Customer", "key_payeeAcctbank" and
	 * "key_allpayee"; built in afterCreateTarget and read again in afterFieldMapping.
	 */
	private Map<String, Set<Long>> needQueryIds = new HashMap<>(2);


	/**
	 * Collects the id of the first source bill behind each target bill; returns null when there
	 * are no target bills, and skips ids that resolve to null.
	 */
	private Set<Long> getSrcIds(ConvertPluginEventArgs e) {
		ExtendedDataEntity[] billDataEntitys = getBillDataEntitys(e);
		if (billDataEntitys == null || billDataEntitys.length == 0) {
			return null;
		}
		// 过滤出来所有原始单据id
		Set<Long> returns = new HashSet<>(billDataEntitys.length);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			// Only the first element of the converted sources is read, so each target bill is
			// treated as coming from a single payment bill.
			List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			Object id = getSrcId(srcData.get(0), e);
			if (id != null) {
				returns.add(Long.valueOf(id.toString()));
			}
		}
		return returns;
	}

	/**
	 * Reads the "id" field property from the event's field properties and applies it to the source
	 * row; any other event type yields null.
	 */
	private Object getSrcId(DynamicObject srcData, ConvertPluginEventArgs e) {
		if (e instanceof AfterCreateTargetEventArgs) {
			return ((DynamicProperty) ((AfterCreateTargetEventArgs) e).getFldProperties().get("id")).getValue(srcData);
		}
		if ((Object) e instanceof AfterFieldMappingEventArgs) {
			return ((DynamicProperty) ((AfterFieldMappingEventArgs) (Object) e).getFldProperties().get("id")).getValue(srcData);
		}
		return null;
	}

	/**
	 * Finds the target bills of the current target main entity in the event's extended data set.
	 */
	private ExtendedDataEntity[] getBillDataEntitys(ConvertPluginEventArgs e) {
		String targetEntityNumber = getTgtMainType().getName();
		if (e instanceof AfterCreateTargetEventArgs) {
			return ((AfterCreateTargetEventArgs) e).getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		}
		if (e instanceof AfterCreateTargetEventArgs) {
			return ((AfterFieldMappingEventArgs) (Object) e).getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		}
		return null;
	}

	@Override
	public void afterCreateTarget(AfterCreateTargetEventArgs e) {
		super.afterCreateTarget(e);
		String targetEntityNumber = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		Set<Long> srcIds = getSrcIds(e);
		// With no source ids there is nothing to query, so the target bills keep whatever org the
		// mapping gave them.
		if (srcIds == null || srcIds.size() == 0) {
			return;
		}
		// 查询要用到的字段
		srcBills = PaymentServiceHelper.queryDatas("cas_paybill", "org,payeetype,payee,payeeacctbank,payeebanknum,payeebank,payeracctbank,basecurrency"
				, "id", srcIds);
		// 取所有付款单收款方id集合,包括个人,客户,供应商
		needQueryIds = PaymentServiceHelper.getNeedQueryIds(srcBills.values().stream().map(o -> o).toArray(DynamicObject[]::new), null, true);
		// 查询供应商 客户 内部单位都要相关字段对象
		Map<Object, DynamicObject> suppliers = PaymentServiceHelper.queryDatas(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", "id"
				, needQueryIds.get("key_Supplier"));

		// Customers are loaded the same way as suppliers, by the payee ids collected under
		// "key_Customer".
		Map<Object, DynamicObject> customers = PaymentServiceHelper.queryDatas(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", "id"
				, needQueryIds.get("key_Customer"));
		// 所有的收款方,要么是供应的内部单位,要么是客户的内部单位或者是组织本身
		Set<Long> orgIds = suppliers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company")))
				.map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet());
		// The internal companies of suppliers and customers are merged into "key_allpayee", so the
		// single organization load below also covers them.
		PaymentServiceHelper.addIds(needQueryIds, orgIds, "key_allpayee");
		Set<Long> orgIds2 = customers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company")))
				.map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet());
		PaymentServiceHelper.addIds(needQueryIds, orgIds2, "key_allpayee");
		Map<Object, DynamicObject> orgs = null;
		Set<Long> allPayeeIds = needQueryIds.get("key_allpayee");
		// When no payee ids were gathered, orgs stays null and the loop below leaves every target
		// org untouched.
		if (CollectionUtils.isNotEmpty(allPayeeIds)) {
			orgs = BusinessDataServiceHelper.loadFromCache(allPayeeIds.toArray(), "bos_org");
		}
		// 填充组织： 如果付款人类型为供应商，参考该供应商对应的内部单位；如果付款人类型为客户，参考该客户对应的内部单位；其余情况，直接用付款人本身作为组织
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			// The source id is read through the same "id" property as in getSrcIds, so it matches
			// the keys of srcBills.
			Object id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcData.get(0));
			DynamicObject payeetypeDO = srcBills.get(id);
			Long payee = payeetypeDO.getLong("payee");
			Object pkValue = null;
			String payeeType = payeetypeDO.getString("payeetype");
			// 根据收款类型对应供应商存在内部单位先设置内部单位
			if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
				DynamicObject supplierDO = suppliers.get(payee);
				DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
				if (CasHelper.isEmpty(internal_company)) {
					continue;
				}
				pkValue = internal_company.getPkValue();
			} else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
				//客户也是同理
				DynamicObject customerDO = customers.get(payee);
				DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
				if (CasHelper.isEmpty(internal_company)) {
					continue;
				}
				pkValue = internal_company.getPkValue();
			} else {
				// For other payee types the payee id itself is used as the organization key.
				pkValue = payee;
			}
			if (orgs != null) {

				// Targets without an "org" property are skipped rather than failing on set.
				if (!targetBill.containsProperty("org")) {
					continue;
				}
				// An org already set by field mapping is kept; only an empty org is filled from
				// the payee lookup.
				if (EmptyUtil.isEmpty(targetBill.get("org"))) {

					DynamicObject org = orgs.get(pkValue);
					targetBill.set("org", org);
					logger.info("收款单组织为：{}", org);
				}
			}
		}
	}
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		String targetEntityNumber = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		//先查询出来所有的银行账号,key-pk,value-对象
		Map<Object, DynamicObject> payeeacctbanks = PaymentServiceHelper.queryDatas("bd_accountbanks",
				"id,openorg,bank", "id", needQueryIds.get("key_payeeAcctbank"));
		// key-组织+"!"+收款人银行账号 value-对象
		Map<String, DynamicObject> multiFilterbanks = PaymentServiceHelper.queryMultiFilterBanks(srcBills.values().toArray(new DynamicObject[0])
				, payeeacctbanks, null, true);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			Object id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcData.get(0));
			// 查询该付款单的收款人银行账户
			DynamicObject payeetypeDO = srcBills.get(id);
			DynamicObject payeeAccount = null;
			Long payeeacctbank = payeetypeDO.getLong("payeeacctbank");
			// A payee account id of 0 counts as unset, the same as null.
			if (payeeacctbank != null && payeeacctbank != 0L) {
				payeeAccount = payeeacctbanks.get(payeeacctbank);
			}
			//如果主数据没有取对应的银行账户去查询
			if (payeeAccount == null) {
				// The fallback key is the target org's pk, then "!", then the payee bank number,
				// matching the key format of multiFilterbanks; this needs the target org to be set
				// already.
				payeeAccount = multiFilterbanks.get(targetBill.getDynamicObject("org").getPkValue() + "!" + payeetypeDO.getString("payeebanknum"));
			}
			// Under the AUTO_RENOTE_PAY_REV rule the bank account, bank and opening org are not
			// filled from the payee account.
			if (!ConvertRuleIdEnum.AUTO_RENOTE_PAY_REV.getRuleId().equals(getRule().getId()) && payeeAccount != null) {
				//填充银行账号,开户行，开户组织
				targetBill.set("accountbank", payeeAccount);
				setValueIfAbsent(targetBill, "payeebank", payeeAccount.getDynamicObject("bank"));
				setValueIfAbsent(targetBill, "openorg", payeeAccount.getDynamicObject("openorg"));
			}
			//分录结算组织
			setSettleOrg(targetBill);
			//本位币取组织里面的本位币
			DynamicObject org = targetBill.getDynamicObject("org");
			// The org pk is cast to long, so a target bill without an org cannot get past this
			// point.
			long orgId = (long) org.getPkValue();
			DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
			if (EmptyUtil.isNoEmpty(baseCurrency)) {
				targetBill.set("basecurrency", baseCurrency);
			}
			//取最新的本位币
			baseCurrency = targetBill.getDynamicObject("basecurrency");
			//汇率日期取收款日期或者当前日期
			targetBill.set("exratedate", targetBill.getDate("bizdate") != null ?
					targetBill.getDate("bizdate") : DateUtils.getCurrentDate());
			//汇率表 没有的话去查询默认
			if (CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))) {
				// The default table is looked up only when mapping left the exchange-rate table
				// empty.
				setDefaultExratetable(targetBill, orgId);
			}
			DynamicObject currency = targetBill.getDynamicObject("currency");
			BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
			// A mapped rate other than 1 is kept, and the quotation defaults to "0" only when
			// empty; a rate that is empty or exactly 1 is worked out again below.
			if (!CasHelper.isEmpty(exchangeRate) && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
				setValueIfAbsent(targetBill, "quotation", "0");
			} else {
				//汇率取1 报价方式取直接
				exchangeRate = BigDecimal.ONE;
				// Starting values: rate 1 and quotation "0"; they change only when the bill
				// currency differs from the base currency and a rate table is present.
				String quotation = "0";
				if (currency != null && baseCurrency != null) {
					long srcCurrencyId = currency.getLong("id");
					long destCurrencyId = baseCurrency.getLong("id");
					boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
        			if(isCurrencyDifferent){
        				// 汇率日期
            			Date exrateDate = targetBill.getDate("exratedate");
            	    	// 汇率表
            			DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
            	    	// 如果汇率表不为空
            	    	if(CasHelper.isNotEmpty(exrateTable)) {
            	    		// The map from the rate service gives the rate under "exchangeRate"
            	    		// and, under "quoteType", a flag that switches the quotation to "1".
            	    		Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId,destCurrencyId,exrateTable.getLong("id"),exrateDate);
            	    		if(exchangeRateMap.get("exchangeRate") != null) {
            	    			exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
            	    		}
            	    		if((exchangeRateMap.get("quoteType")!= null && (boolean)exchangeRateMap.get("quoteType"))) {
            	    			quotation = "1";
            	    		}
            	    	}
        			}
				}
				targetBill.set("exchangerate", exchangeRate);
				targetBill.set("quotation", quotation);
			}
			String quotation = targetBill.getString("quotation");
			DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
			//本位币精度
			int round = 10;
			// Base-currency amount precision drives rounding of local amounts; the value 10 is
			// used only when the bill has no base currency.
			if(basecurrency!=null)
			{
				round = basecurrency.getInt("amtprecision");
			}

			//判断本位币是否与原单本位币不同
			DynamicObject srcBaseCurrency = payeetypeDO.getDynamicObject("basecurrency");
			// Treated as different whenever either currency is missing or the source id is empty,
			// which forces local amounts to be recalculated; for example, source base currency id
			// 1 and target base currency id 1 give false.
			boolean isDiffSrcBaseCry = srcBaseCurrency == null || baseCurrency == null
				|| !EmptyUtil.isNoEmpty(Long.valueOf(srcBaseCurrency.getLong("id")))
				|| srcBaseCurrency.getLong("id") != baseCurrency.getLong("id");

			// The header local amount as it stood before the entry loop; whether it was empty
			// decides whether entry totals are summed.
			BigDecimal localamt = targetBill.getBigDecimal("localamt");
			DynamicObjectCollection entries = (DynamicObjectCollection) targetBill.get("entry");
			BigDecimal sumLocAmt = BigDecimal.ZERO;
			// Stays -1 unless some entry's local amount is recalculated; the last such row is
			// later given the rounding remainder.
			int lastRowForReCalculateIndex = -1;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				BigDecimal receivableAmt = entry.getBigDecimal("e_receivableamt");
				if (receivableAmt != null) {
					// Receivable and discount local amounts are always recalculated from the final
					// rate and quotation, whatever was mapped.
					BigDecimal recLocAmt = QuotationHelper.callToCurrency(receivableAmt, exchangeRate, quotation,round);
					entry.set("e_receivablelocamt", recLocAmt);
				}
				BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");
				if (discountAmt != null) {
					BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation,round);
					entry.set("e_discountlocamt", disLocAmt);
				}
				BigDecimal actAmt = entry.getBigDecimal("e_actamt");
				// The actual amount is derived only when it is empty: receivable 100, discount 5
				// and fee 2 give 93, scaled to the currency precision (93.00 at precision 2) with
				// HALF_UP.
				if (receivableAmt != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
					if(currency!=null)
					{
						actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee")).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					}
					else
					{
						actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"));
					}
					entry.set("e_actamt", actAmt);
				}
				actAmt = entry.getBigDecimal("e_actamt");
				BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");
				// An entry local amount is recalculated when the base currency changed or the
				// mapped local amount is empty; otherwise the mapped value is kept.
				if (CasHelper.isNotEmpty(actAmt) && (isDiffSrcBaseCry || EmptyUtil.isEmpty(actLocalAmt))) {
					BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
					//记录最后一个重算的分录行
					entry.set("e_localamt", actLocAmt);
					lastRowForReCalculateIndex = i;
				}

				// Entry local amounts are summed only when the header local amount was empty; for
				// example, rows of 30 and 70 give a header of 100.
				if (EmptyUtil.isEmpty(localamt)) {
					actLocalAmt = entry.getBigDecimal("e_localamt");
					sumLocAmt = sumLocAmt.add(actLocalAmt);
				}
			}

			//本位币未变且无需重算时，表头本位币金额为空则取分录合计；否则按实收金额重算
			if ((!isDiffSrcBaseCry && (lastRowForReCalculateIndex == -1 || !EmptyUtil.isEmpty(localamt)))) {
				// With the same base currency and either no recalculated rows or a header already
				// present, an existing header amount is left as it is.
				if (EmptyUtil.isEmpty(localamt))
				{
					targetBill.set("localamt", sumLocAmt);
				}
			} else {
				// In every other case the header local amount is the converted actual receipt
				// amount, and calcLastRowELocalAmt then adjusts the last recalculated row against
				// it.
				BigDecimal actrecamt = targetBill.getBigDecimal("actrecamt");
				targetBill.set("localamt", QuotationHelper.callToCurrency(actrecamt, exchangeRate, quotation, round));

			}
			//重算最后一行分录的本位币金额
			RecFillPropHelper.calcLastRowELocalAmt(targetBill.getBigDecimal("localamt"), entries, lastRowForReCalculateIndex);
		}
	}

	/**
	 * Picks one settlement org and writes it to every entry whose e_settleorg is empty. For
	 * part-receivable receipt types it uses the bill org if that org is an accounting org,
	 * otherwise the opening org of the receiving bank account; for other types it uses the header
	 * openorg.
	 */
	private void setSettleOrg(DynamicObject targetBill) {
		DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
		Object org = null;
		if (receivingtype != null && receivingtype.getBoolean("ispartreceivable")) {
			DynamicObject recOrg = targetBill.getDynamicObject("org");
			// The org is reloaded from cache with "fisaccounting", because the org on the bill may
			// not carry that field.
			recOrg = BusinessDataServiceHelper.loadSingleFromCache(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(),
					"fisaccounting");
			if (recOrg.getBoolean("fisaccounting")) {
				org = recOrg;
			} else {
				DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
				if (recAccount != null) {
					org = recAccount.get("openorg");
				}
			}
		} else {
			org = targetBill.get("openorg");
		}

		for (DynamicObject entry : targetBill.getDynamicObjectCollection("entry")) {
			// Entries that already have a settlement org keep it, and nothing is written when no
			// org was found.
			if (org != null && entry.getDynamicObject("e_settleorg") == null) {
				entry.set("e_settleorg", org);
			}
		}
	}


	/**
	 * Sets the field only when CasHelper.isEmpty judges the current value empty, so values mapped
	 * earlier win over derived defaults.
	 */
	public void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
		if (CasHelper.isEmpty(targetBill.get(key))) {
			targetBill.set(key, value);
		}
	}

	/**
	 * Any exception from the lookup is logged and swallowed, and the exchange-rate table field is
	 * then set to null, so conversion continues without a table.
	 */
	private static void setDefaultExratetable(DynamicObject targetBill, Long orgId) {

		DynamicObject exchangeRateTable = null;


		try {
			exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
		} catch (Exception e) {
			logger.error(e);
		}
		targetBill.set("exratetable", exchangeRateTable);

	}

}
