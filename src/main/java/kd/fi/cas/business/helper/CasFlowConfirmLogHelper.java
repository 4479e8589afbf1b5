package kd.fi.cas.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;

/**
 * Writes the confirmation log of manual matches between bank transaction details and business
 * bills: one "cas_flowconfirmlog" record per matched pair, with the way it was matched, the
 * operation number shared by the pairs of one match, the user and the time.
 */
public class CasFlowConfirmLogHelper {

    /** Entity of the log records. */
    public static final String LOG_ENTITY = "cas_flowconfirmlog";

    /** Logs a single-sided match. */
    public static void saveSingleMatchLog(List<AutoMatchInfoParam> matchInfos) {
        saveMatchLog(matchInfos, ReceredWayEnum.SINGLEMATCH.getValue());
    }

    /** Logs a difference (many-to-many) match. */
    public static void saveDifferMatchLog(List<AutoMatchInfoParam> matchInfos) {
        saveMatchLog(matchInfos, ReceredWayEnum.DIFFERMATCH.getValue());
    }

    /** Logs the pairs of a match made in the given way (routine, reverse, ...). */
    public static void saveMatchLog(List<AutoMatchInfoParam> matchInfos, String receredWay) {
        if (matchInfos == null || matchInfos.isEmpty()) {
            return;
        }
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] logs = new DynamicObject[matchInfos.size()];
        for (int i = 0; i < logs.length; i++) {
            AutoMatchInfoParam info = matchInfos.get(i);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("receredway", receredWay);
            log.set("opnumber", info.getOpNumber());
            log.set("detailentity", info.getTDataEntityType());
            log.set("detailid", info.getTBillId());
            log.set("detailno", info.getTBillNo());
            log.set("billtype", info.getBillType());
            log.set("billid", info.getBillId());
            log.set("billno", info.getBillNo());
            log.set("billentryid", info.getBillEntryId());
            log.set("currency", info.getCurrencyId());
            log.set("amount", info.getAmount());
            log.set("direction", info.getDirection());
            log.set("tracetype", info.getTraceType());
            log.set("tracedate", info.getTraceDate());
            log.set("differsource", info.getDifferMatchSourceEntity());
            log.set("operator", userId);
            log.set("operatetime", now);
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
