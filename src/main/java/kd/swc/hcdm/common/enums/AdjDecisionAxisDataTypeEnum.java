package kd.swc.hcdm.common.enums;

/**
 * The axis an axis configuration (hcdm_axisdataconfig, field "axis") belongs to.
 */
public enum AdjDecisionAxisDataTypeEnum {
    /** The horizontal axis. */
    X_AXIS("1"),
    /** The vertical axis. */
    Y_AXIS("2");

    /**
     * This is the stored axis value, so changing it would misread saved configurations.
     */
    private final String value;

    AdjDecisionAxisDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
