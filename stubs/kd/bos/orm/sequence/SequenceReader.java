// Platform stand-in: gives new records their primary keys from the store's counter.
package kd.bos.orm.sequence;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;

/** Sets an id on each object that has none. */
public class SequenceReader {
    private final DBRoute route;

    public SequenceReader(DBRoute route) {
        this.route = route;
    }

    public void autoSetPrimaryKey(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject obj : objects) {
            if (Store.toId(obj.getPkValue()) == 0L) {
                obj.set("id", Store.nextId());
            }
        }
    }
}
