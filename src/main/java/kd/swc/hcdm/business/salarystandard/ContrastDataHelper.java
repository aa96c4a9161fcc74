/*
 * Edits the contrast rows of a salary standard through a DeleteResult, or merges them.
 * afterDelContrastRowData and createRelationDetailMsg both read a DeleteResult row's removed
 * values through deletedValues, which lays the row's per-position array values over its property
 * map. removeCurProp empties one property in both forms of each DeleteResult row, so later calls
 * that read that result no longer touch it. mergeContrastData builds a new list in which rows with
 * equal value sets are folded into the first such row, using valueKey.
 */
package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.swc.hcdm.business.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.salarystandard.constraint.StandardTabConstrainManager;

/**
 * Works on the contrast rows of a salary standard: applies deletions worked out by the constraint
 * manager, describes them to the user, and merges rows with the same values.
 */
public class ContrastDataHelper {

    /**
     * App name for the localized message keys below.
     */
    private static final String RES = "swc-hcdm-business";

    private ContrastDataHelper() {
    }

    /**
     * Takes the deleted values (rows of a DeleteResult, matched by row index) out of the contrast
     * rows, in place.
     */
    public static void afterDelContrastRowData(List<ContrastRowDataEntity> rows, List<ContrastRowDataEntity> delRows) {
        // Delete rows are keyed by row index; if two share an index, only the last one is kept.
        Map<Integer, ContrastRowDataEntity> delByIndex = new HashMap<>(delRows.size());
        for (ContrastRowDataEntity delRow : delRows) {
            delByIndex.put(delRow.getRowIndex(), delRow);
        }
        for (ContrastRowDataEntity row : rows) {
            // Rows with no delete row at their index are left as they are.
            ContrastRowDataEntity delRow = delByIndex.get(row.getRowIndex());
            if (delRow == null) {
                continue;
            }
            Map<Long, List<Long>> deleted = deletedValues(delRow);
            // The removals work on a copy, which is then stored back into the row.
            Map<Long, List<Long>> values = new LinkedHashMap<>(row.getStdPropValueMap());
            for (Map.Entry<Long, List<Long>> entry : deleted.entrySet()) {
                List<Long> ids = values.get(entry.getKey());
                if (ids == null) {
                    continue;
                }
                List<Long> kept = new ArrayList<>(ids);
                // For example, values 1, 2, 3 minus deleted 2 leave 1, 3; minus all three leave
                // nothing, and the property is dropped from the row.
                kept.removeAll(entry.getValue());
                if (kept.isEmpty()) {
                    values.remove(entry.getKey());
                } else {
                    values.put(entry.getKey(), kept);
                }
            }
            row.setStdContrastData(values);
            // The array form is set to null, so only the updated map holds the row's values
            // afterward.
            row.setStdContrastArrValue(null);
        }
    }

    /**
     * The values a row of a DeleteResult takes away, by property config id.
     */
    private static Map<Long, List<Long>> deletedValues(ContrastRowDataEntity delRow) {
        // Each non-empty array entry replaces the map's list for the property at the same
        // position. The loop stops at the shorter list, so 3 props with 2 arrays read only the
        // first two.
        Map<Long, List<Long>> deleted = new LinkedHashMap<>(delRow.getStdPropValueMap());
        List<List<Long>> arr = delRow.getStdContrastArrValue();
        List<ContrastPropEntity> props = delRow.getProps();
        if (arr != null && props != null) {
            for (int k = 0; k < props.size() && k < arr.size(); k++) {
                if (arr.get(k) != null && !arr.get(k).isEmpty()) {
                    deleted.put(props.get(k).getPropConfigId(), arr.get(k));
                }
            }
        }
        return deleted;
    }

    /**
     * Leaves one property out of a DeleteResult (the one the user is changing himself).
     */
    public static void removeCurProp(DeleteResult deleteResult, Long propConfigId) {
        // The property's ids drop out of the name lookup as well.
        deleteResult.getContrastPropDelPkIds().remove(propConfigId);
        for (ContrastRowDataEntity row : deleteResult.getContrastData()) {
            // Uses the row's own props, falling back to the result's props when the row has none.
            List<ContrastPropEntity> props = row.getProps() == null ? deleteResult.getProps() : row.getProps();
            List<List<Long>> arr = row.getStdContrastArrValue();
            if (arr != null && props != null) {
                for (int k = 0; k < props.size() && k < arr.size(); k++) {
                    if (props.get(k).getPropConfigId().equals(propConfigId)) {
                        // The entry is emptied rather than removed, so later positions stay
                        // aligned with props, and deletedValues skips empty entries.
                        arr.set(k, new ArrayList<>(0));
                    }
                }
            }
            Map<Long, List<Long>> values = new LinkedHashMap<>(row.getStdPropValueMap());
            values.remove(propConfigId);
            row.setStdContrastData(values);
        }
    }

    /**
     * The text telling which values of which rows a DeleteResult takes away, one line per row and
     * property ("\r\n" between lines); for a country change the lines name the contrast step.
     */
    public static String createRelationDetailMsg(StandardTabConstrainManager constrainManager, DeleteResult deleteResult,
        IFormView view, boolean isCountryChange) {
        List<ContrastPropEntity> props = deleteResult.getProps();
        StringJoiner lines = new StringJoiner("\r\n");
        if (props == null) {
            return "";
        }
        // Names are looked up only for the ids in getContrastPropDelPkIds; any other id is shown
        // as its number.
        Map<Long, Map<Long, String>> names = loadNames(props, deleteResult.getContrastPropDelPkIds());
        List<ContrastRowDataEntity> rows = deleteResult.getContrastData();
        // The printed row is the list position plus one, not the row's stored index.
        for (int i = 0; i < rows.size(); i++) {
            Map<Long, List<Long>> deleted = deletedValues(rows.get(i));
            // Within a row, lines follow the order of props.
            for (ContrastPropEntity prop : props) {
                List<Long> ids = deleted.get(prop.getPropConfigId());
                if (ids == null || ids.isEmpty()) {
                    continue;
                }
                StringJoiner valueNames = new StringJoiner("、");
                Map<Long, String> propNames = names.getOrDefault(prop.getPropConfigId(), new HashMap<>(0));
                // Ids 11 and 12, with only 11 named "A", give "A、12".
                ids.forEach(id -> valueNames.add(propNames.getOrDefault(id, String.valueOf(id))));
                // On a country change the line says the values are cleared in step three;
                // otherwise it says they are deleted.
                String pattern = isCountryChange
                    ? ResManager.loadKDString("第三步对照属性-第%1$s行：%2$s“%3$s”将被清空。", "ContrastDataHelper_0", RES)
                    : ResManager.loadKDString("第%1$s行：%2$s“%3$s”将被删除。", "ContrastDataHelper_1", RES);
                lines.add(String.format(pattern, i + 1, propName(prop), valueNames.toString()));
            }
        }
        return lines.toString();
    }

    private static Map<Long, Map<Long, String>> loadNames(List<ContrastPropEntity> props, Map<Long, Set<Long>> ids) {
        Map<Long, Map<Long, String>> names = new HashMap<>(props.size());
        for (ContrastPropEntity prop : props) {
            // One query runs per property that has ids and an entity; skipped properties get no
            // name map.
            Set<Long> propIds = ids.get(prop.getPropConfigId());
            ContrastPropConfigEntity config = prop.getPropConfigEntity();
            if (propIds == null || propIds.isEmpty() || config == null || config.getObjectTypeIId() == null) {
                continue;
            }
            Map<Long, String> propNames = new HashMap<>(propIds.size());
            for (DynamicObject obj : QueryServiceHelper.query(config.getObjectTypeIId(), "id,name",
                new QFilter[] {new QFilter("id", "in", propIds)})) {
                propNames.put(obj.getLong("id"), obj.getString("name"));
            }
            names.put(prop.getPropConfigId(), propNames);
        }
        return names;
    }

    private static String propName(ContrastPropEntity prop) {
        ContrastPropConfigEntity config = prop.getPropConfigEntity();
        // Falls back to the config id when the property has no config.
        return config == null ? String.valueOf(prop.getPropConfigId()) : config.getName();
    }

    /**
     * Merges the contrast rows that hold the same values: their grade/rank ranges are joined into
     * the first of them. Rows with neither values nor a range are dropped; the rows left are numbered
     * 0..n-1 in order.
     */
    public static List<ContrastRowDataEntity> mergeContrastData(List<ContrastRowDataEntity> rows,
        List<ContrastPropEntity> props) {
        // byValues maps each value key to the first row that has it; result keeps rows in
        // first-seen order.
        Map<String, ContrastRowDataEntity> byValues = new LinkedHashMap<>(rows.size());
        List<ContrastRowDataEntity> result = new ArrayList<>(rows.size());
        for (ContrastRowDataEntity row : rows) {
            String key = valueKey(row, props);
            GradeRankRangeDBEntity range = row.getGradeRankRangeDBEntity();
            boolean noRange = range == null || range.getRuntimeRangeCodeArr().isEmpty();
            if (key.isEmpty() && noRange) {
                continue;
            }
            // An empty key never merges, so each row with a range but no values is kept on its
            // own.
            ContrastRowDataEntity first = key.isEmpty() ? null : byValues.get(key);
            if (first == null) {
                if (!key.isEmpty()) {
                    byValues.put(key, row);
                }
                result.add(row);
                continue;
            }
            GradeRankRangeDBEntity firstRange = first.getGradeRankRangeDBEntity();
            // A duplicate without a range adds nothing and is dropped.
            if (noRange) {
                continue;
            }
            // If the first row has no range, it takes the duplicate's range as is.
            if (firstRange == null) {
                first.setGradeRankRangeDBEntity(range);
                continue;
            }
            // The codes of both ranges are joined and unioned by code, and the grade and rank
            // numbers come from the first row's range.
            List<GradeRankValue> codes = new ArrayList<>(firstRange.getRuntimeRangeCodeArr());
            codes.addAll(range.getRuntimeRangeCodeArr());
            GradeRankRangeDBEntity merged = new GradeRankRangeDBEntity();
            merged.setGradeNum(firstRange.getGradeNum());
            merged.setRankNum(firstRange.getRankNum());
            merged.setRangeCodeArr(GradeRankHelper.unionRangeByCode(codes));
            first.setGradeRankRangeDBEntity(merged);
        }
        // Renumbering follows the drops and merges, and every kept row gets the same props list.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setRowIndex(i);
            result.get(i).setProps(props);
        }
        return result;
    }

    /**
     * Prop 5 with [3, 1] and prop 6 without values give "5=[1, 3]|6=[]", so order and repeats
     * within a list do not matter. When every prop is empty, the key is "".
     */
    private static String valueKey(ContrastRowDataEntity row, List<ContrastPropEntity> props) {
        StringJoiner key = new StringJoiner("|");
        boolean any = false;
        for (ContrastPropEntity prop : props) {
            List<Long> ids = row.getStdPropValueMap().get(prop.getPropConfigId());
            TreeSet<Long> sorted = ids == null ? new TreeSet<>() : new TreeSet<>(ids);
            any = any || !sorted.isEmpty();
            key.add(prop.getPropConfigId() + "=" + sorted);
        }
        return any ? key.toString() : "";
    }
}
