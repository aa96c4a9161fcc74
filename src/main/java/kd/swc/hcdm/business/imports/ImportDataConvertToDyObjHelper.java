/*
 * Turns the JSON values of imported rows into data objects of the main entity, one per row, each
 * kept on its row under the entity name. Before any row is built, loadBaseData gathers every
 * base-data value of all rows and queries each base entity once per lookup property, so building a
 * row only reads from that cache. Each base-data value is matched by the property getImportProp
 * picks; a miss goes through the injected logger and leaves the field unset. Entry and
 * multi-select base-data fields are not filled here.
 */
package kd.swc.hcdm.business.imports;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Builds the data objects of imported rows from their JSON values: plain fields are typed by their property, and
 * base-data fields are looked up in their entity by the property the row was imported by ("importprop": id, number
 * or name). A base-data value that matches no record is logged on its row.
 */
public class ImportDataConvertToDyObjHelper {

    private static final String IMPORT_PROP = "importprop";

    /**
     * Every no-match message goes through this logger, so the implementation passed in decides
     * where a row's errors land.
     */
    private final IImportDataLogger importDataLogger;

    public ImportDataConvertToDyObjHelper(IImportDataLogger importDataLogger) {
        this.importDataLogger = importDataLogger;
    }

    /**
     * Builds one object of the main entity for each row, holding the row's values only, and keeps it on the row under
     * the entity name.
     */
    public void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rows, ImportLogger logger) {
        String entityId = mainEntityType.getName();
        // Built before the loop because setBaseData only reads this cache: a value missing from it
        // counts as no match and is never queried on its own.
        Map<String, Map<String, DynamicObject>> baseDataCache = loadBaseData(mainEntityType, rows);
        for (ImportRowEntity row : rows) {
            JSONObject data = row.getData();
            DynamicObject dataEntity = new DynamicObject(mainEntityType);
            // the row holds what the import gave, not a new record's defaults: an update copies only those values
            // onto the stored record, and ImportDataOperation gives a new record its defaults
            dataEntity.getValues().clear();
            // Put on the row before the null check, so every row, even one without data, carries
            // an object that later steps find under the entity name.
            row.putEntityDyobj(entityId, dataEntity);
            if (data == null) {
                continue;
            }
            for (String key : new ArrayList<>(data.keySet())) {
                IDataEntityProperty prop = mainEntityType.getProperty(key);
                // Keys that are no property of the entity are ignored, as are entries and
                // multi-select base data, which this builder does not handle.
                if (prop == null || prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                    continue;
                }
                // Typed reads convert the JSON value to the property's type; any other value is
                // stored as it is, except a nested object, which is stored as its JSON text, e.g.
                // {"a":1} becomes the string "{\"a\":1}".
                if (prop instanceof BasedataProp) {
                    setBaseData(row, dataEntity, (BasedataProp) prop, data, baseDataCache, logger);
                } else if (prop instanceof DateProp) {
                    dataEntity.set(key, data.getDate(key));
                } else if (prop instanceof DecimalProp) {
                    dataEntity.set(key, data.getBigDecimal(key));
                } else if (prop instanceof BooleanProp) {
                    dataEntity.set(key, data.getBoolean(key));
                } else {
                    Object value = data.get(key);
                    dataEntity.set(key, value instanceof JSONObject ? ((JSONObject) value).toJSONString() : value);
                }
            }
        }
    }

    /**
     * The message for a base-data value that matches no record: names the field and what it was looked up by.
     */
    public static String getBasedNoMatchMsg(DynamicProperty prop, String importPropKey) {
        String fieldName = prop.getName();
        LocaleString displayName = prop.getDisplayName();
        // The localized display name is preferred; with none, the message shows the property key.
        if (displayName != null && SWCStringUtils.isNotEmpty(displayName.getLocaleValue())) {
            fieldName = displayName.getLocaleValue();
        }
        String byName;
        if ("id".equals(importPropKey)) {
            byName = "ID";
        } else if ("name".equals(importPropKey)) {
            byName = ResManager.loadKDString("名称", "ImportDataConvertToDyObjHelper_1", "swc-hcdm-business");
        } else {
            byName = ResManager.loadKDString("编码", "ImportDataConvertToDyObjHelper_2", "swc-hcdm-business");
        }
        return String.format(ResManager.loadKDString("“%1$s”按%2$s匹配不存在或者不符合字段筛选条件，请调整。",
            "ImportDataConvertToDyObjHelper_0", "swc-hcdm-business"), fieldName, byName);
    }

    private void setBaseData(ImportRowEntity row, DynamicObject dataEntity, BasedataProp prop, JSONObject data,
        Map<String, Map<String, DynamicObject>> baseDataCache, ImportLogger logger) {
        JSONObject value = data.getJSONObject(prop.getName());
        if (value == null) {
            return;
        }
        // Picks the same property loadBaseData picked for this value, so the cache key built below
        // matches the one it filled.
        String importProp = getImportProp(value);
        String lookupValue = value.getString(importProp);
        if (SWCStringUtils.isEmpty(lookupValue)) {
            return;
        }
        Map<String, DynamicObject> records = baseDataCache.get(cacheKey(prop.getBaseEntityId(), importProp));
        // Trimmed like the values loadBaseData queried, so " 1001 " finds the record cached under
        // "1001".
        DynamicObject record = records == null ? null : records.get(lookupValue.trim());
        // Both a missing map (e.g. every value of that key was an invalid id) and a missing record
        // log the message; the field then stays unset.
        if (record == null) {
            importDataLogger.logger(dataEntity, row.getRowIndex(), getBasedNoMatchMsg(prop, importProp), logger);
        } else {
            dataEntity.set(prop.getName(), record);
        }
    }

    /**
     * Reads, per base entity and lookup property, the records every row refers to, in one query each.
     */
    private Map<String, Map<String, DynamicObject>> loadBaseData(MainEntityType mainEntityType,
        List<ImportRowEntity> rows) {
        Map<String, Set<String>> valuesByKey = new HashMap<>(16);
        for (ImportRowEntity row : rows) {
            JSONObject data = row.getData();
            if (data == null) {
                continue;
            }
            for (String key : data.keySet()) {
                IDataEntityProperty prop = mainEntityType.getProperty(key);
                // Excludes multi-select base data as assembleImportData does, so both passes
                // handle the same keys.
                if (!(prop instanceof BasedataProp) || prop instanceof MulBasedataProp) {
                    continue;
                }
                Object raw = data.get(key);
                if (!(raw instanceof JSONObject)) {
                    continue;
                }
                JSONObject value = (JSONObject) raw;
                String importProp = getImportProp(value);
                String lookupValue = value.getString(importProp);
                if (SWCStringUtils.isNotEmpty(lookupValue)) {
                    // The set drops duplicates: three rows naming the same number add one value to
                    // one query.
                    valuesByKey.computeIfAbsent(cacheKey(((BasedataProp) prop).getBaseEntityId(), importProp),
                        k -> new HashSet<>(16)).add(lookupValue.trim());
                }
            }
        }
        Map<String, Map<String, DynamicObject>> cache = new HashMap<>(valuesByKey.size());
        for (Map.Entry<String, Set<String>> entry : valuesByKey.entrySet()) {
            // The key is split back on "|", so an entity id or property name must not contain that
            // character.
            String[] parts = entry.getKey().split("\\|");
            String baseEntityId = parts[0];
            String importProp = parts[1];
            List<Object> values = new ArrayList<>(entry.getValue().size());
            for (String value : entry.getValue()) {
                try {
                    // An id lookup needs Long values for the "in" filter; a text such as "abc" is
                    // dropped here.
                    values.add("id".equals(importProp) ? Long.valueOf(value) : value);
                } catch (NumberFormatException e) {
                    // not a valid id: matches no record, so its row logs the no-match message
                }
            }
            // No query when nothing valid is left; the key then has no cache entry.
            if (values.isEmpty()) {
                continue;
            }
            // Loads only id, number and name of each matching record.
            DynamicObject[] records = BusinessDataServiceHelper.load(baseEntityId, "id,number,name",
                new QFilter[] {new QFilter(importProp, "in", values)});
            Map<String, DynamicObject> byValue = new HashMap<>(records.length);
            for (DynamicObject record : records) {
                String key = record.getString(importProp);
                // When several records share a value, e.g. two with the same name, the first one
                // loaded is kept and later ones are ignored.
                if (key != null && !byValue.containsKey(key)) {
                    byValue.put(key, record);
                }
            }
            cache.put(entry.getKey(), byValue);
        }
        return cache;
    }

    /**
     * An explicit "importprop" wins; otherwise number when present, then id, then name, e.g.
     * {"id":"5","name":"A"} gives "id".
     */
    private static String getImportProp(JSONObject value) {
        String importProp = value.getString(IMPORT_PROP);
        if (SWCStringUtils.isNotEmpty(importProp)) {
            return importProp;
        }
        if (SWCStringUtils.isNotEmpty(value.getString("number"))) {
            return "number";
        }
        return SWCStringUtils.isNotEmpty(value.getString("id")) ? "id" : "name";
    }

    /**
     * Keys look like "entityId|number", one per base entity and lookup property.
     */
    private static String cacheKey(String baseEntityId, String importProp) {
        return baseEntityId + "|" + importProp;
    }
}
