/*
 * Keeps a receipt bill's free-text settlement number and its multi-select draft field in step.
 * After data binds and on every settlement-type change, a per-organization flag, picked by the
 * settlement type's business type, decides which of the two fields is shown; only one is visible
 * at a time. Picking drafts rebuilds the cas_draftinfo entry and writes the joined draft numbers
 * into the settlement number. Before the draft lookup opens, the list is narrowed to eligible
 * receivable drafts, and drafts already selected are added back.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单 --结算号码
 */
public class RecBillSettleNumberEdit extends BillEditPlugin implements BeforeF7SelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The settlement number is registered for button clicks so that beforeClick can cancel the
		// click while no settlement type is chosen.
		TextEdit settleNumber = this.getView().<TextEdit>getControl("settletnumber");
		settleNumber.addButtonClickListener(this);
		
		//票据
		BasedataEdit draftBill = this.<BasedataEdit>getControl("draftbill");
		draftBill.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initSettleNumberVisible();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 值发生变化的属性key
        String fieldKey = e.getProperty().getName();
        // 变化集合
        ChangeData[] changeData = e.getChangeSet();
        // 新值
        Object newValue = changeData[0].getNewValue();
        // 原值
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        
        switch (fieldKey) {
	        case "draftbill":
	        		// The new value of the multi-select draftbill field is a collection of rows,
	        		// and each row holds the chosen draft under fbasedataid.
	        		DynamicObjectCollection coll = (DynamicObjectCollection)newValue;
		            if (coll.size() > 0) {
		            	//更新票据带出信息
		            	updateDraftInfo(coll);
		            	List<String> draftNoList = getDraftNoList(coll);
		            	// The entry is rebuilt before this check, so a selection that yields no
		            	// numbers still refreshes the entry but leaves the settlement number
		            	// unchanged.
		            	if (draftNoList == null || draftNoList.size() == 0) {
		            		return;
		            	}
		            	// Numbers are joined with ";" and the trailing separator is cut off, so
		            	// drafts A1 and B2 give "A1;B2". The list is known to be non-empty here,
		            	// so the substring end is never negative.
		            	StringBuilder sb  = new StringBuilder();
		            	draftNoList.forEach(o->{
		            		sb.append(o).append(";");
		            	});
		            	this.setValue("settletnumber", sb.substring(0, sb.length()-1));
		            	this.setValue("selectdraftflag", "addnew");
		
		            } else {
		            	//清空选中的票据数据
		            	this.setValue("settletnumber",null);
		            	this.setValue("selectdraftflag", " ");
		            	this.getModel().deleteEntryData("cas_draftinfo");
		            	
		            }
	    			break;
	        case "settletype":
	        		//结算方式值变化了，清空结算号码
	        		Object sourcebilltype = getModel().getValue("sourcebilltype");
	        		// For source bill types lc_present and lc_forfaiting, the selected drafts and
	        		// number survive a settlement-type change. For all other source types both are
	        		// cleared.
	        		if("lc_present".equals(sourcebilltype) || "lc_forfaiting".equals(sourcebilltype)) {
	        		}else {
	        			this.setValue("draftbill", null);
	            		this.setValue("settletnumber",null);
	        		}
	        		// Visibility is re-evaluated because the deciding flag depends on the
	        		// settlement type.
	        		initSettleNumberVisible();
	    			break;
    			default:
    				break;
        }
	}
	
	/**
	 * 结算号码显示控制
	 */
	private void initSettleNumberVisible() {
		// Stays false when the org or settlement type is empty, or when the business type is none
		// of the four listed. In that case the text number is shown and the draft field is hidden.
		boolean visible = false;
		DynamicObject org = (DynamicObject)getModel().getValue("org");
		DynamicObject settleType = getDynamicObject("settletype");
		if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(settleType)) {
			String settleTypeBizType = settleType.getString("settlementtype");
			if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeBizType)
					|| SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
					|| SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)
					|| SettleMentTypeEnum.CHECK.getValue().equals(settleTypeBizType)) {
				// The business type picks the parameter key, and the organization's boolean value
				// for that key decides the layout.
				String paramValue = getTypeParam(settleTypeBizType);
				visible = SystemParameterHelper.getCdmParameterBoolean(org.getLong("id"), paramValue);	
			}
		}
		// The two fields are always toggled in opposite directions.
		this.getView().setVisible(!visible, "settletnumber");
		this.getView().setVisible(visible, "draftbill");
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		if("settletnumber".equals(key)) {
			DynamicObject settleType = getDynamicObject("settletype");
			// With no settlement type the click is cancelled and a tip shows for 3000 ms.
			if(ObjectUtils.isEmpty(settleType)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择结算方式。", "RecBillSettleNumberEdit_0", "fi-cas-formplugin", new Object[0]), 3000);
				evt.setCancel(true);
			}
		}
	}
	
	private String getTypeParam(String settleTypeBizType) {
		String paramValue = "";
		// Codes "5" and "6" share the key isdraft, "1" maps to ischeck and "2" to
		// ispromissorynote. Any other code returns the initial value unchanged.
		switch (settleTypeBizType) {
		case "5":
		case "6":
			paramValue = "isdraft";//应收票据
			break;
		case "1":
			paramValue = "ischeck";
			break;
		case "2":
			paramValue = "ispromissorynote";
			break;
		default:
			break;
		}
		return paramValue;
	}
	
	/**
	 * 更新票据带出信息分录
	 */
	private void updateDraftInfo(DynamicObjectCollection draftBillColl) {
		// A null or empty selection only clears the entry.
		if (EmptyUtil.isEmpty(draftBillColl) || draftBillColl.size() < 1) {
			this.getModel().deleteEntryData("cas_draftinfo");
			return;
		}
		// Old rows are always removed first, so the entry mirrors exactly the current draft
		// selection.
		this.getModel().deleteEntryData("cas_draftinfo");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are created in one batch between beginInit and endInit, and the entry view is
		// refreshed explicitly afterwards.
		model.beginInit();
		// The order of these fields must match the order of the values passed to addRow below.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("draftbillinfo", new Object[0]);
		vs.addField("recbillcurrency", new Object[0]);
		vs.addField("transamount", new Object[0]);
		vs.addField("draftbilllogid", new Object[0]);
		vs.addField("srcbilltype", new Object[0]);
		vs.addField("srcbillindex", new Object[0]);

		HashMap<Long,BigDecimal> draftIdDealAmountMapDB = new HashMap<>(10);
		HashMap<Long,Long> draftIdLogIdMapDB = new HashMap<>(10);
		String billNo = (String) getModel().getValue("billno");
		// When a bill with this bill number is already stored, its saved amounts and log ids per
		// draft id are reused.
		if (EmptyUtil.isNotEmpty(billNo)) {
			String entityName = "cas_recbill";
			QFilter[] filters = {new QFilter("billno","=",billNo)};
			boolean isExists = QueryServiceHelper.exists(entityName, filters);
			if (isExists) {
				DynamicObject recBill = BusinessDataServiceHelper.loadSingle(entityName,filters);
				DynamicObjectCollection entrysDB = recBill.getDynamicObjectCollection("cas_draftinfo");
				//数据库
				draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v->v.getDynamicObject("draftbillinfo").getLong("id"),o->o.getBigDecimal("transamount"),(o1, o2)->o1,HashMap::new));
				//logid
				draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v->v.getDynamicObject("draftbillinfo").getLong("id"),o->o.getLong("draftbilllogid"),(o1, o2)->o1,HashMap::new));
			}
		}

		// Drafts with no saved amount fall back to the newest available amount keyed by draft id.
		Map<Long, BigDecimal> draftIdAndAvailaAmountMap = DraftHelper.getNewestAvailamountMap(draftBillColl,"settlenumber");
		for (DynamicObject entryInfo : draftBillColl) {
			long draftId = entryInfo.getDynamicObject("fbasedataid").getLong("id");
			BigDecimal savedTransamount = draftIdDealAmountMapDB.get(draftId);
			Long draftBillLogId = draftIdLogIdMapDB.get(entryInfo.getDynamicObject("fbasedataid").getLong("id"));

			// For example, draft 7 saved with 500 shows 500 even if 300 is available now, while a
			// newly added draft 8 with 300 available shows 300.
			BigDecimal displayTransamount = EmptyUtil.isEmpty(savedTransamount) ?draftIdAndAvailaAmountMap.get(draftId) : savedTransamount;
			long displayLogId = EmptyUtil.isEmpty(draftBillLogId) ? 0 : draftBillLogId;

			// The source bill type cas_recbill and the index 1 are fixed for every row.
			vs.addRow(new Object[]{draftId, entryInfo.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id"), displayTransamount, displayLogId, "cas_recbill", 1});
			
		}
		model.batchCreateNewEntryRow("cas_draftinfo", vs);
		model.endInit();
		this.getView().updateView("cas_draftinfo");
		
	}
	
	/**
	 * 拿取所有票据号码
	 * @param coll
	 * @return
	 */
	private List<String> getDraftNoList(DynamicObjectCollection coll) {
		List<String> draftNoList = new ArrayList<String>(coll.size());
		if (coll.size() == 0) 	return draftNoList;
		// Returns one number per selected draft, in selection order.
		draftNoList = coll.stream().map(o->o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
		return draftNoList;
	}
	/**
	 * 只允许选择应收票据 未背书转让
	 * @param evt
	 */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("draftbill".equals(key)) {
    		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
    		String payername = (String)this.getModel().getValue("payername");
    		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
    		//只允许选择票据
        	ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        	// Candidates must belong to the bill's org and name the bill's payer as deliverer.
        	QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
        	billHandleFilter.and(new QFilter("delivername", "=", payername));
    		String appId = AppMetadataCache.getAppInfo("cdm").getId();
    		//票据允许认领状态
    		String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId,
    				"08", org.getLong("id"),
    				"noticeclaimallowstatus");

    		List<String> draftBillStatusList = new ArrayList<>();
    		// The allowed statuses come from a comma-separated parameter, and blank parts are
    		// skipped, so "a,,b" yields [a, b].
    		if (EmptyUtil.isNotEmpty(noticeClaimAllowStatus)) {
    			List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
    			for (String allowStatus : allowStatusList) {
    				if (EmptyUtil.isEmpty(allowStatus)) {
    					continue;
    				}
    				draftBillStatusList.add(allowStatus);
    			}
    		}
    		if (EmptyUtil.isNoEmpty(draftBillStatusList)) {
    			billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
    		} else {
    			// With no allowed status configured, the condition id = 0 replaces the status
    			// list.
    			billHandleFilter.and(new QFilter("id", "=", 0L));
    		}
        	billHandleFilter.and(new QFilter("source", "!=", "cas"));//来源非cas
        	billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));//应收票据
        	billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));//未背书转让
        	billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));//币别
        	billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        	billHandleFilter.and(new QFilter("availableamount", ">", 0));
        	//票据种类
        	DynamicObject settleType = getDynamicObject("settletype");
        	String settleTypeBizType = settleType.getString("settlementtype");
        	List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleType.getPkValue(), settleTypeBizType);
        	billHandleFilter.and(new QFilter("draftbilltype.id", "in",billTypeIdList));
        	//排除已生成收款单
        	final DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill",
        			"id,claimnoticebillno,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,availableamount,amount",
        			new QFilter[] { billHandleFilter });
        	// A draft stays only if it has no receipt bill per RecBillHepler, no claim notice bill
        	// number, and an available amount equal to its full amount. For example, amount 1000
        	// with 1000 available passes, but 600 available fails.
        	List<Object> billIdList = Arrays.stream(billHandleDataArr).filter(i->!RecBillHepler.existsRecBill(i.getLong("id")))
        			.filter(x->EmptyUtil.isEmpty(x.getString("claimnoticebillno"))).filter(o->{
        		return o.getBigDecimal("availableamount").compareTo(o.getBigDecimal("amount")) == 0;
        	}).map(i -> {
        		return i.get("id");
        	}).collect(Collectors.toList());
        	// Drafts already linked to receipt or payment bills are then excluded by id.
        	QFilter qFilter = new QFilter("id", "in", billIdList);
        	Set<Long> cdm_receivablebill = DraftHelper.getReleatedRecPayBill(qFilter, "cdm_receivablebill");
        	if(EmptyUtil.isNoEmpty(cdm_receivablebill)) {
        		qFilter.and(new QFilter("id", "not in", cdm_receivablebill));
        	}
            List<Long> ids = new ArrayList<>(0);
        	Object draftBillColl = getModel().getValue("draftbill");
    		if (null != draftBillColl) {
    			DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
    			for (DynamicObject coll : colls) {
    				Object fbasedataid = coll.get("fbasedataid");
                    if (EmptyUtil.isNoEmpty(fbasedataid)) {
                        ids.add(((DynamicObject) fbasedataid).getLong("id"));
                    }
                }
            }
            // Drafts already selected are ORed back in, so the current selection stays listed even
            // when the filters above would drop it.
            if (ids.size() > 0) {
                qFilter.or(new QFilter("id", "in", ids));
            }
        	showParameter.getListFilterParameter().setFilter(qFilter);
        	showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
        	// The lookup is tagged with source "rec".
        	showParameter.setCustomParam("source", "rec");
        }
    }
    
}
