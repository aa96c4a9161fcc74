// Outside module stand-in: runs SQL through the platform's DB.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * Runs SQL through the platform's DB: queries with a handler or as data sets, statements one by one or in batch.
 */
public class SWCDbUtil {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        return DB.execute(route, sql, new Object[0]);
    }

    /** Runs the statement once per set of parameters. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        for (Object[] param : params) {
            DB.execute(route, sql, param);
        }
    }
}
