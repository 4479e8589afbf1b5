/*
 * Stand-in for the host platform: a grid over the rows of an entry (the grid's key is the entry's); it keeps the rows a person selected, the last of them focused.
 */
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private int[] selectRows = new int[0];

    public EntryState getEntryState() {
        return new EntryState(selectRows.length == 0 ? -1 : selectRows[selectRows.length - 1]);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** A person selects these rows; the last becomes the focused and current row of the entry. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
    }
}
