/*
 * Turns the configured card templates into text for one approval bill. Template placeholders are
 * the keys of AdjApprLittleKCfgTplHelper.createVarParamMap. They are swapped with their captions
 * for editing and swapped back for storing, and they are offered as clickable labels. A caller
 * finds the placeholders in use with collectLittleKTplParamNames, computes their values from the
 * bill with queryLittleKTplParamValue, and merges them into the template with
 * generateLittleKCardText. The bill's detail rows are gathered once through collectRows, and small
 * private helpers derive counts, averages, maxima and over-standard lists from them, allowing for
 * missing properties and null values.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.adjapprscm.AdjApprLittleKCfgTplHelper;
import kd.swc.hsbp.common.control.SWCLabelAp;

/**
 * The "little K" analysis cards of an adjustment approval bill: card templates hold variables as "{key}" (shown to
 * the user as "{caption}"), and a card's text is its template with each variable replaced by the bill's value.
 * <p>
 * Values come from the bill's header and from all its detail rows (stored rows, with the rows on the page in their
 * place); with a nine-grid view, only the rows of the salary item it shows.
 */
public class AdjApprovalLittleKHelper {

    /** The key under which a variable's values are given. */
    private static final String VALUE_KEY = "value";

    /**
     * Captures the text between one pair of braces that holds no other brace, so "{billname}"
     * yields "billname" and "{{a}}" yields only "a"; the capture is then trimmed and checked
     * against the configured keys.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

    /**
     * Entry of the bill page whose rows take the place of the stored rows with the same
     * adjperentryid.
     */
    private static final String ENTRY_KEY = "adjapprdetailentry";

    private AdjApprovalLittleKHelper() {
    }

    /**
     * The content with its variables turned from "{key}" to "{caption}", or with {@code reverse} from "{caption}"
     * back to "{key}".
     */
    public static String transFieldKeyToCaption(String content, Boolean reverse) {
        if (content == null) {
            return null;
        }
        String result = content;
        // Each configured variable's placeholder is replaced at every occurrence, one variable
        // after another in the map's order; braced text that is neither a configured key nor a
        // caption stays as it is.
        for (Map.Entry<String, String> var : AdjApprLittleKCfgTplHelper.createVarParamMap().entrySet()) {
            String keyText = "{" + var.getKey() + "}";
            String captionText = "{" + var.getValue() + "}";
            // Only Boolean.TRUE reverses, so a null or false flag turns keys into captions.
            result = Boolean.TRUE.equals(reverse) ? result.replace(captionText, keyText)
                : result.replace(keyText, captionText);
        }
        return result;
    }

    /**
     * The panel of clickable variable labels, each showing "【caption】" under the variable's key.
     */
    public static FlexPanelAp createTplVarFlexPlanAp() {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexvar");
        // One label per configured variable: the control key is the variable's key, so a click
        // names the variable, and the shown name wraps the caption in "【】".
        for (Map.Entry<String, String> var : AdjApprLittleKCfgTplHelper.createVarParamMap().entrySet()) {
            panelAp.getItems().add(new SWCLabelAp.Builder(var.getKey()).setFontSize(12)
                .setName(String.format(Locale.ROOT, "【%s】", var.getValue())).setClickable(true)
                .setForeColor("#0E5FD8").build());
        }
        return panelAp;
    }

    /**
     * The variables the content holds (as "{key}"), each once, in order of appearance.
     */
    public static List<String> collectLittleKTplParamNames(String content) {
        // Insertion order is the order of first appearance, and a variable used twice, as in
        // "{billname} … {billname}", is listed once.
        Set<String> names = new LinkedHashSet<>(8);
        if (content == null) {
            return new ArrayList<>(0);
        }
        // Braced text that is not a configured key, such as a caption left in the template, is
        // ignored.
        Set<String> known = AdjApprLittleKCfgTplHelper.createVarParamMap().keySet();
        Matcher matcher = VARIABLE.matcher(content);
        while (matcher.find()) {
            // Spaces inside the braces are dropped, so "{ billname }" is reported as billname.
            String name = matcher.group(1).trim();
            if (known.contains(name)) {
                names.add(name);
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * The values of the variables for the bill of {@code billView}: variable to {"value": values}.
     *
     * @param gridView the nine-grid view of the bill, or null; with it only its salary item's rows count
     */
    public static Map<String, Map<String, List<String>>> queryLittleKTplParamValue(IFormView billView,
        IFormView gridView, Set<String> paramNames) {
        // Keeps the order of paramNames, and every requested name gets an entry, even a name the
        // switch below does not handle.
        Map<String, Map<String, List<String>>> result = new LinkedHashMap<>(paramNames.size());
        IDataModel billModel = billView.getModel();
        DynamicObject bill = billModel.getDataEntity();
        // The rows are gathered once and shared by every row-based variable below.
        List<DynamicObject> rows = collectRows(billModel, gridView);
        // On a decision bill the largest value is sought in "dy_amount"; otherwise it is sought in
        // "dy_actualrange".
        boolean decision = AdjAttributionType.DECATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill));
        for (String name : paramNames) {
            List<String> values = new ArrayList<>(4);
            switch (name) {
                case "billname":
                    values.add(nonNull(bill.getString("billname")));
                    break;
                case "effectivedate":
                    Date effectiveDate = bill.getDate("effectivedate");
                    // A missing date gives one empty value rather than no value.
                    values.add(effectiveDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(effectiveDate));
                    break;
                case "salaryadjrsn":
                    values.add(nonNull(bill.getString("salaryadjrsn.name")));
                    break;
                case "stditem":
                    // Gives one value per salary item of the bill, joined later by "、"; a null
                    // collection gives no values.
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("stditem");
                    if (items != null) {
                        for (DynamicObject item : items) {
                            values.add(nonNull(item.getString("fbasedataid.name")));
                        }
                    }
                    break;
                case "totalperson":
                    // Counts the distinct "id" values over the gathered rows; with no rows the
                    // value is "0".
                    Set<Long> persons = new LinkedHashSet<>(rows.size());
                    for (DynamicObject row : rows) {
                        persons.add(row.getLong("id"));
                    }
                    values.add(String.valueOf(persons.size()));
                    break;
                case "avgrange":
                    values.add(averageRange(rows));
                    break;
                case "maxrangeperson":
                    // Every row tied at the largest value is listed, each with its own person
                    // text.
                    values.addAll(maxPersons(rows, decision ? "dy_amount" : "dy_actualrange"));
                    break;
                case "overstandardcount":
                    // The over-standard rows are computed again for each of the two variables that
                    // need them.
                    values.add(String.valueOf(overStandardRows(rows).size()));
                    break;
                case "overstandardperson":
                    for (DynamicObject row : overStandardRows(rows)) {
                        values.add(personText(row));
                    }
                    break;
                // An unhandled name keeps an empty list, which generateLittleKCardText turns into
                // empty text.
                default:
                    break;
            }
            // The values sit under VALUE_KEY; generateLittleKCardText merges every list of the
            // inner map, whatever its key.
            Map<String, List<String>> valueMap = new HashMap<>(1);
            valueMap.put(VALUE_KEY, values);
            result.put(name, valueMap);
        }
        return result;
    }

    /**
     * The card's text: "{totalamount}" becomes the formatted total amount, every other variable its values joined
     * by "、"; variables without values are left as they are.
     */
    public static String generateLittleKCardText(String totalAmount, String content,
        Map<String, Map<String, List<String>>> paramValues) {
        if (content == null) {
            return null;
        }
        // Done first, and skipped in the loop, so a "totalamount" entry in paramValues never
        // replaces the given total; a null total becomes empty text.
        String text = content.replace("{totalamount}", totalAmount == null ? "" : totalAmount);
        if (paramValues == null) {
            return text;
        }
        for (Map.Entry<String, Map<String, List<String>>> param : paramValues.entrySet()) {
            // A variable whose inner map is null keeps its placeholder, as does any variable
            // absent from the map.
            if ("totalamount".equals(param.getKey()) || param.getValue() == null) {
                continue;
            }
            List<String> values = new ArrayList<>(4);
            // All lists of the inner map are merged, so values ["A", "B"] give "A、B"; an empty
            // list turns the placeholder into empty text.
            for (List<String> part : param.getValue().values()) {
                if (part != null) {
                    values.addAll(part);
                }
            }
            text = text.replace("{" + param.getKey() + "}", String.join("、", values));
        }
        return text;
    }

    /**
     * Merges the stored rows with the rows on the page, then keeps only the rows of the grid
     * view's salary item.
     */
    private static List<DynamicObject> collectRows(IDataModel billModel, IFormView gridView) {
        DynamicObjectCollection stored = DecAdjApprGridHelper.getAdjPersonDbData(billModel, null);
        DynamicObjectCollection pageRows = billModel.getEntryEntity(ENTRY_KEY);
        // Keyed by adjperentryid: a page row replaces the stored row with the same key and keeps
        // that row's position, while a page row with a new key is appended.
        Map<Long, DynamicObject> rowsByEntry = new LinkedHashMap<>(stored.size());
        for (DynamicObject row : stored) {
            rowsByEntry.put(row.getLong("adjperentryid"), row);
        }
        for (DynamicObject row : pageRows) {
            rowsByEntry.put(row.getLong("adjperentryid"), row);
        }
        // Without a grid view, or with no item chosen on it, every merged row is kept.
        String itemFilter = null;
        if (gridView != null && gridView.getModel() != null) {
            Object item = gridView.getModel().getValue("standarditem");
            itemFilter = item == null ? null : item.toString();
        }
        List<DynamicObject> rows = new ArrayList<>(rowsByEntry.size());
        for (DynamicObject row : rowsByEntry.values()) {
            // The grid's item value is compared as text with the row's item id, so a value whose
            // text is 123 keeps only rows whose dy_standarditem.id is 123.
            if (itemFilter == null || itemFilter.isEmpty()
                || itemFilter.equals(String.valueOf(row.getLong("dy_standarditem.id")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Averages "dy_actualrange" over the rows that have it, so 10 and 5 give 15 / 2 = "7.50%";
     * rows without the value neither add to the sum nor count, and no value at all gives "".
     */
    private static String averageRange(List<DynamicObject> rows) {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject row : rows) {
            BigDecimal range = decimalOf(row, "dy_actualrange");
            if (range != null) {
                sum = sum.add(range);
                count++;
            }
        }
        if (count == 0) {
            return "";
        }
        return sum.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP).toPlainString() + "%";
    }

    /**
     * Collects the person text of every row holding the field's largest value, skipping rows
     * without a value. For values 3, 5 and 5 the list is reset at the first 5 and ends with both
     * rows holding 5.
     */
    private static List<String> maxPersons(List<DynamicObject> rows, String field) {
        BigDecimal max = null;
        List<String> persons = new ArrayList<>(2);
        for (DynamicObject row : rows) {
            BigDecimal value = decimalOf(row, field);
            if (value == null) {
                continue;
            }
            if (max == null || value.compareTo(max) > 0) {
                max = value;
                // When a new maximum appears the earlier names are dropped; the check below then
                // adds this row, because it now equals the maximum.
                persons.clear();
            }
            if (value.compareTo(max) == 0) {
                persons.add(personText(row));
            }
        }
        return persons;
    }

    /**
     * Keeps the rows whose "dy_overstandardtype" is the below-limit or upper-limit code; rows
     * without that property, or with any other code, are left out.
     */
    private static List<DynamicObject> overStandardRows(List<DynamicObject> rows) {
        List<DynamicObject> result = new ArrayList<>(4);
        for (DynamicObject row : rows) {
            String type = row.containsProperty("dy_overstandardtype") ? row.getString("dy_overstandardtype") : null;
            if (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(type)
                || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(type)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Uses "dy_name" when it is present and not empty, otherwise the name of the adjustment file's
     * person, and never returns null.
     */
    private static String personText(DynamicObject row) {
        String name = row.containsProperty("dy_name") ? row.getString("dy_name") : null;
        if (name == null || name.isEmpty()) {
            name = row.getString("dy_adjfile.person.name");
        }
        return nonNull(name);
    }

    /**
     * A value that is not a BigDecimal is read through its text, so 12.5 converts exactly while
     * non-numeric text throws NumberFormatException; a missing property and a null value both give
     * null.
     */
    private static BigDecimal decimalOf(DynamicObject row, String field) {
        if (!row.containsProperty(field)) {
            return null;
        }
        Object value = row.get(field);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
