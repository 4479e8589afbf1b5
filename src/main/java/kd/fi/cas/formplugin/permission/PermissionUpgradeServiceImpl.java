package kd.fi.cas.formplugin.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies role permission assignments ("perm_rolepermdetail": role, app, entity and permission
 * item) from an existing permission item to new ones, for upgrades that split or rename items.
 */
public class PermissionUpgradeServiceImpl {

    private static final String ROLE_PERM = "perm_rolepermdetail";

    /**
     * Every role holding the existing item on the source entity and app gets each new item on the
     * target entity and app, unless it holds it already.
     */
    public void addPermItemsByExistPermItem(String existPermItemId, String entityTypeId, String appId,
                                            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        DynamicObjectCollection holders = QueryServiceHelper.query(ROLE_PERM, "roleid", new QFilter[]{
                new QFilter("permitemid", "=", existPermItemId), new QFilter("entitytypeid", "=", entityTypeId),
                new QFilter("appid", "=", appId)});
        Set<Long> roleIds = new HashSet<>();
        for (DynamicObject holder : holders) {
            roleIds.add(holder.getLong("roleid"));
        }
        if (roleIds.isEmpty() || newPermItemIds == null || newPermItemIds.isEmpty()) {
            return;
        }
        Set<String> present = new HashSet<>();
        DynamicObjectCollection existing = QueryServiceHelper.query(ROLE_PERM, "roleid,permitemid", new QFilter[]{
                new QFilter("roleid", "in", roleIds), new QFilter("permitemid", "in", newPermItemIds),
                new QFilter("entitytypeid", "=", newEntityTypeId), new QFilter("appid", "=", newAppId)});
        for (DynamicObject row : existing) {
            present.add(row.getLong("roleid") + "|" + row.getString("permitemid"));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (Long roleId : roleIds) {
            for (String permItemId : newPermItemIds) {
                if (present.add(roleId + "|" + permItemId)) {
                    DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(ROLE_PERM);
                    grant.set("roleid", roleId);
                    grant.set("permitemid", permItemId);
                    grant.set("entitytypeid", newEntityTypeId);
                    grant.set("appid", newAppId);
                    added.add(grant);
                }
            }
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }
}
