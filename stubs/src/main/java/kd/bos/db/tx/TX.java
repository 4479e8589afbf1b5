/*
 * Stand-in for the host platform: transactions on the one H2 database of DB. required joins the
 * running transaction or starts one; requiresNew starts one, and inside a running transaction it
 * is a savepoint of it (the stand-in has one connection), so its rollback undoes only its own work.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return TXHandle.begin(name, true);
    }

    public static TXHandle required(String name) {
        return TXHandle.begin(name, false);
    }
}
