package kd.swc.hcdm.business.salarystandard.constraint;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.converter.DecimalConverter;

/**
 * The checks an imported value of an amount cell must pass, by item, rank and value slot: a salary
 * count has 23 digits with 4 decimals and is not negative; an amount has 23 digits with the
 * standard's amount precision and is not negative, except the gear difference of a broadband table,
 * which may be. A checker is made once per item, rank and slot.
 */
public class EntryFieldConstraintMapping {

    private static final int PRECISION = 23;

    private static final int COUNT_SCALE = 4;

    private final Map<String, DecimalConverter> cache = new HashMap<>(16);

    public EntryFieldConstraintMapping() {
    }

    /**
     * The checker of a cell slot of an item in a rank.
     */
    public DecimalConverter getConstraintWithCache(SalaryStandardBaseEntity base, SalaryStdItemEntity item,
        SalaryRankEntity rank, int seq) {
        Long itemId = item == null ? null : item.getItemIdentity();
        Long rankId = rank == null ? null : rank.getRankIdentity();
        // The key holds only the item, the rank and the slot. A null item or rank shows as "null"
        // in it. The base is not part of the key, so the checker made with the first base is
        // reused for later calls with the same item, rank and slot.
        String key = itemId + "_" + rankId + "_" + seq;
        return cache.computeIfAbsent(key, k -> create(base, rank, seq));
    }

    private static DecimalConverter create(SalaryStandardBaseEntity base, SalaryRankEntity rank, int seq) {
        // The salary count slot ignores both the rank and the currency.
        if (seq == SalaryStdDataEntity.SEQ_SALARY_COUNT) {
            return new DecimalConverter("[0,]", PRECISION, COUNT_SCALE);
        }
        // For amount slots, the base and its currency must not be null.
        int scale = base.getCurrencyEntity().getAmtPrecision();
        boolean special = rank != null && rank.getRankLabel() == SalaryRankLabelEnum.SPECIAL;
        // A null range sets no lower bound, which lets a SPECIAL rank take negative values. Every
        // other rank is kept at 0 or above.
        return new DecimalConverter(special ? null : "[0,]", PRECISION, scale);
    }
}
