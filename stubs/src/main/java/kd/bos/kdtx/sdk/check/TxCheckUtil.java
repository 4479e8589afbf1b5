/*
 * Stand-in for the host platform: tells which data objects are still held by a running
 * transaction, that is, by a lock of the data lock service (DataMutex).
 */
package kd.bos.kdtx.sdk.check;

import java.util.List;

import kd.bos.mutex.DataMutex;

public class TxCheckUtil {
    public static List<String> getLocked(List<String> ids) {
        return DataMutex.lockedIds(ids);
    }
}
