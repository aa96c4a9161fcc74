// Platform stand-in: loads the records that objects refer to by id.
package kd.bos.data;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/** Fills each base-data field from its id (held under the field or under "field_id") with the stored record. */
public class BusinessDataReader {
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object item : objects) {
            DynamicObject obj = (DynamicObject) item;
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp && !"mulbasedata".equals(((BasedataProp) p).getKind())) {
                    Object value = obj.getValues().get(p.getName());
                    if (!(value instanceof DynamicObject)) {
                        Object id = value != null ? value : obj.getValues().get(p.getName() + "_id");
                        obj.set(p.getName(), id == null ? null : Store.reference((BasedataProp) p, id, 3, obj));
                    }
                }
            }
        }
    }
}
