package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * The exchange rates one calculation of an adjustment approval bill needs, read once per key from the rates of an
 * exchange rate table (bd_exrate: 1 unit of "orgcur" is "excval" units of "cur", from "effdate" to "expdate").
 * <p>
 * For a key (target currency A, source currency B) the rate r and quote type q give an amount in A from an amount in
 * B: q false (direct rate, 1 B = r A) multiplies, q true (indirect rate, 1 A = r B) divides. The direct rate in
 * effect on the rate date is taken first, the indirect one when there is no direct rate.
 */
public class BillExRateManager {

    private static final String EXRATE_ENTITY = "bd_exrate";

    private static final String EXRATE_FIELDS = "id,excval,effdate,expdate";

    /**
     * Keyed by key equality. A key without a rate is cached as null too, so each key is queried at
     * most once for the life of this manager.
     */
    private final Map<ExRateKey, ExchangeRateInfo> rateCache = new HashMap<>(16);

    /**
     * The rate of the key; null when either currency, the table or the date is missing, or the table has no rate
     * between the two currencies on the date. Equal currencies give the rate 1.
     */
    public ExchangeRateInfo getExRate(ExRateKey key) {
        if (key == null || key.getTargetCurrencyId() <= 0 || key.getSourceCurrencyId() <= 0) {
            return null;
        }
        // Uses containsKey rather than a null check on get, because a cached null means "no rate"
        // and must not trigger a second query.
        if (rateCache.containsKey(key)) {
            return rateCache.get(key);
        }
        ExchangeRateInfo rateInfo = null;
        // Equal currencies give rate 1 as a direct rate, even when the key has no table or date.
        if (key.getTargetCurrencyId() == key.getSourceCurrencyId()) {
            rateInfo = createRateInfo(BigDecimal.ONE, Boolean.FALSE);
        } else if (key.getExRateTableId() > 0 && key.getRateDate() > 0) {
            Date rateDate = new Date(key.getRateDate());
            // Direct lookup: "orgcur" is the source and "cur" the target, so 1 source = r target
            // and the amount is multiplied. With r = 7.1, 100 source becomes 710 target.
            BigDecimal directRate = queryRate(key.getExRateTableId(), key.getSourceCurrencyId(),
                key.getTargetCurrencyId(), rateDate);
            if (directRate != null) {
                rateInfo = createRateInfo(directRate, Boolean.FALSE);
            } else {
                // Indirect lookup with the currencies swapped: 1 target = r source, so the amount
                // is divided. With r = 7.1, 710 source becomes 100 target.
                BigDecimal indirectRate = queryRate(key.getExRateTableId(), key.getTargetCurrencyId(),
                    key.getSourceCurrencyId(), rateDate);
                if (indirectRate != null) {
                    rateInfo = createRateInfo(indirectRate, Boolean.TRUE);
                }
            }
        }
        rateCache.put(key, rateInfo);
        return rateInfo;
    }

    /**
     * The rate "1 fromCurrency = rate toCurrency" of the table in effect on the date: the one with the latest
     * effective date not after it, whose expiry date (if any) is not before it; null when there is none or it is 0.
     */
    private BigDecimal queryRate(long tableId, long fromCurrencyId, long toCurrencyId, Date rateDate) {
        QFilter filter = new QFilter("exctable", "=", tableId);
        filter.and(new QFilter("orgcur", "=", fromCurrencyId));
        filter.and(new QFilter("cur", "=", toCurrencyId));
        // Only the start of the period is filtered in the query. Expiry is checked below because
        // "expdate" may be empty, meaning no end.
        filter.and(new QFilter("effdate", "<=", rateDate));
        DynamicObjectCollection rates = QueryServiceHelper.query(EXRATE_ENTITY, EXRATE_FIELDS,
            new QFilter[] {filter}, "effdate desc");
        for (DynamicObject rate : rates) {
            Date expDate = rate.getDate("expdate");
            // An expired rate is skipped and the next older one is tried, so the first one left is
            // the latest in effect.
            if (expDate != null && expDate.before(rateDate)) {
                continue;
            }
            BigDecimal value = rate.getBigDecimal("excval");
            // A zero rate counts as no rate, since an indirect quote would divide by it.
            if (value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                return value;
            }
        }
        return null;
    }

    private static ExchangeRateInfo createRateInfo(BigDecimal rate, Boolean quoteType) {
        ExchangeRateInfo rateInfo = new ExchangeRateInfo();
        rateInfo.setExchangeRate(rate);
        rateInfo.setQuoteType(quoteType);
        return rateInfo;
    }
}
