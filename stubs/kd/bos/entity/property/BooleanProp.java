// Platform stand-in: a yes/no field.
package kd.bos.entity.property;

/** A boolean field. */
public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setKind("boolean");
    }

    public BooleanProp(String name) {
        super(name, "boolean");
    }
}
