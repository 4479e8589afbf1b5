package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * The book date (bookdate) of a cash bill: it may not lie before the first day of the period the
 * organisation's cash books are open in (its cashier initialisation, cas_cashmgtinit: the current
 * period once initialisation is finished, the start period before).
 */
public class BookDateHelper {

    private static final String BOOK_DATE = "bookdate";

    /** Sets the book date to today, or to the first open day when today lies before it, and limits the date control. */
    public static void setBookDate(Long orgId, IDataModel model, IFormView view) {
        Date minDate = getMinDate(orgId);
        Date today = DateUtils.truncateDate(new Date());
        model.setValue(BOOK_DATE, minDate != null && today.before(minDate) ? minDate : today);
        setMiniDate(orgId, view, false);
    }

    /**
     * Limits the book date control to the first open day of the organisation; with clearEarlier a
     * book date already before that day is cleared.
     */
    public static void setMiniDate(Long orgId, IFormView view, boolean clearEarlier) {
        Date minDate = getMinDate(orgId);
        Control control = view.getControl(BOOK_DATE);
        if (control instanceof DateEdit) {
            ((DateEdit) control).setMinDate(minDate);
        }
        if (clearEarlier && minDate != null) {
            Date bookDate = (Date) view.getModel().getValue(BOOK_DATE);
            if (bookDate != null && bookDate.before(minDate)) {
                view.getModel().setValue(BOOK_DATE, null);
            }
        }
    }

    private static Date getMinDate(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit",
                "isfinishinit,currentperiod.begindate as currentbegin,startperiod.begindate as startbegin",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (init == null) {
            return null;
        }
        Date date = init.getBoolean("isfinishinit") ? init.getDate("currentbegin") : null;
        return DateUtils.truncateDate(date != null ? date : init.getDate("startbegin"));
    }
}
