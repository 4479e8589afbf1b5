/*
 * Lets a user choose whom to notify about a payee change and passes that choice back to the form
 * that opened it. Picking option "B" in btngroup fills the entryentity grid with the source bill's
 * upstream bills, found through business-flow tracking. Only bills created by someone other than
 * the current user are listed, and addEntryRow writes each one as a grid row. The comfirm button
 * checks the choice, collects form values and the form's opening parameters into a map, returns
 * that map to the parent view and closes.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.util.StringUtils;

public class ChangePayeeInfoPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(ChangePayeeInfoPlugin.class);

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals("btngroup")) {
			// 找出涉及业务单据单号
			IDataModel model = this.getModel();
			Object btnGroup = model.getValue("btngroup");
			// Rows are loaded only for option B and only while the grid is empty, so switching
			// away and back to B does not add the same bills twice.
			if (btnGroup != null && ((String) btnGroup).equals("B") && model.getEntryEntity("entryentity").size() == 0) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Object sourceId = formShowParameter.getCustomParam("sourceId");
				String sourceType = (String) formShowParameter.getCustomParam("sourceType");
				logger.info("单据找出上游单据参数sourceId: {};sourceType: {}", sourceId, sourceType);
				// Returns upstream bill ids grouped by entity name; sourceId must arrive as a Long
				// for this cast to hold.
				Map<String, HashSet<Long>> upBillMap =
					BFTrackerServiceHelper.findSourceBills(sourceType, new Long[] {(Long) sourceId});
				logger.info("单据找出上游单据参数upBillMap:{}", upBillMap);
				Iterator<Map.Entry<String, HashSet<Long>>> recBillIterator = upBillMap.entrySet().iterator();
				while (recBillIterator.hasNext()) {
					Map.Entry<String, HashSet<Long>> recBillI = recBillIterator.next();
					HashSet<Long> sourceIds = recBillI.getValue();
					if (CollectionUtils.isEmpty(sourceIds)) {
						continue;
					}
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(recBillI.getKey());
					Map<String, IDataEntityProperty> fields = dataEntityType.getAllFields();
					// Entity types missing any of creator, createtime or billno are skipped,
					// because the query below selects those fields and the grid rows need them.
					if (!(fields.containsKey("creator") && fields.containsKey("createtime")
						&& fields.containsKey("billno"))) {
						continue;
					}
					String billTypeFields = "id,billno,creator,createtime";
					QFilter[] qFs = new QFilter[] {new QFilter("id", "in", sourceIds)};
					// Try-with-resources closes the DataSet even when handling a row throws.
					try (DataSet ds = QueryServiceHelper.queryDataSet("querySrcBill", recBillI.getKey(), billTypeFields,
						qFs, null)) {
						while (ds.hasNext()) {
							Row r = ds.next();
							Long creator = r.getLong("creator");
							long currentUserID = RequestContext.get().getCurrUserId();
							// Bills whose creator is the current user get no row.
							if (currentUserID == creator) {
								continue;
							}
							Object billNo = r.getString("billno");
							Object createTime = r.getDate("createtime");
							Object billName = dataEntityType.getDisplayName().getLocaleValue();
							Object jsonArray = formShowParameter.getCustomParam("selectEntrySourceId");
							// 业务单据变更时，若是选中一张单据，找到这张选中单据的上游业务单
							if ("cas_agentpaybill".equals(sourceType) && jsonArray != null) {
								List<Object> selectEntryRows = JSONArray.parseArray(jsonArray.toString(), Object.class);
								if (selectEntryRows == null || selectEntryRows.size() == 0) {
									continue;
								}
								if (selectEntryRows.contains(r.get("id"))) {
									addEntryRow(model, billNo, billName, createTime, creator);
								}
							} else {
								addEntryRow(model, billNo, billName, createTime, creator);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one row, makes it current, fills its four fields and refreshes the grid; it is
	 * called once per matched bill, so the grid is redrawn after every row.
	 */
	private void addEntryRow(IDataModel model, Object billNo, Object billName, Object createTime, Object creator) {
		int rowIdx = model.createNewEntryRow("entryentity");
		model.setEntryCurrentRowIndex("entryentity", rowIdx);
		model.setValue("billno", billNo, rowIdx);
		model.setValue("billname", billName, rowIdx);
		model.setValue("createtime", createTime, rowIdx);
		model.setValue("creator", creator, rowIdx);
		this.getView().updateView("entryentity");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] {"comfirm"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		IDataModel model = this.getModel();
		if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			if ("comfirm".equals(key)) {
				Object btnGroup = this.getModel().getValue("btngroup");
				Object userField = this.getModel().getValue("userfield");
				Object changeCause = this.getModel().getValue("changecause");
				Object billNo = null;
				Object billName = null;
				Object creator = null;
				AbstractGrid grid = this.getView().getControl("entryentity");
				int row = grid.getEntryState().getFocusRow();
				// Option B needs a focused grid row; a negative focus row means none is focused,
				// and the handler stops here.
				if ("B".equals(btnGroup) && row < 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选择一人进行通知。",
						"ChangePayeeInfoPlugin_1", "fi-cas-formplugin", new Object[0]));
					return;
				}
				// For other options the row may be negative; billNo, billName and creator then
				// stay null when no row entity comes back.
				DynamicObject billNoObj = model.getEntryRowEntity("entryentity", row);
				if (null != billNoObj) {
					billNo = billNoObj.get("billno");
					billName = billNoObj.get("billname");
					creator = billNoObj.get("creator");
				}
				// Option C needs a user picked in userfield instead of a grid row.
				if ("C".equals(btnGroup) && null == userField) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选择一人进行通知。",
						"ChangePayeeInfoPlugin_0", "fi-cas-formplugin", new Object[0]));
					return;
				}
				// Both B and C need a change cause; any other btngroup value skips all three
				// checks.
				if (("B".equals(btnGroup) || "C".equals(btnGroup)) && StringUtils.isEmpty((String) changeCause)) {
					this.getView().showErrorNotification(ResManager.loadKDString("变更原因不能为空。",
						"ChangePayeeInfoPlugin_2", "fi-cas-formplugin", new Object[0]));
					return;
				}

				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Object selectEntryRows = formShowParameter.getCustomParam("selectEntryRows");
				String sourceType = (String) formShowParameter.getCustomParam("sourceType");
				String sourceAction = (String) formShowParameter.getCustomParam("sourceAction");
				String openView = (String) formShowParameter.getCustomParam("openView");
				// Besides the form values, the map passes back selectEntryRows, sourceType,
				// sourceAction and openView exactly as the form was opened with them, so the
				// parent gets its own context back.
				Map<String, Object> resultMap = new HashMap<>(16);
				resultMap.put("btnGroup", btnGroup);
				resultMap.put("userField", userField);
				resultMap.put("changeCause", changeCause);
				resultMap.put("billNo", billNo);
				resultMap.put("billName", billName);
				resultMap.put("creator", creator);
				resultMap.put("selectEntryRows", selectEntryRows);
				resultMap.put("sourceType", sourceType);
				resultMap.put("sourceAction", sourceAction);
				resultMap.put("openView", openView);
				// The data is handed back before closing, so the parent receives it when the form
				// shuts.
				this.getView().returnDataToParent(resultMap);
				this.getView().close();
			}
		}
	}
}
