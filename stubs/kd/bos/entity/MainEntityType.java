// Platform stand-in: the main entity type of a form, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The entity itself (under its name) and its entries' row types (under the entries' names). */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The fields of the entity and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : allEntities.values()) {
            fields.putAll(entity.getFields());
        }
        return fields;
    }

    /** A property of the entity or of one of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : allEntities.values()) {
            IDataEntityProperty prop = entity.getProperty(name);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The field that holds the main organisation: "org" when the entity has it, else none. */
    public String getMainOrg() {
        return getProperty("org") != null ? "org" : null;
    }

    /** A copy whose properties and entries are copies too. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.allEntities = new LinkedHashMap<>();
        copy.allEntities.put(copy.getName(), copy);
        addEntries(copy.allEntities, copy);
        return copy;
    }

    /** The entries of a type and, under each, its sub-entries. */
    private static void addEntries(Map<String, EntityType> entities, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entities.put(p.getName(), ((EntryProp) p).getDynamicCollectionItemPropertyType());
                addEntries(entities, ((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
    }
}
