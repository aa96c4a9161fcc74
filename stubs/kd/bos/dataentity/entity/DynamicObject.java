// Platform stand-in: a data record, its values by property name; entries are collections, base data the referenced record.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    /**
     * A new record of an entity starts with a new record's values: its fields' defaults, entries empty (see newValue);
     * an entry row gets them from the model's new row.
     */
    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        if (dataEntityType instanceof kd.bos.entity.MainEntityType) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : dataEntityType.getProperties().values()) {
                values.put(p.getName(), kd.bos.entity.datamodel.AbstractFormDataModel.newValue(p, this));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || dataEntityType.getProperty(name) != null;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A dotted name walks through base data (and, on an entry, its first row). */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            Object value = values.get(name);
            if (value == null) {
                kd.bos.dataentity.metadata.IDataEntityProperty prop = dataEntityType.getProperty(name);
                if (prop instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                    && "entry".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) prop).getKind())) {
                    value = new DynamicObjectCollection(prop instanceof kd.bos.entity.property.EntryProp
                        ? ((kd.bos.entity.property.EntryProp) prop).getDynamicCollectionItemPropertyType() : null, this);
                    values.put(name, value);
                } else if (prop == null && name.endsWith("_id") && dataEntityType.getProperty(name.substring(0, name.length() - 3))
                    instanceof kd.bos.entity.property.BasedataProp) {
                    // "<field>_id": the id of the base data the field refers to.
                    Object ref = values.get(name.substring(0, name.length() - 3));
                    value = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                } else if (prop instanceof kd.bos.entity.property.BasedataPropFieldProp) {
                    // a base-data property field: the property of the base data chosen in its field
                    value = prop.getValue(this);
                }
            }
            return value;
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Collection && !((Collection<?>) head).isEmpty()) {
            Object first = ((Collection<?>) head).iterator().next();
            return first instanceof DynamicObject ? ((DynamicObject) first).get(rest) : null;
        }
        if ("id".equals(rest) && head instanceof Long) {
            return head;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Integer.parseInt(((String) value).trim());
        }
        return 0;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || (value instanceof String && !((String) value).isEmpty())) {
            return new BigDecimal(value.toString());
        }
        // a value set to null reads null; one never set has the field's default, 0
        return value == null && values.containsKey(name) ? null : BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    /** A multi-language text value; a plain text value is taken as the current language's text. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObject getDynamicObject(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
