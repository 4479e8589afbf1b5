/*
 * Stand-in for the host platform: application parameters of an organisation, records of
 * bos_appparameter (app: the application id, org, paramkey, paramvalue) in the database; a system
 * wide value has no org. A stored "true" or "false" is read back as a Boolean, any other value as
 * its text; a parameter with no record reads as null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, long orgId, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "paramvalue", new QFilter[]{
                new QFilter("app", "=", appId), new QFilter("org", "=", orgId == 0L ? null : orgId), new QFilter("paramkey", "=", paramKey)});
        if (param == null) {
            return null;
        }
        String value = param.getString("paramvalue");
        return "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value;
    }

    public static Object loadAppParameterFromCache(AppParam param, String paramKey) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), paramKey);
    }
}
