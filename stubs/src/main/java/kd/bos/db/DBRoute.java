/*
 * Stand-in for the host platform: names the database a statement runs on. The stand-in has one
 * in-memory database, so every route reaches it.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

}
