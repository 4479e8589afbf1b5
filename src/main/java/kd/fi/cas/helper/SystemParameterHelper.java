package kd.fi.cas.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The organisation parameters of the cash-management application (the cs-numbered parameters),
 * of the draft-management application, and the application-wide custom parameters.
 */
public class SystemParameterHelper {
    private static final String CAS_APP = "cas";
    private static final String CDM_APP = "cdm";
    /** Organisation view the parameters are kept under (accounting organisations). */
    private static final String ORG_VIEW_TYPE = "15";
    /**
     * Organisation parameter holding how journals are registered: "manual" (by hand only),
     * "vouchermix" (from vouchers and by hand) or "trademix" (from bank transactions and by hand).
     */
    private static final String JOURNAL_MODE = "cs006";
    /** Organisation parameter: show the inner account panel on payment bills that move funds up. */
    private static final String SHOW_INNER_ACCOUNT = "cs115";
    /** Organisation parameter: organisations that use an account may reconcile it. */
    private static final String USE_ORG_CAN_CHECK = "cs099";

    /** The value of a cash-management parameter of the organisation; null when it is not set. */
    public static Object getCASParamByOrgIds(Long orgId, String key) {
        return getParameter(CAS_APP, orgId == null ? 0L : orgId, key);
    }

    /** Whether a yes/no parameter of the organisation is on; an unset parameter is off. */
    public static boolean getParameterBoolean(long orgId, String key) {
        return getBoolean(getParameter(CAS_APP, orgId, key));
    }

    /** Whether a yes/no parameter of the draft-management application is on for the organisation. */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        return getBoolean(getParameter(CDM_APP, orgId, key));
    }

    /** A whole-number parameter of the organisation; 0 when it is not set or not a number. */
    public static int getParameterInteger(long orgId, String key) {
        Object value = getParameter(CAS_APP, orgId, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The options chosen in a multiple-choice parameter of the organisation (stored comma separated). */
    public static Set<String> getParameterComboxs(long orgId, String key) {
        Set<String> values = new LinkedHashSet<>();
        Object value = getParameter(CAS_APP, orgId, key);
        if (value != null) {
            for (String item : value.toString().split(",")) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
        }
        return values;
    }

    /** The value of a parameter for each organisation, keyed by the organisation id as text. */
    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String key) {
        Map<String, Object> values = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            values.put(String.valueOf(orgId), getParameter(CAS_APP, orgId, key));
        }
        return values;
    }

    /** The organisations among those given that may not reconcile accounts they only use (cs099 off). */
    public static Set<Long> loadBatchAppCS099ParameterByOrgIds(Collection<Long> orgIds) {
        Set<Long> refused = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (!getParameterBoolean(orgId, USE_ORG_CAN_CHECK)) {
                refused.add(orgId);
            }
        }
        return refused;
    }

    /** An application-wide custom parameter of the cash-management application, as text; null when not set. */
    public static String getAppCustomParameter(String key) {
        Object value = getParameter(CAS_APP, 0L, key);
        return value == null ? null : value.toString();
    }

    /** True for Boolean.TRUE and for the texts "true" and "1". */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /** Whether the organisation registers journals by hand only. */
    public static boolean isManualJournal(long orgId) {
        return "manual".equals(getAppParameterText(orgId, JOURNAL_MODE));
    }

    /** Whether the organisation registers journals from vouchers as well as by hand. */
    public static boolean isVoucherMixBookJournal(long orgId) {
        return "vouchermix".equals(getAppParameterText(orgId, JOURNAL_MODE));
    }

    /** Whether the organisation registers journals from bank transactions as well as by hand. */
    public static boolean isTradeMixHandJournal(long orgId) {
        return "trademix".equals(getAppParameterText(orgId, JOURNAL_MODE));
    }

    /** Whether payment bills of the organisation that move funds up show the inner account. */
    public static boolean isShowInternalAccount(long orgId) {
        return getParameterBoolean(orgId, SHOW_INNER_ACCOUNT);
    }

    private static String getAppParameterText(long orgId, String key) {
        Object value = getParameter(CAS_APP, orgId, key);
        return value == null ? null : value.toString().trim();
    }

    private static Object getParameter(String appNumber, long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo(appNumber).getId(), ORG_VIEW_TYPE, orgId, key);
    }
}
