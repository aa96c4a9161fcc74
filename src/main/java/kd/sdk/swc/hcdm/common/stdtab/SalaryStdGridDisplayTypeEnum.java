package kd.sdk.swc.hcdm.common.stdtab;

/**
 * How the amount grid of a salary standard is laid out: grouped by item (one row per grade, columns
 * per item, rank and value), or tabular (one row per grade and rank).
 */
public enum SalaryStdGridDisplayTypeEnum {

    /**
     * These ints are what getFromCode maps back from.
     */
    GROUPITEMS(1),

    TABULAR(2);

    private final int code;

    SalaryStdGridDisplayTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The display type of a code; null for an unknown code.
     */
    public static SalaryStdGridDisplayTypeEnum getFromCode(int code) {
        // Any other int, 0 included, gives null, so callers need their own default.
        for (SalaryStdGridDisplayTypeEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
