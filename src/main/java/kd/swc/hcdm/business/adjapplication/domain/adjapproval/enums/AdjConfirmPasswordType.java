package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

/**
 * Kind of initial login password of the confirmation page (field passwordtype of the adjustment scheme); its code
 * also keys the cached count of wrong logins ("LOGIN_PASSWORD_ERROR" + code + confirmation person id).
 */
public enum AdjConfirmPasswordType {
    /** The last six characters of the person's identity card number. */
    ID_CARD_SUFFIX("1"),
    /** The last six digits of the person's phone number. */
    PHONE_SUFFIX("2");

    /**
     * Code "1" is also what new confirmation persons get when their adjustment scheme sets no
     * password type.
     */
    private final String code;

    AdjConfirmPasswordType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The constant with the given code, or null when no constant has it.
     */
    public static AdjConfirmPasswordType getByCode(String code) {
        // A null or unknown code matches no constant and gives null.
        for (AdjConfirmPasswordType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
