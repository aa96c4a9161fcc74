package kd.swc.hcdm.business.adjapprbill.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.NineGridCompareEntity;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.control.SWCLabelAp;

/**
 * The nine-grid analysis of an adjustment approval bill: the axes its salary adjustment scheme offers (the
 * scheme's entry "ninegrid": a decision configuration with the business item categories of its X and Y axes), the
 * bill's detail rows by employee and salary item, where an interval value falls on an axis, the names of the nine
 * cells and the snapshot the bill compares to see whether the analysis changed.
 */
public class NineGridHelper {

    /**
     * The keys of the maps returned by collectAxisTypeData and getAxisTypeMapping; callers look up
     * the two axes by these texts.
     */
    private static final String KEY_XTYPE = "xtype";

    private static final String KEY_YTYPE = "ytype";

    private NineGridHelper() {
    }

    /**
     * The axes the scheme offers: "xtype" and "ytype" to (business item category id, as text, to its name).
     */
    public static Map<String, Map<String, String>> collectAxisTypeData(DynamicObject salaryAdjScm) {
        // The result stays empty, with neither key, when no row names a category. Otherwise both
        // keys are present, and one of them may hold an empty map.
        Map<String, Map<String, String>> result = new LinkedHashMap<>(2);
        Map<String, String> xTypes = new LinkedHashMap<>(4);
        Map<String, String> yTypes = new LinkedHashMap<>(4);
        Set<Long> categoryIds = new LinkedHashSet<>(8);
        // The ids are gathered first so that all category names come from a single query.
        for (DynamicObject row : nineGridRows(salaryAdjScm)) {
            categoryIds.add(row.getLong("xtypeid"));
            categoryIds.add(row.getLong("ytypeid"));
        }
        // A row without an X or Y category gives 0, which is not a category and has no name.
        categoryIds.remove(0L);
        if (categoryIds.isEmpty()) {
            return result;
        }
        Map<Long, String> names = new HashMap<>(categoryIds.size());
        for (DynamicObject category : QueryServiceHelper.query("hcdm_bizitemcategory", "id,name",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(categoryIds))})) {
            names.put(category.getLong("id"), category.getString("name"));
        }
        // This second pass keeps the scheme's row order and files each id under its axis; one
        // category may sit on both axes. A category the query did not return maps to a null name.
        for (DynamicObject row : nineGridRows(salaryAdjScm)) {
            long xType = row.getLong("xtypeid");
            long yType = row.getLong("ytypeid");
            if (xType != 0L) {
                xTypes.put(String.valueOf(xType), names.get(xType));
            }
            if (yType != 0L) {
                yTypes.put(String.valueOf(yType), names.get(yType));
            }
        }
        result.put(KEY_XTYPE, xTypes);
        result.put(KEY_YTYPE, yTypes);
        return result;
    }

    /**
     * Which axis values go together in the scheme: "xtype" to (Y category to the X categories it is configured
     * with), "ytype" to (X category to the Y categories).
     */
    public static Map<String, Multimap<String, String>> getAxisTypeMapping(DynamicObject salaryAdjScm) {
        // LinkedHashMultimap keeps first-seen order and stores a repeated pair only once. Unlike
        // in collectAxisTypeData, a missing category is kept here as "0".
        Multimap<String, String> xByY = LinkedHashMultimap.create();
        Multimap<String, String> yByX = LinkedHashMultimap.create();
        for (DynamicObject row : nineGridRows(salaryAdjScm)) {
            String xType = String.valueOf(row.getLong("xtypeid"));
            String yType = String.valueOf(row.getLong("ytypeid"));
            xByY.put(yType, xType);
            yByX.put(xType, yType);
        }
        Map<String, Multimap<String, String>> result = new HashMap<>(2);
        // The maps cross over: under "xtype" the keys are Y categories, and under "ytype" they are
        // X categories.
        result.put(KEY_XTYPE, xByY);
        result.put(KEY_YTYPE, yByX);
        return result;
    }

    /**
     * The decision configurations of the scheme by their axes: "xCategory_yCategory" to the configuration ids.
     */
    public static Multimap<String, Long> getDecisionCfgIdAxisTypeMapping(DynamicObject salaryAdjScm) {
        Multimap<String, Long> result = LinkedHashMultimap.create();
        for (DynamicObject row : nineGridRows(salaryAdjScm)) {
            long cfgId = row.getLong("adjdecisioncfg.id");
            // Rows without a decision configuration are left out. Example: X category 12 and Y
            // category 34 give the key "12_34", and several configurations may share it.
            if (cfgId != 0L) {
                result.put(row.getLong("xtypeid") + "_" + row.getLong("ytypeid"), cfgId);
            }
        }
        return result;
    }

    private static List<DynamicObject> nineGridRows(DynamicObject salaryAdjScm) {
        List<DynamicObject> rows = new ArrayList<>(4);
        // A null scheme gives no rows rather than an error.
        if (salaryAdjScm == null) {
            return rows;
        }
        DynamicObjectCollection nineGrid = salaryAdjScm.getDynamicObjectCollection("ninegrid");
        // The passed object may lack its "ninegrid" rows, so an empty entry is read again from the
        // stored scheme by id. A scheme that has no rows is therefore loaded on every call.
        if (nineGrid == null || nineGrid.isEmpty()) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(salaryAdjScm.getLong("id"), "hcdm_salaryadjscm");
            nineGrid = scheme == null ? null : scheme.getDynamicObjectCollection("ninegrid");
        }
        if (nineGrid != null) {
            // The rows are copied into a new list, so callers never hold the entry collection
            // itself.
            rows.addAll(nineGrid);
        }
        return rows;
    }

    /**
     * The salary items of the detail rows: id to name, in the order they first appear.
     */
    public static Map<Long, String> collectStandardItemData(DynamicObjectCollection detailRows) {
        Map<Long, String> items = new LinkedHashMap<>(8);
        String itemKey = DecAdjApprCreateGridHelper.buildKey("standarditem");
        for (DynamicObject row : detailRows) {
            long itemId = row.getLong(itemKey + ".id");
            // The first row of an item supplies its name; rows without an item are skipped.
            if (itemId != 0L && !items.containsKey(itemId)) {
                items.put(itemId, row.getString(itemKey + ".name"));
            }
        }
        return items;
    }

    /**
     * The employees of the detail rows.
     */
    public static Set<Long> collectEmployeeIds(DynamicObjectCollection detailRows) {
        Set<Long> employeeIds = new LinkedHashSet<>(detailRows.size());
        for (DynamicObject row : detailRows) {
            long employeeId = employeeIdOf(row);
            if (employeeId != 0L) {
                employeeIds.add(employeeId);
            }
        }
        return employeeIds;
    }

    /**
     * The detail rows of the salary item by employee.
     */
    public static Map<Long, List<DynamicObject>> groupByEmployeeId(DynamicObjectCollection detailRows, Long itemId) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(detailRows.size());
        String itemKey = DecAdjApprCreateGridHelper.buildKey("standarditem") + ".id";
        for (DynamicObject row : detailRows) {
            long employeeId = employeeIdOf(row);
            // itemId is checked for null before it is unboxed for the comparison, and a null item
            // gives an empty map. Rows without an employee are skipped.
            if (employeeId != 0L && itemId != null && itemId == row.getLong(itemKey)) {
                result.computeIfAbsent(employeeId, key -> new ArrayList<>(2)).add(row);
            }
        }
        return result;
    }

    /**
     * The snapshot of the detail rows of the employees that have business data: "employeeId_itemId" to what the
     * analysis depends on.
     */
    public static Map<String, NineGridCompareEntity> getNineGridCompareEntityMap(DynamicObjectCollection detailRows,
        Set<Long> bizDataEmployeeIds) {
        Map<String, NineGridCompareEntity> result = new LinkedHashMap<>(detailRows.size());
        for (DynamicObject row : detailRows) {
            long employeeId = employeeIdOf(row);
            // Employees without business data contribute nothing, and neither does anyone when the
            // set is null, so the snapshot covers only employees the analysis can place.
            if (employeeId == 0L || bizDataEmployeeIds == null || !bizDataEmployeeIds.contains(employeeId)) {
                continue;
            }
            long itemId = row.getLong(DecAdjApprCreateGridHelper.buildKey("standarditem") + ".id");
            NineGridCompareEntity entity = new NineGridCompareEntity();
            entity.setEmployeeId(employeeId);
            entity.setStandardItemId(itemId);
            entity.setCurrencyId(row.getLong(DecAdjApprCreateGridHelper.buildKey("currency") + ".id"));
            // calctype is kept as text, or as null where the row type has no such field.
            entity.setCalcType(valueIfExist(row, "calctype") == null ? null
                : String.valueOf(valueIfExist(row, "calctype")));
            entity.setAmount(decimalIfExist(row, "amount"));
            entity.setActualAmount(decimalIfExist(row, "actualamount"));
            entity.setActualRange(decimalIfExist(row, "actualrange"));
            // There is one entry per employee and item, and a later row with the same pair
            // replaces the earlier one. Example: employee 5 and item 9 give "5_9".
            result.put(employeeId + "_" + itemId, entity);
        }
        return result;
    }

    /**
     * The records once each (by id), in their order.
     */
    public static List<DynamicObject> removeRepeatDynamicObject(DynamicObject[] records) {
        List<DynamicObject> result = new ArrayList<>(records == null ? 0 : records.length);
        if (records == null) {
            return result;
        }
        // The first record of each primary key is kept. Null records are dropped, and records with
        // a null key all count as one key.
        Set<Object> seen = new HashSet<>(records.length);
        for (DynamicObject record : records) {
            if (record != null && seen.add(record.getPkValue())) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * The currencies by id.
     */
    public static Map<Long, DynamicObject> queryAdjCurrency(List<Long> currencyIds) {
        Map<Long, DynamicObject> result = new HashMap<>(currencyIds == null ? 0 : currencyIds.size());
        if (currencyIds == null || currencyIds.isEmpty()) {
            return result;
        }
        // Duplicates are dropped in order, then null and 0 ids are removed, and an empty remainder
        // skips the query. Ids with no stored currency are absent from the result.
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(currencyIds));
        ids.removeIf(id -> id == null || id == 0L);
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject currency : BusinessDataServiceHelper.load("bd_currency", "id,number,name,sign,amtprecision",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            result.put(currency.getLong("id"), currency);
        }
        return result;
    }

    /**
     * The names of the nine cells: "yx" (indexes on the Y and X axes) to "Y name-X name".
     */
    public static Map<String, String> createAxisNames(List<String> yAxisNames, List<String> xAxisNames) {
        Map<String, String> names = new LinkedHashMap<>(9);
        for (int y = 0; y < yAxisNames.size(); y++) {
            for (int x = 0; x < xAxisNames.size(); x++) {
                // String.valueOf makes the key a concatenation rather than the sum of y and x: y 2
                // and x 1 give "21". Keys stay distinct only while each axis has at most ten
                // names.
                names.put(String.valueOf(y) + x, yAxisNames.get(y) + "-" + xAxisNames.get(x));
            }
        }
        return names;
    }

    /**
     * The panel of the ranking list's range: one label per cell name.
     */
    public static FlexPanelAp createDynamicRankingListRangePanel(List<String> rangeData) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("rankinglistrangepanel");
        for (int i = 0; i < rangeData.size(); i++) {
            // Label keys follow list position (rankingrange0, rankingrange1, ...), so the order of
            // rangeData is the order shown.
            panelAp.getItems().add(new SWCLabelAp.Builder("rankingrange" + i).setName(rangeData.get(i))
                .setFontSize(12).setForeColor("#0E5FD8").setRadius("2px").build());
        }
        return panelAp;
    }

    /**
     * The axis interval (index of the row of axis values) an interval value falls in: a row's value names its
     * range ("from~to", an open end empty), numbers compared as numbers, dates as dates; -1 when none holds it.
     */
    public static int findIndex(String intervalValue, List<List<DynamicObject>> axisValues, DataTypeEnum dataType) {
        // A blank value or a missing list of axis values lies in no interval.
        if (intervalValue == null || intervalValue.trim().isEmpty() || axisValues == null) {
            return -1;
        }
        for (int i = 0; i < axisValues.size(); i++) {
            for (DynamicObject axisValue : axisValues.get(i)) {
                // The first row holding the value wins. Both bounds are inclusive, so a value on a
                // bound shared by two rows goes to the earlier row. Null entries in a row are
                // skipped.
                if (axisValue != null && contains(axisValue.getString("name"), intervalValue, dataType)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean contains(String range, String value, DataTypeEnum dataType) {
        if (range == null) {
            return false;
        }
        // Only DATE compares as dates; every other data type is read as a number.
        if (dataType == DataTypeEnum.DATE) {
            Date date = BizItemEntryHelper.stringToDate(value);
            Date start = BizItemEntryHelper.stringToDateRange(range, true);
            Date end = BizItemEntryHelper.stringToDateRange(range, false);
            // A value that does not parse lies in no range. A missing bound leaves that side open,
            // and both bounds are inclusive.
            return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
        }
        BigDecimal number = BizItemEntryHelper.stringToDecimal(value);
        BigDecimal min = BizItemEntryHelper.stringToDecimalRange(range, true);
        BigDecimal max = BizItemEntryHelper.stringToDecimalRange(range, false);
        return number != null && (min == null || number.compareTo(min) >= 0) && (max == null || number.compareTo(max) <= 0);
    }

    private static long employeeIdOf(DynamicObject row) {
        String employeeKey = DecAdjApprCreateGridHelper.buildKey("employee");
        // The row's own employee field is used when it exists and is set. Otherwise the employee
        // of the row's adjustment file is used, and the result is 0 when neither is set.
        if (row.containsProperty(employeeKey) && row.getLong(employeeKey + ".id") != 0L) {
            return row.getLong(employeeKey + ".id");
        }
        return row.getLong(DecAdjApprCreateGridHelper.buildKey("adjfile") + ".employee.id");
    }

    private static Object valueIfExist(DynamicObject row, String field) {
        String key = DecAdjApprCreateGridHelper.buildKey(field);
        // Row types differ in their fields, so a missing field reads as null instead of failing.
        return row.containsProperty(key) ? row.get(key) : null;
    }

    private static BigDecimal decimalIfExist(DynamicObject row, String field) {
        Object value = valueIfExist(row, field);
        if (value == null) {
            return null;
        }
        // Other types are converted through their text, so a non-numeric text throws
        // NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
