// Platform stand-in: a query condition, evaluated by the in-memory store on its records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** True when the record meets this condition and its joined ones, read left to right. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject record, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> found = pathValues(record, property);
        switch (cp) {
            case QCP.is_null:
                return found.stream().allMatch(v -> v == null || "".equals(v));
            case QCP.is_notnull:
                return found.stream().anyMatch(v -> v != null && !"".equals(v));
            case QCP.not_in:
                return found.stream().noneMatch(v -> inValues(v));
            // A null field value compares as different from the given value, so such records pass
            // this stub's != test; in SQL a comparison with NULL is unknown and drops the row.
            case QCP.not_equals:
            case "<>":
                return found.isEmpty() || found.stream().anyMatch(v -> compare(v, value) != 0);
            default:
                return found.stream().anyMatch(this::match);
        }
    }

    private boolean match(Object v) {
        switch (cp) {
            case QCP.equals:
                return compare(v, value) == 0;
            case QCP.large_than:
                return v != null && compare(v, value) > 0;
            case QCP.large_equals:
                return v != null && compare(v, value) >= 0;
            case QCP.less_than:
                return v != null && compare(v, value) < 0;
            case QCP.less_equals:
                return v != null && compare(v, value) <= 0;
            case QCP.in:
                return inValues(v);
            // Only % becomes a wildcard here, matching any run of characters, and the pattern must
            // match the whole text; an underscore is taken literally, unlike SQL LIKE, where it
            // stands for any one character.
            case QCP.like:
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                    .collect(Collectors.joining(".*"));
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(v)).matches();
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private boolean inValues(Object v) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        return options.stream().anyMatch(o -> compare(v, o) == 0);
    }

    /**
     * The values a dotted path reaches: through base data, and through every row of an entry; a first part that names
     * another entity, not a field, goes through that entity's records joined to this one (see Store.joined).
     */
    public static List<Object> pathValues(DynamicObject record, String path) {
        List<Object> current = new ArrayList<>(Collections.singletonList(record));
        for (String part : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                if (obj == record && path.trim().startsWith(part + ".") && !record.containsProperty(part)
                    && host.Metadata.hasEntity(part)) {
                    next.addAll(host.Store.joined(part, record));
                } else if (obj instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) obj;
                    Object v = dy.getValues().containsKey(part) || !dy.getValues().containsKey("fbasedataid")
                        ? dy.get(part) : ((DynamicObject) dy.get("fbasedataid")).get(part);
                    if (v instanceof Collection) {
                        next.addAll((Collection<?>) v);
                    } else {
                        next.add(v);
                    }
                } else if (obj != null && "id".equals(part)) {
                    next.add(obj);
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        return current;
    }

    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Date ? ((Date) value).getTime() : value);
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            nested.add(new Object[] {nest[0], ((QFilter) nest[1]).toJson()});
        }
        json.put("nests", nested);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        for (Object item : json.getJSONArray("nests")) {
            JSONArray nest = (JSONArray) item;
            QFilter other = fromJson(nest.getJSONObject(1));
            filter.nests.add(new Object[] {nest.getString(0), other});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        Object shown = value instanceof Collection ? "(" + ((Collection<?>) value).stream().map(String::valueOf)
            .collect(Collectors.joining(",")) + ")" : (value instanceof String ? "'" + value + "'"
            : value instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value);
        text.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            text.append(' ').append(value instanceof Map ? JSON.toJSONString(value) : shown);
        }
        for (Object[] nest : nests) {
            text.insert(0, nests.size() > 0 && text.charAt(0) != '(' ? "(" : "");
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return nests.isEmpty() ? text.toString() : text.append(')').toString();
    }
}
