// Platform stand-in: a field of an entity, with its default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A plain field (text, number, date, yes/no, combo). */
public class FieldProp extends DynamicProperty {
    private Object defaultValue;

    public FieldProp() {
    }

    public FieldProp(String name, String kind) {
        super(name, kind);
    }

    public Object getDefValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
