package kd.swc.hcdm.business.adjapprbill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the detail entry of the adjustment approval bill (adjapprdetailentry) from its field configuration
 * (hcdm_adjfieldcfg): the entry's columns and the properties behind them. Each column is a field of the adjustment
 * person (hcdm_adjapprperson) or of its detail entry, under the same name with the prefix "dy_".
 */
public class DecAdjApprCreateGridHelper {

    /** Prefix of the detail entry's dynamic columns. */
    static final String KEY_PREFIX = "dy_";

    /** The detail entry of the bill. */
    public static final String ENTRY_KEY = "adjapprdetailentry";

    /** The detail entry of the adjustment person. */
    public static final String PERSON_ENTRY_KEY = "entryentity";

    /**
     * Field configuration entity; its entry lists the configured detail fields with their
     * captions.
     */
    private static final String ADJ_FIELD_CFG = "hcdm_adjfieldcfg";

    /**
     * Fields every detail row carries whatever the configuration shows: the keys the bill's calculations read and
     * write. Those missing from the adjustment person are left out.
     */
    private static final String[] FIXED_FIELDS = {"adjfile", "adjfilevid", "name", "number", "person", "employee",
        "depemp", "job", "salarystructure", "stdscm",
        "standarditem", "salbsed", "salbsled", "calctype", "salarystd", "coefficient", "currency", "frequency",
        "grade", "rank", "amount", "stdamount", "amountlogic", "exratevalue", "quotetype", "salargrel",
        "ismatchgraderank", "matchstrategy", "excesscontrol", "overstandardtype", "intervalmin", "intervalmax",
        "stdmiddlevalue", "salarypercent", "salaryseeprate", "amountstdrange", "amountstdrangedisplay",
        "suggestminrange", "suggestmaxrange", "suggestminamount", "suggestmaxamount", "actualrange", "actualamount",
        "presalarystd", "pregrade", "prerank", "precurrency", "presalary", "prefrequency", "presalarypercent",
        "presalaryseeprate", "preamountstdrange", "itemmin", "itemmax", "salaryadjrsn", "remark"};

    /**
     * Static helpers only; no instances.
     */
    private DecAdjApprCreateGridHelper() {
    }

    /**
     * The detail entry's key of a field: the field name with the prefix "dy_".
     */
    public static String buildKey(String key) {
        return KEY_PREFIX + key;
    }

    /**
     * The strings joined by "_", for keys made of several parts (a null part is written as "null").
     */
    public static String combineStrings(String... parts) {
        // For example, ("12", "34") gives "12_34", and a single part gives itself.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('_');
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    /**
     * The detail entry's layout for a field configuration: one column for each field of the configuration (in its
     * order) and for each fixed field, captioned by its name in the configuration, else as the adjustment
     * person's field.
     *
     * @param entityMetadata      the metadata of the adjustment approval bill
     * @param adjFieldCfgId       the field configuration
     * @param apprPersonEntityType the type of the adjustment person
     */
    public static EntryAp createEntryAp(EntityMetadata entityMetadata, Long adjFieldCfgId,
        DynamicObjectType apprPersonEntityType) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_KEY);
        // Columns follow this map's order: configured fields in configuration order, then fixed
        // fields not already configured.
        Map<String, IDataEntityProperty> properties = collectEntryProperties(adjFieldCfgId, apprPersonEntityType);
        Map<String, String> captions = queryCfgFieldCaptions(adjFieldCfgId);
        for (Map.Entry<String, IDataEntityProperty> entry : properties.entrySet()) {
            String field = entry.getKey();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(buildKey(field));
            fieldAp.setName(caption(captions, entry));
            // Every column raises the field update event when edited.
            fieldAp.setFireUpdEvt(true);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * Adds to the bill's detail entry type a property for each column of the field configuration and for each
     * fixed field, copied from the adjustment person's field of the same name, named with the prefix "dy_" and
     * captioned as its column. Properties the entry type has already are kept.
     */
    public static void registerProp(EntityType billEntryEntityType, Long adjFieldCfgId,
        DynamicObjectType apprPersonEntityType) {
        Map<String, IDataEntityProperty> properties = collectEntryProperties(adjFieldCfgId, apprPersonEntityType);
        Map<String, String> captions = queryCfgFieldCaptions(adjFieldCfgId);
        for (Map.Entry<String, IDataEntityProperty> entry : properties.entrySet()) {
            String key = buildKey(entry.getKey());
            // Keys the type already has are skipped, so calling this again on the same type adds
            // no duplicates. Only dynamic properties can be cloned here; others are skipped.
            if (billEntryEntityType.getProperty(key) != null || !(entry.getValue() instanceof DynamicProperty)) {
                continue;
            }
            // The clone is renamed, so the adjustment person's own property keeps its name and
            // caption.
            DynamicProperty property = (DynamicProperty) ((DynamicProperty) entry.getValue()).clone();
            property.setName(key);
            property.setDisplayName(caption(captions, entry));
            billEntryEntityType.addProperty(property);
        }
    }

    /**
     * A field's caption: its name in the field configuration, else the adjustment person's field's.
     */
    private static LocaleString caption(Map<String, String> captions, Map.Entry<String, IDataEntityProperty> field) {
        String caption = captions.get(field.getKey());
        return caption != null ? new LocaleString(caption) : field.getValue().getDisplayName();
    }

    /**
     * The fields of the detail rows by name (without prefix), with the adjustment person's property of each: the
     * configured fields first, then the fixed ones; fields the person does not have are left out.
     */
    static Map<String, IDataEntityProperty> collectEntryProperties(Long adjFieldCfgId,
        DynamicObjectType apprPersonEntityType) {
        // A fixed field that is also configured keeps its configured position and is not added
        // twice.
        List<String> fields = new ArrayList<>(queryCfgFieldCaptions(adjFieldCfgId).keySet());
        for (String fixedField : FIXED_FIELDS) {
            if (!fields.contains(fixedField)) {
                fields.add(fixedField);
            }
        }
        EntityType personEntryType = getPersonEntryType(apprPersonEntityType);
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>(fields.size());
        for (String field : fields) {
            // The entry's field wins over the person's field of the same name. toBillRow and
            // toPersonRow use the same precedence.
            IDataEntityProperty property = personEntryType == null ? null : personEntryType.getProperty(field);
            if (property == null && apprPersonEntityType != null) {
                property = apprPersonEntityType.getProperty(field);
            }
            // "id" is never a column, because a detail row's "id" holds the person's id.
            if (property != null && !"id".equals(field)) {
                properties.put(field, property);
            }
        }
        return properties;
    }

    /**
     * The type of the adjustment person's detail entry, or null when the person type has none.
     */
    static EntityType getPersonEntryType(DynamicObjectType apprPersonEntityType) {
        // Only a main entity type exposes its entries. Otherwise the result is null and only the
        // person's own fields are used.
        if (apprPersonEntityType instanceof MainEntityType) {
            return ((MainEntityType) apprPersonEntityType).getAllEntities().get(PERSON_ENTRY_KEY);
        }
        return null;
    }

    /**
     * The field numbers of a field configuration in their order, with their names.
     */
    private static Map<String, String> queryCfgFieldCaptions(Long adjFieldCfgId) {
        Map<String, String> captions = new LinkedHashMap<>(16);
        // No configuration gives no configured fields, so only the fixed fields remain.
        if (adjFieldCfgId == null || adjFieldCfgId == 0L) {
            return captions;
        }
        DynamicObject[] cfgs = BusinessDataServiceHelper.load(ADJ_FIELD_CFG,
            "id,entryentity.adjdetailfield,entryentity.seq", new QFilter[] {new QFilter("id", "=", adjFieldCfgId)});
        if (cfgs.length == 0) {
            return captions;
        }
        // The configuration's entry has the same key, "entryentity", as the person's entry.
        DynamicObjectCollection cfgEntries = cfgs[0].getDynamicObjectCollection(PERSON_ENTRY_KEY);
        for (DynamicObject cfgEntry : cfgEntries) {
            String fieldNumber = cfgEntry.getString("adjdetailfield.fieldnumber");
            // Entries without a field number are skipped. A repeated number keeps its first
            // position but takes the later caption.
            if (fieldNumber != null && !fieldNumber.isEmpty()) {
                captions.put(fieldNumber, cfgEntry.getString("adjdetailfield.name"));
            }
        }
        return captions;
    }
}
