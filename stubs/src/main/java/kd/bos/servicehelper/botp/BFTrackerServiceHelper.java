/*
 * Stand-in for the host platform: the bill tracker, which records which bills were made from which
 * (source bill -> target bill) in the table t_botp_billtracker and answers both directions.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.EntityStore;

/**
 * The table must exist, which createTable ensures, before saveLink or the lookups run; both
 * lookups share find with the column roles swapped and map each linked entity name to its bill
 * ids, giving an empty map when no ids are given.
 */
public class BFTrackerServiceHelper {
    private static final DBRoute ROUTE = new DBRoute("cas");

    public static void createTable() {
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_botp_billtracker (fsbillentity VARCHAR(100), fsbillid BIGINT, "
                + "ftbillentity VARCHAR(100), ftbillid BIGINT)");
    }

    /** Records that the target bill was made from the source bill. */
    public static void saveLink(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        DB.execute(ROUTE, "INSERT INTO t_botp_billtracker VALUES (?, ?, ?, ?)", new Object[]{sourceEntity, sourceId, targetEntity, targetId});
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return find("fsbillentity", "fsbillid", "ftbillentity", "ftbillid", entityNumber, billIds);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return find("ftbillentity", "ftbillid", "fsbillentity", "fsbillid", entityNumber, billIds);
    }

    private static Map<String, HashSet<Long>> find(String entityCol, String idCol, String otherEntityCol, String otherIdCol,
                                                   String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        if (billIds.length == 0) {
            return result;
        }
        ArrayList<Object> params = new ArrayList<>();
        params.add(entityNumber);
        params.addAll(Arrays.asList(billIds));
        String sql = "SELECT " + otherEntityCol + ", " + otherIdCol + " FROM t_botp_billtracker WHERE " + entityCol + " = ? AND "
                + idCol + " IN (" + EntityStore.marks(billIds.length) + ")";
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getLong(2));
            }
            return result;
        });
    }
}
