/*
 * Backs a selection form opened from a bank transaction detail, whose id arrives as the custom
 * parameter "detailId", and lists payment bills and agent-pay bills that could be registered as a
 * refund against it. loadBills builds filters from that detail, runs the queries and fills the
 * "entryentity" grid; it runs on creation, on search and when "ishavefee" changes. search and the
 * initial load store the search keys and text in the page cache so a later "ishavefee" toggle
 * reapplies the same search. Pressing "btnok" opens a confirmation modal, and its close callback
 * runs the "detailrenote" operation on the first selected row.
 */
package kd.fi.cas.formplugin.refund;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.pojo.ReceiptRefund;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description:退汇登记从对账流水发起-选单
 */
public class RefundTransDetailFormPlugin extends RefundCommonFormPlugin {


    /**
     * Fields read from the transaction detail; the RefundHelper filter builders receive this
     * record, and loadBills reads "oppbanknumber" from it directly.
     */
    private static final String TRANS_DETAIL_PROS = "id,billno,oppbanknumber,oppunit,oppbank,creditamount,debitamount,bizdate," +
            "accountbank.id,company.id,bank.id,currency.id";

    /**
     * Action id that links the modal opened in click to the branch taken in closedCallBack.
     */
    private static final String CONFIRM_REFUND = "confirm_refund";
    @Override
	public void afterCreateNewData(EventObject e) {
		loadBills(null,null,true);
	}


	@Override
  	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
			case "ishavefee":
				// Reuses the last search stored in the page cache, so toggling the fee flag keeps
				// the current text filter instead of dropping it.
				String searchText = getPageCache().get("searchText");
				String searchKeyStr = getPageCache().get("searchKeys");
				// The keys were cached as a JSON set, so they are read back as a Set; when nothing
				// was cached the reload applies no text filter.
				Set<String> searchKeys = EmptyUtil.isNoEmpty(searchKeyStr) ? (Set<String>) SerializationUtils.fromJsonString(searchKeyStr, Set.class) : null;
				this.loadBills(searchKeys,searchText,false);
				break;
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent){
		String searchText = searchEnterEvent.getText();
		Set<String> searchKeys = null;
		if(StringUtils.isNotEmpty(searchText)){
			List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
			if(CollectionUtils.isNotEmpty(searchFields)){
				// 每个查询字段的 fieldName 是字段标识列表
				searchKeys = searchFields.stream().flatMap(searchField -> ((List<String>) searchField.get("fieldName")).stream()).collect(Collectors.toSet());
			}
		}
		this.loadBills(searchKeys,searchText,false);
		// With no text or no search fields, null is cached, and a later fee toggle then reloads
		// without a text filter.
		getPageCache().put("searchKeys",EmptyUtil.isNoEmpty(searchKeys) ? SerializationUtils.toJsonString(searchKeys):null);
		getPageCache().put("searchText", searchText);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if(StringUtils.equals("btnok",control.getKey())){
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// Without a selection the user gets a tip and no confirmation modal is opened.
			if(ArrayUtils.isEmpty(selectRows)){
				String msg = ResManager.loadKDString("请选择要操作的数据行", "RefundReleBillPlugin_2", "fi-cas-formplugin", new Object[0]);
				this.getView().showTipNotification(msg);
				return;
			}

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("cas_renote_confirm");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_REFUND));//CONFIRM_REFUND：回调


			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		if(CONFIRM_REFUND.equals(event.getActionId())){
			Object returnData = event.getReturnData();
			// Only an explicit Boolean.TRUE from the modal goes on; any other return value,
			// including null, leaves the form unchanged.
			if(Boolean.TRUE.equals(returnData)){
				EntryGrid entryGrid = this.getControl("entryentity");
				// The selection is read again after the modal closes, and only the first selected
				// row is submitted even if several are selected.
				int[] selectRows = entryGrid.getSelectRows();

				DynamicObjectCollection entryList = this.getModel().getEntryEntity("entryentity");
				DynamicObject selectObj = entryList.get(selectRows[0]);
				OperateOption option = OperateOption.create();
				option.setVariableValue("billId", selectObj.getString("id"));
				option.setVariableValue("billType", selectObj.getString("billtype"));
				option.setVariableValue("entryId", selectObj.getString("entryid"));
				Long detailId = (Long) this.getCustomParam("detailId");
				option.setVariableValue("detailId", String.valueOf(detailId));
				Boolean isHaveFee = (Boolean) getModel().getValue("ishavefee");
				// A null fee flag is sent as "false", so the operation always gets "true" or
				// "false".
				option.setVariableValue("ishavefee", String.valueOf(Boolean.TRUE.equals(isHaveFee)));

				OperationResult result = this.getView().invokeOperation("detailrenote", option);
				// On success the parent gets "success" and this form closes; on failure the form
				// stays open.
				if(result.isSuccess()){
					this.getView().returnDataToParent("success");
					this.getView().close();
				}
			}
		}
	}

	/**
	 * 查询并填充单据行信息
	 * */
	public void loadBills(Set<String> searchKeys,String searchText,boolean init) {
		DynamicObject transDetailBill = getTransDetailBill();

		// The application parameter is passed unchanged to both payment-bill filter builders.
		String queryDays = SystemParameterHelper.getAppCustomParameter("deatil_refund_query_days");

		Boolean isHaveFeeValue = (Boolean) getModel().getValue("ishavefee");
		boolean isHaveFee = Boolean.TRUE.equals(isHaveFeeValue);
		// The two calls differ only in the boolean flag; their results are queried separately and
		// then merged.
		QFilter payBillFilter = RefundHelper.buildPayBillFilterByTransBill(transDetailBill, false,queryDays,isHaveFee);
		// 已走差异支付(分包)的付款单
		QFilter differPayBillFilter = RefundHelper.buildPayBillFilterByTransBill(transDetailBill, true, queryDays,isHaveFee);

		QFilter agentBillFilter = RefundHelper.buildAgentBillFilterByTransBill(transDetailBill);

		String transOppbankNo = transDetailBill.getString("oppbanknumber");
		// On first load the counterparty account is written into the search box and applied as a
		// filter. It is also cached under the key "recacctno", as if the user had searched for it,
		// so a later fee toggle keeps it.
		if(init){
			if (StringUtils.isNotBlank(transOppbankNo)) {
				// 默认带入对方账号作为查询条件
				IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
				Map<String, String> map = new HashMap<>();
				map.put("recacctno", transOppbankNo);
				clientViewProxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{map});

				payBillFilter.and(new QFilter("payeebanknum", "=", transOppbankNo));
				differPayBillFilter.and(new QFilter("payeebanknum", "=", transOppbankNo));
				agentBillFilter.and(new QFilter("entry.payeeacctbank", "=", transOppbankNo));

				getPageCache().put("searchText",transOppbankNo);
				Set<String> searchKeySet = new HashSet<>(4);
				searchKeySet.add("recacctno");
				getPageCache().put("searchKeys", SerializationUtils.toJsonString(searchKeySet));
			}
		}else if(!init){
			if(searchKeys != null && StringUtils.isNotBlank(searchText)){
				// Several keys mean the text may be a bill number or an account number, so the two
				// are ORed. For example, keys {billno, recacctno} with text "X" give billno = X or
				// payeebanknum = X. A single key other than billno or recacctno adds no filter.
				if(searchKeys.size() > 1){
					QFilter paySubFilter = new QFilter("billno","=",searchText).or("payeebanknum","=",searchText);
					payBillFilter.and(paySubFilter);
					differPayBillFilter.and(paySubFilter);

					QFilter agentSubFilter = new QFilter("billno","=",searchText).or("entry.payeeacctbank","=",searchText);
					agentBillFilter.and(agentSubFilter);
				}else if(searchKeys.contains("billno")){
					payBillFilter.and(new QFilter("billno","=",searchText));
					differPayBillFilter.and(new QFilter("billno","=",searchText));
					agentBillFilter.and(new QFilter("billno","=",searchText));
				}else if(searchKeys.contains("recacctno")){
					// Agent-pay bills keep the account number on entry rows, so they match
					// "entry.payeeacctbank" instead of "payeebanknum".
					payBillFilter.and("payeebanknum","=",searchText);
					differPayBillFilter.and("payeebanknum","=",searchText);
					agentBillFilter.and("entry.payeeacctbank","=",searchText);
				}
			}
		}

		DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
				"id,billno,payeracctbank.bankaccountnumber,actpayamt,payee,payeename,payeebanknum,"
						+ "sourcebilltype,description,usage,dpamt,dpcurrency.id,currency.id,recaccbankname,payeebank.name,bizdate,"
						+ "settletype.id,paymentchannel",
				payBillFilter.toArray());
		//已走差异支付(分包)的付款单
		DynamicObjectCollection differPayBills = QueryServiceHelper.query("cas_paybill",
				"id,billno,payeracctbank.bankaccountnumber,actpayamt,payee,payeename,payeebanknum,"
						+ "sourcebilltype,description,usage,dpamt,dpcurrency.id,currency.id,recaccbankname,payeebank.name,bizdate,"
						+ "settletype.id,paymentchannel",
				differPayBillFilter.toArray());
		// Both queries select the same fields, so their rows can share one collection and one
		// ReceiptRefund mapping.
		payBills.addAll(differPayBills);
		DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill",
                "id,billno,payeracctbank.bankaccountnumber,payamount,currency.id,isencryption,"
                        + "entry.id,entry.payeename,entry.e_encryptamount,entry.payeeacctbank,"
                        + "entry.e_remark,sourcebilltype,description,entry.e_issuccess,entry.e_isrefund,fee,entry.e_remainrefundamt,"
                        + "bizdate,settletype.id,paymentchannel,entry.e_amount,entry.payeebankname",
                agentBillFilter.toArray());

		//按交易明细金额过滤代发单
		List<DynamicObject> finalAgentBills = RefundHelper.filterAgentAmtByTransDetail(agentBills,transDetailBill);

		// Payment bills are wrapped with the "cas_paybill" type; agent-pay bills use the
		// one-argument constructor.
		List<ReceiptRefund> dataList = payBills.stream().map(payBill -> new ReceiptRefund(payBill, "cas_paybill"))
				.collect(Collectors.toList());
        List<ReceiptRefund> agentBillDataList = finalAgentBills.stream().map(agentBill -> new ReceiptRefund(agentBill))
                .collect(Collectors.toList());
		dataList.addAll(agentBillDataList);

		// The grid is emptied here, so a search with no matches does not leave the earlier results
		// on screen.
		if (dataList.isEmpty()) {
			//没有数据时先清空数据
			getModel().deleteEntryData("entryentity");
			return;
		}

		addRows(dataList);
	}

	/**
	 * Loads the transaction detail again on every call, using the "detailId" custom parameter as
	 * the id filter.
	 */
	private DynamicObject getTransDetailBill() {
		Object detailId = getCustomParam("detailId");
		QFilter filter = new QFilter("id", "=", detailId);
		return QueryServiceHelper.queryOne("bei_transdetail_cas",
				TRANS_DETAIL_PROS, filter.toArray());
	}
}
