/*
 * Serves as a base edit plugin for claim notice bills. The tradedetailno field is effectively
 * read-only: edits are reverted to the page-cached value. Clicking that field opens the linked
 * source bill in view mode, after checking that it exists. getDataToEntry fills either the
 * bank-detail entry or the receivable-ticket entry from this bill's child notices, depending on
 * the business type. beforeClosed clears the changed flag.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.RecClaimHelper;

public class ClaimBaseEdit extends BillEditPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "tradedetailno" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object tradeDetailNo = this.getModel().getValue("tradedetailno");
		this.getView().getPageCache().put("tradedetailno", tradeDetailNo == null ? "" : String.valueOf(tradeDetailNo));
		if (!MergeStatusEnum.UNMARGE.getValue().equals(this.getModel().getValue("mergestatus"))) {
			getDataToEntry();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Marks the model unchanged before closing, so edits made in this form are not treated as
		// unsaved changes on close.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		switch (key) {
		case "tradedetailno":
			// A null new value is treated as an empty number, matching how an empty number is
			// cached.
			String newValue = changeSet[0].getNewValue() == null ? "" : String.valueOf(changeSet[0].getNewValue());
			// afterBindData caches the number the notice opened with.
			// Writing the cached value back fires this case again, this time with an equal value,
			// which stops the cycle.
			if (!this.getView().getPageCache().get("tradedetailno").equals(newValue)) {
				this.getModel().setValue("tradedetailno", this.getView().getPageCache().get("tradedetailno"));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (StringUtils.equals("tradedetailno", key)) {
			String businessType = (String) this.getModel().getValue("businesstype");// 业务类型
			String dataSource = (String) this.getModel().getValue("datasource");// 数据来源
			String billNo = (String) this.getModel().getValue("tradedetailno");// 交易编号
			// sourceid is the primary key used to open the linked bill; tradedetailno is used only
			// for the existence check.
			linkTradeDetailNo(businessType, dataSource, billNo, this.getModel().getValue("sourceid"));
		}
	}

	protected void linkTradeDetailNo(String businessType, String dataSource, String billNo, Object pkId) {
		QFilter billNoQf;
		// Routing: recticket with a non-electronic source goes to cdm_receivablebill, matched on
		// draftbillno. An elerecticket source goes to cdm_electronic_sign_deal by billno.
		// Everything else goes to bei_transdetail_cas by billno.
		if ("recticket".equals(businessType) && !"elerecticket".equals(dataSource)) {
			billNoQf = new QFilter("draftbillno", "=", billNo);
		} else {
			billNoQf = new QFilter("billno", "=", billNo);
		}
		String entity = "";
		if ("recticket".equals(businessType) && !"elerecticket".equals(dataSource)) {
			entity = "cdm_receivablebill";
		} else if ("elerecticket".equals(dataSource)) {
			entity = "cdm_electronic_sign_deal";
		} else {
			entity = "bei_transdetail_cas";
		}

		// Existence is checked by bill number while the form opens by pkId, so both must identify
		// the same record.
		boolean exists = QueryServiceHelper.exists(entity, new QFilter[] { billNoQf });
		// Picks the not-found message: paper receivable notes and electronic tickets each get
		// their own, and all other business types get the bank receipt and payment message.
		if ("recticket".equals(businessType)) {
			if (!exists && !"elerecticket".equals(dataSource)) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到此应收票据，请检查该单是否已删除。",
						"ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
				return;
			} else if (!exists) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("该单未找到，请检查是否已删除。",
								"ClaimNoticeEditPlugin_45", "fi-cas-formplugin", new Object[0]));
				return;
			}

		} else {
			if (!exists) {
				this.getView().showTipNotification(ResManager.loadKDString("该银行收付处理单未找到，请检查该单是否已被删除。",
						"ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
				return;
			}
		}
		// 打开关联的单据
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entity);
		showParameter.setPkId(pkId);
		// Read-only is enforced twice, through the onlyView param for the page and VIEW status for
		// the bill.
		showParameter.setCustomParam("onlyView", "onlyView");// 设置前端界面不可以修改
		showParameter.setStatus(OperationStatus.VIEW);// 设置后端界面不可以修改
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * 将子单据数据放入应收票据页签或到账明细页签
	 */
	protected void getDataToEntry() {
		// Hides the single-bill header fields, since each child's values are shown as a row in an
		// entry instead.
		this.getView().setVisible(false,
				new String[] { "tradedetailno", "accountbank", "bank", "tradetime", "oppbanknumber", "oppbank",
						"bankdetailno", "detailid", "datasource", "draftbilltype", "draftbillexpiredate", "drawername",
						"description" });
		// Loads the child notices of this bill by its primary key.
		List<DynamicObject> margeBills = RecClaimHelper
				.getAllChildNoticeBill(getModel().getDataEntity().getPkValue());
		String type = (String) this.getModel().getValue("businesstype");
		// "rec" and "pay" fill detailentryentity; any other business type fills ticketentryentity.
		if ("rec".equals(type) || "pay".equals(type)) {
			this.getView().setVisible(false, new String[] { "ticketdetail" });// 当业务类型为收款、付款时，应收票据信息页签不可见
			DynamicObjectCollection detailentryentity = (DynamicObjectCollection) this.getModel()
					.getValue("detailentryentity");
			DynamicObject addNew;
			for (DynamicObject margeBill : margeBills) {
				// addNew appends rows, so calling this on an entry that already has rows adds to
				// them rather than replacing them.
				addNew = detailentryentity.addNew();
				addNew.set("e_billno", margeBill.getString("tradedetailno"));// 银行收付单号
				addNew.set("e_tracebillno", margeBill.getString("detailid"));// 流水号
				addNew.set("e_bankdetailno", margeBill.getString("bankdetailno"));// 银行凭证号
				addNew.set("e_bankaccount", margeBill.get("accountbank"));// 银行账号
				addNew.set("e_tracedate", margeBill.getDate("tradetime"));// 记账日期
				String bankName = margeBill.getDynamicObject("bank") == null ? null
						: margeBill.getDynamicObject("bank").getString("name");
				addNew.set("e_opeanbank", bankName);// 开户银行
				// The amount comes from reamount for "rec" and payamount for "pay".
				addNew.set("e_reamount", "rec".equals(type) ? margeBill.getBigDecimal("reamount")
						: margeBill.getBigDecimal("payamount"));// 金额
				addNew.set("e_oppunit", margeBill.getString("oppunit"));// 对方单位
				addNew.set("e_oppbanknumber", margeBill.getString("oppbanknumber"));// 对方账号
				addNew.set("e_oppbank", margeBill.getString("oppbank"));// 对方银行
				addNew.set("e_datasource", margeBill.getString("datasource"));// 数据来源
				addNew.set("e_description", margeBill.getString("description"));// 备注
			}
			this.getView().updateView("detailentryentity");
		} else {
			this.getView().setVisible(false, new String[] { "detailentry" });// 当业务类型为其他时，到账明细信息页签不可见
			DynamicObjectCollection detailentryentity = (DynamicObjectCollection) this.getModel()
					.getValue("ticketentryentity");// 得到应收票据entity
			BigDecimal sumreamount = BigDecimal.ZERO;
			DynamicObject addNew;
			for (DynamicObject margeBill : margeBills) {
				addNew = detailentryentity.addNew();
				addNew.set("e_ticketid", margeBill.get("sourceid"));
				addNew.set("e_ticketbillno", margeBill.getString("tradedetailno"));
				addNew.set("e_ticketamount", margeBill.getBigDecimal("reamount"));
				String name = margeBill.getDynamicObject("draftbilltype") == null ? ""
						: margeBill.getDynamicObject("draftbilltype").getString("name");
				addNew.set("e_draftbilltype", name);
				addNew.set("e_ticketdescription", margeBill.getString("description"));
				addNew.set("e_ticketdate", margeBill.getDate("tradetime"));
				addNew.set("e_draftbillexpiredate", margeBill.getDate("draftbillexpiredate"));
				addNew.set("e_drawername", margeBill.getString("drawername"));
				addNew.set("e_ticketname", margeBill.getString("detailid"));
				addNew.set("e_ticketsource", margeBill.getString("datasource"));
				sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
			}
			getView().updateView("ticketentryentity");
		}
	}
}
