package kd.swc.hcdm.common.enums;

/**
 * Data type of a business item (hcdm_bizitem, integer field "datatype"), which decides how its values are entered,
 * stored and shown.
 */
public enum DataTypeEnum {
    /** A decimal number. */
    NUMBER(1),
    /** A percentage, stored as the number before the percent sign. */
    PERCENT(2),
    /** A date, stored as epoch milliseconds. */
    DATE(3),
    /** Free text. */
    TEXT(4);

    private final int code;

    DataTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with the given code, or null for an unknown code (0 when no type is set).
     */
    public static DataTypeEnum getByCode(int code) {
        // 0, meaning no type is set, and any code outside 1 to 4 give null, so callers must check
        // before use.
        for (DataTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
