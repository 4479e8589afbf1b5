/*
 * Replacement for the tax module's view helper: refreshes the trading-tax figures a bill form
 * shows. Each header tax field (a decimal field whose name holds "tax") that has a row
 * counterpart e_<field> in an entry is set to the total of that column, and both are redrawn.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;

public class TradingTaxViewHelper {

    public static void invokeRefreshTax(IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType type = model.getDataEntityType();
        for (DynamicProperty head : type.getProperties().values()) {
            if (!"decimal".equals(head.getType()) || !head.getName().contains("tax")) {
                continue;
            }
            for (EntryProp entry : type.getEntries()) {
                String rowField = "e_" + head.getName();
                if (entry.getDynamicCollectionItemPropertyType().getProperty(rowField) == null) {
                    continue;
                }
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject row : model.getEntryEntity(entry.getName())) {
                    total = total.add(row.getBigDecimal(rowField));
                }
                model.setValue(head.getName(), total);
                view.updateView(head.getName());
                view.updateView(rowField);
            }
        }
    }
}
