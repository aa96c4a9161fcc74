package kd.sdk.swc.hcdm.common.stdtab;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Label of an item row of a salary standard (field "itemlabel" of the entry salarystditem, stored as
 * the constant name): a standard item the user picks, whose cells are filled in, or the summary item
 * whose cells are worked out as the sum of the standard items of the same grade and rank.
 */
public enum SalaryItemLabelEnum {

    /**
     * The constant name, not the text, is what is stored, so renaming a constant stops getFromName
     * finding stored rows.
     */
    STANDARD(new MultiLangEnumBridge("标准项目", "SalaryItemLabelEnum_0", "swc-hcdm-common")),

    SUMMARY(new MultiLangEnumBridge("合计", "SalaryItemLabelEnum_1", "swc-hcdm-common"));

    private final MultiLangEnumBridge i18nName;

    SalaryItemLabelEnum(MultiLangEnumBridge i18nName) {
        this.i18nName = i18nName;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }

    /**
     * The label stored under a constant name; null for a blank or unknown name.
     */
    public static SalaryItemLabelEnum getFromName(String name) {
        // Exact, case-sensitive match on the constant name. A null name never matches.
        for (SalaryItemLabelEnum value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
