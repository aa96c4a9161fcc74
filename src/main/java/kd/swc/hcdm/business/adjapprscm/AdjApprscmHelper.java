package kd.swc.hcdm.business.adjapprscm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads about salary adjustment schemes (hcdm_salaryadjscm).
 */
public class AdjApprscmHelper {

    private AdjApprscmHelper() {
    }

    /**
     * The adjustment approval bills on their way with the scheme: not yet audited (audit status other than C), with
     * their numbers.
     */
    public static DynamicObjectCollection queryOnWayAdjBillByAdjScmId(Long adjScmId) {
        // A null id returns an empty collection without querying, so callers can always iterate
        // the result.
        if (adjScmId == null) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("salaryadjscm", "=", adjScmId);
        filter.and(new QFilter("auditstatus", "!=", "C"));
        // The bills come sorted by bill number.
        return QueryServiceHelper.query("hcdm_adjapprbill", "id,billno,auditstatus", new QFilter[] {filter}, "billno");
    }
}
