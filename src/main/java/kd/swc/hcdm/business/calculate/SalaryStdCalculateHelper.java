package kd.swc.hcdm.business.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.stdtab.CalculationMethodEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;

/**
 * Calculations of salary standards and of amounts measured against them.
 * <p>
 * A standard is calculated in this order: a cell with a salary count (of an item that uses salary
 * counts, in a standard that uses them) gets the amount count x amount of one count; a broadband
 * standard then works out, per item and grade, its ranks and the special ranks gear difference and
 * median by its calculation method; last, the summary item gets the sum of the standard items of each
 * grade and rank. All amounts are rounded half up to the standard's amount precision.
 * <p>
 * Measures against a standard: ratio = amount / (median x coefficient); permeability = (amount -
 * minimum x coefficient) / ((maximum - minimum) x coefficient); ranges are percentages.
 */
public class SalaryStdCalculateHelper {

    /**
     * Ratios, permeabilities and ranges keep ten decimals, rounded half up, whatever the
     * currency's precision is.
     */
    private static final int RATIO_SCALE = 10;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private static final String RES = "swc-hcdm-business";

    private SalaryStdCalculateHelper() {
    }

    /**
     * Calculates the standard in place (see the class comment). The snapshot of the last calculation
     * tells, for the gear difference method, which input changed: when the gear difference is the same
     * as then and the last rank changed, the gear difference is worked out from the first and last
     * rank. A negative gear difference is reported on the view.
     */
    public static void calculate(IFormView view, SalaryStandardEntryData data, SalaryStandardEntryData lastCalcData) {
        SalaryStandardBaseEntity base = data.getStdBaseEntity();
        int scale = base.getCurrencyEntity().getAmtPrecision();
        List<SalaryStdDataEntity> cells = data.getStdDataEntities();
        // The order matters: salary counts fill the first and last rank amounts that the broadband
        // step reads, and the broadband step fills the ranks that the summary adds up.
        calcBySalaryCount(data, cells, scale);
        boolean negativeGear = false;
        if (base.getType() == SalaryStandardTypeEnum.BROADBAND) {
            negativeGear = calcBroadband(data, lastCalcData, cells, scale);
        }
        calcSummary(data, cells, scale);
        // Rounding runs after every step and over all cells, including cells that no step touched.
        for (SalaryStdDataEntity cell : cells) {
            roundCell(cell, scale);
        }
        // With a null view, nothing is reported, but the standard is still calculated.
        if (negativeGear && view != null) {
            view.showTipNotification(ResManager.loadKDString("存在档差为负数的薪等，请检查首档与末档的金额。",
                "SalaryStdCalculateHelper_0", RES));
        }
    }

    private static void calcBySalaryCount(SalaryStandardEntryData data, List<SalaryStdDataEntity> cells, int scale) {
        SalaryStandardBaseEntity base = data.getStdBaseEntity();
        // Only a standard with the salary count flag at 1 and an amount per count is calculated
        // this way.
        if (base.getIsUseSalaryCount() != 1 || base.getSalaryCountAmount() == null) {
            return;
        }
        List<Long> countItems = data.getItemEntities().stream().filter(item -> item.getItemIsUseSalaryCount() == 1)
            .map(SalaryStdItemEntity::getItemIdentity).collect(Collectors.toList());
        for (SalaryStdDataEntity cell : cells) {
            if (countItems.contains(cell.getItemIdentity()) && cell.getSalaryCount() != null) {
                // This overwrites the minimum amount with the count's amount, and the count itself
                // stays as entered.
                cell.setMin(doCalcValueBySalaryCount(cell.getSalaryCount(), base.getSalaryCountAmount(), scale));
            }
        }
    }

    private static boolean calcBroadband(SalaryStandardEntryData data, SalaryStandardEntryData lastCalcData,
        List<SalaryStdDataEntity> cells, int scale) {
        List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(data.getRankEntities());
        // Without ranks, no broadband cell is calculated and no negative gear difference is
        // reported.
        if (ranks.isEmpty()) {
            return false;
        }
        // A standard without a calculation method is calculated by equal difference.
        CalculationMethodEnum method = data.getStdBaseEntity().getCalcMethod() == null
            ? CalculationMethodEnum.EQUAL_DIFFERENCE : data.getStdBaseEntity().getCalcMethod();
        boolean negativeGear = false;
        for (SalaryStdItemEntity item : data.getItemEntities()) {
            if (item.getItemLabel() != SalaryItemLabelEnum.STANDARD) {
                continue;
            }
            for (SalaryGradeEntity grade : data.getGradeEntities()) {
                BigDecimal gear = calcBroadbandGrade(item.getItemIdentity(), grade.getGradeIdentity(), data, lastCalcData,
                    ranks, cells, method, scale);
                // The calculation runs before the test, so later grades are still calculated after
                // a negative gear difference has been found.
                negativeGear = negativeGear || (gear != null && gear.signum() < 0);
            }
        }
        return negativeGear;
    }

    private static BigDecimal calcBroadbandGrade(Long itemId, Long gradeId, SalaryStandardEntryData data,
        SalaryStandardEntryData lastCalcData, List<SalaryRankEntity> ranks, List<SalaryStdDataEntity> cells,
        CalculationMethodEnum method, int scale) {
        Long stdId = data.getStdBaseEntity().getId();
        int n = ranks.size();
        // The first and last rank are taken by position in the rank list.
        SalaryStdDataEntity firstCell = findOrNull(cells, itemId, gradeId, ranks.get(0).getRankIdentity());
        SalaryStdDataEntity lastCell = findOrNull(cells, itemId, gradeId, ranks.get(n - 1).getRankIdentity());
        BigDecimal first = firstCell == null ? null : firstCell.getMin();
        BigDecimal last = lastCell == null ? null : lastCell.getMin();
        SalaryStdDataEntity gearCell = findOrNull(cells, itemId, gradeId, SalaryStandardConstants.S_RANK_GEARDIFFERENCE);
        BigDecimal gear = gearCell == null ? null : gearCell.getMin();
        // Without a first rank amount, the grade is left as it is. The null returned does not
        // count as a negative gear difference.
        if (first == null) {
            return null;
        }
        // A gear difference that is the same as in the snapshot, next to a last rank that changed,
        // means the last rank was edited. Clearing the gear then sends the grade to the branch
        // below, which derives it from the first and last rank. Without a snapshot, a given gear
        // difference always wins.
        if (method == CalculationMethodEnum.GEAR_DIFFERENCE && n > 1 && last != null && lastCalcData != null) {
            BigDecimal lastGear = valueOf(lastCalcData.getStdDataEntities(), itemId, gradeId,
                SalaryStandardConstants.S_RANK_GEARDIFFERENCE);
            BigDecimal lastLast = valueOf(lastCalcData.getStdDataEntities(), itemId, gradeId, ranks.get(n - 1).getRankIdentity());
            if (sameValue(gear, lastGear) && !sameValue(last, lastLast)) {
                gear = null;
            }
        }
        if (method == CalculationMethodEnum.GEAR_DIFFERENCE && gear != null) {
            // Each rank is the first plus k gear differences. For example, first 1000, gear 200
            // and 4 ranks give 1200, 1400 and 1600. This also overwrites the last rank.
            for (int k = 1; k < n; k++) {
                BigDecimal value = first.add(gear.multiply(BigDecimal.valueOf(k)));
                getOrCreate(cells, stdId, itemId, gradeId, ranks.get(k).getRankIdentity()).setMin(value);
            }
            // The median below uses this derived last amount, not the one stored before.
            last = first.add(gear.multiply(BigDecimal.valueOf(n - 1L)));
        } else {
            if (last == null) {
                return null;
            }
            // For example, 1000 and 1600 over 4 ranks give a gear difference of (1600 - 1000) / 3
            // = 200. A single rank gives 0.
            gear = n > 1 ? last.subtract(first).divide(BigDecimal.valueOf(n - 1L), scale, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
            // Only the middle ranks are written, and the first and last keep their amounts. Each
            // rank is worked out from the first rank, not by adding the rounded gear, so rounding
            // does not build up. For example, 1000 and 1001 over 4 ranks at scale 0 give 1000 and
            // 1001.
            for (int k = 1; k < n - 1; k++) {
                BigDecimal value = first.add(last.subtract(first).multiply(BigDecimal.valueOf(k))
                    .divide(BigDecimal.valueOf(n - 1L), scale, RoundingMode.HALF_UP));
                getOrCreate(cells, stdId, itemId, gradeId, ranks.get(k).getRankIdentity()).setMin(value);
            }
        }
        // The median is the midpoint of the first and last rank, e.g. (1000 + 1600) / 2 = 1300.
        BigDecimal median = first.add(last).divide(BigDecimal.valueOf(2), scale, RoundingMode.HALF_UP);
        // The gear difference and median are stored as cells under fixed special rank identities.
        getOrCreate(cells, stdId, itemId, gradeId, SalaryStandardConstants.S_RANK_GEARDIFFERENCE).setMin(gear);
        getOrCreate(cells, stdId, itemId, gradeId, SalaryStandardConstants.S_RANK_MEDIANVALUE).setMin(median);
        return gear;
    }

    private static void calcSummary(SalaryStandardEntryData data, List<SalaryStdDataEntity> cells, int scale) {
        List<SalaryStdItemEntity> summaries = data.getItemEntities().stream()
            .filter(item -> item.getItemLabel() == SalaryItemLabelEnum.SUMMARY).collect(Collectors.toList());
        if (summaries.isEmpty()) {
            return;
        }
        List<Long> standardItems = data.getItemEntities().stream()
            .filter(item -> item.getItemLabel() == SalaryItemLabelEnum.STANDARD).map(SalaryStdItemEntity::getItemIdentity)
            .collect(Collectors.toList());
        Long stdId = data.getStdBaseEntity().getId();
        for (SalaryStdItemEntity summary : summaries) {
            for (SalaryGradeEntity grade : data.getGradeEntities()) {
                // These ranks come from the standard's whole rank list, not the filtered list used
                // for the broadband step.
                for (SalaryRankEntity rank : data.getRankEntities()) {
                    BigDecimal sum = null;
                    for (SalaryStdDataEntity cell : cells) {
                        if (standardItems.contains(cell.getItemIdentity()) && grade.getGradeIdentity().equals(cell.getGradeIdentity())
                            && rank.getRankIdentity().equals(cell.getRankIdentity()) && cell.getMin() != null) {
                            // Cells without an amount are skipped rather than counted as zero.
                            sum = sum == null ? cell.getMin() : sum.add(cell.getMin());
                        }
                    }
                    // A summary cell is only written when some standard item has an amount there.
                    // Otherwise it keeps whatever it held.
                    if (sum != null) {
                        getOrCreate(cells, stdId, summary.getItemIdentity(), grade.getGradeIdentity(), rank.getRankIdentity())
                            .setMin(sum.setScale(scale, RoundingMode.HALF_UP));
                    }
                }
            }
        }
    }

    /**
     * Rounds the amounts of every cell (not the salary counts) to the standard's amount precision.
     */
    public static void resetPrecision(SalaryStandardEntryData data) {
        int scale = data.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        for (SalaryStdDataEntity cell : data.getStdDataEntities()) {
            roundCell(cell, scale);
        }
    }

    private static void roundCell(SalaryStdDataEntity cell, int scale) {
        cell.setMin(round(cell.getMin(), scale));
        cell.setMiddle(round(cell.getMiddle(), scale));
        cell.setMax(round(cell.getMax(), scale));
    }

    private static BigDecimal round(BigDecimal value, int scale) {
        // Null stays null.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * The amount of a salary count: count x amount of one count, rounded half up to the precision;
     * null when either is missing.
     */
    public static BigDecimal doCalcValueBySalaryCount(BigDecimal salaryCount, BigDecimal salaryCountAmount, int precision) {
        if (salaryCount == null || salaryCountAmount == null) {
            return null;
        }
        // For example, 2.5 counts x 1200.333 at precision 2 give 3000.8325, which rounds to
        // 3000.83.
        return salaryCount.multiply(salaryCountAmount).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * The ratio of an amount to the median: amount / (median x coefficient); a missing coefficient
     * counts as 1. Null without an amount, 0 when the median is missing or zero.
     */
    public static BigDecimal calcSalaryRatioNew(BigDecimal amount, BigDecimal median, BigDecimal coefficient) {
        if (amount == null) {
            return null;
        }
        BigDecimal base = median == null ? null : median.multiply(coef(coefficient));
        // A missing or zero median gives 0 instead of a division by zero. So does a zero
        // coefficient.
        if (base == null || base.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For example, 9000 / (10000 x 1.2) = 0.7500000000.
        return amount.divide(base, RATIO_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Where an amount lies in the range of a standard: (amount - min) / (max - min).
     */
    public static BigDecimal calcSalaryPermeability(BigDecimal amount, BigDecimal min, BigDecimal max) {
        // A coefficient of 1 leaves the range unscaled.
        return calcSalaryPermeability(amount, min, max, BigDecimal.ONE);
    }

    /**
     * Where an amount lies in the range of a standard scaled by a coefficient: (amount - min x coef) /
     * ((max - min) x coef); a missing coefficient counts as 1. Null without an amount, 0 when the range
     * is missing or empty.
     */
    public static BigDecimal calcSalaryPermeability(BigDecimal amount, BigDecimal min, BigDecimal max,
        BigDecimal coefficient) {
        if (amount == null) {
            return null;
        }
        if (min == null || max == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal coef = coef(coefficient);
        // For example, min 8000, max 12000 and coefficient 1.5 give a width of 6000. An amount of
        // 15000 then gives (15000 - 12000) / 6000 = 0.5.
        BigDecimal width = max.subtract(min).multiply(coef);
        // A zero coefficient also makes the width zero and gives 0.
        if (width.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The result is not clamped: amounts outside the range give values below 0 or above 1.
        return amount.subtract(min.multiply(coef)).divide(width, RATIO_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The actual adjustment range in percent: the actual adjustment amount over the salary before it
     * (the final amount minus the adjustment), times 100. Null when an amount is missing; 0, as the bill
     * shows it, when there is no salary before.
     */
    public static BigDecimal calcSalaryActualRange(BigDecimal actualAmount, BigDecimal finalAmount) {
        if (actualAmount == null || finalAmount == null) {
            return null;
        }
        // For example, final 11000 and actual 1000 leave 10000 before, for a range of 10.
        BigDecimal before = finalAmount.subtract(actualAmount);
        if (before.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return actualAmount.multiply(HUNDRED).divide(before, RATIO_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The amount after an adjustment range in percent: salary x (100 + range) / 100. Null when either
     * is missing.
     */
    public static BigDecimal calcAmountWithRange(BigDecimal preSalary, BigDecimal range) {
        if (preSalary == null || range == null) {
            return null;
        }
        // For example, 10000 with a range of 10 gives 11000.0000000000.
        return preSalary.multiply(HUNDRED.add(range)).divide(HUNDRED, RATIO_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The adjustment range in percent from a salary to an amount: (amount - salary) / salary x 100.
     * Null when either is missing or the salary is zero.
     */
    public static BigDecimal calcRangeWithAmount(BigDecimal preSalary, BigDecimal amount) {
        if (preSalary == null || amount == null || preSalary.signum() == 0) {
            return null;
        }
        // This is the inverse of calcAmountWithRange. For example, 10000 to 11500 gives 15, and a
        // lower amount gives a negative range.
        return amount.subtract(preSalary).multiply(HUNDRED).divide(preSalary, RATIO_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal coef(BigDecimal coefficient) {
        return coefficient == null ? BigDecimal.ONE : coefficient;
    }

    private static SalaryStdDataEntity findOrNull(List<SalaryStdDataEntity> cells, Long item, Long grade, Long rank) {
        // The first matching cell in list order wins, and later duplicates are never seen.
        for (SalaryStdDataEntity cell : cells) {
            if (cell.isSameCell(item, grade, rank)) {
                return cell;
            }
        }
        return null;
    }

    private static BigDecimal valueOf(List<SalaryStdDataEntity> cells, Long item, Long grade, Long rank) {
        // A snapshot without cells gives null, which sameValue treats as equal only to another
        // null.
        SalaryStdDataEntity cell = cells == null ? null : findOrNull(cells, item, grade, rank);
        return cell == null ? null : cell.getMin();
    }

    private static SalaryStdDataEntity getOrCreate(List<SalaryStdDataEntity> cells, Long stdId, Long item, Long grade,
        Long rank) {
        SalaryStdDataEntity cell = findOrNull(cells, item, grade, rank);
        if (cell == null) {
            cell = new SalaryStdDataEntity(stdId, item, grade, rank, null, null, null, null);
            // The new cell joins the same list, so later lookups in this calculation, including
            // the summary, find it.
            cells.add(cell);
        }
        return cell;
    }

    private static boolean sameValue(BigDecimal a, BigDecimal b) {
        // compareTo makes 200 and 200.00 the same value, and two nulls count as the same.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }
}
