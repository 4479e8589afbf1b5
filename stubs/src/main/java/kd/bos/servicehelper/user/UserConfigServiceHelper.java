/*
 * Stand-in for the host platform: a user's personal settings, records of bos_usersetting (user,
 * settingkey, settingvalue) in the database.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        DynamicObject setting = QueryServiceHelper.queryOne("bos_usersetting", "settingvalue",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("settingkey", "=", key)});
        return setting == null ? null : setting.getString("settingvalue");
    }
}
