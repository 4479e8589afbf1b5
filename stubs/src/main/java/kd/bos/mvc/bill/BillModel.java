/*
 * Stand-in for the host platform: the data model of a bill form; it knows whether it was filled by an import rather than opened by a person.
 */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.DataModel;
import kd.bos.mvc.FormView;

public class BillModel extends DataModel implements IBillModel {
    private final boolean fromImport;

    public BillModel(MainEntityType type, FormView view, boolean fromImport) {
        super(type, view);
        this.fromImport = fromImport;
    }

    public boolean isFromImport() {
        return fromImport;
    }

    /** A bill an import fills starts without the empty entry rows a new bill gets: the file gives its rows. */
    @Override
    public void createNewData() {
        super.createNewData();
        if (fromImport) {
            for (String entry : getDataEntityType().getNewRows().keySet()) {
                getDataEntity().getDynamicObjectCollection(entry).clear();
            }
        }
    }
}
