package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a salary adjustment file (field status of hcdm_adjfileinfo): saved, submitted, audited, invalid or
 * discarded.
 */
public enum AdjFileStatusEnum {
    SAVED("A", "暂存", "AdjFileStatusEnum_0"),
    SUBMITTED("B", "已提交", "AdjFileStatusEnum_1"),
    AUDITED("C", "已审核", "AdjFileStatusEnum_2"),
    INVALID("D", "已失效", "AdjFileStatusEnum_3"),
    DISCARDED("E", "已废弃", "AdjFileStatusEnum_4");

    private final String code;
    /**
     * The Chinese text is the fallback that ResManager uses when the resource id has no
     * translation.
     */
    private final String name;
    private final String resId;

    AdjFileStatusEnum(String code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    /**
     * The display name of the status with the given code; an empty string for an unknown code.
     */
    public static String getDisplayNameByCode(String code) {
        for (AdjFileStatusEnum value : values()) {
            // The argument is compared, not the receiver, so a null code matches nothing and
            // yields an empty string.
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.name, value.resId, "swc-hcdm-common");
            }
        }
        return "";
    }
}
