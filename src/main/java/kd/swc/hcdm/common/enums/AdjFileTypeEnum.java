package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Type of an adjustment file (hcdm_adjfileinfo, integer field "type"): a file of the primary assignment of a person
 * or of a part-time (secondary) assignment.
 */
public enum AdjFileTypeEnum {
    /** 主任职档案: the file of the primary assignment. */
    PRIMARY(1, "主任职", "AdjFileTypeEnum_0"),
    /** 兼职档案: the file of a secondary assignment. */
    PARTTIME(2, "兼职", "AdjFileTypeEnum_1");

    /**
     * The stored integer type: 1 for primary, 2 for part-time.
     */
    private final int code;
    private final String name;
    private final String resId;

    AdjFileTypeEnum(int code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    /**
     * The type code of a file whose assignment is primary or not.
     */
    public static int getTypeByIsPrimary(boolean isPrimary) {
        // Any assignment that is not primary is filed as part-time, so the result is always 1 or
        // 2.
        return isPrimary ? PRIMARY.code : PARTTIME.code;
    }

    /**
     * The localized name of the type code, or an empty string for an unknown code.
     */
    public static String getNameByCode(int code) {
        // Unknown codes, 0 included, give an empty string rather than null.
        for (AdjFileTypeEnum type : values()) {
            if (type.code == code) {
                return ResManager.loadKDString(type.name, type.resId, "swc-hcdm-common");
            }
        }
        return "";
    }
}
