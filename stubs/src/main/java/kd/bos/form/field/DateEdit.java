/*
 * Stand-in for the host platform: the edit control of a date field; the view keeps the earliest date it lets a person pick.
 */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
