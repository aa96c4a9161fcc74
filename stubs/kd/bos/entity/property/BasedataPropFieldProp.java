// Platform stand-in: a base-data property field; its value is a property of the base data chosen in another field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** Shows beside a base-data field one property (the number, say) of the record chosen there; nothing stores it. */
public class BasedataPropFieldProp extends FieldProp {
    private final String refBaseProp;
    private final String refDisplayProp;

    public BasedataPropFieldProp(String name, String refBaseProp, String refDisplayProp) {
        super(name, "basedataprop");
        this.refBaseProp = refBaseProp;
        this.refDisplayProp = refDisplayProp;
    }

    /** The property of the base data the field refBaseProp holds (null while it holds none). */
    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(refBaseProp + "." + refDisplayProp);
    }
}
