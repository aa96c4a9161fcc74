// Runner: the in-memory store of records per entity that stands in for the platform's database.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** Stored records per entity: base data as ids, entries as lists of plain rows. */
    private static final Map<String, Map<Long, Map<String, Object>>> RECORDS = new LinkedHashMap<>();
    private static final int DEPTH = 3;
    private static long counter = 0L;
    private static long entryCounter = 100000000L;

    private Store() {
    }

    public static synchronized long nextId() {
        return ++counter;
    }

    /** Ids of entry rows, counted apart from records' ids so that scripts can tell records' ids in advance. */
    public static synchronized long nextEntryId() {
        return ++entryCounter;
    }

    public static void clear() {
        RECORDS.clear();
        counter = 0L;
        entryCounter = 100000000L;
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        JSONObject rowsOf = Metadata.entity(entity).getJSONObject("rowsOf");
        // For an entity with "rowsOf", this builds a new map on every call. A save or delete on
        // such an entity changes only that map and is not kept, unlike a database, which keeps
        // what is written.
        return rowsOf != null ? rowsOf(rowsOf) : RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * An entity the platform serves from another's entry rows ("rowsOf": {"entry": "entity.entry", "parent": field,
     * "name": field of the row}): a record per row under the row's id, with its parent's id, the row's field as number and name.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Object>> rowsOf(JSONObject rowsOf) {
        String[] entry = rowsOf.getString("entry").split("\\.");
        Map<Long, Map<String, Object>> records = new LinkedHashMap<>();
        for (Map.Entry<Long, Map<String, Object>> parent : table(entry[0]).entrySet()) {
            Object rows = parent.getValue().get(entry[1]);
            for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) rows) {
                Map<String, Object> record = new LinkedHashMap<>(row);
                record.put(rowsOf.getString("parent"), parent.getKey());
                record.put("number", row.get(rowsOf.getString("name")));
                record.put("name", row.get(rowsOf.getString("name")));
                records.put(toId(row.get("id")), record);
            }
        }
        return records;
    }

    public static boolean exists(String entity, Object id) {
        return id != null && table(entity).containsKey(toId(id));
    }

    /** A stored record as a whole object, base data resolved to records; null when there is none. */
    public static DynamicObject load(String entity, Object id) {
        return load(entity, id, DEPTH);
    }

    private static DynamicObject load(String entity, Object id, int depth) {
        Map<String, Object> raw = id == null ? null : table(entity).get(toId(id));
        if (raw == null) {
            return null;
        }
        DynamicObject obj = new DynamicObject(Metadata.type(entity));
        fill(obj, raw, depth);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> raw, int depth) {
        DynamicObjectType type = obj.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties().values()) {
            Object value = raw.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), obj);
                if (value != null) {
                    for (Map<String, Object> rawRow : (List<Map<String, Object>>) value) {
                        fill(rows.addNew(), rawRow, depth);
                    }
                }
                obj.set(p.getName(), rows);
            } else if (p instanceof BasedataProp) {
                obj.set(p.getName(), reference((BasedataProp) p, value, depth, obj));
            } else if (value == null && p instanceof DynamicProperty && !"id".equals(p.getName())
                && (java.util.Arrays.asList("integer", "long", "decimal", "boolean").contains(((DynamicProperty) p).getKind())
                || type instanceof kd.bos.entity.EntryType
                && java.util.Arrays.asList("text", "combo").contains(((DynamicProperty) p).getKind()))) {
                // a number or check box read from the database is never null: it reads as its default; nor is the text or
                // combo of an entry row that the code or a data line added without defaults (the platform's rows have them)
                obj.set(p.getName(), kd.bos.entity.datamodel.AbstractFormDataModel.newValue(p, obj));
            } else {
                obj.set(p.getName(), value);
            }
        }
        raw.forEach((k, v) -> {
            if (!obj.getValues().containsKey(k)) {
                obj.set(k, v);
            }
        });
    }

    /** The value of a base-data field: the record, or for a multi-select field its rows. */
    public static Object reference(BasedataProp prop, Object value, int depth, DynamicObject owner) {
        String base = prop.getBaseEntityId();
        if ("mulbasedata".equals(prop.getKind())) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(null, owner);
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    Object id = item instanceof DynamicObject ? idOf((DynamicObject) item) : item;
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", item instanceof DynamicObject && !((DynamicObject) item).getValues().containsKey("fbasedataid")
                        ? item : referenced(base, id, depth));
                    row.set("fbasedataid_id", toId(id));
                }
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return value;
        }
        return value == null || toId(value) == 0L ? null : referenced(base, value, depth);
    }

    private static DynamicObject referenced(String base, Object id, int depth) {
        if (depth <= 0 || !Metadata.hasEntity(base)) {
            DynamicObject stub = new DynamicObject(Metadata.hasEntity(base) ? Metadata.type(base) : new DynamicObjectType(base));
            stub.set("id", toId(id));
            return stub;
        }
        DynamicObject loaded = load(base, id, depth - 1);
        if (loaded == null) {
            loaded = new DynamicObject(Metadata.type(base));
            loaded.set("id", toId(id));
        }
        return loaded;
    }

    private static Object idOf(DynamicObject item) {
        Object id = item.getValues().containsKey("fbasedataid_id") ? item.get("fbasedataid_id") : item.getPkValue();
        return id;
    }

    public static long toId(Object id) {
        if (id instanceof DynamicObject) {
            return toId(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id == null ? "" : id.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /**
     * Stores a whole object, giving ids to it and its new entry rows; returns its id. A new record of a history entity
     * (one with boid) given no boid is its own first version, the current one, as the platform's save makes it.
     */
    public static long save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        long id = toId(obj.getPkValue());
        if (id == 0L) {
            id = nextId();
            obj.set("id", id);
        }
        if (!table(entity).containsKey(id) && obj.getDataEntityType().getProperty("boid") != null && obj.getLong("boid") == 0L) {
            markCurrentVersion(obj, id);
        }
        table(entity).put(id, flatten(obj));
        return id;
    }

    /** A version of a history record: boid the id of its first version, and the current one. */
    public static void markCurrentVersion(DynamicObject obj, long boid) {
        obj.set("boid", boid);
        if (obj.getDataEntityType().getProperty("iscurrentversion") != null) {
            obj.set("iscurrentversion", kd.bos.entity.datamodel.AbstractFormDataModel.convert(
                obj.getDataEntityType().getProperty("iscurrentversion"), true, obj));
        }
    }

    private static Map<String, Object> flatten(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object value = e.getValue();
            if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (toId(row.getPkValue()) == 0L) {
                        row.set("id", nextEntryId());
                    }
                    row.set("seq", seq++);
                    rows.add(flatten(row));
                }
                value = rows;
            } else if (p instanceof BasedataProp && "mulbasedata".equals(((DynamicProperty) p).getKind())) {
                List<Long> ids = new ArrayList<>();
                if (value != null) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        ids.add(toId(idOf(row)));
                    }
                }
                value = ids;
            } else if (p instanceof BasedataProp || value instanceof DynamicObject) {
                value = value == null ? null : toId(value);
            }
            raw.put(e.getKey(), value);
        }
        return raw;
    }

    public static boolean delete(String entity, Object id) {
        return table(entity).remove(toId(id)) != null;
    }

    /** Whole stored objects that meet the filters, in the given order ("id desc,number"). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (Long id : new ArrayList<>(table(entity).keySet())) {
            DynamicObject obj = load(entity, id);
            if (QFilter.testAll(obj, filters)) {
                found.add(obj);
            }
        }
        sort(found, orderBy);
        return found;
    }

    /**
     * The records of another entity that a query joins to a record: those its own base-data field of that entity refers
     * to, else those whose base-data field of the record's entity refers to it.
     */
    public static List<DynamicObject> joined(String entity, DynamicObject record) {
        List<DynamicObject> found = new ArrayList<>();
        for (IDataEntityProperty p : record.getDataEntityType().getProperties().values()) {
            if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId().equals(entity)
                && record.getDynamicObject(p.getName()) != null) {
                found.add(record.getDynamicObject(p.getName()));
            }
        }
        if (!found.isEmpty()) {
            return found;
        }
        for (IDataEntityProperty p : Metadata.type(entity).getProperties().values()) {
            if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId().equals(record.getDataEntityType().getName())) {
                return find(entity, new QFilter[] {new QFilter(p.getName(), "=", record.getPkValue())}, null);
            }
        }
        return new ArrayList<>();
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(first(a, field), first(b, field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = QFilter.pathValues(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Flat rows of the selected fields ("id, name as n, entryentity.standarditem.id"), under the names asked for;
     * a field of an entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                fields.add(new String[] {words[0], words[words.length - 1]});
            }
        }
        Object entryType = null;
        String entry = null;
        for (String[] field : fields) {
            String head = field[0].split("\\.")[0];
            IDataEntityProperty p = Metadata.type(entity).getProperty(head);
            if (p instanceof EntryProp) {
                entry = head;
                entryType = p;
            }
        }
        for (DynamicObject obj : find(entity, filters, orderBy)) {
            List<DynamicObject> rows = entry == null ? null : obj.getDynamicObjectCollection(entry);
            int count = entryType == null ? 1 : Math.max(rows.size(), 1);
            for (int i = 0; i < count; i++) {
                DynamicObject flat = result.addNew();
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        value = rows.isEmpty() ? null : rows.get(i).get(field[0].substring(entry.length() + 1));
                    } else {
                        value = obj.get(field[0]);
                    }
                    flat.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return result;
    }

    /** Every id stored for an entity, in the order stored. */
    public static List<Long> ids(String entity) {
        return new ArrayList<>(table(entity).keySet());
    }
}
