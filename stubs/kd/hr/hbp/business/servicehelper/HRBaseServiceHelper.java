// Outside module stand-in: reads records of one entity and makes new ones, through the platform's service helpers.
package kd.hr.hbp.business.servicehelper;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads whole records of one entity and makes new empty ones, through the platform's service helpers.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** The first record that meets the filters, whole; null when none does. */
    public DynamicObject queryOne(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, "", filters);
    }

    /** A new, unsaved object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Metadata.type(entityName));
    }
}
