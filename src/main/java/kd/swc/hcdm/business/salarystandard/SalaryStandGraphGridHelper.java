/*
 * Builds the contrast list shown beside a salary standard chart as a dynamic entry grid.
 * createColumnParams defines one text column per contrast property, in the given order, followed
 * by one grade/rank column. The grid layout and the entry property registration both use that
 * list, so the columns match the field keys that setFormDataForConstrastForm writes through
 * key(propName(...)) and key(GRADE_RANK). Rows are added in contrast row index order and skip rows
 * that fail the property value filter. Each property cell holds the joined names of the row's
 * values, and the last cell holds the row's range rendered as text.
 */
package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.salarystandard.grid.EntryParamContainerHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;

/**
 * The contrast list beside the chart of a salary standard (hcdm_salarystdgraph): one row per
 * contrast row, with the names of its contrast property values and its grade/rank range.
 */
public final class SalaryStandGraphGridHelper {

    /**
     * Column prefix passed to createParam. key() builds the row field names from this prefix, an
     * underscore and the column name, so they are expected to match the fields those parameters
     * create.
     */
    private static final String PREFIX = "dggf";

    /**
     * Joins several value names in one cell; names "A" and "B" become "A、B".
     */
    private static final String NAME_SEPARATOR = "、";

    private static final String GRADE_RANK = "graderank";

    private SalaryStandGraphGridHelper() {
    }

    /**
     * The entry grid with a column per contrast property and the grade/rank range column.
     */
    public static EntryAp createEntryApForConstrastForm(EntityMetadata entityMetadata, List<ContrastPropEntity> props) {
        // Uses the same column list that registerPropertyForConstrastForm registers, so the layout
        // and the entry properties line up.
        return EntryParamContainerHelper.createEntryAp(createColumnParams(props));
    }

    /**
     * Adds the properties of the columns to the grid's entry.
     */
    public static void registerPropertyForConstrastForm(SalaryStandardEntryData stdData, EntryType entryType) {
        EntryParamContainerBaseHelper.registProp(createColumnParams(stdData.getContrastPropEntities()), entryType);
    }

    /**
     * Adds a grid row per contrast row (in row order) whose values pass the filter: for each filtered
     * property (with values) the row must hold one of them.
     */
    public static void setFormDataForConstrastForm(DynamicObjectCollection rows, List<SalaryGradeEntity> grades,
        List<SalaryRankEntity> ranks, List<ContrastPropEntity> props, List<ContrastRowDataEntity> contrastRows,
        Map<Long, List<Long>> propValues, SalaryStandardBaseEntity baseEntity) {
        // Only standard ranks are used, both for rank names and as the fallback carry below.
        List<SalaryRankEntity> standardRanks = GradeRankHelper.fetchStandardRank(ranks);
        Map<Integer, String> gradeNames = GradeRankHelper.getGradeIndexNameMap(grades);
        Map<Integer, String> rankNames = GradeRankHelper.getRankIndexNameMap(standardRanks);
        // Rank names appear in the range text only when the standard uses ranks or is broadband. A
        // null base entity gives grades only.
        boolean useRank = baseEntity != null
            && (baseEntity.isUseSalaryRank() || SalaryStandardTypeEnum.BROADBAND == baseEntity.getType());
        // Sorts a copy by row index, so the grid order follows rowIndex whatever the input order
        // is; the caller's list is left unchanged.
        List<ContrastRowDataEntity> ordered = contrastRows.stream()
            .sorted(Comparator.comparingInt(ContrastRowDataEntity::getRowIndex)).collect(Collectors.toList());
        for (ContrastRowDataEntity contrastRow : ordered) {
            if (!accept(contrastRow, propValues)) {
                continue;
            }
            DynamicObject row = rows.addNew();
            for (ContrastPropEntity prop : props) {
                List<Long> ids = contrastRow.getStdPropValueMap().get(prop.getPropConfigId());
                String names = "";
                // A row without values for this property gets an empty cell rather than no value.
                if (ids != null && !ids.isEmpty()) {
                    Map<Long, String> nameMap = ContrastConfigHelper.queryValueNames(prop.getPropConfigEntity(), ids);
                    // An id with no resolved name shows as its number; ids [5, 7] with only 5
                    // named give "Five、7".
                    names = ids.stream().map(id -> nameMap.getOrDefault(id, String.valueOf(id)))
                        .collect(Collectors.joining(NAME_SEPARATOR));
                }
                row.set(key(propName(prop.getPropConfigId())), names);
            }
            GradeRankRangeDBEntity range = contrastRow.getGradeRankRangeDBEntity();
            // Ranks per grade used to decode the range codes: the range's own rank count when
            // positive, otherwise the current number of standard ranks.
            int carryBit = range != null && range.getRankNum() > 0 ? range.getRankNum() : standardRanks.size();
            String rangeName = range == null ? "" : GradeRankHelper.getRangeNamesByRangeCode(
                range.getRuntimeRangeCodeArr(), carryBit, gradeNames, rankNames, useRank);
            // A missing or empty range name shows the constant placeholder instead of a blank
            // cell.
            row.set(key(GRADE_RANK), rangeName == null || rangeName.isEmpty()
                ? SalaryStandardConstants.EMPTY_GR_DISPLAY() : rangeName);
        }
    }

    /**
     * A null filter accepts every row. Filter entries with null or empty value lists are ignored.
     * A row must share at least one value with every remaining entry, and a row lacking the
     * property fails. With filter {10:[1,2]}, row {10:[2,3]} passes and row {10:[3]} fails.
     */
    private static boolean accept(ContrastRowDataEntity contrastRow, Map<Long, List<Long>> propValues) {
        if (propValues == null) {
            return true;
        }
        for (Map.Entry<Long, List<Long>> filter : propValues.entrySet()) {
            if (filter.getValue() == null || filter.getValue().isEmpty()) {
                continue;
            }
            List<Long> values = contrastRow.getStdPropValueMap().get(filter.getKey());
            if (values == null || values.stream().noneMatch(filter.getValue()::contains)) {
                return false;
            }
        }
        return true;
    }

    private static List<EntryParamContainer> createColumnParams(List<ContrastPropEntity> props) {
        // Room for one column per property plus the grade/rank column.
        List<EntryParamContainer> columns = new ArrayList<>(props.size() + 1);
        for (ContrastPropEntity prop : props) {
            // Falls back to the configuration id as the caption when no configuration entity is
            // attached.
            String caption = prop.getPropConfigEntity() == null ? String.valueOf(prop.getPropConfigId())
                : prop.getPropConfigEntity().getName();
            columns.add(EntryParamContainerHelper.createParam(PREFIX, propName(prop.getPropConfigId()), "textfield",
                caption, 0));
        }
        columns.add(EntryParamContainerHelper.createParam(PREFIX, GRADE_RANK, "textfield",
            SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME(), 0));
        return columns;
    }

    /**
     * Property 42 gives "prop_42", whose row key is "dggf_prop_42".
     */
    private static String propName(Long propConfigId) {
        return "prop_" + propConfigId;
    }

    private static String key(String name) {
        return PREFIX + "_" + name;
    }
}
