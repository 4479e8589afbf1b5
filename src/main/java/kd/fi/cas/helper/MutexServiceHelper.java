package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mutex.DataMutex;

/**
 * Locks on bills so that two users cannot run the same kind of work on one bill at once. A lock is
 * held per entity and bill id; a second request for a held id is refused until it is released.
 */
public class MutexServiceHelper {

    /** How long a lock taken with {@link #batchRequestWithLostTime} lives if nobody releases it. */
    private static final long LOST_TIME_MILLIS = 10 * 60 * 1000L;

    /** Requests a lock on every distinct id; the map tells per id whether it was obtained. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String operationKey) {
        return request(ids, entityKey, operationKey, 0L);
    }

    /** As {@link #batchRequest}, but each lock lapses by itself after a while if it is never released. */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entityKey, String operationKey) {
        return request(ids, entityKey, operationKey, LOST_TIME_MILLIS);
    }

    /** Releases the locks this operation holds on the ids; a null list releases nothing. */
    public static void batchRelease(List<String> ids, String entityKey, String operationKey) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            for (String id : ids) {
                mutex.release(entityKey, id, operationKey);
            }
        }
    }

    /**
     * The ids of the bills whose lock was obtained. For each bill whose lock was refused an error
     * naming the bill is added to errors; bills not in the request are skipped.
     */
    public static List<String> getRequestResultList(DynamicObject[] bills, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> locked = new ArrayList<>(request.size());
        for (DynamicObject bill : bills) {
            String id = String.valueOf(bill.getPkValue());
            Boolean obtained = request.get(id);
            if (obtained == null) {
                continue;
            }
            if (obtained) {
                locked.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                error.setPkValue(bill.getPkValue());
                String billNo = bill.containsProperty("billno") ? bill.getString("billno") : id;
                error.setMessage(String.format(ResManager.loadKDString("单据%s正在被其他用户操作，请稍后再试。",
                        "MutexServiceHelper_0", "fi-cas-helper", new Object[0]), billNo));
                errors.add(error);
            }
        }
        return locked;
    }

    private static Map<String, Boolean> request(List<String> ids, String entityKey, String operationKey, long expireMillis) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        try (DataMutex mutex = DataMutex.create()) {
            for (String id : new LinkedHashSet<>(ids)) {
                result.put(id, mutex.require(entityKey, id, operationKey, expireMillis));
            }
        }
        return result;
    }
}
