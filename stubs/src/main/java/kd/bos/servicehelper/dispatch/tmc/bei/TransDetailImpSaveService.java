/*
 * Replacement for the bank module's transaction detail import: turns manual bank statements into
 * transaction details (bei_transdetail), one per statement line. A detail takes each of its fields
 * from the line, or else from the statement head (the head's org as the detail's company, the
 * line's transaction time as the detail's biztime); a new
 * detail is pending (receredtype "0").
 */
package kd.bos.servicehelper.dispatch.tmc.bei;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransDetailImpSaveService {

    public void buildTransactionFlowFromBankStatementManua(DynamicObject[] statements) {
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject statement : statements) {
            for (EntryProp entry : ((MainEntityType) statement.getDataEntityType()).getEntries()) {
                for (DynamicObject line : statement.getDynamicObjectCollection(entry.getName())) {
                    details.add(detailOf(statement, line));
                }
            }
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    private static DynamicObject detailOf(DynamicObject head, DynamicObject line) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(AutoMatchHelperService.DETAIL);
        for (DynamicProperty p : detail.getDataEntityType().getProperties().values()) {
            String name = p.getName();
            if ("id".equals(name) || p instanceof EntryProp) {
                continue;
            }
            if (line.containsProperty(name)) {
                detail.set(name, line.get(name));
            } else if (head.containsProperty(name)) {
                detail.set(name, head.get(name));
            } else if ("company".equals(name) && head.containsProperty("org")) {
                detail.set(name, head.get("org"));
            } else if ("biztime".equals(name) && line.containsProperty("transtime")) {
                detail.set(name, line.get("transtime"));
            }
        }
        if (detail.containsProperty("receredtype")) {
            detail.set("receredtype", "0");
        }
        return detail;
    }
}
