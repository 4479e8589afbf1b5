/*
 * Stand-in for the host platform: the base of list plug-ins. On a list form the host calls the list events below; on
 * a page that holds list controls the plug-in hears the lists it registers with (setFilter, row clicks). A list
 * plug-in on such a page sees the page through the list view interface, its list members acting on the page's
 * "billlistap" list.
 */
package kd.bos.list.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener, ListRowClickListener {
    private IListView pageView;

    @Override
    public IListView getView() {
        IFormView view = super.getView();
        if (view instanceof IListView) {
            return (IListView) view;
        }
        if (pageView == null) {
            pageView = (IListView) Proxy.newProxyInstance(IListView.class.getClassLoader(), new Class<?>[]{IListView.class}, (proxy, method, args) -> {
                BillList list = view.getControl("billlistap");
                switch (method.getName()) {
                    case "getBillFormId":
                        return list.getEntityId();
                    case "getSelectedRows":
                        return list.getSelectedRows();
                    case "refresh":
                        list.refresh();
                        return null;
                    default:
                        try {
                            return method.invoke(view, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                }
            });
        }
        return pageView;
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return getView().getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** A filter column of the filter container is about to query the records it offers. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** A basedata picker of the filter container is about to open. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }
}
