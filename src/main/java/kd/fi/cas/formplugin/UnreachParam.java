package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;

/**
 * The query of an unreached-items report, read from the report filter: the org dimension
 * ("queryorgtype": "org" for accounting orgs, otherwise opening orgs), the chosen orgs of each
 * dimension, the end date, and the filters every unreached row meets: not yet reconciled, valid
 * for reconciliation, dated on or before the end date, and within the chosen accounts and
 * currencies when any are chosen.
 */
public class UnreachParam {
    private final String queryOrgType;
    private final DynamicObjectCollection orgs;
    private final DynamicObjectCollection openOrgs;
    private final Date endDate;
    private final QFilter[] qFilter;

    public UnreachParam(FilterInfo filter) {
        queryOrgType = filter.getString("queryorgtype");
        orgs = filter.getDynamicObjectCollection("org");
        openOrgs = filter.getDynamicObjectCollection("openorg");
        endDate = filter.getDate("enddate");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("ischeck", "=", "0"));
        filters.add(new QFilter("isvalid", "=", "1"));
        if (endDate != null) {
            filters.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
        }
        DynamicObjectCollection accounts = filter.getDynamicObjectCollection("accountbank");
        if (accounts != null && !accounts.isEmpty()) {
            filters.add(new QFilter("accountbank", "in", OrgHelper.getIdList(accounts)));
        }
        DynamicObjectCollection currencies = filter.getDynamicObjectCollection("currency");
        if (currencies != null && !currencies.isEmpty()) {
            filters.add(new QFilter("currency", "in", OrgHelper.getIdList(currencies)));
        }
        qFilter = filters.toArray(new QFilter[0]);
    }

    public String getQueryOrgType() {
        return queryOrgType;
    }

    public DynamicObjectCollection getOrgs() {
        return orgs;
    }

    public DynamicObjectCollection getOpenOrgs() {
        return openOrgs;
    }

    public Date getEndDate() {
        return endDate;
    }

    public QFilter[] getQFilter() {
        return qFilter;
    }
}
