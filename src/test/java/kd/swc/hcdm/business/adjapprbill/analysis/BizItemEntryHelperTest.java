/*
 * Pins BizItemEntryHelper's conversions between stored strings and shown text for business item
 * values. Intervals are stored as "min,max", with an empty side for an open end, and shown with ~,
 * ≥ or ≤. Single values are shown by their data type, and dates are stored as epoch milliseconds.
 */
package kd.swc.hcdm.business.adjapprbill.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import kd.swc.hcdm.common.enums.DataTypeEnum;

/** The stored and shown forms of business item values. */
public class BizItemEntryHelperTest {

    @Test
    public void intervalsAreStoredAsTwoEndsAndShownWithTheirOpenEnd() {
        // Trailing zeros are stripped, so 10.00 and 20.50 become 10 and 20.5; when both ends are
        // null the result is null rather than ",".
        assertEquals("10,20.5", BizItemEntryHelper.decimalRangeToString(new BigDecimal("10.00"), new BigDecimal("20.50")));
        assertEquals(",20", BizItemEntryHelper.decimalRangeToString(null, new BigDecimal("20")));
        assertNull(BizItemEntryHelper.decimalRangeToString(null, null));
        // With the interval flag the comma becomes ~, an empty max shows ≥min, an empty min shows
        // ≤max, and PERCENT adds %.
        assertEquals("10~20", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.NUMBER, true, "10,20"));
        assertEquals("≥90", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.NUMBER, true, "90,"));
        assertEquals("≤5%", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.PERCENT, true, ",5"));
        // With false the second end is parsed, so "90," with an empty max gives null.
        assertEquals(new BigDecimal("20"), BizItemEntryHelper.stringToDecimalRange("10,20", false));
        assertNull(BizItemEntryHelper.stringToDecimalRange("90,", false));
    }

    @Test
    public void singleValuesShowByTheirDataType() {
        // 1704067200000 ms is 2024-01-01 00:00 UTC; TEXT keeps its value even with the interval
        // flag, and a null value shows as "".
        assertEquals("2024-01-01", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.DATE, false, "1704067200000"));
        assertEquals("12.5%", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.PERCENT, false, "12.5"));
        assertEquals("1,2", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.TEXT, true, "1,2"));
        assertEquals("", BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.NUMBER, false, null));
        // With false the min field's name is mapped to its max counterpart.
        assertEquals("decimal_max", BizItemEntryHelper.getPartOfIntervalName("decimal_min", false));
    }
}
