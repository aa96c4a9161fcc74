package kd.swc.hcdm.business.adjapprbill.enums;

/**
 * Yes or no as stored in combo fields of the adjustment approval bill (for example its draft flag).
 */
public enum YesOrNoEnum {

    /**
     * Stored as the text "1" or "0", not as a boolean.
     */
    YES("1"),
    NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
