package kd.sdk.swc.hcdm.common.stdtab;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why no salary standard table was matched for a salary item of an adjustment file on a date.
 */
public enum StdTabNotFoundType {

    /** No usable salary scheme on the effective date. */
    NOSTDSCM_INBSED("1"),
    /** The salary scheme has the item of the structure, but its standard table is not usable on the date. */
    STD_UNUSEABLE("2"),
    /** The salary scheme has no such item for the file's salary structure. */
    ITEM_NOTEXIST_INSCM("3"),
    /** The standard table of the scheme does not hold the item. */
    ITEM_NOTEXIST_INSTD("4"),
    /** The scheme has the item, but no standard table is set for it. */
    ITEM_NOTSETSTD_INSCM("5");

    /**
     * The resource project shared by all five texts.
     */
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private final String code;

    StdTabNotFoundType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The reason in words.
     */
    private String getName() {
        // Private, so callers reach the text only through getNameByCode.
        switch (this) {
            case NOSTDSCM_INBSED:
                return ResManager.loadKDString("生效日期下没有可用的薪酬体系。", "StdTabNotFoundType_0", SWC_HCDM_BUSINESS);
            case STD_UNUSEABLE:
                return ResManager.loadKDString("生效日期下没有可用的薪酬标准表。", "StdTabNotFoundType_1", SWC_HCDM_BUSINESS);
            case ITEM_NOTEXIST_INSCM:
                return ResManager.loadKDString("生效日期下薪酬体系中不存在当前薪酬结构的定调薪项目。", "StdTabNotFoundType_2",
                    SWC_HCDM_BUSINESS);
            case ITEM_NOTEXIST_INSTD:
                return ResManager.loadKDString("生效日期下薪酬标准表中不存在当前定调薪项目。", "StdTabNotFoundType_3",
                    SWC_HCDM_BUSINESS);
            // The default branch serves ITEM_NOTSETSTD_INSCM. Any constant added later without its
            // own case also gets this text.
            default:
                return ResManager.loadKDString("生效日期下薪酬体系中定调薪项目未配置薪酬标准表。", "StdTabNotFoundType_4",
                    SWC_HCDM_BUSINESS);
        }
    }

    /**
     * The reason in words for a code; null for an unknown code.
     */
    public static String getNameByCode(String code) {
        // Each code is compared as code.equals(argument), so a null argument matches nothing and
        // returns null instead of throwing.
        for (StdTabNotFoundType type : values()) {
            if (type.code.equals(code)) {
                return type.getName();
            }
        }
        return null;
    }
}
