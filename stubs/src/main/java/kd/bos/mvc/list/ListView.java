/*
 * Stand-in for the host platform: an open list of an entity's records, with its list control "billlistap". The list
 * plug-ins (the metadata's and those the opener adds) hear the control's events. On opening, after beforeBindData,
 * the filter container is set up (filterContainerInit) and the rows load; afterBindData comes from the list control after each (re)load. List operations work on the selected
 * records: "new" opens a new bill, "refresh" reloads, "exportlist..." writes a workbook (afterExportFile), the rest run
 * as for forms ("delete" reloads the rows). A lookup list gives the picked rows back to its opener.
 */
package kd.bos.mvc.list;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.mvc.OperationRunner;

public class ListView extends FormView implements IListView {
    private final String entityId;
    private final BillList billList = new BillList();
    private File exportedFile;

    public ListView(ListShowParameter parameter, MainEntityType listMeta, String entityId, FormView parent) {
        super(parameter, listMeta, plugins(listMeta, parameter), parent);
        this.entityId = entityId;
        billList.setKey("billlistap");
        billList.setView(this);
        billList.configure(listMeta.getName(), entityId, parameter.isIsolationOrg());
        billList.setShowFilterParameter(parameter.getListFilterParameter());
        billList.setBillOpener(this::showBill);
        controls.put("billlistap", billList);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                billList.addSetFilterListener((AbstractListPlugin) plugin);
                billList.addListRowClickListener((AbstractListPlugin) plugin);
                billList.addListPlugin((AbstractListPlugin) plugin);
            }
        }
    }

    private static List<String> plugins(MainEntityType listMeta, ListShowParameter parameter) {
        List<String> plugins = new ArrayList<>(listMeta.getListPlugins());
        plugins.addAll(parameter.getCustPlugins());
        return plugins;
    }

    /** beforeBindData, the filter container's set-up (filterContainerInit), the rows load. */
    @Override
    protected void bindData(EventObject e) {
        fire(p -> p.beforeBindData(e));
        FilterContainerInitArgs args = new FilterContainerInitArgs(billList, billList.getCommonFilterColumns(), billList.getFastFilterColumns());
        fire(AbstractListPlugin.class, p -> p.filterContainerInit(args));
        loadRows();
    }

    /** The rows load, then afterBindData from the list control, as after every (re)load: opening, search, refresh. */
    public void loadRows() {
        try {
            billList.load();
        } catch (KDException ex) {
            showErrorNotification(ex.getMessage());
        }
        EventObject listBound = new EventObject(billList);
        fire(p -> p.afterBindData(listBound));
    }

    /** Opens the bill of a record (a new one when pk is null) after the plug-ins' beforeShowBill. */
    private void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(event));
        // a page already shown for this parameter (a plug-in showed it) is not opened twice
        if (getShownForms().stream().noneMatch(v -> v.getFormShowParameter() == parameter)) {
            showForm(parameter);
        }
    }

    @Override
    protected OperationResult runOperation(String operationKey) {
        if ("new".equals(operationKey)) {
            showBill(null);
            return new OperationResult();
        }
        if ("refresh".equals(operationKey)) {
            loadRows();
            return new OperationResult();
        }
        if (operationKey.startsWith("exportlist")) {
            try {
                exportedFile = billList.export();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ExportFileEvent event = new ExportFileEvent(this, exportedFile);
            fire(AbstractListPlugin.class, p -> p.afterExportFile(event));
            return new OperationResult();
        }
        OperationResult result = OperationRunner.run(operationKey, entityId, null, getSelectedRows().getPrimaryKeyValues());
        if ("delete".equals(operationKey)) {
            loadRows();
        }
        return result;
    }

    // ---- IListView ----

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getEntityTypeId() {
        return entityId;
    }

    public String getBillFormId() {
        return entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    /** The rows a list operation works on: the selected ones. */
    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return billList.getSelectedRows();
    }

    public void refresh() {
        loadRows();
    }

    // ---- what a person does and sees ----

    public BillList getBillList() {
        return billList;
    }

    /** A person clicks a hyperlink cell: the row becomes current, billListHyperLinkClick fires, and unless cancelled the row's bill opens. */
    public void clickHyperLink(int row, String fieldName) {
        billList.selectRows(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, row));
        act(() -> {
            fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill(billList.getFocusRowPkId());
            }
        });
    }

    /** A person confirms the rows picked in a lookup list: they go back to the opener (only the first unless several may be picked) and the list closes. */
    public void returnSelection() {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int i = 0; i < getSelectedRows().size(); i++) {
            if (i == 0 || ((ListShowParameter) getFormShowParameter()).isMultiSelect()) {
                picked.add(getSelectedRows().get(i));
            }
        }
        act(() -> {
            returnDataToParent(picked);
            close();
        });
    }

    /** The workbook the last export wrote, or null. */
    public File getExportedFile() {
        return exportedFile;
    }
}
