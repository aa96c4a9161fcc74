package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * How the new salary of an adjustment row is calculated (field "calctype" of adjustment rows and records): by an
 * adjustment ratio (actual range), by an adjustment amount, or from the grade and rank of the salary standard.
 */
public enum CalcType {
    /** By ratio: the actual range (%) is required, the amount follows from it. */
    RATIO("1"),
    /** By amount: the actual adjustment amount is required. */
    AMOUNT("2"),
    /** By grade and rank: the amount is taken from the salary standard. */
    GRADE_RANK("3");

    private final String code;

    CalcType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type with the given code, or null for an unknown or empty code.
     */
    public static CalcType getByCode(String code) {
        // The match is exact, including case and spaces. A null code never matches because
        // equals(null) is false.
        for (CalcType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
