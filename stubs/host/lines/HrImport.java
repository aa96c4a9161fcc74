// Runner: the HR import of an Excel file (bills of a head entity with rows of other entities) for the "import" line.
package host.lines;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.impt.SheetHandler;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * The HR import of a file for the "import" line. Keys of the first row are {@code entity.field} (or
 * {@code entity.field.number} for base data); the first entity is the bill's head, a row with head cells starts a
 * bill, the cells of the other entities add one row of that entity to the bill (a JSON array under the entity).
 * Every head and row object carries its Excel row number under "$excelIndex". Then, as the HR import runs: the
 * plugins' beforeInitValidator, the validators (those not IGNOREd) on all bills, bills with a logged row left out,
 * the base data the bills refer to looked up per entity (afterQueryRefBd may change what was found; a reference
 * found nowhere is logged), objects built per bill (a map of entity to its object, or to the collection of its
 * rows; every row gets its id, also written into its JSON), beforeCallOperation, and the save operation, which
 * stores the rows of the non-head entities.
 */
final class HrImport {
    private static final String EXCEL_INDEX = "$excelIndex";

    private HrImport() {
    }

    static void run(String formId, File file, List<String> entities, List<String> pluginNames) {
        String head = entities.get(0);
        List<ImportBillData> bills = read(file, head);
        FormHost.print(formId, "import " + file.getName() + ": " + bills.size() + " bills read");
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String name : pluginNames) {
            plugins.add((HRImportPlugin) ImportLine.newInstance(name));
        }
        Map<String, Map<Long, String>> before = new LinkedHashMap<>();
        for (String entity : entities.subList(1, entities.size())) {
            before.put(entity, ImportLine.snapshot(entity));
        }
        ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();
        ImportLog log = new ImportLog();
        Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);
        for (HRImportPlugin plugin : plugins) {
            BeforeInitValidatorEventArgs args = new BeforeInitValidatorEventArgs(customParams);
            plugin.beforeInitValidator(args);
            validators.putAll(args.getValidators());
        }
        for (AbstractValidateHandler validator : validators.values()) {
            if (validator.setValidatorRole() != ValidatorOrderEnum.IGNORE) {
                validator.validate(bills, log);
            }
        }
        List<ImportBillData> valid = withoutErrors(bills, log, entities);
        lookUpReferences(valid, entities, plugins, log);
        valid = withoutErrors(valid, log, entities);
        List<Object> objects = new ArrayList<>();
        for (ImportBillData bill : valid) {
            objects.add(build(bill, entities));
        }
        if (!valid.isEmpty()) {
            BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(customParams, valid, objects.toArray());
            for (HRImportPlugin plugin : plugins) {
                plugin.beforeCallOperation(args);
            }
            for (Object object : objects) {
                for (String entity : entities.subList(1, entities.size())) {
                    Object rows = ((Map<?, ?>) object).get(entity);
                    if (rows instanceof DynamicObjectCollection) {
                        for (DynamicObject row : (DynamicObjectCollection) rows) {
                            Store.save(row);
                        }
                    }
                }
            }
        }
        for (Map.Entry<Integer, List<String>> error : log.getErrors().entrySet()) {
            FormHost.print(formId, "import row " + error.getKey() + ": " + String.join("; ", error.getValue()));
        }
        int stored = 0;
        for (Map.Entry<String, Map<Long, String>> entity : before.entrySet()) {
            for (Map.Entry<Long, String> record : ImportLine.snapshot(entity.getKey()).entrySet()) {
                if (!record.getValue().equals(entity.getValue().get(record.getKey()))) {
                    DynamicObject obj = Store.load(entity.getKey(), record.getKey());
                    FormHost.print(formId, "import stored " + entity.getKey() + " id=" + record.getKey() + " "
                        + describe(obj));
                    stored++;
                }
            }
        }
        FormHost.print(formId, "import done: " + bills.size() + " bills read, " + stored + " stored, "
            + (bills.size() - valid.size()) + " failed");
    }

    /** The fields of a stored row, base data by number. */
    private static String describe(DynamicObject obj) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> value : obj.getValues().entrySet()) {
            Object v = value.getValue();
            if (v == null || "id".equals(value.getKey())) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getString("number") == null ? ((DynamicObject) v).getPkValue() : ((DynamicObject) v).getString("number");
            } else if (v instanceof java.util.Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v);
            }
            text.append(text.length() == 0 ? "" : ", ").append(value.getKey()).append('=').append(v);
        }
        return text.toString();
    }

    private static List<ImportBillData> read(File file, String head) {
        List<SheetHandler.ParsedRow> rows = ImportLine.readRows(file);
        List<ImportBillData> bills = new ArrayList<>();
        if (rows.isEmpty()) {
            return bills;
        }
        Map<Integer, String> keys = rows.get(0).getData();
        JSONObject data = null;
        for (SheetHandler.ParsedRow row : rows.subList(1, rows.size())) {
            int excelRow = row.getRowNum() + 1;
            boolean headCells = row.getData().keySet().stream().anyMatch(c -> keys.get(c) != null && keys.get(c).startsWith(head + "."));
            if (headCells || data == null) {
                data = new JSONObject(true);
                JSONObject headJson = new JSONObject(true);
                headJson.put(EXCEL_INDEX, excelRow);
                data.put(head, headJson);
                bills.add(new ImportBillData(data));
            }
            Map<String, JSONObject> rowObjects = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
                String key = keys.get(cell.getKey());
                if (key == null || !key.contains(".")) {
                    continue;
                }
                String[] path = key.split("\\.", 2);
                MainEntityType type = Metadata.type(path[0]);
                JSONObject target;
                if (path[0].equals(head)) {
                    target = data.getJSONObject(head);
                } else {
                    target = rowObjects.computeIfAbsent(path[0], k -> {
                        JSONObject json = new JSONObject(true);
                        json.put(EXCEL_INDEX, excelRow);
                        return json;
                    });
                }
                ImportLine.put(target, type.getProperty(path[1].split("\\.")[0]), path[1], cell.getValue());
            }
            for (Map.Entry<String, JSONObject> rowObject : rowObjects.entrySet()) {
                JSONArray list = data.getJSONArray(rowObject.getKey());
                if (list == null) {
                    list = new JSONArray();
                    data.put(rowObject.getKey(), list);
                }
                list.add(rowObject.getValue());
            }
        }
        return bills;
    }

    /** The JSON objects of a bill: its head and its rows. */
    private static List<Object[]> parts(ImportBillData bill, List<String> entities) {
        List<Object[]> parts = new ArrayList<>();
        for (String entity : entities) {
            Object value = bill.getData().get(entity);
            if (value instanceof JSONObject) {
                parts.add(new Object[] {entity, value});
            } else if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    parts.add(new Object[] {entity, row});
                }
            }
        }
        return parts;
    }

    private static List<ImportBillData> withoutErrors(List<ImportBillData> bills, ImportLog log, List<String> entities) {
        List<ImportBillData> valid = new ArrayList<>();
        for (ImportBillData bill : bills) {
            boolean failed = parts(bill, entities).stream()
                .anyMatch(p -> log.getErrors().containsKey(((JSONObject) p[1]).getInteger(EXCEL_INDEX)));
            if (!failed) {
                valid.add(bill);
            }
        }
        return valid;
    }

    /** Finds the record each base-data reference names (by the keys it gives) and writes its id into the reference. */
    private static void lookUpReferences(List<ImportBillData> bills, List<String> entities, List<HRImportPlugin> plugins,
        ImportLog log) {
        Map<String, List<Object[]>> references = new LinkedHashMap<>();
        for (ImportBillData bill : bills) {
            for (Object[] part : parts(bill, entities)) {
                JSONObject json = (JSONObject) part[1];
                MainEntityType type = Metadata.type((String) part[0]);
                for (Map.Entry<String, Object> value : json.entrySet()) {
                    IDataEntityProperty prop = type.getProperty(value.getKey());
                    if (prop instanceof BasedataProp && value.getValue() instanceof JSONObject
                        && ((JSONObject) value.getValue()).get("id") == null) {
                        references.computeIfAbsent(((BasedataProp) prop).getBaseEntityId(), k -> new ArrayList<>())
                            .add(new Object[] {json, value.getKey(), value.getValue()});
                    }
                }
            }
        }
        for (Map.Entry<String, List<Object[]>> entity : references.entrySet()) {
            DynamicObject[] found = Metadata.hasEntity(entity.getKey())
                ? Store.find(entity.getKey(), null, "id").toArray(new DynamicObject[0]) : new DynamicObject[0];
            AfterQueryRefBdEventArgs args = new AfterQueryRefBdEventArgs(entity.getKey(), found);
            for (HRImportPlugin plugin : plugins) {
                plugin.afterQueryRefBd(args);
            }
            for (Object[] reference : entity.getValue()) {
                JSONObject ref = (JSONObject) reference[2];
                DynamicObject match = null;
                for (DynamicObject record : args.getDatas() == null ? new DynamicObject[0] : args.getDatas()) {
                    boolean all = true;
                    for (Map.Entry<String, Object> key : ref.entrySet()) {
                        all &= String.valueOf(key.getValue()).equals(record.getString(key.getKey()));
                    }
                    if (all) {
                        match = record;
                        break;
                    }
                }
                if (match == null) {
                    log.log(((JSONObject) reference[0]).getInteger(EXCEL_INDEX), reference[1] + " " + ref.values() + " not found");
                } else {
                    ref.put("id", match.getPkValue());
                }
            }
        }
    }

    /** The objects of a bill: entity to its object (the head) or to the collection of its rows, each with an id. */
    private static Map<String, Object> build(ImportBillData bill, List<String> entities) {
        Map<String, Object> objects = new HashMap<>();
        for (String entity : entities) {
            MainEntityType type = Metadata.type(entity);
            Object value = bill.getData().get(entity);
            if (value instanceof JSONObject) {
                objects.put(entity, toObject(type, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
                for (Object row : (JSONArray) value) {
                    DynamicObject obj = toObject(type, (JSONObject) row);
                    long id = Store.nextId();
                    obj.set("id", id);
                    ((JSONObject) row).put("id", id);
                    rows.add(obj);
                }
                objects.put(entity, rows);
            }
        }
        return objects;
    }

    private static DynamicObject toObject(MainEntityType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> value : json.entrySet()) {
            IDataEntityProperty prop = type.getProperty(value.getKey());
            if (prop == null || "id".equals(value.getKey())) {
                continue;
            }
            Object v = value.getValue() instanceof JSONObject ? ((JSONObject) value.getValue()).get("id") : value.getValue();
            obj.set(value.getKey(), AbstractFormDataModel.convert(prop, v, obj));
        }
        return obj;
    }
}
