// Platform stand-in: a base-data field; its value is the referenced record.
package kd.bos.entity.property;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private String displayProp = "name";
    private String editSearchProp = "number";

    public BasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity. */
    public IDataEntityType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Metadata.hasEntity(baseEntityId) ? Metadata.type(baseEntityId) : new BasedataEntityType(baseEntityId);
    }

    /** The property of the referenced record that the field shows. */
    public IDataEntityProperty getDispProp() {
        IDataEntityProperty prop = getDynamicComplexPropertyType().getProperty(displayProp);
        return prop == null ? new DynamicProperty(displayProp, "text") : prop;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    /** The property a typed text is matched on. */
    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /** The text the field shows for a referenced record. */
    public String getDisplayValue(DynamicObject record) {
        return record == null ? "" : record.getString(displayProp);
    }
}
