package kd.swc.hcdm.business.salaryadjfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Links between salary structures (hcdm_salaystructure) and the salary schemes (hcdm_stdscm) that use them, as an
 * adjustment file needs them when its structure changes.
 */
public final class SalaryAdjFileHelper {

    private SalaryAdjFileHelper() {
    }

    /**
     * The salary scheme a file gets when its salary structure is chosen: the first audited, enabled scheme that uses
     * the structure, or null when none does.
     */
    public static Long changeSalaryStructure(long salaryStructureId) {
        // An id of 0 means no structure is chosen, so there is no scheme.
        if (salaryStructureId == 0L) {
            return null;
        }
        Map<Long, Set<Long>> stdscmIdsMap = getStdscmIdsBySalaryStructureIds(Collections.singleton(salaryStructureId));
        Set<Long> stdscmIds = stdscmIdsMap.get(salaryStructureId);
        // Schemes come ordered by number, so "first" means the audited, enabled scheme with the
        // lowest number.
        return stdscmIds == null || stdscmIds.isEmpty() ? null : stdscmIds.iterator().next();
    }

    /**
     * For each salary structure, the audited, enabled salary schemes that use it. Structures no scheme uses are
     * left out.
     */
    public static Map<Long, Set<Long>> getStdscmIdsBySalaryStructureIds(Set<Long> salaryStructureIds) {
        QFilter filter = new QFilter("status", "=", "C");
        // Status C is audited; enable 1 is enabled.
        filter.and(new QFilter("enable", "=", "1"));
        return getStdscmIds(salaryStructureIds, filter);
    }

    /**
     * For each salary structure, every audited version of the salary schemes that use it, as a candidate's salary
     * application may refer to a scheme version that is no longer the current one. Structures no scheme uses are
     * left out.
     */
    public static Map<Long, Set<Long>> getStdscmIdsBySalaryStructureIdsOfCand(Set<Long> salaryStructureIds) {
        // There is no enable filter, so disabled scheme versions are included too.
        return getStdscmIds(salaryStructureIds, new QFilter("status", "=", "C"));
    }

    private static Map<Long, Set<Long>> getStdscmIds(Set<Long> salaryStructureIds, QFilter filter) {
        // A null set throws here. An empty set gives an empty map.
        Map<Long, Set<Long>> result = new HashMap<>(salaryStructureIds.size());
        // Every scheme matching the filter is loaded and matched to structures in memory. The sort
        // by number carries into each linked set. Example: schemes S01 and S02 that both use
        // structure 7 give 7 → [id of S01, id of S02].
        DynamicObject[] schemes = BusinessDataServiceHelper.load("hcdm_stdscm", "id,number,salaystructure",
            new QFilter[] {filter}, "number");
        for (DynamicObject scheme : schemes) {
            DynamicObjectCollection structures = scheme.getDynamicObjectCollection("salaystructure");
            if (structures == null) {
                continue;
            }
            for (DynamicObject structure : structures) {
                // When the id field is empty but the referenced object is loaded, that object's id
                // is used.
                long structureId = structure.getLong("fbasedataid_id");
                if (structureId == 0L && structure.getDynamicObject("fbasedataid") != null) {
                    structureId = structure.getDynamicObject("fbasedataid").getLong("id");
                }
                // Structures outside the asked set are ignored.
                if (salaryStructureIds.contains(structureId)) {
                    result.computeIfAbsent(structureId, k -> new LinkedHashSet<>(4)).add(scheme.getLong("id"));
                }
            }
        }
        return result;
    }
}
