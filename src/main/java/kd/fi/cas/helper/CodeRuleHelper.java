package kd.fi.cas.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers for new bills: a prefix, the day and a serial that counts up per prefix and day, for
 * example BANKJOURNAL-20240131-0001.
 */
public class CodeRuleHelper {

    /** The last serial handed out per prefix and day, so numbers of bills not saved yet are not given twice. */
    private static final Map<String, Integer> ISSUED = new HashMap<>();

    /**
     * The next free number of the entity. The prefix is the given one, or else the entity name
     * without its application part; the serial continues after the highest number already stored
     * or handed out for the prefix and day.
     */
    public static synchronized String generateNumber(String entity, DynamicObject data, String orgId, String prefix) {
        String head = prefix != null && !prefix.trim().isEmpty() ? prefix.trim()
                : entity.substring(entity.indexOf('_') + 1).toUpperCase();
        head = head + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        String field = EntityMetadataCache.getDataEntityType(entity).getProperty("billno") != null ? "billno" : "number";
        int serial = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter(field, "like", head + "%")})) {
            String tail = row.getString(field).substring(head.length());
            if (tail.matches("\\d+")) {
                serial = Math.max(serial, Integer.parseInt(tail));
            }
        }
        Integer issued = ISSUED.get(head);
        serial = Math.max(serial, issued == null ? 0 : issued) + 1;
        ISSUED.put(head, serial);
        return head + String.format("%04d", serial);
    }
}
