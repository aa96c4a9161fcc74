package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * Where an amount lies against the range of its salary standard: within, below the minimum or above the maximum.
 */
public enum OverStandardTypeEnum {

    /**
     * Codes are text starting at "1", one more than the ordinal.
     */
    WITHIN_LIMIT("1"),
    BELOW_LIMIT("2"),
    UPPER_LIMIT("3");

    private final String code;

    OverStandardTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
