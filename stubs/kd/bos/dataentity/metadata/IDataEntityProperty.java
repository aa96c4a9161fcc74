// Platform stand-in: a property (field, base data or entry) of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    @Override
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    /** The property's value in a data object. */
    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);
}
