// Platform stand-in: the type of a DynamicObject, its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** Adds a field property (used for fields that plugins add at run time). */
    public void registerSimpleProperty(DynamicProperty property) {
        addProperty(property);
    }

    /** A new empty object of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * Every type gives the same route key here; the platform takes each entity's route from its
     * metadata.
     */
    public String getDBRouteKey() {
        return "hcdm";
    }

    /** A copy with copies of the properties, so that properties registered on it leave this type unchanged. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            copy.addProperty(copyOf((DynamicProperty) p));
        }
        return copy;
    }

    /** The copy of one property in a cloned type; entries override it to copy their row type too. */
    protected DynamicProperty copyOf(DynamicProperty property) {
        return (DynamicProperty) property.clone();
    }
}
