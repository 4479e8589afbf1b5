/*
 * Stand-in for the host platform: the data lock service, in memory. A lock is held on one data
 * object (entity and id) for one operation; while it is held, a second request for the same object
 * is refused, whatever its operation, until the holder releases it with the same operation key or
 * its time to live (if any) has run out. Locks belong to the service, not to the handle: closing a
 * handle keeps them.
 */
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataMutex implements AutoCloseable {
    /** entity + "#" + id -> {operation key, expiry in ms (Long.MAX_VALUE: none)} */
    private static final Map<String, Object[]> LOCKS = new LinkedHashMap<>();

    /** Drops every lock: a host that starts again holds none. */
    public static void clear() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Locks the object for the operation; false while another lock on it is held. expireMillis <= 0: held until released. */
    public boolean require(String entityKey, String dataId, String operationKey, long expireMillis) {
        synchronized (LOCKS) {
            String key = entityKey + "#" + dataId;
            if (holder(key) != null) {
                return false;
            }
            LOCKS.put(key, new Object[]{operationKey, expireMillis > 0 ? System.currentTimeMillis() + expireMillis : Long.MAX_VALUE});
            return true;
        }
    }

    /** Releases the lock the operation holds on the object; a lock held by another operation stays. */
    public boolean release(String entityKey, String dataId, String operationKey) {
        synchronized (LOCKS) {
            String key = entityKey + "#" + dataId;
            Object[] lock = holder(key);
            if (lock == null || !lock[0].equals(operationKey)) {
                return false;
            }
            LOCKS.remove(key);
            return true;
        }
    }

    @Override
    public void close() {
        // the locks stay with the service until they are released or lapse
    }

    /** The ids among these on which a lock is held, of any entity. */
    public static List<String> lockedIds(Collection<String> ids) {
        synchronized (LOCKS) {
            List<String> locked = new ArrayList<>();
            for (String key : new ArrayList<>(LOCKS.keySet())) {
                String id = key.substring(key.lastIndexOf('#') + 1);
                if (holder(key) != null && ids.contains(id) && !locked.contains(id)) {
                    locked.add(id);
                }
            }
            return locked;
        }
    }

    private static Object[] holder(String key) {
        Object[] lock = LOCKS.get(key);
        if (lock != null && (Long) lock[1] < System.currentTimeMillis()) {
            LOCKS.remove(key);
            return null;
        }
        return lock;
    }
}
