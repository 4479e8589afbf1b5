/*
 * Drives the payinfobatchedit operation on a form whose cas_claim entry grid lists claims. Before
 * the operation it requires at least one selected row and a single shared settlement org. After a
 * successful operation it opens cas_batchpayclaim_info modally, passing that org and whether any
 * selected row is claimed. When the dialog closes, the close callback applies the returned map to
 * every selected row through PluginHelper.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.formplugin.helper.PluginHelper;

public class BatchPayClaimPlugin extends AbstractFormPlugin {
	/**
	 * Action id tying the close callback to the dialog opened in afterDoOperation.
	 */
	private static final String PAYINFO_BATCH_EDIT_ACCOUNT_ID = "PAYINFO_BATCH_EDIT_ACCOUNT_ID";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
		AbstractOperate op = (AbstractOperate) eventArgs.getSource();
		String operateKey = op.getOperateKey();
		if ("payinfobatchedit".equals(operateKey)) {
			List<DynamicObject> selectedClaims = getSelectClaimList();
			if (selectedClaims.isEmpty()) {
				eventArgs.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"ExportExcelErrorCode_1", "fi-cas-formplugin", new Object[0]));
				return;
			}
			// 同一结算组织的数据才允许批量编辑
			long countSettleOrg = selectedClaims.stream().map(c -> {
				DynamicObject settleorg = c.getDynamicObject("settleorg");
				if (settleorg != null) {
					return settleorg.getLong("id");
				} else {
					return 0L;
				}
			}).distinct().count();
			if (countSettleOrg != 1) {
				eventArgs.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("勾选数据的结算组织不一致，不允许批量编辑，请检查。", "BatchClaimPlugin_5", "fi-cas-formplugin", new Object[0]));
				return;
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {

		OperationResult operationResult = eventArgs.getOperationResult();
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		String operateKey = eventArgs.getOperateKey();
		if ("payinfobatchedit".equals(operateKey)) {
			// The selection is read again; beforeDoOperation already ensured it is non-empty and
			// shares one org, so row 0's org stands for all rows.
			List<DynamicObject> selectClaimList = getSelectClaimList();
			DynamicObject settleOrg = selectClaimList.get(0).getDynamicObject("settleorg");
			// True if any selected row has claimtag set, which makes the dialog lock its type and
			// payee fields.
			boolean claimtag = selectClaimList.stream().anyMatch(c -> c.getBoolean("claimtag"));
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cas_batchpayclaim_info");
			showParameter.setCloseCallBack(new CloseCallBack(this, PAYINFO_BATCH_EDIT_ACCOUNT_ID));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("settleorg", settleOrg != null ? settleOrg.getPkValue() : null);
			showParameter.setCustomParam("claimtag", claimtag);
			getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The return data is null when the dialog closes without btnok, and then no row is
		// changed.
		Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
		if (returnData != null && PAYINFO_BATCH_EDIT_ACCOUNT_ID.equals(event.getActionId())) {
			EntryGrid entryGrid = (EntryGrid) getControl("cas_claim");
			// Rows are taken from the selection at close time, not the selection when the dialog
			// opened.
			int[] selectRows = entryGrid.getSelectRows();
			IDataModel dataModel = this.getModel();
			for (int rowIdx : selectRows) {
				PluginHelper.setBatchPayClaimValue(dataModel, returnData, rowIdx);
			}
		}
	}

	/**
	 * Maps selected grid indexes to entry rows in selection order; an empty selection gives an
	 * empty list.
	 */
	private List<DynamicObject> getSelectClaimList() {
		EntryGrid entryGrid = (EntryGrid) this.getControl("cas_claim");
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection claimList = getModel().getEntryEntity("cas_claim");
		List<DynamicObject> selectedClaims = new ArrayList<>(selectRows.length);
		for (int selectRowIdx : selectRows) {
			selectedClaims.add(claimList.get(selectRowIdx));
		}
		return selectedClaims;
	}
}
