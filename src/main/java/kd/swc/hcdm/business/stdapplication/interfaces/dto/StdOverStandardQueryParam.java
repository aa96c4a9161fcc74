package kd.swc.hcdm.business.stdapplication.interfaces.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * One check of an amount against a salary standard table: the table, the salary item, the coefficient, the person's
 * grade and rank range (grade id to rank ids), the amount in the table's currency, an exchange rate when the amount
 * is still to be converted, and the caller's key.
 */
public class StdOverStandardQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    /**
     * 0 means no table. Such a check is dropped before loading and returns no result.
     */
    private long tabId;

    /**
     * A null item gives no result for this check.
     */
    private Long itemId;

    /**
     * 0 means no coefficient, so the table's amounts are compared unscaled.
     */
    private long coefficientId;

    private Map<Long, List<Long>> personRange;

    private BigDecimal amount;

    /**
     * Null, a null rate or a zero rate leaves the amount as given.
     */
    private ExchangeRateInfo rateInfo;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getTabId() {
        return tabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public long getCoefficientId() {
        return coefficientId;
    }

    public void setCoefficientId(long coefficientId) {
        this.coefficientId = coefficientId;
    }

    public Map<Long, List<Long>> getPersonRange() {
        return personRange;
    }

    public void setPersonRange(Map<Long, List<Long>> personRange) {
        this.personRange = personRange;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public ExchangeRateInfo getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(ExchangeRateInfo rateInfo) {
        this.rateInfo = rateInfo;
    }
}
