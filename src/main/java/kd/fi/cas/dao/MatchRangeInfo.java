package kd.fi.cas.dao;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * Which business bills of one list may be matched by hand: the date field the list is bounded by,
 * an extra range condition, and the date from which entry-level matching is enabled. Any part may
 * be null when the list has no such rule.
 */
public class MatchRangeInfo {
    private final String dateField;
    private final QFilter rangeQFilter;
    private final Date enableDate;

    public MatchRangeInfo(String dateField, QFilter rangeQFilter, Date enableDate) {
        this.dateField = dateField;
        this.rangeQFilter = rangeQFilter;
        this.enableDate = enableDate;
    }

    public String getDateField() {
        return dateField;
    }

    public QFilter getRangeQFilter() {
        return rangeQFilter;
    }

    public Date getEnableDate() {
        return enableDate;
    }
}
