/*
 * Stand-in for the host platform: a print data value holding rows (the rows of an entry, or rows
 * a plug-in gathers).
 */
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field<List<DataRowSet>> {

    public CollectionField() {
        super(new ArrayList<>());
    }

    public void addAll(Collection<DataRowSet> rows) {
        getValue().addAll(rows);
    }
}
