package kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads of salary standard tables (hcdm_salarystandard) as records.
 */
public class SalaryStdTabService {

    private static final String SALARY_STANDARD = "hcdm_salarystandard";

    /**
     * The salary standard tables (versions) with the given ids, by id; ids with no table are left out.
     */
    public Map<Long, DynamicObject> queryStdObj(Set<Long> stdTableVids) {
        // Null or empty input gives an empty map, never null.
        Map<Long, DynamicObject> result = new HashMap<>(stdTableVids == null ? 0 : stdTableVids.size());
        if (stdTableVids == null || stdTableVids.isEmpty()) {
            return result;
        }
        // The ids are copied to a list, so removing null and 0 below leaves the caller's set
        // untouched. If only null or 0 ids are given, nothing is loaded.
        List<Long> ids = new ArrayList<>(stdTableVids);
        ids.removeIf(id -> id == null || id == 0L);
        if (ids.isEmpty()) {
            return result;
        }
        DynamicObject[] tables = BusinessDataServiceHelper.load(SALARY_STANDARD, "id,number,name,currency,frequency",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject table : tables) {
            result.put(table.getLong("id"), table);
        }
        return result;
    }
}
