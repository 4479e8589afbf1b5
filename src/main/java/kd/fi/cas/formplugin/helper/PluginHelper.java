/*
 * Static helpers for claim-related plugins. One decides from the source bill type and the
 * organization's cs1046 parameter whether a confirmation is needed. The other copies a returned
 * claim map into one entry row. The class holds no state, and its private constructor blocks
 * instantiation.
 */
package kd.fi.cas.formplugin.helper;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.SystemParameterHelper;

public class PluginHelper {
    private PluginHelper() {
    }

    /**
     * Returns true for every source type except bei_intelpay and cas_claimcenterbill. For those
     * two it returns true only if cs1046 holds DIFF, FEE or FOREIGN. Example: cas_claimcenterbill
     * with only FEE gives true, and with none of the three it gives false.
     */
    public static boolean showConfirm(String sourceBillType, Long orgId) {
        if (!"bei_intelpay".equals(sourceBillType) && !"cas_claimcenterbill".equals(sourceBillType)) {
            return true;
        }
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
        if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            return true;
        }
        if (cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
            return true;
        }
        if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
            return true;
        }
        return false;
    }

    /**
     * Writes row entryIdx: first display strings for pay type, payee type and settlement org, then
     * the underlying values. A key missing from returnData yields null, which clears that cell.
     */
    public static void setBatchPayClaimValue(IDataModel dataModel, Map<String, Object> returnData, int entryIdx) {
        String payeetype = (String) returnData.get("payeetype");
        DynamicObject settleorg = (DynamicObject) returnData.get("settleorg");
        DynamicObject payType = (DynamicObject) returnData.get("paytype");
        DynamicObject recbasepayee = (DynamicObject) returnData.get("recbasepayee");
        // Each Optional chain gives null instead of throwing when its source is absent.
        String payTypeStr = Optional.ofNullable(payType).map(p -> p.getLocaleString("name")).map(Object::toString).orElse(null);
        String payeetypestr = Optional.ofNullable(payeetype).map(ClaimPaymentTypeEnum::getName).orElse(null);
        String settleorgstr = Optional.ofNullable(settleorg).map(s -> s.getLocaleString("name")).map(Object::toString).orElse(null);

        dataModel.setValue("paytypestr", payTypeStr, entryIdx);
        dataModel.setValue("payeetypestr", payeetypestr, entryIdx);
        dataModel.setValue("paysettleorgstr", settleorgstr, entryIdx);

        dataModel.setValue("paytype", payType, entryIdx);
        dataModel.setValue("payeetype", payeetype, entryIdx);
        dataModel.setValue("recbasetype", returnData.get("recbasetype"), entryIdx);
        // Base-data fields are set by primary key, not by the DynamicObject itself.
        dataModel.setValue("settleorg", settleorg != null ? settleorg.getPkValue() : null, entryIdx);
        dataModel.setValue("recviewpayee",returnData.get("recpayee"), entryIdx);
        // recpayee is written twice. The write below runs last, so the field ends up holding
        // recbasepayee's key, or null.
        dataModel.setValue("recpayee",returnData.get("recpayee"), entryIdx);
        dataModel.setValue("recbasepayee", recbasepayee, entryIdx);
        dataModel.setValue("recpayee", recbasepayee != null ? recbasepayee.getPkValue() : null, entryIdx);
    }
}
