// Runner: the SQL the program sends, run on the in-memory store: SELECT columns|COUNT(..) FROM table [alias] [WHERE column = ?|in (?,..) [AND ..]].
// Tables and columns map to entities and fields through the metadata: FID is the record's id, FENTRYID an entry row's id,
// another column F<FIELD> (or F<FIELD>ID for base data) is that field; the table of a multi-select field has a row per value (FBASEDATAID).
// A select of counts only (no GROUP BY) returns one row: COUNT(*) or COUNT(1) counts the rows that match, COUNT(column) those with a value.
// Other SQL (subqueries, EXISTS, GROUP BY .. HAVING, INSERT, DELETE ..), and any on a table of one row per value of a
// field (metadata "rowPer"), goes to the embedded database (SqlEngine).
package host;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Sql {
    private static final Pattern SELECT = Pattern.compile(
        "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+(?!WHERE\\b)(\\w+))?(?:\\s+WHERE\\s+(.+?))?\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(?:\\w+\\.)?(\\w+)\\s*(=|in)\\s*(\\(.*?\\)|\\?|'[^']*'|\\d+)\\s*");
    /** A selected column: [alias.]column [[as] name]. */
    private static final Pattern COLUMN = Pattern.compile("(?is)\\s*(?:\\w+\\.)?(\\w+)(?:\\s+(?:as\\s+)?(\\w+))?\\s*");
    /** A count: COUNT(*|number|[alias.]column) [[as] name]. */
    private static final Pattern COUNT = Pattern.compile(
        "(?is)\\s*COUNT\\s*\\(\\s*(?:\\*|\\d+|(?:\\w+\\.)?(\\w+))\\s*\\)(?:\\s+(?:as\\s+)?(\\w+))?\\s*");

    /** What the reader leaves to the embedded database. */
    private static final Pattern BEYOND_READER = Pattern.compile(
        "(?i)\\(\\s*SELECT\\b|\\bEXISTS\\b|\\bGROUP\\s+BY\\b|\\bHAVING\\b|\\bJOIN\\b|\\bUNION\\b|\\bORDER\\s+BY\\b|\\b(?:MIN|MAX|SUM|AVG)\\s*\\(");

    private Sql() {
    }

    /** Runs a statement: a SELECT as {@link #select}, any other on the embedded database, its changes stored. */
    public static void execute(String sql, Object[] params) {
        if (sql.trim().toUpperCase().startsWith("SELECT")) {
            select(sql, params);
        } else {
            SqlEngine.run(sql, params);
        }
    }

    /** The rows of a SELECT, each a map of column to value. */
    public static List<Map<String, Object>> select(String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches() || BEYOND_READER.matcher(sql).find()) {
            return SqlEngine.run(sql, params);
        }
        String[] table = Metadata.table(m.group(2));
        if (SqlEngine.rowPer(table[0], table[1]) != null) {
            return SqlEngine.run(sql, params);
        }
        // column -> name it is returned under (the column itself, or its "as" name)
        Map<String, String> columns = new LinkedHashMap<>();
        // name a count is returned under -> the column it counts (null: every row)
        Map<String, String> counts = new LinkedHashMap<>();
        for (String column : m.group(1).split(",")) {
            Matcher c = COLUMN.matcher(column);
            Matcher count = COUNT.matcher(column);
            if (count.matches()) {
                counts.put((count.group(2) == null ? column.trim() : count.group(2)).toUpperCase(),
                    count.group(1) == null ? null : count.group(1).toUpperCase());
            } else if (c.matches()) {
                columns.put(c.group(1).toUpperCase(), (c.group(2) == null ? c.group(1) : c.group(2)).toUpperCase());
            } else {
                // an expression is read as a column of its own text, as before
                columns.put(column.trim().toUpperCase(), column.trim().toUpperCase());
            }
        }
        Iterator<Object> values = params == null ? new ArrayList<>().iterator() : Arrays.asList(params).iterator();
        List<Object[]> conditions = new ArrayList<>();
        if (m.group(4) != null) {
            for (String part : m.group(4).split("(?i)\\s+AND\\s+")) {
                Matcher c = CONDITION.matcher(part);
                if (!c.matches()) {
                    throw new IllegalArgumentException("unsupported condition: " + part);
                }
                List<Object> options = new ArrayList<>();
                for (String token : c.group(3).replaceAll("[()]", "").split(",")) {
                    String t = token.trim();
                    options.add("?".equals(t) ? values.next() : t.replace("'", ""));
                }
                conditions.add(new Object[] {c.group(1).toUpperCase(), options});
            }
        }
        if (!counts.isEmpty() && !columns.isEmpty()) {
            throw new IllegalArgumentException("unsupported SQL (columns beside a count): " + sql);
        }
        Map<String, Object> countRow = new LinkedHashMap<>();
        counts.keySet().forEach(name -> countRow.put(name, 0));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : Store.find(table[0], null, "id")) {
            List<DynamicObject> sources = table[1] == null ? Arrays.asList(record) : record.getDynamicObjectCollection(table[1]);
            for (DynamicObject source : sources) {
                boolean match = true;
                for (Object[] condition : conditions) {
                    Object value = column(table, record, source, (String) condition[0]);
                    match &= ((List<?>) condition[1]).stream().anyMatch(o -> QFilter.compare(value, o) == 0);
                }
                if (match && !counts.isEmpty()) {
                    for (Map.Entry<String, String> count : counts.entrySet()) {
                        if (count.getValue() == null || column(table, record, source, count.getValue()) != null) {
                            countRow.put(count.getKey(), (Integer) countRow.get(count.getKey()) + 1);
                        }
                    }
                } else if (match) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Map.Entry<String, String> column : columns.entrySet()) {
                        row.put(column.getValue(), column(table, record, source, column.getKey()));
                    }
                    rows.add(row);
                }
            }
        }
        if (!counts.isEmpty()) {
            rows.add(countRow);
        }
        return rows;
    }

    private static Object column(String[] table, DynamicObject record, DynamicObject source, String column) {
        JSONObject declared = Metadata.columns(table[0], table[1]);
        String field = declared.getString(column);
        if (field == null) {
            if ("FID".equals(column)) {
                return record.getPkValue();
            }
            if ("FENTRYID".equals(column)) {
                return source.getPkValue();
            }
            String name = column.substring(1).toLowerCase();
            DynamicObjectType type = source.getDataEntityType();
            field = type.getProperty(name) != null || !name.endsWith("id") ? name : name.substring(0, name.length() - 2);
            if (type.getProperty(field) == null && source.getValues().containsKey(column.toLowerCase())) {
                // a column named as the row's own value (FBASEDATAID of a multi-select field's row)
                field = column.toLowerCase();
            }
        }
        Object value = source.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A read-only result set over the rows: next, getObject, getString, getLong, getInt, getBigDecimal, getDate, close. */
    public static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] cursor = {-1};
        return (ResultSet) Proxy.newProxyInstance(Sql.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "next":
                    return ++cursor[0] < rows.size();
                // Closing does nothing, so the rows can still be read afterwards. On a closed JDBC
                // ResultSet, most other methods throw SQLException.
                case "close":
                    return null;
                // This always answers false, unlike JDBC, where wasNull tells whether the last
                // column read was SQL NULL. Here a null read by getLong or getInt gives 0, and
                // nothing tells it apart from a stored zero.
                case "wasNull":
                    return false;
                default:
                    break;
            }
            // Reading before the first next(), after next() returned false, or at a column number
            // past the row's size throws IndexOutOfBoundsException here. A JDBC ResultSet reports
            // these with SQLException.
            Map<String, Object> row = rows.get(cursor[0]);
            Object value = args[0] instanceof Integer ? new ArrayList<>(row.values()).get((Integer) args[0] - 1)
                : row.get(String.valueOf(args[0]).toUpperCase());
            switch (method.getName()) {
                case "getString":
                    return value == null ? null : String.valueOf(value);
                case "getLong":
                    return value == null ? 0L : Store.toId(value);
                case "getInt":
                    return value == null ? 0 : (int) Store.toId(value);
                case "getBigDecimal":
                    return value == null ? null : new BigDecimal(String.valueOf(value));
                case "getDate":
                    return value == null ? null : new java.sql.Date(((java.util.Date) value).getTime());
                case "getTimestamp":
                    return value == null ? null : new java.sql.Timestamp(((java.util.Date) value).getTime());
                default:
                    return value;
            }
        });
    }
}
