package kd.fi.cas.formplugin.recsupdivide;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the forms that split part of a receipt entry row off (under a contract, or to another
 * organisation). The form gets the row's figures as the custom parameter "formPOJO"; when the
 * person confirms with "btnok" and the entered split passes the checks, the split goes back to the
 * receipt and the form closes.
 */
public abstract class RowSplitFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("remark", row().get("e_remark"));
        getModel().setValue("fundflowitem", row().get("e_fundflowitem"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            HashMap<String, Object> split = confirm();
            if (split != null) {
                split.put("remark", getModel().getValue("remark"));
                DynamicObject item = (DynamicObject) getModel().getValue("fundflowitem");
                split.put("fundflowitem", item == null ? null : item.getPkValue());
                getView().returnDataToParent(split);
                getView().close();
            }
        }
    }

    /** The split the person entered, or null (after telling why) when it cannot be made. */
    protected abstract HashMap<String, Object> confirm();

    /** The figures of the receipt row being split. */
    protected Map<String, Object> row() {
        Map<String, Object> row = getView().getFormShowParameter().getCustomParam("formPOJO");
        return row == null ? new HashMap<String, Object>() : row;
    }

    /** An amount of the receipt row; zero when it has none. */
    protected BigDecimal rowAmount(String key) {
        Object value = row().get(key);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** An amount entered on this form; zero when it is empty. */
    protected BigDecimal amount(String key) {
        BigDecimal value = (BigDecimal) getModel().getValue(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The batch key the row already carries, or a new one (without an underscore; the receipt appends "_" and its entry id). */
    protected String batch() {
        Object batch = row().get("uuid");
        return batch == null || batch.toString().isEmpty() ? UUID.randomUUID().toString().replace("-", "") : batch.toString();
    }
}
