package kd.swc.hcdm.business.enums;

/**
 * Chart type of an adjustment decision configuration (hcdm_adjdecisioncfg, integer field "charttype").
 */
public enum AdjDecisionGraphType {
    /** 九宫格: a three-by-three grid over an X and a Y axis of business items. */
    NINE_FLEX(1);

    private final int code;

    AdjDecisionGraphType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The chart type with the given code, or null.
     */
    public static AdjDecisionGraphType getByCode(int code) {
        // Codes without a constant (any but 1) give null, so callers must check for it.
        for (AdjDecisionGraphType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
