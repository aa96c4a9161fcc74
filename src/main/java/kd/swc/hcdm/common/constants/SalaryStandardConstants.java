package kd.swc.hcdm.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Shared constants of the salary standard table: the identities of the preset special ranks and the
 * display texts (field names, units, placeholders) used by its grids, charts and templates.
 */
public final class SalaryStandardConstants {

    /**
     * Identity of the preset special rank "档差" (difference between two neighbouring ranks).
     */
    public static final Long S_RANK_GEARDIFFERENCE = -1L;

    /**
     * Identity of the preset special rank "中位值" (median value of a grade).
     */
    public static final Long S_RANK_MEDIANVALUE = -2L;

    /**
     * The special rank ids above are negative, so generated grid field keys write them as "m1" and
     * "m2". They are boxed Longs, so compare them with equals.
     */
    private static final String RES_PROJECT = "swc-hcdm-common";

    /**
     * Private, since the class holds only static members.
     */
    private SalaryStandardConstants() {
    }

    /**
     * Name of the grade field, used as column, sheet and axis title.
     */
    public static String FORM_STATIC_GRADE_FIELD_NAME() {
        // Each call looks the text up again, so it follows the current language. Keys
        // SalaryStandardConstants_0 to _10 must stay unique and unchanged for their translations
        // to be found.
        return ResManager.loadKDString("薪等", "SalaryStandardConstants_0", RES_PROJECT);
    }

    /**
     * Name of the rank field.
     */
    public static String FORM_STATIC_RANK_FIELD_NAME() {
        return ResManager.loadKDString("薪档", "SalaryStandardConstants_1", RES_PROJECT);
    }

    /**
     * Name of a grade and rank pair.
     */
    public static String FORM_STATIC_GRADE_RANK_FIELD_NAME() {
        return ResManager.loadKDString("薪等薪档", "SalaryStandardConstants_2", RES_PROJECT);
    }

    /**
     * Text shown in a grade/rank range cell that has no range yet.
     */
    public static String EMPTY_GR_DISPLAY() {
        return ResManager.loadKDString("请选择", "SalaryStandardConstants_3", RES_PROJECT);
    }

    /**
     * Caption of the switch that shows only the salary count members of the standard.
     */
    public static String ONLY_SALARYCOUNT() {
        return ResManager.loadKDString("仅采纳薪酬标准成员", "SalaryStandardConstants_4", RES_PROJECT);
    }

    /**
     * Caption of the salary range of a grade.
     */
    public static String SALARY_STD_RANGE() {
        return ResManager.loadKDString("薪酬范围", "SalaryStandardConstants_5", RES_PROJECT);
    }

    /**
     * Text of a link that opens the details of a row.
     */
    public static String LOOKUP_DISPLAY() {
        return ResManager.loadKDString("查看", "SalaryStandardConstants_6", RES_PROJECT);
    }

    /**
     * Caption of a salary standard item.
     */
    public static String SALARY_STD_ITEM() {
        return ResManager.loadKDString("薪酬项目", "SalaryStandardConstants_7", RES_PROJECT);
    }

    /**
     * Caption of an amount of the standard.
     */
    public static String SALARY_STD_AMOUNT() {
        return ResManager.loadKDString("金额", "SalaryStandardConstants_8", RES_PROJECT);
    }

    /**
     * Caption of the salary standard table.
     */
    public static String SALARY_STD_TABLE() {
        return ResManager.loadKDString("薪酬标准表", "SalaryStandardConstants_9", RES_PROJECT);
    }

    /**
     * Caption of a unit.
     */
    public static String UNIT() {
        return ResManager.loadKDString("单位", "SalaryStandardConstants_10", RES_PROJECT);
    }
}
