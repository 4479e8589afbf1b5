/*
 * Stand-in for the host platform: the rows selected in a list.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The ids of the selected records, each once, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /** The entry row id of each selected row (null where the list shows no entry rows). */
    public Object[] getEntryPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getEntryPrimaryKeyValue();
        }
        return pks;
    }
}
