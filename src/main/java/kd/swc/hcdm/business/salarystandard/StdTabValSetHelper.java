package kd.swc.hcdm.business.salarystandard;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;

/**
 * Builds the rows written in one go into the entries of the salary standard pages.
 */
public class StdTabValSetHelper {

    private StdTabValSetHelper() {
    }

    /**
     * The rows of the entry displayset for display settings, each marked with the scene that wrote
     * it.
     */
    public static TableValueSetter getDisplayParamTableValueSetter(DisplayParamNew displayParam, String scene) {
        // The column order here fixes the order of the addRow arguments: property, value, scene.
        TableValueSetter setter = new TableValueSetter(EntityConverter.DISPLAY_PROPERTY,
            EntityConverter.DISPLAY_PROPERTY_VALUE, EntityConverter.DISPLAY_SCENE);
        for (DisplayParamPropEntity prop : SalaryStandardEntryData.toDisplayParamProps(displayParam)) {
            setter.addRow(prop.getPropertyName(), prop.getPropertyValue(), scene);
        }
        return setter;
    }

    /**
     * The rows of the grade/rank range form for code ranges: begin and end grade and rank as the
     * 0-based combo values, and the range text. Without ranks the rank columns stay empty.
     */
    public static TableValueSetter getGradeRankTableSetter(List<GradeRankValue> values, int carryBit,
        Map<Integer, String> gradeIndexNameMap, Map<Integer, String> rankIndexNameMap, Boolean isUseRank) {
        // A null flag counts as no ranks.
        boolean useRank = Boolean.TRUE.equals(isUseRank);
        // A range code holds grade * carry + rank, so dividing gives the grade and the remainder
        // gives the rank. For example, carry 10 and code 23 give grade 2, rank 3. Without ranks
        // the carry is 1, so the code is the grade itself. The minimum of 1 keeps the division
        // from ever being by zero.
        int carry = useRank ? Math.max(carryBit, 1) : 1;
        TableValueSetter setter = new TableValueSetter("gradebegin", "rankbegin", "gradeend", "rankend", "graderank");
        for (GradeRankValue value : values) {
            String gradeBegin = String.valueOf(value.getBegin() / carry);
            String gradeEnd = String.valueOf(value.getEnd() / carry);
            // A null value leaves the rank columns empty in the form.
            String rankBegin = useRank ? String.valueOf(value.getBegin() % carry) : null;
            String rankEnd = useRank ? String.valueOf(value.getEnd() % carry) : null;
            // Each range is named alone, so each row's text describes only that row's range.
            String text = GradeRankHelper.getRangeNamesByRangeCode(java.util.Collections.singletonList(value), carry,
                gradeIndexNameMap, rankIndexNameMap, useRank);
            setter.addRow(gradeBegin, rankBegin, gradeEnd, rankEnd, text);
        }
        return setter;
    }

    /**
     * The rows of the name designer: the identity, display name and position of each row.
     */
    public static TableValueSetter getNameDesignerGridTableValueSetter(List<SalaryStandardEntryEntity> entities) {
        // The column order here fixes the order of the addRow arguments.
        TableValueSetter setter = new TableValueSetter("entityid", "displayname", "index");
        for (SalaryStandardEntryEntity entity : entities) {
            setter.addRow(entity.getId(), entity.getDisplayName(), entity.getIndex());
        }
        return setter;
    }
}
