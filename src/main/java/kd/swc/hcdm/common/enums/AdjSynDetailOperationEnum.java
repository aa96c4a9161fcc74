package kd.swc.hcdm.common.enums;

/**
 * Permission-checked operations of the salary data sync details (hcdm_adjsalsyn): viewing the adjustment file data,
 * giving up a failed sync, and syncing; each with the id of its permission item.
 */
public enum AdjSynDetailOperationEnum {
    /** View the salary data of the adjustment files. */
    OP_VIEWADJFILE("hcdm_adjsalsyn_viewadjfile"),
    /** Give up the sync of failed details. */
    OP_GIVEUPSYN("2NQ=8HI3ND3L"),
    /** Sync the details. */
    OP_SYNDATA("hcdm_adjsalsyn_syndata");

    /**
     * The id of the permission item checked for the operation. It must match the registered item
     * exactly.
     */
    private final String permission;

    AdjSynDetailOperationEnum(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
