package kd.swc.hcdm.business.adjapprbill.analysis;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The value list of a business item (hcdm_bizitem, entry "entryentity"): the input columns of each data type and
 * the text form values are stored in. A value is stored in the text field "value": a number or percentage as its
 * decimal text ("12.5"), a date as epoch milliseconds, text as it is; an interval as its two ends joined by ","
 * with an open end left empty ("10,20", ",20").
 */
public final class BizItemEntryHelper {

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    /** Joins the two ends of a stored interval. */
    private static final String RANGE_SEPARATOR = ",";

    /** Joins the two ends of a shown interval. */
    private static final String DISPLAY_RANGE_SEPARATOR = "~";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Every column of the value list. */
    public static final String[] ALL_ENTRY_FIELDS = {"value", "decimal_min", "decimal_max", "percent_min",
        "percent_max", "date", "daterange", "valuedescription"};

    private BizItemEntryHelper() {
    }

    /**
     * Caption of the first column of a number or percentage interval.
     */
    public static String MIN_CAPTION() {
        return ResManager.loadKDString("最小值", "BizItemEntryHelper_0", SWC_HCDM_BUSINESS);
    }

    /**
     * Caption of the column of a single number or percentage.
     */
    public static String VALUE_CAPTION() {
        return ResManager.loadKDString("值", "BizItemEntryHelper_1", SWC_HCDM_BUSINESS);
    }

    /**
     * The properties of the typed input columns of the value list: decimals with the given scale and dates.
     *
     * @param entityMetadata the business item metadata (not needed for the properties, may be null)
     * @param dataType the data type the list starts with
     * @param isInterval whether the values are intervals
     * @param scale decimals of the number and percentage columns
     */
    public static List<EntryParamContainer> createEntryBuildParam(EntityMetadata entityMetadata, DataTypeEnum dataType,
        boolean isInterval, int scale) {
        // The one "daterange" grid column is backed by two date properties, a start and an end, so
        // there are seven properties for the eight grid columns.
        List<EntryParamContainer> containers = new ArrayList<>(7);
        containers.add(BizDataEntryHelper.container("decimal_min", "decimalfield", MIN_CAPTION(), scale));
        containers.add(BizDataEntryHelper.container("decimal_max", "decimalfield", maxCaption(), scale));
        containers.add(BizDataEntryHelper.container("percent_min", "decimalfield", MIN_CAPTION() + "(%)", scale));
        containers.add(BizDataEntryHelper.container("percent_max", "decimalfield", maxCaption() + "(%)", scale));
        containers.add(BizDataEntryHelper.container("date", "datefield", dateCaption(), 0));
        containers.add(BizDataEntryHelper.container("daterange_startdate", "datefield",
            ResManager.loadKDString("开始日期", "BizItemEntryHelper_4", SWC_HCDM_BUSINESS), 0));
        containers.add(BizDataEntryHelper.container("daterange_enddate", "datefield",
            ResManager.loadKDString("结束日期", "BizItemEntryHelper_5", SWC_HCDM_BUSINESS), 0));
        return containers;
    }

    /**
     * The value list grid with every column; which of them show is decided by the data type later.
     *
     * @param entityMetadata the business item metadata (not needed for the columns, may be null)
     * @param dataType the data type the list starts with
     * @param isInterval whether the values are intervals
     * @param scale decimals of the number and percentage columns
     */
    public static EntryAp createEntryAp(EntityMetadata entityMetadata, DataTypeEnum dataType, boolean isInterval,
        int scale) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        // Every column is added, whatever the type; the data type and interval flag only choose
        // the captions.
        for (String field : ALL_ENTRY_FIELDS) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(field);
            fieldAp.setName(new LocaleString(captionOf(field, dataType, isInterval)));
            fieldAp.setFireUpdEvt(true);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * The columns of the value list other than the given ones.
     */
    public static String[] getEntryFieldNotIn(String[] fields) {
        // A null array excludes nothing, so every column is returned.
        Set<String> used = new HashSet<>(fields == null ? new ArrayList<>(0) : Arrays.asList(fields));
        List<String> others = new ArrayList<>(ALL_ENTRY_FIELDS.length);
        for (String field : ALL_ENTRY_FIELDS) {
            if (!used.contains(field)) {
                others.add(field);
            }
        }
        // Columns keep the order of ALL_ENTRY_FIELDS.
        return others.toArray(new String[0]);
    }

    /**
     * The other end of an interval column: "decimal_min" with wantMin false gives "decimal_max", "percent_max" with
     * wantMin true gives "percent_min".
     */
    public static String getPartOfIntervalName(String propName, boolean wantMin) {
        // The split is at the last '_'. A name without one gets the suffix appended ("value" gives
        // "value_min"), and "daterange_startdate" gives "daterange_max", which is not a column.
        int index = propName.lastIndexOf('_');
        String base = index < 0 ? propName : propName.substring(0, index);
        return base + (wantMin ? "_min" : "_max");
    }

    /**
     * The stored text of a number or percentage.
     */
    public static String decimalToString(BigDecimal value) {
        // Stripping zeros alone would give 100 as "1E+2"; toPlainString turns it back into "100",
        // and 12.500 becomes "12.5".
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    /**
     * The stored text of a number or percentage interval; null when both ends are open.
     */
    public static String decimalRangeToString(BigDecimal min, BigDecimal max) {
        if (min == null && max == null) {
            return null;
        }
        // An open end is left empty: (null, 20) gives ",20" and (10, null) gives "10,".
        return nullToEmpty(decimalToString(min)) + RANGE_SEPARATOR + nullToEmpty(decimalToString(max));
    }

    /**
     * The stored text of a date (epoch milliseconds).
     */
    public static String dateToString(Date date) {
        // Epoch milliseconds do not depend on a time zone when read back.
        return date == null ? null : String.valueOf(date.getTime());
    }

    /**
     * The stored text of a date interval; null when both ends are open.
     */
    public static String dateRangeToString(Date start, Date end) {
        if (start == null && end == null) {
            return null;
        }
        return nullToEmpty(dateToString(start)) + RANGE_SEPARATOR + nullToEmpty(dateToString(end));
    }

    /**
     * A stored number or percentage; null when empty or not a number.
     */
    public static BigDecimal stringToDecimal(String value) {
        // Text of only spaces counts as empty.
        if (SWCStringUtils.isEmpty(value) || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One end of a stored number or percentage interval (a single value counts as its own first end); null for an
     * open end.
     */
    public static BigDecimal stringToDecimalRange(String value, boolean start) {
        return stringToDecimal(rangePart(value, start));
    }

    /**
     * A stored date; null when empty or not a date.
     */
    public static Date stringToDate(String value) {
        if (SWCStringUtils.isEmpty(value) || value.trim().isEmpty()) {
            return null;
        }
        String text = value.trim();
        try {
            // Epoch milliseconds are tried first, then yyyy-MM-dd in the default time zone.
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            try {
                // SimpleDateFormat.parse reads only a leading match, so extra text after a valid
                // date is ignored.
                return new SimpleDateFormat(DATE_FORMAT).parse(text);
            } catch (java.text.ParseException ignore) {
                return null;
            }
        }
    }

    /**
     * One end of a stored date interval (a single date counts as its own first end); null for an open end.
     */
    public static Date stringToDateRange(String value, boolean start) {
        return stringToDate(rangePart(value, start));
    }

    /**
     * The text a stored value is shown as: numbers as they are, percentages with "%", dates as yyyy-MM-dd, intervals
     * as "from~to" ("≥from" or "≤to" when one end is open). Empty for no value; a value of unknown type as it is.
     */
    public static String dbValueToDisplayValue(DataTypeEnum dataType, boolean isInterval, String dbValue) {
        if (dbValue == null) {
            return "";
        }
        // Text and unknown types are returned as stored, without trimming.
        if (dataType == null || dataType == DataTypeEnum.TEXT) {
            return dbValue;
        }
        if (!isInterval) {
            // A single value is read whole, comma included. Text that does not parse as its type
            // is shown unchanged.
            return displayOf(dataType, dbValue.trim());
        }
        String from = displayOf(dataType, rangePart(dbValue, true));
        String to = displayOf(dataType, rangePart(dbValue, false));
        // A stored "," has both ends open and shows as empty.
        if (from.isEmpty() && to.isEmpty()) {
            return "";
        }
        if (to.isEmpty()) {
            // "10," shows as "≥10" and ",20" as "≤20".
            return "≥" + from;
        }
        if (from.isEmpty()) {
            return "≤" + to;
        }
        return from + DISPLAY_RANGE_SEPARATOR + to;
    }

    private static String displayOf(DataTypeEnum dataType, String part) {
        if (part == null || part.trim().isEmpty()) {
            return "";
        }
        switch (dataType) {
            case NUMBER: {
                BigDecimal number = stringToDecimal(part);
                // The scale of the stored text is kept: "12.50" shows as "12.50".
                return number == null ? part : number.toPlainString();
            }
            case PERCENT: {
                BigDecimal number = stringToDecimal(part);
                // The stored number is already the percentage and is not scaled: "12.5" shows as
                // "12.5%".
                return (number == null ? part : number.toPlainString()) + "%";
            }
            case DATE: {
                Date date = stringToDate(part);
                return date == null ? part : new SimpleDateFormat(DATE_FORMAT).format(date);
            }
            default:
                return part;
        }
    }

    /**
     * The first or second end of a stored interval; a value without separator is its own first end.
     */
    private static String rangePart(String value, boolean start) {
        if (value == null) {
            return null;
        }
        // Only the first comma splits; any later comma stays in the upper end.
        int index = value.indexOf(RANGE_SEPARATOR);
        if (index < 0) {
            // A value with no separator is the lower end, and the upper end is open.
            return start ? value : null;
        }
        return start ? value.substring(0, index) : value.substring(index + 1);
    }

    private static String captionOf(String field, DataTypeEnum dataType, boolean isInterval) {
        switch (field) {
            case "decimal_min":
                return isInterval ? MIN_CAPTION() : VALUE_CAPTION();
            case "decimal_max":
                return maxCaption();
            case "percent_min":
                return (isInterval ? MIN_CAPTION() : VALUE_CAPTION()) + "(%)";
            case "percent_max":
                return maxCaption() + "(%)";
            case "date":
                return dateCaption();
            case "daterange":
                return ResManager.loadKDString("日期范围", "BizItemEntryHelper_6", SWC_HCDM_BUSINESS);
            case "valuedescription":
                return ResManager.loadKDString("值说明", "BizItemEntryHelper_7", SWC_HCDM_BUSINESS);
            default:
                // Any other column falls back to the value caption.
                return VALUE_CAPTION();
        }
    }

    private static String maxCaption() {
        return ResManager.loadKDString("最大值", "BizItemEntryHelper_2", SWC_HCDM_BUSINESS);
    }

    private static String dateCaption() {
        return ResManager.loadKDString("日期", "BizItemEntryHelper_3", SWC_HCDM_BUSINESS);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
