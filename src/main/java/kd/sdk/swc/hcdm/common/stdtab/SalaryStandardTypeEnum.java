package kd.sdk.swc.hcdm.common.stdtab;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Type of a salary standard table (field "type" of hcdm_salarystandard): a salary count table, whose
 * cells may be a count of salary points times the point amount, or a broadband table, whose grades
 * carry a range of ranks with the special ranks gear difference and median.
 */
public enum SalaryStandardTypeEnum {

    /**
     * getFromCode matches "1" and "2" exactly, so codes already stored only resolve while these
     * strings stay the same.
     */
    SALARYCOUNT("1", new MultiLangEnumBridge("薪点表", "SalaryStandardTypeEnum_0", "swc-hcdm-common")),

    BROADBAND("2", new MultiLangEnumBridge("宽带表", "SalaryStandardTypeEnum_1", "swc-hcdm-common"));

    private final String code;

    private final MultiLangEnumBridge i18nName;

    SalaryStandardTypeEnum(String code, MultiLangEnumBridge i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }

    /**
     * The type stored under a code; null for a blank or unknown code.
     */
    public static SalaryStandardTypeEnum getFromCode(String code) {
        // The comparison is exact: "01", " 1" and "" all give null.
        if (code == null) {
            return null;
        }
        for (SalaryStandardTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
