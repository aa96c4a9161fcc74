// Platform stand-in: the data model of an open form: one data object, its entries and the change events.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    /** Sets a field's value on a given data object (the header or an entry row) of the model. */
    void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value);

    void setItemValueByID(String name, Object id);

    void setItemValueByID(String name, Object id, int row);

    void setItemValueByNumber(String name, String number);

    void setItemValueByNumber(String name, String number, int row);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void createNewData();

    void load(Object pkId);

    Object getPKValue();

    <T> T getService(Class<T> serviceClass);

    Object getContextVariable(String key);

    void putContextVariable(String key, Object value);

    void updateCache();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Puts rows (one page of an entry, built by a plugin) into the model as the entry's rows. */
    void updateEntryCache(DynamicObjectCollection rows);

    /** The stored records of a type by id. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids);
}
