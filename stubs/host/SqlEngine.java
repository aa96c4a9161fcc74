// Runner: the SQL that Sql's own reader does not take (subqueries, GROUP BY, INSERT, DELETE), run by an embedded H2 database.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * One statement in a fresh in-memory H2 database that holds the tables the statement names (FROM, JOIN, INTO, UPDATE),
 * each filled from the stored records of its entity or entry as {@link Sql} maps them: FID the record's id, FENTRYID
 * and FSEQ an entry row's id and position, F&lt;FIELD&gt; a field (a base-data field also as F&lt;FIELD&gt;ID, its
 * id), or a column the metadata declares; the table of a multi-select field holds FID and FBASEDATAID, a row per value,
 * and is read only. An entry that names a field as {@code "rowPer"} in the metadata is a table of one row per value of that
 * field in each record (the salary standard's amounts per item: T_HCDM_STDSUMDATA): FENTRYID is the value's first row,
 * the columns are FID, FENTRYID, FSEQ and that field's; deleting such a row deletes all the entry rows of its value, other
 * changes are not kept. A SELECT returns its rows under their upper-case labels; whatever a
 * statement changes in a table is written back: an entry's rows of each record as the table holds them afterwards
 * (added, changed, removed), a record's fields, a record whose row is gone deleted.
 */
final class SqlEngine {
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:FROM|JOIN|INTO|UPDATE)\\s+(\\w+)");
    private static final AtomicLong DATABASES = new AtomicLong();

    private SqlEngine() {
    }

    static List<Map<String, Object>> run(String sql, Object[] params) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            names.add(m.group(1).toUpperCase());
        }
        // Each statement gets a fresh database that holds only the tables TABLE finds. A table
        // named only after a comma in FROM (FROM A, B) is never created, so the statement fails
        // with SQLException, where a database would have every table.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:store" + DATABASES.incrementAndGet())) {
            List<Table> tables = new ArrayList<>();
            for (String name : names) {
                Table table = new Table(name);
                table.fill(connection);
                tables.add(table);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                // execute() gives false for an INSERT, UPDATE or DELETE, and its update count is
                // never read. Such a statement returns an empty list, so the caller cannot learn
                // how many rows changed, as JDBC's executeUpdate would tell it.
                if (statement.execute()) {
                    rows = read(statement.getResultSet());
                }
            }
            for (Table table : tables) {
                table.writeBack(connection);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalArgumentException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** The field an entry's table has one row per value of (metadata "rowPer"), or null. */
    static String rowPer(String entity, String entry) {
        JSONObject entries = entry == null ? null : Metadata.entity(entity).getJSONObject("entries");
        JSONObject json = entries == null ? null : entries.getJSONObject(entry);
        return json == null ? null : json.getString("rowPer");
    }

    private static List<Map<String, Object>> read(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                // A TIMESTAMP value comes back as java.util.Date, not the java.sql.Timestamp that
                // JDBC's getObject gives. Sql.resultSet casts it back from java.util.Date.
                row.put(meta.getColumnLabel(i).toUpperCase(), value instanceof java.sql.Timestamp ? new Date(((Date) value).getTime()) : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A table of the statement: its entity (and entry), its columns with the fields they hold, its rows before. */
    private static final class Table {
        private final String name;
        private final String entity;
        private final String entry;
        /** The multi-select field whose table this is (FID, FBASEDATAID: one row per value, read only), or null. */
        private final String multi;
        /** column -> field; null for FID (the record), FENTRYID and FSEQ (the row). */
        private final Map<String, String> columns = new LinkedHashMap<>();
        private final Map<String, String> types = new LinkedHashMap<>();
        /** The field the entry's table has one row per value of (metadata "rowPer"), or null. */
        private final String rowPer;
        /** For rowPer: the first entry row of each value (its FENTRYID) -> the value. */
        private final Map<Long, Object> valueOfRow = new LinkedHashMap<>();
        private List<Map<String, Object>> before;

        Table(String name) {
            this.name = name;
            String[] mapped = Metadata.table(name);
            this.entity = mapped[0];
            DynamicObjectType type = mapped[1] == null ? Metadata.type(entity) : Metadata.type(entity).getAllEntities().get(mapped[1]);
            this.multi = type == null ? mapped[1] : null;
            this.entry = type == null ? null : mapped[1];
            this.rowPer = rowPer(entity, entry);
            types.put("FID", "BIGINT");
            columns.put("FID", null);
            if (multi != null) {
                types.put("FBASEDATAID", "BIGINT");
                columns.put("FBASEDATAID", null);
                return;
            }
            if (entry != null) {
                types.put("FENTRYID", "BIGINT");
                columns.put("FENTRYID", null);
                types.put("FSEQ", "INT");
                columns.put("FSEQ", null);
            }
            for (IDataEntityProperty p : type.getProperties().values()) {
                String field = p.getName();
                String kind = p instanceof DynamicProperty ? ((DynamicProperty) p).getKind() : "text";
                if (p instanceof EntryProp || "mulbasedata".equals(kind) || "id".equals(field) || "seq".equals(field)) {
                    continue;
                }
                if (p instanceof BasedataProp) {
                    add("F" + field.toUpperCase() + "ID", field, "BIGINT");
                }
                add("F" + field.toUpperCase(), field, sqlType(p instanceof BasedataProp ? "long" : kind));
            }
            JSONObject declared = Metadata.columns(entity, entry);
            for (String column : declared.keySet()) {
                IDataEntityProperty p = type.getProperty(declared.getString(column));
                String kind = p instanceof DynamicProperty ? ((DynamicProperty) p).getKind() : "text";
                add(column.toUpperCase(), declared.getString(column), sqlType(p instanceof BasedataProp ? "long" : kind));
            }
            if (rowPer != null) {
                columns.values().removeIf(field -> field != null && !field.equals(rowPer));
                types.keySet().retainAll(columns.keySet());
            }
        }

        private void add(String column, String field, String type) {
            columns.put(column, field);
            types.put(column, type);
        }

        private static String sqlType(String kind) {
            switch (kind) {
                case "long":
                    return "BIGINT";
                case "integer":
                    return "INT";
                case "decimal":
                    return "DECIMAL(38,10)";
                case "boolean":
                    return "BOOLEAN";
                case "date":
                    return "TIMESTAMP";
                default:
                    return "VARCHAR";
            }
        }

        void fill(Connection connection) throws SQLException {
            List<String> defs = new ArrayList<>();
            types.forEach((column, type) -> defs.add(column + " " + type));
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE " + name + " (" + String.join(", ", defs) + ")");
            }
            String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
            try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + name + " (" + String.join(", ", columns.keySet()) + ") VALUES (" + marks + ")")) {
                for (DynamicObject record : Store.find(entity, null, "id")) {
                    if (multi != null) {
                        for (DynamicObject value : record.getDynamicObjectCollection(multi)) {
                            insert.setObject(1, Store.toId(record.getPkValue()));
                            insert.setObject(2, value.get("fbasedataid_id"));
                            insert.executeUpdate();
                        }
                        continue;
                    }
                    List<DynamicObject> rows = entry == null ? java.util.Arrays.asList(record) : record.getDynamicObjectCollection(entry);
                    if (rowPer != null) {
                        rows = firstRowPerValue(rows);
                    }
                    for (DynamicObject row : rows) {
                        int i = 1;
                        for (Map.Entry<String, String> column : columns.entrySet()) {
                            Object value = rowPer != null && "FSEQ".equals(column.getKey()) ? rows.indexOf(row) + 1
                                : value(record, row, column.getKey(), column.getValue());
                            boolean blank = value instanceof String && ((String) value).trim().isEmpty();
                            insert.setObject(i++, blank && !"VARCHAR".equals(types.get(column.getKey())) ? null : value);
                        }
                        insert.executeUpdate();
                    }
                }
            }
            before = rows(connection);
        }

        /** The first row of each value of the rowPer field, remembered by its id. */
        private List<DynamicObject> firstRowPerValue(List<DynamicObject> rows) {
            Map<Object, DynamicObject> first = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                first.putIfAbsent(groupValue(row), row);
            }
            first.forEach((value, row) -> valueOfRow.put(Store.toId(row.getPkValue()), value));
            return new ArrayList<>(first.values());
        }

        private Object groupValue(DynamicObject row) {
            Object value = row.get(rowPer);
            return value instanceof DynamicObject ? Store.toId(value) : value;
        }

        private Object value(DynamicObject record, DynamicObject row, String column, String field) {
            if (field == null) {
                return "FID".equals(column) ? Store.toId(record.getPkValue())
                    : "FENTRYID".equals(column) ? Store.toId(row.getPkValue()) : row.get("seq");
            }
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                return Store.toId(value);
            }
            if (value instanceof Date) {
                return new java.sql.Timestamp(((Date) value).getTime());
            }
            return value instanceof Number || value instanceof String || value instanceof Boolean ? value : null;
        }

        private List<Map<String, Object>> rows(Connection connection) throws SQLException {
            String order = entry == null ? "FID" : "FID, FSEQ, FENTRYID";
            try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM " + name + " ORDER BY " + order)) {
                return read(rs);
            }
        }

        void writeBack(Connection connection) throws SQLException {
            List<Map<String, Object>> after = rows(connection);
            if (multi != null || after.equals(before)) {
                return;
            }
            Set<Long> ids = new LinkedHashSet<>();
            before.forEach(row -> ids.add(Store.toId(row.get("FID"))));
            after.forEach(row -> ids.add(Store.toId(row.get("FID"))));
            for (Long id : ids) {
                List<Map<String, Object>> now = of(after, id);
                if (now.equals(of(before, id))) {
                    continue;
                }
                if (entry == null && now.isEmpty()) {
                    Store.delete(entity, id);
                    continue;
                }
                DynamicObject record = Store.load(entity, id);
                if (record == null) {
                    continue;
                }
                if (entry == null) {
                    set(record, now.get(0));
                } else if (rowPer != null) {
                    Set<Object> kept = new LinkedHashSet<>();
                    now.forEach(values -> kept.add(valueOfRow.get(Store.toId(values.get("FENTRYID")))));
                    DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
                    rows.removeIf(row -> !kept.contains(groupValue(row)));
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).set("seq", i + 1);
                    }
                } else {
                    DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
                    Map<Long, DynamicObject> old = new LinkedHashMap<>();
                    rows.forEach(row -> old.put(Store.toId(row.getPkValue()), row));
                    rows.clear();
                    for (Map<String, Object> values : now) {
                        DynamicObject row = rows.addNew();
                        DynamicObject was = old.get(Store.toId(values.get("FENTRYID")));
                        if (was != null) {
                            was.getValues().forEach(row::set);
                        }
                        row.set("id", values.get("FENTRYID") == null ? 0L : Store.toId(values.get("FENTRYID")));
                        set(row, values);
                    }
                }
                Store.save(record);
            }
        }

        private List<Map<String, Object>> of(List<Map<String, Object>> rows, Long id) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if (Objects.equals(Store.toId(row.get("FID")), id)) {
                    found.add(row);
                }
            }
            return found;
        }

        /** The fields of an object from a row; a base-data field from its id column. */
        private void set(DynamicObject obj, Map<String, Object> values) {
            Set<String> done = new LinkedHashSet<>();
            for (Map.Entry<String, String> column : columns.entrySet()) {
                String field = column.getValue();
                if (field == null || done.contains(field)) {
                    continue;
                }
                done.add(field);
                Object value = values.get(column.getKey());
                if (value instanceof BigDecimal) {
                    // the digits the value has, not the column's ten
                    BigDecimal plain = ((BigDecimal) value).stripTrailingZeros();
                    value = plain.scale() < 0 ? plain.setScale(0) : plain;
                }
                obj.set(field, value instanceof java.sql.Timestamp ? new Date(((Date) value).getTime()) : value);
            }
        }
    }
}
