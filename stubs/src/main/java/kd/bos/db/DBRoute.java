/*
 * Stand-in for the host platform: names the database a statement runs on. The stand-in has one
 * in-memory database, so every route reaches it.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
