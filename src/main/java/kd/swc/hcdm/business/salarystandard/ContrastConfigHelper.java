package kd.swc.hcdm.business.salarystandard;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Reads the contrast property configs (hcdm_contrastpropconf): the kinds of base data that contrast
 * rows of salary standards are keyed on.
 */
public final class ContrastConfigHelper {

    private static final String ENTITY_CONTRAST_PROP_CONF = "hcdm_contrastpropconf";

    private static final String SELECT_FIELDS = "id,name,entityobject.number,queryfields";

    private ContrastConfigHelper() {
    }

    /**
     * Every contrast property config by its id, in id order.
     */
    public static Map<Long, ContrastPropConfigEntity> getAllContrastConfigMap() {
        DynamicObject[] configs = new SWCDataServiceHelper(ENTITY_CONTRAST_PROP_CONF)
            .query(SELECT_FIELDS, new QFilter[0], "id");
        Map<Long, ContrastPropConfigEntity> result = new LinkedHashMap<>(configs.length);
        for (DynamicObject config : configs) {
            ContrastPropConfigEntity entity = new ContrastPropConfigEntity();
            entity.setId(config.getLong("id"));
            entity.setName(config.getString("name"));
            // This entity number is the entity that queryValueNames later reads value names from.
            entity.setObjectTypeIId(config.getString("entityobject.number"));
            entity.setQueryFields(config.getString("queryfields"));
            result.put(entity.getId(), entity);
        }
        return result;
    }

    /**
     * The names of values of a contrast property: base data id to name, for the ids found in the
     * config's entity.
     */
    public static Map<Long, String> queryValueNames(ContrastPropConfigEntity config, Collection<Long> ids) {
        // The map exists before the checks, so callers always get a map: it is empty when the
        // config has no entity or no ids are given.
        Map<Long, String> names = new HashMap<>(ids == null ? 0 : ids.size());
        if (config == null || config.getObjectTypeIId() == null || ids == null || ids.isEmpty()) {
            return names;
        }
        // Ids not found in the entity get no entry, so callers must handle a missing name.
        for (DynamicObject record : QueryServiceHelper.query(config.getObjectTypeIId(), "id,name",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            names.put(record.getLong("id"), record.getString("name"));
        }
        return names;
    }
}
