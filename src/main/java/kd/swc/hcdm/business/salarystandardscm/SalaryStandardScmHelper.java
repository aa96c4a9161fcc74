package kd.swc.hcdm.business.salarystandardscm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads of salary standard schemes (hcdm_stdscm) by the salary structures they cover.
 */
public class SalaryStandardScmHelper {

    private static final String STD_SCM = "hcdm_stdscm";

    private SalaryStandardScmHelper() {
    }

    /**
     * The effective schemes (enabled, audited, effective data status "1") of each salary structure: structure id to
     * the schemes naming it among their structures or their entry rows. Structures without a scheme are left out.
     */
    public static Map<Long, List<DynamicObject>> queryStdScmMapByStructureIds(Set<Long> structureIds) {
        // Only enabled, audited (status C) schemes with data status 1 are read. The structure ids
        // do not narrow the load; every such scheme is loaded and matched against structureIds in
        // memory below.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("datastatus", "=", "1"));
        DynamicObject[] stdScms = BusinessDataServiceHelper.load(STD_SCM,
            "id,number,name,sourcevid,createorg,country,salaystructure,entryentity", new QFilter[] {filter});
        Map<Long, List<DynamicObject>> result = new HashMap<>(structureIds.size());
        for (DynamicObject stdScm : stdScms) {
            for (Long structureId : getStructureIds(stdScm)) {
                if (structureIds.contains(structureId)) {
                    // A scheme naming several of the requested structures is listed under each
                    // one. It appears once per structure, because getStructureIds returns a set.
                    result.computeIfAbsent(structureId, key -> new ArrayList<>(2)).add(stdScm);
                }
            }
        }
        return result;
    }

    /**
     * Ids of the salary structures a scheme covers: those of its structure field and of its entry rows.
     */
    public static Set<Long> getStructureIds(DynamicObject stdScm) {
        // Insertion order keeps the structure field's ids ahead of the entry rows' ids. An id
        // named in both places is kept once.
        Set<Long> ids = new LinkedHashSet<>(4);
        DynamicObjectCollection structures = stdScm.getDynamicObjectCollection("salaystructure");
        if (structures != null) {
            for (DynamicObject structure : structures) {
                ids.add(structure.getLong("fbasedataid_id"));
            }
        }
        DynamicObjectCollection entries = stdScm.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                ids.add(entry.getLong("salstructurent.id"));
            }
        }
        // 0 is not a structure id. Removing it stops a reference that reads as 0 from being
        // counted as a structure.
        ids.remove(0L);
        return ids;
    }
}
