package kd.fi.cas.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * Bank statements (cas_bankstatement): the batch numbers that tie imported statements to their
 * import log records.
 */
public class BankStatementHelper {

    /** A new batch number no other batch has: the current time to the second followed by a fresh id. */
    public static String getBatchNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + DB.genGlobalLongId();
    }
}
