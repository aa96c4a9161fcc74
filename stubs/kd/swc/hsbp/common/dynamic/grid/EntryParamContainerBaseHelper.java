// Outside module stand-in: adds the properties of fields generated at run time to an entity type.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Adds to an entity (or entry) type the property of each field generated at run time, of the kind its description
 * names, under its generated key.
 */
public class EntryParamContainerBaseHelper {
    public static void registProp(List<EntryParamContainer> containers, EntityType entityType) {
        if (containers == null || entityType == null) {
            return;
        }
        for (EntryParamContainer container : containers) {
            DynamicProperty property = newProperty(container);
            if (container.getCaption() != null) {
                property.setDisplayName(container.getCaption());
            }
            entityType.addProperty(property);
        }
    }

    private static DynamicProperty newProperty(EntryParamContainer container) {
        String key = container.getFieldIdGenerationParam().generateKey();
        String type = container.getFieldType() == null ? "textfield" : container.getFieldType();
        switch (type) {
            case "decimalfield":
            case "amountfield":
                DecimalProp decimal = new DecimalProp(key);
                decimal.setScale(container.getScale());
                return decimal;
            case "basedatafield":
                return new BasedataProp(key, "basedata", container.getBaseEntityId());
            case "mulbasedatafield":
                return new MulBasedataProp(key, container.getBaseEntityId());
            case "datefield":
                return new FieldProp(key, "date");
            default:
                return new TextProp(key);
        }
    }
}
