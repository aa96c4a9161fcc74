// Outside module stand-in: one exchange rate between two currencies and how it is quoted.
package kd.swc.hsbp.business.exchangerate;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One exchange rate between two currencies: the rate and its quote type (true: the amount is divided by the rate,
 * false: multiplied).
 */
public class ExchangeRateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private BigDecimal exchangeRate;
    private Boolean quoteType;

    public ExchangeRateInfo() {
    }

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }

    public void setQuoteType(Boolean quoteType) {
        this.quoteType = quoteType;
    }
}
