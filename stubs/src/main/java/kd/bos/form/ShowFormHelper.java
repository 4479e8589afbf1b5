/*
 * Stand-in for the host platform: builds the parameters of common forms: a list of an entity to pick records from.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A picker list of the entity's records, single or multiple selection; the picker style (how the platform draws it) does not change what it lists. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
