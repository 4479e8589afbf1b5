package kd.fi.cas.formplugin.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.RecDecInitHelper;

/**
 * Rules shared by the unreached-items reports: which of the chosen organisations may be queried.
 */
public class UnReachHelper {

    /**
     * The ids of the organisations, in their given order, that have enabled bank reconciliation
     * with a start period beginning on or before the end date (any start date when no end date is
     * given). An empty or missing collection gives an empty list.
     */
    public static List<Long> getOrgIds(DynamicObjectCollection orgs, Date endDate) {
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : OrgHelper.getIdList(orgs)) {
            Date startDate = RecDecInitHelper.getStartDate(orgId);
            if (startDate != null && (endDate == null || !endDate.before(startDate))) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
