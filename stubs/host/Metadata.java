// Runner: reads the form and entity metadata (src/main/resources/metadata/*.json) that the host platform would hold.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BasedataPropFieldProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {
    private static final Map<String, JSONObject> ENTITIES = new HashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final JSONObject EXTENSIONS = new JSONObject();

    static {
        try {
            URL dir = Metadata.class.getClassLoader().getResource("metadata");
            File[] files = dir == null ? new File[0] : new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
            Arrays.sort(files);
            for (File file : files) {
                try (InputStream in = file.toURI().toURL().openStream()) {
                    byte[] bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        read += in.read(bytes, read, bytes.length - read);
                    }
                    JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
                    putAll(ENTITIES, json.getJSONObject("entities"));
                    putAll(FORMS, json.getJSONObject("forms"));
                    if (json.getJSONObject("extensions") != null) {
                        merge(EXTENSIONS, json.getJSONObject("extensions"));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private Metadata() {
    }

    /** Adds the files' entities and forms; one named in several files gets the keys of all, objects merged and lists joined. */
    private static void putAll(Map<String, JSONObject> target, JSONObject source) {
        if (source != null) {
            source.forEach((k, v) -> target.merge(k, (JSONObject) v, Metadata::merge));
        }
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else if (old instanceof com.alibaba.fastjson.JSONArray && e.getValue() instanceof com.alibaba.fastjson.JSONArray) {
                for (Object item : (com.alibaba.fastjson.JSONArray) e.getValue()) {
                    if (!((com.alibaba.fastjson.JSONArray) old).contains(item)) {
                        ((com.alibaba.fastjson.JSONArray) old).add(item);
                    }
                }
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
        return into;
    }

    /** The form's metadata: kind, entity, plugins, list, controls; a form nobody describes is a plain form. */
    public static JSONObject form(String formId) {
        JSONObject form = FORMS.get(formId);
        return form == null ? new JSONObject() : form;
    }

    public static boolean hasEntity(String entity) {
        return ENTITIES.containsKey(entity);
    }

    /** The classes of the extensions installed for an extension point ("extensions": point to class names). */
    public static List<String> extensions(String extPoint) {
        return EXTENSIONS.getJSONArray(extPoint) == null ? new ArrayList<>() : EXTENSIONS.getJSONArray(extPoint).toJavaList(String.class);
    }

    /** The entity's own keys (fields, entries, rowsOf …); empty when nobody describes it. */
    public static JSONObject entity(String entity) {
        JSONObject json = ENTITIES.get(entity);
        return json == null ? new JSONObject() : json;
    }

    public static List<String> plugins(JSONObject section) {
        return section.getJSONArray("plugins") == null ? new ArrayList<>() : section.getJSONArray("plugins").toJavaList(String.class);
    }

    /** The entity's type, with id, number and name, the declared fields and its entries. */
    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            JSONObject json = ENTITIES.get(name);
            if (json == null) {
                throw new IllegalArgumentException("no metadata for entity " + name);
            }
            MainEntityType type = "base".equals(form(name).getString("kind")) ? new BasedataEntityType(name) : new MainEntityType(name);
            type.addProperty(new FieldProp("id", "long"));
            type.addProperty(new TextProp("number"));
            type.addProperty(new TextProp("name"));
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String entryName : entries.keySet()) {
                    EntityType entryType = new EntryType(entryName);
                    entryType.addProperty(new FieldProp("id", "long"));
                    entryType.addProperty(new FieldProp("seq", "integer"));
                    addFields(entryType, entries.getJSONObject(entryName).getJSONObject("fields"));
                    type.getAllEntities().put(entryName, entryType);
                }
                for (String entryName : entries.keySet()) {
                    // a sub-entry ("parent": entry) hangs under each row of its parent entry, an entry under the header
                    String parent = entries.getJSONObject(entryName).getString("parent");
                    EntityType owner = parent == null ? type : type.getAllEntities().get(parent);
                    owner.addProperty(new EntryProp(entryName, type.getAllEntities().get(entryName)));
                }
            }
            return type;
        });
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String kind = String.valueOf(field.getValue());
            if (kind.startsWith("basedata:")) {
                type.addProperty(new BasedataProp(field.getKey(), "basedata", kind.substring(9)));
            } else if (kind.startsWith("mulbasedata:")) {
                type.addProperty(new MulBasedataProp(field.getKey(), kind.substring(12)));
            } else if (kind.startsWith("basedataprop:")) {
                // "basedataprop:<field>.<property>": that property of the base data chosen in the field, shown beside it
                String[] ref = kind.substring(13).split("\\.", 2);
                type.addProperty(new BasedataPropFieldProp(field.getKey(), ref[0], ref[1]));
            } else {
                // "kind=value": a field with a default value, which a new record starts with
                String[] parts = kind.split("=", 2);
                DynamicProperty prop = typedProperty(field.getKey(), parts[0].replaceAll("\\(.*", ""));
                if (prop instanceof ComboProp && parts[0].contains("(")) {
                    // "combo(value:name|value:name)": the options of a combo field
                    for (String option : parts[0].substring(parts[0].indexOf('(') + 1, parts[0].lastIndexOf(')')).split("\\|")) {
                        String[] item = option.split(":", 2);
                        ((ComboProp) prop).getComboItems().add(new kd.bos.entity.ValueMapItem(null, item[0],
                            new kd.bos.dataentity.entity.LocaleString(item.length > 1 ? item[1] : item[0])));
                    }
                }
                if (parts.length > 1 && prop instanceof FieldProp) {
                    ((FieldProp) prop).setDefaultValue(parts[1]);
                }
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty typedProperty(String name, String kind) {
        switch (kind) {
            case "text":
                return new TextProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "date":
                return new DateProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "combo":
                return new ComboProp(name);
            default:
                return new FieldProp(name, kind);
        }
    }

    /** The entity a table of the code's SQL belongs to: [entity, entry or null]. */
    public static String[] table(String table) {
        for (Map.Entry<String, JSONObject> entity : ENTITIES.entrySet()) {
            if (table.equalsIgnoreCase(entity.getValue().getString("table"))) {
                return new String[] {entity.getKey(), null};
            }
            // the table of a multi-select base-data field ("tables": table to field): one row per value, FBASEDATAID
            JSONObject tables = entity.getValue().getJSONObject("tables");
            if (tables != null) {
                for (String name : tables.keySet()) {
                    if (table.equalsIgnoreCase(name)) {
                        return new String[] {entity.getKey(), tables.getString(name)};
                    }
                }
            }
            JSONObject entries = entity.getValue().getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    if (table.equalsIgnoreCase(entries.getJSONObject(entry).getString("table"))) {
                        return new String[] {entity.getKey(), entry};
                    }
                }
            }
        }
        throw new IllegalArgumentException("no entity for table " + table);
    }

    /** The column map of an entity or entry table: column name to property name. */
    public static JSONObject columns(String entity, String entry) {
        JSONObject json = ENTITIES.get(entity);
        if (entry != null) {
            json = json.getJSONObject("entries") == null ? null : json.getJSONObject("entries").getJSONObject(entry);
        }
        if (json == null) {
            return new JSONObject();
        }
        JSONObject columns = json.getJSONObject("columns");
        return columns == null ? new JSONObject() : columns;
    }
}
