package kd.swc.hcdm.business.salaryadjsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Knows the kind of value of each salary adjustment field (hcdm_salaryadjfield) that a sync setting sends to a
 * business item property, and the data types (hsbs_datatype, by number) that such a property may have: an amount or
 * number field goes to amount, number or text properties, a date field to date or text properties, anything else to
 * text properties.
 */
public class SalaryAdjFieldFactory {

    private static final String DATA_TYPE = "hsbs_datatype";

    private static final String TYPE_TEXT = "text";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_AMOUNT = "amount";
    private static final String TYPE_DATE = "date";

    /** Field numbers (or their endings) that hold amounts. */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("amount", "finalamount", "salary", "minamount",
        "maxamount", "midamount");

    /** Field numbers (or their endings) that hold plain numbers. */
    private static final List<String> NUMBER_FIELDS = Arrays.asList("coefficient", "percent", "rate", "times");

    /** Field numbers (or their endings) that hold dates. */
    private static final List<String> DATE_FIELDS = Arrays.asList("date", "bsed", "bsled", "effdt");

    private SalaryAdjFieldFactory() {
    }

    /**
     * Ids of the data types that a business item property may have to receive the field.
     *
     * @param fieldGroup number of the field's group (unused for the kind, which the number decides)
     * @param fieldNumber number of the salary adjustment field
     */
    public static List<Long> dataTypesOf(String fieldGroup, String fieldNumber) {
        List<String> typeNumbers = typeNumbersOf(fieldNumber);
        // The ids come back in query order, not in the preference order of the type numbers. A
        // type number with no data type adds no id, so the list may be empty.
        DynamicObjectCollection types = QueryServiceHelper.query(DATA_TYPE, "id",
            new QFilter[] {new QFilter("number", "in", typeNumbers)});
        List<Long> ids = new ArrayList<>(types.size());
        for (DynamicObject type : types) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }

    private static List<String> typeNumbersOf(String fieldNumber) {
        // Lower-casing with Locale.ROOT makes the match ignore case independently of the default
        // locale. A null number matches nothing and gets text only.
        String number = fieldNumber == null ? "" : fieldNumber.toLowerCase(Locale.ROOT);
        // The lists are matched on the ending and tried in order, amount first. For example,
        // "adjamount" is an amount field and "startdate" a date field.
        if (endsWithAny(number, AMOUNT_FIELDS)) {
            return Arrays.asList(TYPE_AMOUNT, TYPE_NUMBER, TYPE_TEXT);
        }
        if (endsWithAny(number, NUMBER_FIELDS)) {
            return Arrays.asList(TYPE_NUMBER, TYPE_AMOUNT, TYPE_TEXT);
        }
        if (endsWithAny(number, DATE_FIELDS)) {
            return Arrays.asList(TYPE_DATE, TYPE_TEXT);
        }
        return Arrays.asList(TYPE_TEXT);
    }

    private static boolean endsWithAny(String number, List<String> endings) {
        for (String ending : endings) {
            if (number.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }
}
