/*
 * Each constant pairs an export column's field key with a multi-language caption and a
 * hidden-by-default flag. Both static methods build a new list on every call, in declaration
 * order, so callers may add or remove items without touching the enum.
 */
package kd.swc.hcdm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Salary data columns of the sync detail export (hcdm_adjsalsyndetail). Users without the right to view adjustment
 * files lose the columns marked hidden by default, and the columns they hid in their list settings.
 */
public enum AdjSynDetailExportColumnEnum {
    /**
     * The first six constants are hidden by default and the last four are not, so
     * getDefaultHiddenColumnEnum returns SALAYSTRUCTURE through DECADJRELPERSON.
     */
    SALAYSTRUCTURE("salaystructure.name", new MultiLangEnumBridge("薪酬结构", "AdjSynDetailExportColumnEnum_0", "swc-hcdm-common"), true),
    AMOUNT("amount", new MultiLangEnumBridge("金额", "AdjSynDetailExportColumnEnum_1", "swc-hcdm-common"), true),
    FREQUENCY("frequency.name", new MultiLangEnumBridge("频度", "AdjSynDetailExportColumnEnum_2", "swc-hcdm-common"), true),
    CURRENCY("currency.name", new MultiLangEnumBridge("币别", "AdjSynDetailExportColumnEnum_3", "swc-hcdm-common"), true),
    SALARYADJRECORD("salaryadjrecord.number", new MultiLangEnumBridge("定调薪记录", "AdjSynDetailExportColumnEnum_4", "swc-hcdm-common"), true),
    DECADJRELPERSON("decadjrelperson.number", new MultiLangEnumBridge("定调薪关联人员", "AdjSynDetailExportColumnEnum_5", "swc-hcdm-common"), true),
    JOBLEVEL("joblevel.name", new MultiLangEnumBridge("职级", "AdjSynDetailExportColumnEnum_6", "swc-hcdm-common"), false),
    JOBGRADE("jobgrade.name", new MultiLangEnumBridge("职等", "AdjSynDetailExportColumnEnum_7", "swc-hcdm-common"), false),
    ISSEND("issend", new MultiLangEnumBridge("是否发送", "AdjSynDetailExportColumnEnum_8", "swc-hcdm-common"), false),
    REMARK("remark", new MultiLangEnumBridge("备注", "AdjSynDetailExportColumnEnum_9", "swc-hcdm-common"), false);

    private final String columnKey;
    private final MultiLangEnumBridge columnName;
    /**
     * Has no getter; only getDefaultHiddenColumnEnum reads it.
     */
    private final boolean defaultHidden;

    AdjSynDetailExportColumnEnum(String columnKey, MultiLangEnumBridge columnName, boolean defaultHidden) {
        this.columnKey = columnKey;
        this.columnName = columnName;
        this.defaultHidden = defaultHidden;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public MultiLangEnumBridge getColumnName() {
        return columnName;
    }

    /**
     * The columns hidden by default.
     */
    public static List<AdjSynDetailExportColumnEnum> getDefaultHiddenColumnEnum() {
        // Sized for all ten constants, the most that can pass the filter.
        List<AdjSynDetailExportColumnEnum> result = new ArrayList<>(values().length);
        for (AdjSynDetailExportColumnEnum value : values()) {
            if (value.defaultHidden) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * All the salary data columns.
     */
    public static List<AdjSynDetailExportColumnEnum> getAdjSynDetailExportColumnEnum() {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view that would
        // reject add and remove.
        return new ArrayList<>(Arrays.asList(values()));
    }
}
