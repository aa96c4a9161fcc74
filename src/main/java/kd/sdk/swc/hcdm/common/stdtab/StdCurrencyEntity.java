package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * The currency of a salary standard: its sign and the number of decimals its amounts keep (the
 * standard's own amount precision when one is set, else the currency's).
 */
public class StdCurrencyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private String sign;

    /**
     * Defaults to 2 until set; a precision set to 0 is kept, not replaced by this default.
     */
    private int amtPrecision = 2;

    public StdCurrencyEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }
}
