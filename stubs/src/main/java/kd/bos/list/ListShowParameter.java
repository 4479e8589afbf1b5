/*
 * Stand-in for the host platform: opens a list of an entity's records: the filters it opens with, extra list plug-ins,
 * whether it starts limited to the current organisation, and for a lookup list (a picker) whether several rows may be
 * picked; the picked rows go back to the opener.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<String> custPlugins = new ArrayList<>();
    private final ListUserOption listUserOption = new ListUserOption();
    private boolean isolationOrg = true;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showUsed;
    private boolean showQuickFilter;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Adds a list plug-in (its class name) to the ones the list's metadata names. */
    public void addCustPlugin(String pluginClass) {
        custPlugins.add(pluginClass);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }
}
