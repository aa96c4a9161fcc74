package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * Whether an amount may go beyond the range of its salary standard (the scheme entry's "excesscontrol").
 */
public enum ExcessControlEnum {

    /** The amount may go beyond the range; it is only marked. */
    CAN_EXCCONTROL("1"),
    /** The amount may not go beyond the range. */
    CANNOT_EXCCONTROL("0");

    /**
     * The stored value is the code, not the ordinal: CAN_EXCCONTROL is declared first but holds
     * "1".
     */
    private final String code;

    ExcessControlEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
