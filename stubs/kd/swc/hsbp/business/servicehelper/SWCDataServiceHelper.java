// Outside module stand-in: reads and writes records of one entity: whole records, flat rows, new objects, saves, deletes.
package kd.swc.hsbp.business.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads and writes records of one entity through the platform's service helpers and the store: whole records
 * (query, load), flat rows of the fields asked for (queryOriginal*), new empty objects, saves and deletes.
 */
public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The record of an id, whole; null when there is none. */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The whole records of the ids. */
    public DynamicObject[] query(Object[] pks) {
        return BusinessDataServiceHelper.load(entityName, "", new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** The whole record of an id; null when there is none. */
    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The whole records that meet the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "", filters);
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectProperties, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectProperties, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    /** The flat row of the fields asked for, of the record of an id; null when there is none. */
    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return QueryServiceHelper.queryOne(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** A new, unsaved object of the entity, its entries empty. */
    public DynamicObject generateEmptyDynamicObject() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                obj.set(property.getName(),
                    new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType(), obj));
            }
        }
        return obj;
    }

    /** A new row of an entry of the entity. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        EntityType entryType = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryKey);
        return new DynamicObject(entryType);
    }

    /** Stores the objects, giving ids to new ones; returns them. */
    public DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    public DynamicObject saveOne(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    /** Deletes the records of the ids; returns how many there were. */
    public int delete(Object[] ids) {
        int deleted = 0;
        for (Object id : ids) {
            if (Store.delete(entityName, id)) {
                deleted++;
            }
        }
        return deleted;
    }
}
