package kd.fi.cas.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Sets form values the way a plug-in fills them, not the way a user types them.
 */
public class ViewInputHelper {

    /** Sets a head field without firing propertyChanged and shows the new value. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    /** Sets a field of an entry row without firing propertyChanged and shows the new value. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }
}
