// Platform stand-in: runs SQL on the in-memory store, as far as the program's own statements need.
package kd.bos.db;

import java.sql.ResultSet;

import host.Sql;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        ResultSet rs = Sql.resultSet(Sql.select(sql, params));
        try {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
