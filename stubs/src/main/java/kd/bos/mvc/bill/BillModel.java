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
}
