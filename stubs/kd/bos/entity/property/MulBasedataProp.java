// Platform stand-in: a multi-select base-data field; each row of its value holds fbasedataid (the record) and fbasedataid_id.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp() {
        this(null, null);
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }

    /** The type of the value's rows: fbasedataid (the record) and fbasedataid_id. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        DynamicObjectType rowType = new DynamicObjectType(getName());
        rowType.addProperty(new DynamicProperty("id", "long"));
        rowType.addProperty((DynamicProperty) getRefBaseProp());
        rowType.addProperty(new DynamicProperty("fbasedataid_id", "long"));
        return rowType;
    }

    /** The base-data property of a row, fbasedataid. */
    public IDataEntityProperty getRefBaseProp() {
        return new BasedataProp("fbasedataid", "basedata", getBaseEntityId());
    }

    /** The ids of the records a value of this field holds. */
    public List<Object> getRefBasedataPkValues(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object id = row.get("fbasedataid_id");
                if (id == null && row.get("fbasedataid") instanceof DynamicObject) {
                    id = ((DynamicObject) row.get("fbasedataid")).getPkValue();
                }
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
