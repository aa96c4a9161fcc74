package kd.swc.hcdm.business.check;

import java.util.Set;

import kd.bos.db.DBRoute;
import kd.swc.hsbp.common.util.BaseResult;

/**
 * One check of stored data: runs the check SQL on the route and says whether the data is sound,
 * with the offending values as data.
 */
public interface ICheckService {

    /**
     * Callers treat a null result as a failed check.
     */
    BaseResult<Set<Object>> doCheck(DBRoute dbRoute, String checkSql);
}
