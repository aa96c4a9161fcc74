// Runner: the script line "import": imports an Excel file into a form's entity through its import plugins.
package host.lines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.FormHost;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * The script line "import": what the platform's importing page does with an uploaded Excel file.
 *
 * <pre>
 * import &lt;formId&gt; &lt;file.xlsx | rows&gt; [&lt;options&gt;]
 * </pre>
 *
 * <ul>
 * <li>{@code formId}: the form whose entity is imported. Its metadata names the import plugins under
 * {@code "import": {"plugins": [...]}} (batch import plugins, subclasses of
 * {@code kd.bos.form.plugin.impt.BatchImportPlugin}); the option {@code "plugin"} names one instead.</li>
 * <li>The file: a path to an .xlsx file, or the rows inline as a JSON array of arrays, which the runner first writes
 * into an .xlsx file in a temporary folder. Either way the first sheet is read as the platform reads it: its first
 * row holds the field keys, each later row is one record. Keys: {@code field} for a plain field (typed by the
 * entity's field kind), {@code field.number} / {@code field.name} / {@code field.id} for base data (handed to the
 * plugins as {"number": ...}), {@code entry.field} (and {@code entry.field.number}) for a field of an entry row. A row
 * whose only cells are entry cells adds an entry row to the record above it. Empty cells are left out. A file in the
 * layout of a downloaded import template (row 1 the form id, row 2 the keys, rows 3 and 4 hints and captions) is read
 * from its row 5 on.</li>
 * <li>{@code options}: a JSON object put into the import's options ({@code "importtype"}: new, override,
 * overridenew; {@code "KeyFields"}: the unique fields, comma-separated). Unset, they are the plugin's
 * {@code getDefaultImportType()} / {@code getDefaultKeyFields()} where it has them, else "new".</li>
 * </ul>
 *
 * <pre>
 * import upload &lt;file.xlsx | rows&gt;
 * </pre>
 *
 * <p>On an open import start page (such as the one a list's import opens): the file (as above) goes to the file
 * service, its url to the upload listeners of the page's "btnupload" image, then the page's "btnok" is clicked. When the
 * page then opens the platform's importing page ("bos_importing"), the import runs as above with that page's
 * parameters: "BillFormId", "ImportPlugin", "Type" (the import type) and "KeyFields". As it goes, the progress (rows,
 * handled, failed rows and the url of a file of the failed rows with their messages) is written into that page's cache
 * ("progressDataCache", a {@code ProgressHandler}) after each batch, and the page's running progress bars are ticked
 * ({@code progress <bar>: <n>%}); a bar stops at 100%. When the import ends, the import log that the page records (its
 * cache "IMPORT_PROGRESS_ID") gets import status "1" (ended).</p>
 *
 * <p>A form whose import plugins are HR import plugins ({@code kd.hr.impt.common.plugin.HRImportPlugin}) is
 * imported as the HR import does it; its metadata names the entities of a bill under {@code "import": {"entities":
 * [head, rows...]}} and the keys are {@code entity.field...}: see {@link HrImport}.</p>
 *
 * <p>Rows are handed to the plugins in batches of the plugin's batch size: per batch, each plugin's beforeSave,
 * then the last plugin's save. Printed, with the form id: the rows read, each row with its messages
 * ({@code import row <n>: <message>; ...}; n is the Excel row number, the key row being row 1), each record
 * stored or changed ({@code import stored <entity> id=<id> number=<number>}), and a summary
 * ({@code import done: <read> read, <stored> stored, <failed> failed}).</p>
 */
public class ImportLine implements ScriptLine {
    @Override
    public void run(String rest) {
        String[] words = rest.split("\\s+", 2);
        String formId = words[0];
        String tail = words.length > 1 ? words[1].trim() : "";
        if ("upload".equals(formId)) {
            upload(tail);
            return;
        }
        JSONObject options = new JSONObject();
        String fileArg = tail;
        int split = tail.startsWith("[") ? tail.lastIndexOf(']') + 1 : tail.indexOf(' ');
        if (split > 0 && split < tail.length() && !tail.substring(split).trim().isEmpty()) {
            options = JSON.parseObject(tail.substring(split).trim(), Feature.OrderedField);
            fileArg = tail.substring(0, split).trim();
        }
        File file = fileArg.startsWith("[") ? writeRows(JSON.parseArray(fileArg)) : new File(fileArg);
        importFile(formId, file, options, null);
    }

    /** The start page's part: the file uploaded, then its OK button; the importing page it opens runs the import. */
    private static void upload(String fileArg) {
        FormView start = FormHost.active();
        File file = fileArg.startsWith("[") ? writeRows(JSON.parseArray(fileArg)) : new File(fileArg);
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getName(),
                "/upload/" + System.nanoTime() + "/" + file.getName(), in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        start.print("upload " + file.getName());
        ((Image) start.getControl("btnupload")).upload(new Object[] {url});
        start.getControl("btnok").click();
        FormView importing = FormHost.active();
        if (importing == start || !"bos_importing".equals(importing.getFormId())) {
            return;
        }
        FormShowParameter parameter = importing.getFormShowParameter();
        String formId = parameter.getCustomParam("BillFormId");
        String fileUrl = parameter.getCustomParam("Url");
        if (fileUrl == null || fileUrl.trim().isEmpty()) {
            importing.print("import: no file");
            return;
        }
        JSONObject options = new JSONObject(true);
        if (parameter.getCustomParam("ImportPlugin") != null) {
            options.put("plugin", parameter.getCustomParam("ImportPlugin"));
        }
        if (parameter.getCustomParam("Type") != null) {
            options.put("importtype", parameter.getCustomParam("Type"));
        }
        if (parameter.getCustomParam("KeyFields") != null) {
            options.put("KeyFields", parameter.getCustomParam("KeyFields"));
        }
        try {
            File copy = Files.createTempFile("import", ".xlsx").toFile();
            copy.deleteOnExit();
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
                Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            importFile(formId, copy, options, importing);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the file and hands its rows to the form's import plugins; prints what they did. With the importing page,
     * its progress (rows, handled, failed, the file of failed rows) goes into the page's cache after each batch, and
     * its running progress bars are ticked, as the page's client polls them.
     */
    private static void importFile(String formId, File file, JSONObject options, FormView importing) {
        String entity = Metadata.form(formId).getString("entity") == null ? formId : Metadata.form(formId).getString("entity");
        JSONObject importMeta = Metadata.form(formId).getJSONObject("import") == null ? new JSONObject()
            : Metadata.form(formId).getJSONObject("import");
        List<String> pluginNames = options.getString("plugin") != null ? java.util.Collections.singletonList(options.getString("plugin"))
            : Metadata.plugins(importMeta);
        if (pluginNames.isEmpty()) {
            throw new IllegalArgumentException("no import plugin for form " + formId);
        }
        if (newInstance(pluginNames.get(0)) instanceof HRImportPlugin) {
            List<String> entities = importMeta.getJSONArray("entities") == null ? java.util.Collections.singletonList(entity)
                : importMeta.getJSONArray("entities").toJavaList(String.class);
            HrImport.run(formId, file, entities, pluginNames);
            return;
        }
        List<ImportBillData> bills = read(file, formId, Metadata.type(entity));
        FormHost.print(formId, "import " + file.getName() + ": " + bills.size() + " rows read");
        List<BatchImportPlugin> plugins = new ArrayList<>();
        for (String name : pluginNames) {
            BatchImportPlugin plugin = (BatchImportPlugin) newInstance(name);
            plugin.setBillFormId(formId);
            setOptions(plugin, options);
            plugins.add(plugin);
        }
        Map<Long, String> before = snapshot(entity);
        ImportLogger logger = new ImportLogger();
        int size = Math.max(1, ((Number) call(plugins.get(plugins.size() - 1), "getBatchImportSize", 1000)).intValue());
        ProgressHandler progress = importing == null ? null : new ProgressHandler(bills.size(), importing.getPageCache());
        if (progress != null) {
            progress.setTotal(bills.size());
        }
        for (int from = 0; from < bills.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size)));
            for (BatchImportPlugin plugin : plugins) {
                invoke(plugin, "beforeSave", batch, logger);
            }
            invoke(plugins.get(plugins.size() - 1), "save", batch, logger);
            if (progress != null) {
                List<ImportBillData> handled = bills.subList(0, from + batch.size());
                int failedRows = (int) handled.stream().filter(bill -> !messages(logger, bill).isEmpty()).count();
                if (handled.size() == bills.size() && failedRows > 0) {
                    progress.setErrorLogFile(writeFailedRows(file, bills, logger));
                }
                progress.updateProgress(handled.size() - failedRows, failedRows);
                TaskLine.tickProgressBars(importing);
            }
        }
        if (progress != null && bills.isEmpty()) {
            TaskLine.tickProgressBars(importing);
        }
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> log : logger.getLogCache().entrySet()) {
            String messages = log.getValue().stream().map(l -> l.msg).filter(m -> m != null && !m.trim().isEmpty())
                .collect(Collectors.joining("; "));
            if (!messages.isEmpty()) {
                FormHost.print(formId, "import row " + log.getKey() + ": " + messages);
            }
        }
        Map<Long, String> after = snapshot(entity);
        int stored = 0;
        for (Map.Entry<Long, String> record : after.entrySet()) {
            if (!record.getValue().equals(before.get(record.getKey()))) {
                DynamicObject obj = Store.load(entity, record.getKey());
                FormHost.print(formId, "import stored " + entity + " id=" + record.getKey() + " number=" + obj.getString("number"));
                stored++;
            }
        }
        long failed = logger.getLogCache().values().stream()
            .filter(l -> l.stream().anyMatch(m -> m.msg != null && !m.msg.trim().isEmpty())).count();
        FormHost.print(formId, "import done: " + bills.size() + " read, " + stored + " stored, " + failed + " failed");
        String logId = importing == null ? null : importing.getPageCache().get("IMPORT_PROGRESS_ID");
        DynamicObject importLog = logId == null ? null : Store.load("bos_importlog", Long.valueOf(logId));
        if (importLog != null) {
            // the import has ended: so says the log that the importing page records
            importLog.set("importstatus", "1");
            Store.save(importLog);
        }
    }

    /** The messages of a record's rows, joined. */
    private static String messages(ImportLogger logger, ImportBillData bill) {
        List<String> messages = new ArrayList<>();
        for (int row = bill.getStartIndex(); row <= bill.getEndIndex(); row++) {
            for (ImportLogger.ImportLog log : logger.getLogCache().getOrDefault(row, java.util.Collections.emptyList())) {
                if (log.msg != null && !log.msg.trim().isEmpty()) {
                    messages.add(log.msg);
                }
            }
        }
        return String.join("; ", messages);
    }

    /**
     * The file of the failed rows, stored in the file service: the rows above the data as they were, then each failed
     * record's rows with its messages in a last column.
     */
    private static String writeFailedRows(File file, List<ImportBillData> bills, ImportLogger logger) {
        List<SheetHandler.ParsedRow> rows = readRows(file);
        int firstData = bills.isEmpty() ? 0 : bills.get(0).getStartIndex() - 1;
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> failed = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (SheetHandler.ParsedRow row : rows) {
            if (row.getRowNum() < firstData) {
                head.add(row.getData());
            }
        }
        for (ImportBillData bill : bills) {
            String billMessages = messages(logger, bill);
            if (billMessages.isEmpty()) {
                continue;
            }
            for (SheetHandler.ParsedRow row : rows) {
                if (row.getRowNum() + 1 >= bill.getStartIndex() && row.getRowNum() + 1 <= bill.getEndIndex()) {
                    failed.add(row.getData());
                    messages.add(row.getRowNum() + 1 == bill.getStartIndex() ? billMessages : null);
                }
            }
        }
        return EntryImportContext.writeFailedRows("/import/" + System.nanoTime() + "/failed_" + file.getName(), head, failed, messages);
    }

    // ---- the file

    /** Writes inline rows (a JSON array of arrays) into an .xlsx file in a temporary folder. */
    private static File writeRows(JSONArray rows) {
        try {
            File file = Files.createTempFile("import", ".xlsx").toFile();
            file.deleteOnExit();
            try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
                Sheet sheet = workbook.createSheet();
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r);
                    JSONArray cells = rows.getJSONArray(r);
                    for (int c = 0; c < cells.size(); c++) {
                        Object value = cells.get(c);
                        if (value instanceof Number) {
                            row.createCell(c).setCellValue(((Number) value).doubleValue());
                        } else if (value != null) {
                            row.createCell(c).setCellValue(value.toString());
                        }
                    }
                }
                workbook.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The non-empty rows of the first sheet of an Excel file, in order; also read by {@link HrImport}. */
    static List<SheetHandler.ParsedRow> readRows(File file) {
        List<SheetHandler.ParsedRow> rows = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    if (!row.isEmpty()) {
                        rows.add(row);
                    }
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Reads the first sheet into records: the key row, then one record per row (entry-only rows join the one above). */
    private static List<ImportBillData> read(File file, String formId, MainEntityType type) {
        List<SheetHandler.ParsedRow> rows = readRows(file);
        List<ImportBillData> bills = new ArrayList<>();
        if (rows.isEmpty()) {
            return bills;
        }
        // a downloaded template: row 1 the form id, row 2 the keys, rows 3 and 4 hints and captions
        boolean template = formId.equals(rows.get(0).getData().get(0)) && rows.size() > 1;
        Map<Integer, String> keys = rows.get(template ? 1 : 0).getData();
        int firstData = template ? 4 : rows.get(0).getRowNum() + 1;
        JSONObject data = null;
        int start = 0;
        int end = 0;
        for (SheetHandler.ParsedRow row : rows) {
            if (row.getRowNum() < firstData) {
                continue;
            }
            boolean entryOnly = data != null && row.getData().keySet().stream().allMatch(c -> isEntryKey(type, keys.get(c)));
            if (!entryOnly) {
                if (data != null) {
                    bills.add(new ImportBillData(data, start, end));
                }
                data = new JSONObject(true);
                start = row.getRowNum() + 1;
            }
            end = row.getRowNum() + 1;
            Map<String, JSONObject> entryRows = new TreeMap<>();
            for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
                String key = keys.get(cell.getKey());
                if (key == null) {
                    continue;
                }
                String[] path = key.split("\\.", 2);
                IDataEntityProperty prop = type.getProperty(path[0]);
                if (prop instanceof EntryProp && path.length > 1) {
                    JSONObject entryRow = entryRows.computeIfAbsent(path[0], k -> new JSONObject(true));
                    put(entryRow, ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(path[1].split("\\.")[0]),
                        path[1], cell.getValue());
                } else {
                    put(data, prop, key, cell.getValue());
                }
            }
            for (Map.Entry<String, JSONObject> entryRow : entryRows.entrySet()) {
                JSONArray entry = data.getJSONArray(entryRow.getKey());
                if (entry == null) {
                    entry = new JSONArray();
                    data.put(entryRow.getKey(), entry);
                }
                entry.add(entryRow.getValue());
            }
        }
        if (data != null) {
            bills.add(new ImportBillData(data, start, end));
        }
        return bills;
    }

    private static boolean isEntryKey(MainEntityType type, String key) {
        return key == null || type.getProperty(key.split("\\.")[0]) instanceof EntryProp;
    }

    /** One cell into the record's JSON: base data as an object of the key's sub-field, other fields typed. */
    static void put(JSONObject target, IDataEntityProperty prop, String key, String text) {
        String[] path = key.split("\\.", 2);
        if (path.length > 1) {
            JSONObject ref = target.getJSONObject(path[0]);
            if (ref == null) {
                ref = new JSONObject(true);
                target.put(path[0], ref);
            }
            ref.put(path[1], text);
        } else if (prop instanceof BasedataProp) {
            JSONObject ref = new JSONObject(true);
            ref.put("number", text);
            target.put(key, ref);
        } else if (prop != null && !(text.matches("\\d{4}-\\d{2}-\\d{2}.*"))) {
            target.put(key, AbstractFormDataModel.convert(prop, text, null));
        } else {
            target.put(key, text);
        }
    }

    // ---- the plugins

    static Object newInstance(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create import plugin " + name, e);
        }
    }

    /** The import's options into the plugin's context, with the plugin's defaults for those not given. */
    @SuppressWarnings("unchecked")
    private static void setOptions(Object plugin, JSONObject options) {
        Field ctxField = field(plugin.getClass(), "ctx");
        if (ctxField == null) {
            return;
        }
        try {
            Object ctx = ctxField.get(plugin);
            Map<String, Object> option = (Map<String, Object>) ctx.getClass().getMethod("getOption").invoke(ctx);
            option.put("importtype", call(plugin, "getDefaultImportType", "new"));
            Object keyFields = call(plugin, "getDefaultKeyFields", null);
            if (keyFields != null) {
                option.put("KeyFields", keyFields);
            }
            for (Map.Entry<String, Object> e : options.entrySet()) {
                if (!"plugin".equals(e.getKey())) {
                    option.put(e.getKey(), e.getValue());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    private static Method method(Class<?> type, String name, int params) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /** A method without arguments, or the fallback when the plugin has none. */
    private static Object call(Object plugin, String name, Object fallback) {
        Method m = method(plugin.getClass(), name, 0);
        return m == null ? fallback : invoke(plugin, m);
    }

    private static Object invoke(Object plugin, String name, Object... args) {
        Method m = method(plugin.getClass(), name, args.length);
        if (m == null) {
            throw new IllegalArgumentException(plugin.getClass().getName() + " has no " + name);
        }
        return invoke(plugin, m, args);
    }

    private static Object invoke(Object plugin, Method m, Object... args) {
        try {
            return m.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what changed in the store

    static Map<Long, String> snapshot(String entity) {
        Map<Long, String> prints = new LinkedHashMap<>();
        for (Long id : Store.ids(entity)) {
            prints.put(id, fingerprint(Store.load(entity, id), 0));
        }
        return prints;
    }

    private static String fingerprint(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (depth > 0) {
                return String.valueOf(obj.getPkValue());
            }
            return obj.getValues().entrySet().stream().map(e -> e.getKey() + "=" + fingerprint(e.getValue(), depth + 1))
                .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(o -> fingerprint(o, 0))
                .collect(Collectors.joining(",", "[", "]"));
        }
        return String.valueOf(value);
    }
}
