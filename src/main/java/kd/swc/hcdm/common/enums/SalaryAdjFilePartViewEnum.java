package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The sections shown on an adjustment file page (hcdm_adjsalaryfileview), in display order: the form or list each
 * section shows, the container it is shown in and its name.
 */
public enum SalaryAdjFilePartViewEnum {
    /** 基本信息: the file record, shown as a base-data page. */
    baseinfo("hcdm_adjfileinfo", "baseinfoap", "基本信息", "SalaryAdjFilePartViewEnum_0"),
    /** 定调薪信息: the salary records of the file, shown as a list. */
    salaryadjrecord("hcdm_salaryadjrecordview", "salaryadjrecordap", "定调薪信息", "SalaryAdjFilePartViewEnum_1");

    private final String entityId;
    /**
     * baseinfo uses the same entity and container as SalaryAdjFilePartEnum.baseInfo. Change both
     * together.
     */
    private final String targetKey;
    private final String name;
    private final String resId;

    SalaryAdjFilePartViewEnum(String entityId, String targetKey, String name, String resId) {
        this.entityId = entityId;
        this.targetKey = targetKey;
        this.name = name;
        this.resId = resId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getTargetKey() {
        return targetKey;
    }

    /**
     * The localized name of the section.
     */
    public String getName() {
        // Loaded on each call, so the name follows the language of the current request.
        return ResManager.loadKDString(name, resId, "swc-hcdm-common");
    }

    /**
     * The section that shows the given entity, or null.
     */
    public static SalaryAdjFilePartViewEnum getEnumByEntityId(String entityId) {
        // A null or unknown entity id gives null.
        for (SalaryAdjFilePartViewEnum part : values()) {
            if (part.entityId.equals(entityId)) {
                return part;
            }
        }
        return null;
    }

    /**
     * The localized name of the section that shows the given entity, or an empty string.
     */
    public static String getNameByEntityId(String entityId) {
        SalaryAdjFilePartViewEnum part = getEnumByEntityId(entityId);
        // Turns the null of an unknown entity into an empty string, so the result can be shown
        // directly.
        return part == null ? "" : part.getName();
    }
}
