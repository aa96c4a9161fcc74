package kd.swc.hcdm.common.enums;

/**
 * The editable parts of an adjustment file page (hcdm_adjsalaryfileview): the entity each part edits and the
 * container of the file page it is shown in.
 */
public enum SalaryAdjFilePartEnum {
    /** 基本信息: the file record itself. */
    baseInfo("hcdm_adjfileinfo", "baseinfoap");

    private final String entityId;
    /**
     * The same entity and container as SalaryAdjFilePartViewEnum.baseinfo. Keep the two in step.
     */
    private final String targetKey;

    SalaryAdjFilePartEnum(String entityId, String targetKey) {
        this.entityId = entityId;
        this.targetKey = targetKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getTargetKey() {
        return targetKey;
    }

    /**
     * The part that edits the given entity, or null when no part does.
     */
    public static SalaryAdjFilePartEnum getEnumByEntityId(String entityId) {
        for (SalaryAdjFilePartEnum part : values()) {
            // The argument is compared, not the receiver, so a null entity id matches nothing and
            // gives null.
            if (part.entityId.equals(entityId)) {
                return part;
            }
        }
        return null;
    }
}
