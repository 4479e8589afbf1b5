/*
 * Stand-in for the host platform: turns the result set of DB.query into a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
