// Platform stand-in: stores whole objects in the store.
package kd.bos.data;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Saves the objects (ids are given to new ones) and returns them. */
public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] objects) {
        for (Object obj : objects) {
            Store.save((DynamicObject) obj);
        }
        return objects;
    }
}
