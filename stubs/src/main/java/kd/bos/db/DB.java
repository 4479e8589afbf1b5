/*
 * Stand-in for the host platform: the one in-memory H2 database behind every entity, and the raw
 * SQL calls the project makes on it. ids come from one counter. A Date parameter is bound as a
 * timestamp.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    /** ids are as long as the platform's (they do not fit an int) */
    private static final AtomicLong IDS = new AtomicLong(1000000000000000000L);
    private static Connection connection;

    /** Opens a new empty database in place of the current one. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:host" + DATABASES.incrementAndGet() + ";MODE=MySQL", "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(sql, params);
        return true;
    }

    /** Runs a statement and gives the number of rows it changed. */
    public static int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }
}
