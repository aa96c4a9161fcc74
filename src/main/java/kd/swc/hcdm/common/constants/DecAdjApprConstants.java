package kd.swc.hcdm.common.constants;

/**
 * Keys of the adjustment approval bill: header fields, and names of detail fields as the adjustment person's
 * entry holds them (the bill's detail entry names them with the "dy_" prefix).
 */
public final class DecAdjApprConstants {

    /** Header: the exchange rate date. */
    public static final String KEY_EXCHANGERATEDATE = "exchangeratedate";

    /** Header: the exchange rate table. */
    public static final String KEY_EXCTABLE = "exctable";

    /** Detail: the amount in the currency of the salary standard, from which the final amount is converted. */
    public static final String KEY_AMOUNTLOGIC = "amountlogic";

    /** Detail: the lower end of the standard's interval. */
    public static final String KEY_INTERVALMIN = "intervalmin";

    /** Detail: the upper end of the standard's interval. */
    public static final String KEY_INTERVALMAX = "intervalmax";

    /** Detail: the middle value of the standard's interval. */
    public static final String KEY_INTERVALMIDDLE = "stdmiddlevalue";

    /** Detail: the adjustment reason of the row. */
    public static final String KEY_REASON = "salaryadjrsn";

    /** Detail: the remark of the row. */
    public static final String KEY_REMARK = "remark";

    /**
     * Only static keys here; the private constructor stops instances. On the bill's detail entry
     * each detail key carries the "dy_" prefix, so KEY_AMOUNTLOGIC is read there as
     * "dy_amountlogic". The text of KEY_INTERVALMIDDLE, "stdmiddlevalue", does not follow the
     * constant's name.
     */
    private DecAdjApprConstants() {
    }
}
