/*
 * An immutable composite key made of four long values that the constructor sets once. equals and
 * hashCode both use all four values, so two keys built from the same numbers count as the same
 * entry in a hash map or set. toString joins the four values with underscores in the order of the
 * constructor.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key of an exchange rate lookup: the currency converted into, the currency converted from, the rate date (in
 * milliseconds) and the exchange rate table.
 */
public class ExRateKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long targetCurrencyId;

    private final long sourceCurrencyId;

    /**
     * An exact millisecond count, so two instants on the same day that differ by even one
     * millisecond give different keys.
     */
    private final long rateDate;

    private final long exRateTableId;

    public ExRateKey(long targetCurrencyId, long sourceCurrencyId, long rateDate, long exRateTableId) {
        this.targetCurrencyId = targetCurrencyId;
        this.sourceCurrencyId = sourceCurrencyId;
        this.rateDate = rateDate;
        this.exRateTableId = exRateTableId;
    }

    public long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public long getSourceCurrencyId() {
        return sourceCurrencyId;
    }

    public long getRateDate() {
        return rateDate;
    }

    public long getExRateTableId() {
        return exRateTableId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExRateKey)) {
            return false;
        }
        ExRateKey key = (ExRateKey) other;
        // All four values must match. Target and source are separate fields, so converting A to B
        // and converting B to A are different keys.
        return targetCurrencyId == key.targetCurrencyId && sourceCurrencyId == key.sourceCurrencyId
            && rateDate == key.rateDate && exRateTableId == key.exRateTableId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetCurrencyId, sourceCurrencyId, rateDate, exRateTableId);
    }

    @Override
    public String toString() {
        // The values follow the order of the constructor: target 1, source 2, date 0 and table 3
        // give "1_2_0_3".
        return targetCurrencyId + "_" + sourceCurrencyId + "_" + rateDate + "_" + exRateTableId;
    }
}
