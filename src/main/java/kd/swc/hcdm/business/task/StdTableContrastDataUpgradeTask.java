/*
 * Turns the old contrast rows read by the base class into summed contrast rows on the loaded
 * standard, which the base class saves only when upgrade returns true. Each row index is handled
 * on its own in two passes. The first pass maps GRADE values and their identities, and the second
 * attaches RANK values and property values. The finished grade/rank map and property map of each
 * row are then serialised into one new sum row. Any property ids found are merged into the
 * standard's contrast property entry.
 */
package kd.swc.hcdm.business.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.swc.hcdm.common.stdtab.ContrastDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;

/**
 * Upgrade of the contrast data of salary standards. Old contrast data (T_HCDM_CONTRASTDATA) holds one
 * row per value in a contrast row; the upgrade sums them up into one contrast row (entry contrastsumdata)
 * per row index. A value labelled GRADE names a grade of the row's range (its value is the grade row id
 * or identity), one labelled RANK a rank of the GRADE value whose identity is its parent identity; the
 * cells they name make the row's grade/rank range. Any other value is a value of a contrast property,
 * kept in sub index order; a property the standard does not list yet is added to its properties.
 */
public class StdTableContrastDataUpgradeTask extends StdTableUpgradeTaskSupport {

    private static final String LABEL_GRADE = "GRADE";

    private static final String LABEL_RANK = "RANK";

    public StdTableContrastDataUpgradeTask() {
        // The main SQL lists every standard. The entry SQL takes one standard id and selects
        // exactly the columns toEntity reads.
        super("SELECT FID FROM T_HCDM_SALARYSTD",
            "SELECT FID,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,"
                + "FSUBINDEX,FCONTRASTPROPLABEL FROM T_HCDM_CONTRASTDATA WHERE FID = ?");
    }

    @Override
    protected boolean upgrade(DynamicObject std, List<Row> oldRows) {
        // An already-filled sum entry returns false, so the base class skips the save and a rerun
        // cannot append duplicate rows.
        DynamicObjectCollection sumRows = std.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        if (!sumRows.isEmpty()) {
            return false;
        }
        // A TreeMap makes the sum rows get appended in ascending row index: old rows with indexes
        // 3, 1, 3 give sum rows 1 then 3.
        Map<Integer, List<ContrastDataEntity>> byRow = new TreeMap<>();
        for (Row oldRow : oldRows) {
            ContrastDataEntity data = toEntity(oldRow);
            byRow.computeIfAbsent(data.getRowIndex(), key -> new ArrayList<>(8)).add(data);
        }
        long stdId = std.getLong("id");
        List<SalaryGradeEntity> grades = EntityConverter.dynamicObjToSalaryGradeEntity(
            std.getDynamicObjectCollection(EntityConverter.ENTRY_GRADE), stdId);
        List<SalaryRankEntity> ranks = EntityConverter.dynamicObjToSalaryRankEntity(
            std.getDynamicObjectCollection(EntityConverter.ENTRY_RANK), stdId,
            SalaryStandardTypeEnum.getFromCode(std.getString("type")));
        // Without salary ranks the range is treated as having a single rank column.
        int rankNum = std.getBoolean("isusesalaryrank") ? GradeRankHelper.fetchStandardRank(ranks).size() : 1;
        for (Map.Entry<Integer, List<ContrastDataEntity>> row : byRow.entrySet()) {
            List<ContrastDataEntity> values = row.getValue();
            // Sorting by sub index fixes the order in which property values are collected. Because
            // the sort is stable, ties keep the order of the query.
            values.sort(Comparator.comparingInt(ContrastDataEntity::getSubIndex));
            Map<Long, List<Long>> propValues = new LinkedHashMap<>(8);
            // grade value -> its rank values, and the identity of each GRADE value -> its grade
            Map<Long, List<Long>> gradeRanks = new LinkedHashMap<>(8);
            Map<Long, Long> gradeByIdentity = new HashMap<>(8);
            // All GRADE values are gathered before any RANK is read, so a RANK whose sub index
            // precedes its parent GRADE still finds it. A grade value seen twice keeps its first
            // list (putIfAbsent), while both identities point to it.
            for (ContrastDataEntity value : values) {
                if (LABEL_GRADE.equals(value.getContrastPropLabel()) && value.getContrastPropValue() != null) {
                    gradeRanks.putIfAbsent(value.getContrastPropValue(), new ArrayList<>(4));
                    gradeByIdentity.put(value.getContrastIdentity(), value.getContrastPropValue());
                }
            }
            for (ContrastDataEntity value : values) {
                if (LABEL_GRADE.equals(value.getContrastPropLabel())) {
                    continue;
                }
                if (LABEL_RANK.equals(value.getContrastPropLabel())) {
                    Long grade = gradeByIdentity.get(value.getContrastParentIdentity());
                    if (grade != null && value.getContrastPropValue() != null) {
                        // The get cannot return null, since every value in gradeByIdentity was
                        // first put into gradeRanks. Rank values are not de-duplicated here.
                        gradeRanks.get(grade).add(value.getContrastPropValue());
                    }
                    continue;
                }
                // A non-grade, non-rank value lacking either its property config or its value is
                // dropped from the row.
                if (value.getContrastPropConfId() == null || value.getContrastPropValue() == null) {
                    continue;
                }
                List<Long> ids = propValues.computeIfAbsent(value.getContrastPropConfId(), key -> new ArrayList<>(4));
                // Each property keeps a value once: property 7 with values 10, 10, 11 stores [10,
                // 11].
                if (!ids.contains(value.getContrastPropValue())) {
                    ids.add(value.getContrastPropValue());
                }
            }
            GradeRankRangeDBEntity range = new GradeRankRangeDBEntity();
            range.setGradeNum(grades.size());
            range.setRankNum(rankNum);
            // The range codes come from the grade-to-ranks map of this row alone, while the grade
            // and rank counts are those of the whole standard.
            range.setRangeCodeArr(GradeRankHelper.getRangeCodeByMap(grades, ranks, gradeRanks));
            DynamicObject sumRow = sumRows.addNew();
            sumRow.set(EntityConverter.SUM_ROW_INDEX, row.getKey());
            sumRow.set(EntityConverter.GRADE_RANK_RANGE, ContrastRowDataEntity.serializeGradeRank(range));
            sumRow.set(EntityConverter.CONTRAST_DATA, EntityConverter.contrastDataToString(propValues));
            // Called once per row, but a property already listed, including one added for an
            // earlier row, is not added again.
            addProps(std, propValues.keySet());
        }
        return true;
    }

    private static void addProps(DynamicObject std, Set<Long> propIds) {
        DynamicObjectCollection props = std.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_PROP);
        for (Long propId : propIds) {
            // The comparison goes through refId because the stored reference may be a loaded
            // object or a raw id.
            boolean listed = props.stream().anyMatch(prop -> propId.equals(refId(prop.get(EntityConverter.CONTRAST_PROP))));
            if (!listed) {
                DynamicObject prop = props.addNew();
                prop.set(EntityConverter.CONTRAST_PROP, propId);
                // The index is read after addNew, so it counts the new row: the first property
                // added to an empty entry gets index 1.
                prop.set(EntityConverter.CONTRAST_PROP_INDEX, props.size());
            }
        }
    }

    private static Long refId(Object ref) {
        // A loaded reference yields its id and null yields null. Anything else is parsed from its
        // text.
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getLong("id") : ref == null ? null : Long.valueOf(ref.toString());
    }

    private static ContrastDataEntity toEntity(Row oldRow) {
        ContrastDataEntity data = new ContrastDataEntity();
        data.setStdId(oldRow.getLong("FID"));
        data.setContrastIdentity(oldRow.getLong("FCONTRASTIDENTITY"));
        data.setContrastParentIdentity(oldRow.getLong("FCONTRASTPARENTIDENTITY"));
        data.setContrastPropConfId(oldRow.getLong("FCONTRASTPROPCONFID"));
        data.setContrastPropValue(oldRow.getLong("FCONTRASTPROPVALUE"));
        Integer rowIndex = oldRow.getInteger("FROWINDEX");
        Integer subIndex = oldRow.getInteger("FSUBINDEX");
        // A missing row index puts the value into row 0, and a missing sub index sorts it first
        // within its row.
        data.setRowIndex(rowIndex == null ? 0 : rowIndex);
        data.setSubIndex(subIndex == null ? 0 : subIndex);
        data.setContrastPropLabel(oldRow.getString("FCONTRASTPROPLABEL"));
        return data;
    }
}
