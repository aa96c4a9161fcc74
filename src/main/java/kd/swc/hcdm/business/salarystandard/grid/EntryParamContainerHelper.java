package kd.swc.hcdm.business.salarystandard.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;

/**
 * Describes the fields that salary standard pages generate at run time.
 */
public final class EntryParamContainerHelper {

    /**
     * Prefix of the query fields of the contrast query panel.
     */
    public static final String QUERY_PANEL_PREFIX = "dqpdf";

    private static final String FIELD_TYPE_MULBASEDATA = "mulbasedatafield";

    private static final String ENTRY_KEY = "entryentity";

    private EntryParamContainerHelper() {
    }

    /**
     * One multi-select base data field per contrast property, to filter the contrast data by its
     * values: keyed "prefix_configId" ("dqpdf_1050" with the default prefix), captioned with the
     * property's name and referring to its base data entity. Properties without a config are skipped.
     *
     * @param prefix the key prefix; null for "dqpdf"
     */
    public static List<EntryParamContainer> createMulBaseParamForQueryPanel(String prefix,
        List<ContrastPropEntity> props) {
        // Null props give an empty list, not null.
        List<EntryParamContainer> containers = new ArrayList<>(props == null ? 0 : props.size());
        if (props == null) {
            return containers;
        }
        String keyPrefix = prefix == null ? QUERY_PANEL_PREFIX : prefix;
        for (ContrastPropEntity prop : props) {
            ContrastPropConfigEntity config = prop.getPropConfigEntity();
            if (config == null) {
                continue;
            }
            EntryParamContainer container = new EntryParamContainer();
            container.setFieldIdGenerationParam(
                new DynamicCommonFieldIdGenerationParam(keyPrefix, String.valueOf(prop.getPropConfigId())));
            container.setFieldType(FIELD_TYPE_MULBASEDATA);
            container.setCaption(new LocaleString(config.getName()));
            container.setBaseEntityId(config.getObjectTypeIId());
            containers.add(container);
        }
        return containers;
    }

    /**
     * A new description of a generated field.
     */
    public static EntryParamContainer createParam(String prefix, String name, String fieldType, String caption,
        int scale) {
        EntryParamContainer container = new EntryParamContainer();
        container.setFieldIdGenerationParam(new DynamicCommonFieldIdGenerationParam(prefix, name));
        container.setFieldType(fieldType);
        container.setCaption(new LocaleString(caption));
        container.setScale(scale);
        return container;
    }

    /**
     * The entry grid "entryentity" with one read-only column per described field, in order.
     */
    public static EntryAp createEntryAp(List<EntryParamContainer> containers) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_KEY);
        for (EntryParamContainer container : containers) {
            // One generated key names both the column and its field, which ties them together, so
            // keys must be unique within the entry.
            String key = container.getFieldIdGenerationParam().generateKey();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(key);
            fieldAp.setName(container.getCaption());
            // The column is locked in the new, edit and view states, so it is read-only in all of
            // them.
            fieldAp.setLock("new,edit,view");
            TextField field = new TextField();
            field.setKey(key);
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }
}
