package kd.swc.hcdm.business.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.ReportColumn;

/**
 * Display settings of the salary columns of the adjustment detail report: amounts, salary ratios and ranges show
 * blank when empty and a real zero as zero, and ratios and ranges keep at least two decimals. Used for the list and
 * for the export, which does not go through the list's formatting.
 */
public class AdjDetailRptHelper {

    /** Amount columns. */
    private static final Set<String> AMOUNT_COLUMNS = new HashSet<>(Arrays.asList("amount", "suggestminamount",
        "suggestmaxamount", "actualamount"));

    /** Ratio and range columns. */
    private static final Set<String> DECIMAL_COLUMNS = new HashSet<>(Arrays.asList("salarypercent", "salaryseeprate",
        "suggestminrange", "suggestmaxrange", "actualrange"));

    private static final int MIN_SCALE = 2;

    private AdjDetailRptHelper() {
    }

    /**
     * Applies the display settings to a report column of the salary data, by its field key.
     */
    public static void updateSalaryColumn(ReportColumn reportColumn) {
        String fieldKey = reportColumn.getFieldKey();
        DynamicProperty property = reportColumn.getFieldProperty();
        // A column whose key matches but whose property is another type is left unchanged.
        if (AMOUNT_COLUMNS.contains(fieldKey) && property instanceof AmountProp) {
            AmountProp amountProp = (AmountProp) property;
            // With no default value and null allowed, an empty amount stays empty instead of
            // becoming 0. Zero show then still displays a stored 0.
            amountProp.setDefaultValue(null);
            amountProp.setEnableNull(true);
            amountProp.setZeroShow(true);
        } else if (DECIMAL_COLUMNS.contains(fieldKey) && property instanceof DecimalProp) {
            updateDecimalProp((DecimalProp) property);
        }
    }

    /**
     * A ratio or range property: no default value, blank when empty, zero shown, at least two decimals.
     */
    public static void updateDecimalProp(DecimalProp decimalProp) {
        decimalProp.setDefaultValue(null);
        decimalProp.setEnableNull(true);
        decimalProp.setZeroShow(true);
        // Only ever raises the scale: a column with 4 decimals keeps 4, while one with 0 or 1 gets
        // 2.
        if (decimalProp.getScale() < MIN_SCALE) {
            decimalProp.setScale(MIN_SCALE);
        }
    }
}
