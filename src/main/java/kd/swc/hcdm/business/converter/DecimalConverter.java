package kd.swc.hcdm.business.converter;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.imports.ValidateResults;

/**
 * Checks a text against a decimal field: that it is a number (checkType), and that it fits the
 * field's digits and value range (checkVal). The range is written "[min,max]", where "[" and "]"
 * include the bound, "(" and ")" exclude it and an empty bound leaves that side open, e.g. "[0,]".
 */
public class DecimalConverter {

    private static final String RES = "swc-hcdm-business";

    private final int precision;

    private final int scale;

    private BigDecimal min;

    private BigDecimal max;

    private boolean minInclusive = true;

    private boolean maxInclusive = true;

    public DecimalConverter(String dataScope, int precision, int scale) {
        this.precision = precision;
        this.scale = scale;
        parseScope(dataScope);
    }

    private void parseScope(String dataScope) {
        if (dataScope == null) {
            return;
        }
        String scope = dataScope.trim();
        // A null scope, one shorter than two characters, or one without a comma sets no bounds, so
        // only the length is checked.
        if (scope.length() < 2 || scope.indexOf(',') < 0) {
            return;
        }
        // Only "(" and ")" exclude a bound. The first and last characters are dropped as brackets
        // whatever they are.
        minInclusive = scope.charAt(0) != '(';
        maxInclusive = scope.charAt(scope.length() - 1) != ')';
        String body = scope.substring(1, scope.length() - 1);
        int comma = body.indexOf(',');
        // A bound that is not a number becomes null, which leaves that side open.
        min = toDecimal(body.substring(0, comma));
        max = toDecimal(body.substring(comma + 1));
    }

    private static BigDecimal toDecimal(String text) {
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Passes when the text is a number.
     */
    public ValidateResults checkType(String val) {
        ValidateResults results = new ValidateResults(ErrorLevel.Error);
        if (toDecimal(val == null ? "" : val) == null) {
            results.addErrorMsg(String.format(ResManager.loadKDString("“%s”不是有效的数值。", "DecimalConverter_0", RES), val));
        }
        return results;
    }

    /**
     * Passes when the number has no more integer digits than precision minus scale, no more decimals
     * than scale and lies in the range.
     */
    public ValidateResults checkVal(String val) {
        ValidateResults results = new ValidateResults(ErrorLevel.Error);
        BigDecimal value = toDecimal(val == null ? "" : val);
        if (value == null) {
            results.addErrorMsg(String.format(ResManager.loadKDString("“%s”不是有效的数值。", "DecimalConverter_0", RES), val));
            return results;
        }
        // Trailing zeros are stripped so they do not count as decimals. For example, "120.50"
        // becomes 120.5: precision 4, scale 1, giving 3 integer digits and 1 decimal.
        BigDecimal stripped = value.stripTrailingZeros();
        // A negative scale comes from an exponent. For example, "1.2E+3" has scale -2 and
        // precision 2, giving 4 integer digits and 0 decimals.
        int decimals = Math.max(stripped.scale(), 0);
        int integers = stripped.precision() - stripped.scale();
        // The length is checked before the range, so only one error is reported.
        if (integers > precision - scale || decimals > scale) {
            results.addErrorMsg(String.format(ResManager.loadKDString("数值超出长度，整数部分不能超过%1$s位，小数部分不能超过%2$s位。",
                "DecimalConverter_1", RES), precision - scale, scale));
            return results;
        }
        // An open bound rejects equality. With "(0,]", the value 0 is below the minimum.
        boolean belowMin = min != null && (minInclusive ? value.compareTo(min) < 0 : value.compareTo(min) <= 0);
        boolean aboveMax = max != null && (maxInclusive ? value.compareTo(max) > 0 : value.compareTo(max) >= 0);
        if (belowMin || aboveMax) {
            results.addErrorMsg(String.format(ResManager.loadKDString("数值超出范围%1$s%2$s,%3$s%4$s。", "DecimalConverter_2", RES),
                minInclusive ? "[" : "(", min == null ? "" : min.toPlainString(), max == null ? "" : max.toPlainString(),
                maxInclusive ? "]" : ")"));
        }
        return results;
    }
}
