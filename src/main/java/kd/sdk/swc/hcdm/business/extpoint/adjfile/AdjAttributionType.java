package kd.sdk.swc.hcdm.business.extpoint.adjfile;

import kd.bos.dataentity.resource.ResManager;

/**
 * Attribution type of an adjustment reason (field "attributiontype" of hsbs_salaryadjustrsn): a salary decision
 * (the first salary of a file item) or a salary adjustment (a change of an existing salary).
 */
public enum AdjAttributionType {
    /** 定薪: decides the salary of an item for the first time. */
    DECATTRTYPE("1", "定薪", "AdjAttributionType_0"),
    /** 调薪: adjusts the salary of an item that already has one. */
    ADJATTRTYPE("2", "调薪", "AdjAttributionType_1");

    private final String code;
    private final String name;
    private final String resId;

    AdjAttributionType(String code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    /**
     * The localized name of the type.
     */
    public String getDisplayName() {
        // name is the Chinese fallback text. resId and the resource project select the localized
        // text.
        return ResManager.loadKDString(name, resId, "swc-hcdm-business");
    }

    /**
     * The type with the given code, or null for an unknown or empty code.
     */
    public static AdjAttributionType getByCode(String code) {
        for (AdjAttributionType type : values()) {
            // equals is called on the constant's non-null code, so a null argument gives null
            // instead of throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        // Callers must handle null for any code other than "1" and "2".
        return null;
    }
}
