// Outside module stand-in: helpers of versioned base data: history pages and lists, current-version filters.
package kd.swc.hsbp.business.historynew;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of versioned base data. A business object ("boid") has one row per version; the current version has
 * "iscurrentversion" "1", the others "0". History pages and lists are opened with the custom parameter "ishis".
 */
public class BaseDataHisHelper {
    /** A page showing a past version: opened with the custom parameter "ishis" set. */
    public static boolean isHisPage(IFormView view) {
        Object his = view.getFormShowParameter().getCustomParam("ishis");
        return his != null && ("true".equalsIgnoreCase(his.toString()) || "1".equals(his.toString()));
    }

    /** A list of past versions: opened with the custom parameter "ishis" set. */
    public static boolean isHisList(IFormView view) {
        return isHisPage(view);
    }

    /** The filter of current versions. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    /** Narrows the filter to the version rows (not the current one). */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** For each version id, the id of the current version of its business object (versions without one left out). */
    public static Map<Long, Long> getCurrentOfVersion(String entityName, Set<Long> versionIds) {
        Map<Long, Long> boidOfVersion = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,boid", new QFilter[] {new QFilter("id", "in", versionIds)})) {
            boidOfVersion.put(row.getLong("id"), row.getLong("boid"));
        }
        Map<Long, Long> currentOfBoid = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,boid",
            new QFilter[] {new QFilter("boid", "in", boidOfVersion.values()), getHisCurrFilter()})) {
            currentOfBoid.put(row.getLong("boid"), row.getLong("id"));
        }
        Map<Long, Long> current = new HashMap<>();
        boidOfVersion.forEach((version, boid) -> {
            if (currentOfBoid.containsKey(boid)) {
                current.put(version, currentOfBoid.get(boid));
            }
        });
        return current;
    }
}
