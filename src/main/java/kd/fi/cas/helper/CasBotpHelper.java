package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Bill conversion for the cash bills: pushing source bills into new target bills, drawing source
 * bills into an open bill, and showing the bills linked to some bills.
 */
public class CasBotpHelper {

    /** The list picker of the host. */
    private static final String LIST_PICKER = "bos_listf7";
    /** The host form that shows the bills linked to the given bills. */
    private static final String TRACK_FORM = "botp_track";

    /**
     * Opens the list of the source bills that meet the filter, for the user to pick those to draw
     * into the open bill; the picked rows come back to the close callback.
     */
    public static void doBeforeDraw(IFormView view, String sourceEntity, String targetEntity, boolean multiSelect,
                                    QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST_PICKER);
        parameter.setBillFormId(sourceEntity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("targetentity", targetEntity);
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Draws the picked source bills into the bill open in the view. */
    public static void doDraw(IFormView view, String sourceEntity, String targetEntity, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        ConvertServiceHelper.draw(view, sourceEntity, rows.getPrimaryKeyValues());
    }

    /** Converts the source bills into new, unsaved bills of the target entity. */
    public static DynamicObject[] pushs(DynamicObject[] sourceBills, String targetEntity) {
        if (sourceBills == null || sourceBills.length == 0) {
            return new DynamicObject[0];
        }
        return ConvertServiceHelper.push(sourceBills[0].getDynamicObjectType().getName(), targetEntity, sourceBills);
    }

    /** Shows the bills linked to the given bills (entity and ids); tells the user when there are none. */
    public static void showTrackParameter(List<Tuple<String, List<Long>>> bills, IFormView view) {
        Map<String, List<Long>> byEntity = new LinkedHashMap<>();
        for (Tuple<String, List<Long>> tuple : bills) {
            if (tuple.getItem2() != null && !tuple.getItem2().isEmpty()) {
                byEntity.computeIfAbsent(tuple.getItem1(), k -> new ArrayList<>()).addAll(tuple.getItem2());
            }
        }
        if (byEntity.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可追踪的单据。", "CasBotpHelper_0", "fi-cas-helper", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TRACK_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("trackbills", byEntity);
        view.showForm(parameter);
    }
}
