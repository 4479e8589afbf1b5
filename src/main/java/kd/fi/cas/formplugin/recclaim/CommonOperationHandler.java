/*
 * Loads the chosen notices in one query, adds each missing user to each notice's noticeuser
 * collection, and saves only the notices that changed, in one batch.
 */
package kd.fi.cas.formplugin.recclaim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operations shared by the claim notice list and form.
 */
public class CommonOperationHandler {

    /**
     * Forwards claim notices ("cas_claimcenterbill") to users: each user is added to a notice's
     * notified users ("noticeuser", users of "bos_user") unless already there.
     *
     * @param userIdNames the chosen users, id to name
     */
    public static void transpond(Map<Object, String> userIdNames, Object[] noticeIds) {
        // With no users or no notices, nothing is loaded or saved.
        if (userIdNames == null || userIdNames.isEmpty() || noticeIds == null || noticeIds.length == 0) {
            return;
        }
        // Ids that match no notice simply yield fewer notices.
        DynamicObject[] notices = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno,noticeuser",
                new QFilter[]{new QFilter("id", "in", noticeIds)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject notice : notices) {
            DynamicObjectCollection users = notice.getDynamicObjectCollection("noticeuser");
            // Ids are compared as strings, so a key of 100L and a key of "100" both become "100"
            // and match.
            Set<String> present = new HashSet<>();
            for (DynamicObject row : users) {
                DynamicObject user = row.getDynamicObject("fbasedataid");
                if (user != null) {
                    present.add(String.valueOf(user.getPkValue()));
                }
            }
            boolean added = false;
            for (Object userId : userIdNames.keySet()) {
                // The add also keeps user ids that print alike from being added twice.
                if (present.add(String.valueOf(userId))) {
                    // An id not found as a "bos_user" is skipped, but it stays in the set.
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                    if (user != null) {
                        users.addNew().set("fbasedataid", user);
                        added = true;
                    }
                }
            }
            // Notices that gained no user are left out of the save.
            if (added) {
                changed.add(notice);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
