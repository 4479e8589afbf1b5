package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * The database route of the cash-management tables, for statements run with kd.bos.db.DB.
 */
public class DBRouteConst {
    public static final DBRoute cas = new DBRoute("cas");

    private DBRouteConst() {
    }
}
