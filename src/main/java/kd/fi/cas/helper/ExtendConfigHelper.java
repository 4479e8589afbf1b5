package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Switches and settings of the cash module that an implementation may change, kept as key/value
 * records of cas_extendconfig (configkey, configvalue).
 */
public class ExtendConfigHelper {

    /** Whether balances are read from the balance model instead of being summed from the books. */
    public static boolean useBalanceModel() {
        return Boolean.parseBoolean(getValue("useBalanceModel"));
    }

    /** The configured value of the key, or null when it is not configured. */
    static String getValue(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("cas_extendconfig", "configvalue",
                new QFilter[]{new QFilter("configkey", "=", key)});
        return config == null ? null : config.getString("configvalue");
    }
}
