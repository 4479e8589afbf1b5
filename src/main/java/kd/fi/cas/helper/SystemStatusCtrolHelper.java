package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The cashier initialisation of organisations (cas_cashmgtinit: org, isfinishinit, startperiod,
 * currentperiod, standardcurrency, exratetable, periodtype): whether it is finished, the current
 * period and the exchange rate table.
 */
public class SystemStatusCtrolHelper {
    private static final String INIT_ENTITY = "cas_cashmgtinit";
    private static final String INIT_FIELDS = "id,org,isfinishinit,startperiod,currentperiod,standardcurrency,exratetable,periodtype";

    /** Whether the organisation has finished its cashier initialisation. */
    public static boolean isInitEnable(long orgId) {
        return isInitEnable(getInit(orgId));
    }

    /** Whether the initialisation record is there and finished. */
    public static boolean isInitEnable(DynamicObject init) {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** The message shown when an organisation has not finished its cashier initialisation. */
    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("组织“%s”未完成出纳初始化，请先完成出纳初始化。",
                "SystemStatusCtrolHelper_0", "fi-cas-business", new Object[0]), orgName);
    }

    /** The initialisation records of the organisations, keyed by the organisation id as text. */
    public static Map<String, DynamicObject> getSystemStatusCtrol(Set<Long> orgIds) {
        Map<String, DynamicObject> inits = new HashMap<>(orgIds.size());
        for (DynamicObject init : BusinessDataServiceHelper.load(INIT_ENTITY, INIT_FIELDS,
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            inits.put(String.valueOf(init.getDynamicObject("org").getPkValue()), init);
        }
        return inits;
    }

    /** The current period of the organisation's finished initialisation; null when there is none. */
    public static DynamicObject getCurrentPeriod(Long orgId) {
        DynamicObject init = orgId == null ? null : getInit(orgId);
        return isInitEnable(init) ? init.getDynamicObject("currentperiod") : null;
    }

    /** The exchange rate table the organisation's cash bills use; refused when the organisation has none. */
    public static DynamicObject getExrateTable(long orgId) {
        DynamicObject init = getInit(orgId);
        DynamicObject table = init == null ? null : init.getDynamicObject("exratetable");
        if (table == null) {
            throw new KDBizException(ResManager.loadKDString("组织未在出纳初始化中设置汇率表。",
                    "SystemStatusCtrolHelper_1", "fi-cas-business", new Object[0]));
        }
        return table;
    }

    /** The initialisation record of the organisation, finished or not; null when there is none. */
    static DynamicObject getInit(long orgId) {
        return BusinessDataServiceHelper.loadSingle(INIT_ENTITY, INIT_FIELDS, new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
