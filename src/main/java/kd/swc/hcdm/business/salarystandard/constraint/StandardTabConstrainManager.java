/*
 * Works out which contrast values of a salary standard pass its constraints, row by row. Each
 * public method first turns a row into one id list per property with rowValues. filterFor joins,
 * with AND, the country filter, the applied-range filters and the filters from earlier properties.
 * notMatching runs that joined filter against the property's base data to find the ids that fail.
 * The delete calculations collect removals per row, in property order, and toDeleteResult packs
 * them. The only shared state is the static reference table and a per-instance cache of which
 * entities have a country.
 */
package kd.swc.hcdm.business.salarystandard.constraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.swc.hcdm.business.salarystandard.constraint.graph.ConstraintResult;

/**
 * The constraints between the contrast values of a salary standard. The values a contrast property
 * may take are limited by
 * <ul>
 * <li>the standard's country, when the property's base data has a country;</li>
 * <li>the applied ranges of the standard and the values of the properties before it in the same row:
 * a range or value of the same kind of base data limits the ids, one of a kind the base data refers
 * to limits that reference (e.g. chosen job families limit jobs to those families).</li>
 * </ul>
 * The references known are those of the job architecture: job to job scheme, sequence, family and
 * class; job class to scheme, sequence and family; job family to scheme and sequence; job sequence
 * to scheme; job level to its level scheme; job grade to its grade scheme. A constraint without
 * values limits nothing. Deletions cascade: when values go, later values they allowed go too.
 */
public class StandardTabConstrainManager {

    /**
     * Maps an entity to the entities it refers to, and each of those to the field that holds the
     * reference. limit turns an entry into "field.id in ids". For example, job family ids limit
     * hbjm_jobhr through "jobfamily.id".
     */
    private static final Map<String, Map<String, String>> REFERENCES = new HashMap<>(16);

    static {
        // Lookups go one way only: family values limit jobs, but job values never limit families,
        // because hbjm_jobfamilyhr has no entry for hbjm_jobhr.
        reference("hbjm_jobhr", "hbjm_jobscmhr", "jobscm");
        reference("hbjm_jobhr", "hbjm_jobseqhr", "jobseq");
        reference("hbjm_jobhr", "hbjm_jobfamilyhr", "jobfamily");
        reference("hbjm_jobhr", "hbjm_jobclasshr", "jobclass");
        reference("hbjm_jobclasshr", "hbjm_jobscmhr", "jobscm");
        reference("hbjm_jobclasshr", "hbjm_jobseqhr", "jobseq");
        reference("hbjm_jobclasshr", "hbjm_jobfamilyhr", "jobfamily");
        reference("hbjm_jobfamilyhr", "hbjm_jobscmhr", "jobscm");
        reference("hbjm_jobfamilyhr", "hbjm_jobseqhr", "jobseq");
        reference("hbjm_jobseqhr", "hbjm_jobscmhr", "jobscm");
        reference("hbjm_joblevelhr", "hbjm_joblevelscmhr", "joblevelscm");
        reference("hbjm_jobgradehr", "hbjm_jobgradescmhr", "jobgradescm");
    }

    /**
     * Registering the same entity and referenced entity a second time replaces the earlier field.
     */
    private static void reference(String entity, String refEntity, String field) {
        REFERENCES.computeIfAbsent(entity, k -> new HashMap<>(4)).put(refEntity, field);
    }

    /**
     * Caches, per entity, whether its metadata has a "country" property. A metadata failure is
     * cached as false, so it is not retried by this instance.
     */
    private final Map<String, Boolean> countryFields = new HashMap<>(8);

    public StandardTabConstrainManager() {
    }

    /**
     * The filter the values of a property must pass in a row, given the values before it.
     */
    public ConstraintResult calcConstraintForContrastProp(Long countryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, ContrastRowDataEntity row, Long propConfigId) {
        // An unknown property config id yields a null filter, which means no restriction.
        int position = positionOf(props, propConfigId);
        if (position < 0) {
            return new ConstraintResult(null);
        }
        // Only the values before the position reach the filter. The names of the conflicting nodes
        // are collected but not returned here.
        List<List<Long>> values = rowValues(props, row);
        List<String> nodes = new ArrayList<>(4);
        return new ConstraintResult(filterFor(position, props, values, countryId, appliedRanges, nodes));
    }

    /**
     * For each row, the properties whose values do not pass their constraints (the values that do
     * not, and the names of what they conflict with); a row that passes gets an empty list.
     */
    public List<List<ConstraintValidateResult>> validateForContrastData(Long countryId,
        List<AppliedRangeEntity> appliedRanges, List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows) {
        // Has one list per input row, in row order, so index i belongs to rows.get(i).
        List<List<ConstraintValidateResult>> results = new ArrayList<>(rows.size());
        for (ContrastRowDataEntity row : rows) {
            List<List<Long>> values = rowValues(props, row);
            List<ConstraintValidateResult> rowResults = new ArrayList<>(2);
            for (int k = 0; k < props.size(); k++) {
                List<Long> ids = values.get(k);
                // A property with no values has nothing to check. Its empty list also places no
                // limit on later properties, because limit returns null for empty ids.
                if (ids.isEmpty()) {
                    continue;
                }
                List<String> nodes = new ArrayList<>(4);
                // Each property is checked against the original values of the earlier properties,
                // even ones that fail themselves. No cascade happens while validating.
                List<Long> notMatch = notMatching(k, props, values, ids, countryId, appliedRanges, nodes);
                if (!notMatch.isEmpty()) {
                    rowResults.add(new ConstraintValidateResult(props.get(k).getPropConfigId(), notMatch, nodes));
                }
            }
            results.add(rowResults);
        }
        return results;
    }

    /**
     * What a new country (0 for none) takes away from the contrast rows.
     */
    public DeleteResult calcDeleteByUpdateCountry(long newCountryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows) {
        // The forced map is empty, so only values that fail the new country, the ranges or the
        // earlier survivors are removed. A country of 0 turns the country filter off in filterFor.
        List<List<List<Long>>> removals = new ArrayList<>(rows.size());
        for (ContrastRowDataEntity row : rows) {
            removals.add(cascade(props, rowValues(props, row), new HashMap<>(0), newCountryId, appliedRanges));
        }
        return toDeleteResult(props, rows, removals);
    }

    /**
     * What removing contrast properties takes away: all their values.
     */
    public DeleteResult calcDeleteByRemovedContrastProp(Long countryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows, List<Long> removedPropIds) {
        List<List<List<Long>>> removals = new ArrayList<>(rows.size());
        for (ContrastRowDataEntity row : rows) {
            List<List<Long>> values = rowValues(props, row);
            List<List<Long>> rowRemovals = new ArrayList<>(props.size());
            for (int k = 0; k < props.size(); k++) {
                // Only the values of the removed properties are listed. Later values they limited
                // are not recalculated here.
                rowRemovals.add(removedPropIds.contains(props.get(k).getPropConfigId()) ? new ArrayList<>(values.get(k))
                    : new ArrayList<>(0));
            }
            removals.add(rowRemovals);
        }
        return toDeleteResult(props, rows, removals);
    }

    /**
     * What removing values of one property in one row (by row index) takes away from that row: the
     * values themselves and the later values they allowed.
     */
    public DeleteResult calcDeleteByRemovedContrastData(long countryId, List<AppliedRangeEntity> appliedRanges,
        List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows, List<Long> removedPkIds, Long propConfigId,
        int rowIndex) {
        List<List<List<Long>>> removals = new ArrayList<>(rows.size());
        for (ContrastRowDataEntity row : rows) {
            // Every other row gets one empty list per property, so the removals stay aligned with
            // rows in toDeleteResult.
            if (row.getRowIndex() != rowIndex) {
                List<List<Long>> none = new ArrayList<>(props.size());
                props.forEach(p -> none.add(new ArrayList<>(0)));
                removals.add(none);
                continue;
            }
            // Keyed by the property config id, which cascade looks up for each property.
            Map<Long, List<Long>> forced = new HashMap<>(1);
            forced.put(propConfigId, removedPkIds);
            removals.add(cascade(props, rowValues(props, row), forced, countryId, appliedRanges));
        }
        return toDeleteResult(props, rows, removals);
    }

    /**
     * Walks the properties in order. Each one loses its forced ids first, then whatever fails
     * against the earlier survivors. Example: props [family, job], family [A, B], jobs [j1 in A,
     * j2 in B], forced B. Family keeps [A], the job filter becomes jobfamily.id in [A], and j2
     * goes too. If every family value is removed, the empty list limits nothing, so the jobs stay.
     */
    private List<List<Long>> cascade(List<ContrastPropEntity> props, List<List<Long>> values,
        Map<Long, List<Long>> forced, Long countryId, List<AppliedRangeEntity> appliedRanges) {
        List<List<Long>> remaining = new ArrayList<>(props.size());
        List<List<Long>> removals = new ArrayList<>(props.size());
        for (int k = 0; k < props.size(); k++) {
            List<Long> ids = new ArrayList<>(values.get(k));
            List<Long> removed = new ArrayList<>(4);
            List<Long> forcedIds = forced.get(props.get(k).getPropConfigId());
            if (forcedIds != null) {
                for (Long id : forcedIds) {
                    // Ids not present in the row are ignored, so removed lists only values that
                    // were really there.
                    if (ids.remove(id)) {
                        removed.add(id);
                    }
                }
            }
            // The list is added before it is checked. removeAll below then changes that same list,
            // so later properties are filtered by the survivors only.
            remaining.add(ids);
            if (!ids.isEmpty()) {
                // The country and the applied ranges are checked as well, so a value that was
                // already invalid before the change is removed too.
                List<Long> notMatch = notMatching(k, props, remaining, ids, countryId, appliedRanges, new ArrayList<>(2));
                ids.removeAll(notMatch);
                removed.addAll(notMatch);
            }
            removals.add(removed);
        }
        return removals;
    }

    private DeleteResult toDeleteResult(List<ContrastPropEntity> props, List<ContrastRowDataEntity> rows,
        List<List<List<Long>>> removals) {
        DeleteResult result = new DeleteResult();
        result.setProps(props);
        // Keeps the order of the first property that has removals. The set merges an id removed in
        // several rows into one entry.
        Map<Long, Set<Long>> delPkIds = new LinkedHashMap<>(props.size());
        List<ContrastRowDataEntity> data = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Each result row keeps the source row's index and holds the removed ids as arrays
            // ordered like props.
            ContrastRowDataEntity delRow = new ContrastRowDataEntity();
            delRow.setRowIndex(rows.get(i).getRowIndex());
            delRow.setProps(props);
            List<List<Long>> rowRemovals = removals.get(i);
            delRow.setStdContrastArrValue(rowRemovals);
            delRow.saveChangeFromArr();
            for (int k = 0; k < props.size(); k++) {
                if (!rowRemovals.get(k).isEmpty()) {
                    delPkIds.computeIfAbsent(props.get(k).getPropConfigId(), key -> new LinkedHashSet<>(4))
                        .addAll(rowRemovals.get(k));
                }
            }
            data.add(delRow);
        }
        result.setContrastData(data);
        result.setContrastPropDelPkIds(delPkIds);
        return result;
    }

    /**
     * Returns the ids that the base data query does not give back, in the order of ids. That
     * includes ids whose record no longer exists. With no filter, or no entity, nothing fails.
     */
    private List<Long> notMatching(int position, List<ContrastPropEntity> props, List<List<Long>> values, List<Long> ids,
        Long countryId, List<AppliedRangeEntity> appliedRanges, List<String> nodes) {
        QFilter filter = filterFor(position, props, values, countryId, appliedRanges, nodes);
        String entity = entityOf(props.get(position));
        if (filter == null || entity == null) {
            return new ArrayList<>(0);
        }
        Set<Long> matched = new HashSet<>(ids.size());
        for (DynamicObject obj : QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("id", "in", ids), filter})) {
            matched.add(obj.getLong("id"));
        }
        List<Long> notMatch = new ArrayList<>(2);
        for (Long id : ids) {
            if (!matched.contains(id)) {
                notMatch.add(id);
            }
        }
        return notMatch;
    }

    /**
     * Appends one node name to nodes for each filter it adds, in the same order. Those names end
     * up as the conflict names in ConstraintValidateResult.
     */
    private QFilter filterFor(int position, List<ContrastPropEntity> props, List<List<Long>> values, Long countryId,
        List<AppliedRangeEntity> appliedRanges, List<String> nodes) {
        ContrastPropEntity target = props.get(position);
        String entity = entityOf(target);
        if (entity == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(4);
        // A null or 0 country means that no country is set.
        if (countryId != null && countryId != 0L && hasCountry(entity)) {
            filters.add(new QFilter("country.id", "=", countryId));
            nodes.add("country");
        }
        if (appliedRanges != null) {
            for (AppliedRangeEntity range : appliedRanges) {
                // A range whose entity neither matches this property's entity nor is referenced by
                // it yields null and is skipped.
                QFilter filter = limit(entity, range.getEntityNumber(), range.getValueIds());
                if (filter != null) {
                    filters.add(filter);
                    nodes.add(range.getEntityNumber());
                }
            }
        }
        // Only properties earlier in the list limit this one, so the order of props decides which
        // value depends on which.
        for (int k = 0; k < position; k++) {
            QFilter filter = limit(entity, entityOf(props.get(k)), values.get(k));
            if (filter != null) {
                filters.add(filter);
                ContrastPropConfigEntity config = props.get(k).getPropConfigEntity();
                // A property without a config falls back to its config id as the node name.
                nodes.add(config == null ? String.valueOf(props.get(k).getPropConfigId()) : config.getName());
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        // All the filters are joined with AND, so a value must pass every constraint.
        QFilter all = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            all = all.and(filters.get(i));
        }
        return all;
    }

    /**
     * Example: entity hbjm_jobhr, limiting hbjm_jobfamilyhr, ids [5, 6] gives "jobfamily.id in [5,
     * 6]". The same entity gives "id in ids", and an unrelated entity gives null.
     */
    private static QFilter limit(String entity, String limitingEntity, List<Long> ids) {
        if (limitingEntity == null || ids == null || ids.isEmpty()) {
            return null;
        }
        if (limitingEntity.equals(entity)) {
            return new QFilter("id", "in", ids);
        }
        Map<String, String> refs = REFERENCES.get(entity);
        String field = refs == null ? null : refs.get(limitingEntity);
        return field == null ? null : new QFilter(field + ".id", "in", ids);
    }

    private boolean hasCountry(String entity) {
        return countryFields.computeIfAbsent(entity, e -> {
            try {
                // Looks up the entity's metadata once and checks it for a "country" property.
                MainEntityType type = EntityMetadataCache.getDataEntityType(e);
                return type != null && type.getProperty("country") != null;
            } catch (RuntimeException ex) {
                return Boolean.FALSE;
            }
        });
    }

    /**
     * A property without a config has no entity, so filterFor and notMatching leave it
     * unconstrained.
     */
    private static String entityOf(ContrastPropEntity prop) {
        ContrastPropConfigEntity config = prop.getPropConfigEntity();
        return config == null ? null : config.getObjectTypeIId();
    }

    /**
     * Returns the first property with this config id, or -1 when there is none.
     */
    private static int positionOf(List<ContrastPropEntity> props, Long propConfigId) {
        for (int i = 0; i < props.size(); i++) {
            if (props.get(i).getPropConfigId().equals(propConfigId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The values of a row in property order, each a list (empty for none).
     */
    private static List<List<Long>> rowValues(List<ContrastPropEntity> props, ContrastRowDataEntity row) {
        // Each row's value map comes first. The array entry at the same position is used only when
        // the map has nothing. The values are copied, so cascade can change them without touching
        // the row. A null row gives empty lists.
        List<List<Long>> values = new ArrayList<>(props.size());
        for (int k = 0; k < props.size(); k++) {
            List<Long> ids = null;
            if (row != null) {
                ids = row.getStdPropValueMap().get(props.get(k).getPropConfigId());
                List<List<Long>> arr = row.getStdContrastArrValue();
                if ((ids == null || ids.isEmpty()) && arr != null && k < arr.size()) {
                    ids = arr.get(k);
                }
            }
            values.add(ids == null ? new ArrayList<>(0) : new ArrayList<>(ids));
        }
        return values;
    }
}
