package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * Shared steps of the payment and receipt bill plug-ins.
 */
public class PaymentBillPluginHelper {

    /** Offers only the given business types in the bill's businesstype field, in the order given. */
    public static void initBusinessType(IFormView view, String[] businessTypes) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(view.getEntityId()).findProperty("businesstype");
        List<ComboItem> items = new ArrayList<>(businessTypes.length);
        for (String value : businessTypes) {
            LocaleString caption = new LocaleString(value);
            if (property instanceof ComboProp) {
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    if (value.equals(item.getValue())) {
                        caption = item.getName();
                    }
                }
            }
            items.add(new ComboItem(caption, value));
        }
        ComboEdit edit = view.getControl("businesstype");
        edit.setComboItems(items);
    }

    /** Whether the bill is settled by draft (commercial or bank draft), so the drafts must be picked. */
    public static boolean needSelectedDraft(DynamicObject bill) {
        String kind = BaseDataHelper.kind(bill.getDynamicObject("settletype"));
        return SettleMentTypeEnum.BUSINESS.getValue().equals(kind) || SettleMentTypeEnum.BANK.getValue().equals(kind);
    }
}
