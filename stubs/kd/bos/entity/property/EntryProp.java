// Platform stand-in: an entry of an entity; its rows are of the item type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    /** A copy with a copy of the row type, for a cloned entity type. */
    @Override
    public Object clone() {
        EntryProp copy = (EntryProp) super.clone();
        try {
            copy.itemType = (EntityType) itemType.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
