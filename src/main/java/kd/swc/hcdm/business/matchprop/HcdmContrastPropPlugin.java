package kd.swc.hcdm.business.matchprop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEvent;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;

/**
 * The product's own implementation of the contrast property extension point, called before the
 * extensions: only enabled base data can be chosen, imported or offered in templates as a contrast
 * property value, for base data that can be disabled.
 */
public class HcdmContrastPropPlugin implements IHcdmContrastPropExtPlugin {

    private static final String FIELD_ENABLE = "enable";

    @Override
    public void onGetCustomerQFilter(OnGetCustomerQFilterEvent event) {
        List<ContrastPropConfigEntity> propCfgList = event.getPropCfgList();
        // A null list leaves the event untouched.
        if (propCfgList == null) {
            return;
        }
        // Filters are appended to the event's per-config lists, so filters already placed there by
        // others are kept.
        Map<Long, List<QFilter>> customerQFilter = event.getCustomerQFilter();
        for (ContrastPropConfigEntity propCfg : propCfgList) {
            // Configs without an id, or whose entity has no enable field, are skipped, because a
            // filter on a field the entity lacks could not be applied.
            if (propCfg == null || propCfg.getId() == null || !hasEnableField(propCfg.getObjectTypeIId())) {
                continue;
            }
            // Each call appends. A config id that appears twice gets the same filter twice.
            customerQFilter.computeIfAbsent(propCfg.getId(), key -> new ArrayList<>(2))
                .add(new QFilter(FIELD_ENABLE, "=", "1"));
        }
    }

    private boolean hasEnableField(String entityNumber) {
        // A null or empty entity number counts as having no enable field.
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }
        try {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            return entityType != null && entityType.getProperties().containsKey(FIELD_ENABLE);
        } catch (RuntimeException e) {
            // an entity without metadata cannot be filtered on its fields
            return false;
        }
    }
}
