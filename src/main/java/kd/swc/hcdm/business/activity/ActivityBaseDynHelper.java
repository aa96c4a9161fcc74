package kd.swc.hcdm.business.activity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of the activity bases (hcdm_activitybase) behind the candidate salary setting activities: an activity base
 * names the user who handles it.
 */
public class ActivityBaseDynHelper {

    private static final String ACTIVITY_BASE = "hcdm_activitybase";

    private ActivityBaseDynHelper() {
    }

    /**
     * Ids of the activity bases that the signed-in user handles.
     */
    public static List<Long> queryIdByCurrUser() {
        // Filters on the user of the current request. A user who handles no activity base gets an
        // empty list.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection rows = QueryServiceHelper.query(ACTIVITY_BASE, "id",
            new QFilter[] {new QFilter("handler", "=", userId)});
        // Only ids are read, and the list follows the order the query returns.
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
