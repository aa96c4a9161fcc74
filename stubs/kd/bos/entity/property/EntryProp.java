// Platform stand-in: an entry of an entity; its rows are of the item type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
