package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * The axes of the nine-grid chart of a decision configuration, by the code of an axis data configuration's "axis".
 */
public enum AxisTypeEnum {

    /**
     * Codes are text matched against the stored "axis" value, not the ordinal.
     */
    XAXIS("1"),
    YAXIS("2");

    private final String code;

    AxisTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
