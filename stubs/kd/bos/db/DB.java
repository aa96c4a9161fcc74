// Platform stand-in: runs SQL on the in-memory store, as far as the program's own statements need.
package kd.bos.db;

import java.sql.ResultSet;

import host.Sql;
import kd.bos.algo.DataSet;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        ResultSet rs = Sql.resultSet(Sql.select(sql, params));
        try {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A SELECT as an algo data set of its rows. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.select(sql, params));
    }

    /** Runs a statement on the store's records (see host.Sql); what it changes is stored. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
        return true;
    }
}
