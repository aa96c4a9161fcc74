package kd.sdk.swc.hcdm.common.stdtab;

/**
 * How the derived cells of a broadband salary standard are calculated (field "calcmethod", whose combo
 * items are keyed "calcmethod" + code): from the first and last standard rank, the ranks between are
 * spread evenly; or from the first rank and the gear difference, each rank adds one difference to the
 * rank before it. Both fill the median (half way between first and last rank) and the gear difference.
 */
public enum CalculationMethodEnum {

    /**
     * For example, first rank 100 and last rank 200 over five ranks give 100, 125, 150, 175 and
     * 200, with a gear difference of 25 and a median of 150.
     */
    EQUAL_DIFFERENCE("1"),

    /**
     * For example, a first rank of 100 and a difference of 20 over four ranks give 100, 120, 140
     * and 160, with a median of 130.
     */
    GEAR_DIFFERENCE("2");

    private final String code;

    CalculationMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The method stored under a code; null for a blank or unknown code.
     */
    public static CalculationMethodEnum getFromCode(String code) {
        for (CalculationMethodEnum value : values()) {
            // equals is called on the constant's code, so a null code gives null instead of
            // throwing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
