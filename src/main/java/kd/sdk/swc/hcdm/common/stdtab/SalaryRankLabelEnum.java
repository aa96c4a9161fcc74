package kd.sdk.swc.hcdm.common.stdtab;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Label of a rank row of a salary standard (field "ranklabel" of the entry salaryrank, stored as the
 * constant name): a standard rank, or a special rank (gear difference, median) of a broadband table.
 * The identity is the key under which the label group is kept in the rank level display parameters.
 */
public enum SalaryRankLabelEnum {

    /**
     * 0 is the identity of standard ranks as a group.
     */
    STANDARD(0L, new MultiLangEnumBridge("标准薪档", "SalaryRankLabelEnum_0", "swc-hcdm-common")),

    /**
     * -99 is the one key all special ranks share in the rank level display map, so a single switch
     * covers them together.
     */
    SPECIAL(-99L, new MultiLangEnumBridge("特殊薪档", "SalaryRankLabelEnum_1", "swc-hcdm-common"));

    private final Long identity;

    private final MultiLangEnumBridge i18nName;

    SalaryRankLabelEnum(Long identity, MultiLangEnumBridge i18nName) {
        this.identity = identity;
        this.i18nName = i18nName;
    }

    public Long getIdentity() {
        return identity;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }

    /**
     * The label stored under a constant name; null for a blank or unknown name.
     */
    public static SalaryRankLabelEnum getFromName(String name) {
        // Exact, case-sensitive match on the constant name.
        for (SalaryRankLabelEnum value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
