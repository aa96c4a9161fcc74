// Runner: the script line "report": runs a report form's query through its data plugin, pages its list and exports it, as the report engine does.
package host.lines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.FormHost;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * "report <formId> [<json filter>]": the query of the open report form: its filter is the form's fields with values
 * and the JSON's conditions (field to value), and a filter grid's rows under the grid's key
 * ({"filtergridap": [["salaryadjrsn.name", "=", "Promotion"]]}: the filter's grid filters, by the grid's entity);
 * the report plugins check it (verifyQuery: a refusal ends the query),
 * hear beforeQuery, the data plugin that the report list names gives the rows, the plugins process them
 * (processRowData) and format each cell (packageData, through the list's listeners). Prints the filter text, the
 * columns and the rows. The columns are the rows' fields that the form metadata's "reportColumns" names (field to
 * kind: text, decimal, amount), or all of them when it names none.
 * "report <formId> page <start> <length>": the client asks the list for rows; prints them.
 * "report <formId> export": the operation exportexcel, then the export: exportInitialize, the list's exportExcel,
 * preProcessExportData, the workbook written; prints the file path and its rows.
 * "report <formId> f7 <field>": a selection in the filter grid: its listeners' filters and the records they leave.
 */
public class ReportLine implements ScriptLine {
    private static final String LIST = "reportlistap";

    /** The last query's columns and formatted rows, per report view. */
    private static final Map<FormView, List<ReportColumn>> COLUMNS = new java.util.WeakHashMap<>();
    private static final Map<FormView, List<Map<String, String>>> ROWS = new java.util.WeakHashMap<>();
    private static final Map<FormView, DynamicObjectCollection> DATA = new java.util.WeakHashMap<>();

    @Override
    public void run(String rest) {
        String[] parts = rest.split("\\s+", 2);
        String formId = parts[0];
        String arg = parts.length > 1 ? parts[1].trim() : "";
        FormView view = FormHost.active();
        if (!formId.equals(view.getFormId())) {
            throw new IllegalStateException("the active form is " + view.getFormId() + ", not " + formId);
        }
        if (arg.startsWith("page")) {
            String[] words = arg.split("\\s+");
            page(view, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        } else if ("export".equals(arg)) {
            export(view);
        } else if (arg.startsWith("f7")) {
            f7(view, arg.substring(2).trim());
        } else {
            query(view, arg.isEmpty() ? new JSONObject() : JSON.parseObject(arg, Feature.OrderedField));
        }
    }

    private static List<AbstractReportFormPlugin> plugins(FormView view) {
        return view.getPlugins().stream().filter(p -> p instanceof AbstractReportFormPlugin).map(p -> (AbstractReportFormPlugin) p)
            .collect(Collectors.toList());
    }

    /** The query parameter: the form's fields with values, then the filter grid's conditions. */
    public static ReportQueryParam queryParam(FormView view, JSONObject conditions) {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties().values()) {
            Object value = data.get(prop.getName());
            if (value != null && !"".equals(value) && !"id".equals(prop.getName()) && !(value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())) {
                filter.addFilterItem(prop.getName(), value);
            }
        }
        for (Map.Entry<String, Object> e : conditions.entrySet()) {
            if (e.getValue() instanceof com.alibaba.fastjson.JSONArray && view.getControl(e.getKey()) instanceof FilterGrid) {
                // a filter grid's rows [field, compare, value], as the platform hands them on: by the entity the grid filters
                List<QFilter> rows = new ArrayList<>();
                for (Object row : (com.alibaba.fastjson.JSONArray) e.getValue()) {
                    com.alibaba.fastjson.JSONArray cells = (com.alibaba.fastjson.JSONArray) row;
                    rows.add(new QFilter(cells.getString(0), cells.getString(1), value(cells.get(2))));
                }
                filter.getGridFilters().put(((FilterGrid) view.getControl(e.getKey())).getEntityNumber(), rows);
                continue;
            }
            filter.addFilterItem(e.getKey(), value(e.getValue()));
        }
        return param;
    }

    /** A condition's value: a date as yyyy-MM-dd text is a date. */
    private static Object value(Object value) {
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (java.text.ParseException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return value;
    }

    private static void query(FormView view, JSONObject conditions) {
        ReportQueryParam param = queryParam(view, conditions);
        for (AbstractReportFormPlugin plugin : plugins(view)) {
            if (!plugin.verifyQuery(param)) {
                view.print("report query refused");
                return;
            }
        }
        load(view, param);
    }

    /** The query once its conditions are accepted: beforeQuery, the data plugin, processRowData, packageData; returns the lines printed. */
    public static List<String> load(FormView view, ReportQueryParam param) {
        List<AbstractReportFormPlugin> plugins = plugins(view);
        plugins.forEach(p -> p.beforeQuery(param));
        ReportList list = view.getControl(LIST);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try {
            AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(list.getReportPluginClassName())
                .getDeclaredConstructor().newInstance();
            DataSet dataSet = dataPlugin.query(param, null);
            for (kd.bos.algo.Row row : dataSet) {
                DynamicObject obj = rows.addNew();
                dataSet.getRows().get(rows.size() - 1).forEach(obj::set);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no data plugin for " + view.getFormId() + ": " + e);
        }
        plugins.forEach(p -> p.processRowData(LIST, rows, param));
        FormatShowFilterEvent filterText = new FormatShowFilterEvent(param.getFilter().toString());
        plugins.forEach(p -> p.formatDisplayFilterField(filterText));
        List<String> printed = new ArrayList<>();
        printed.add("report filter: " + filterText.getFormatedFilterString());
        List<ReportColumn> columns = columns(view, rows);
        List<Map<String, String>> formatted = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, String> cells = new java.util.LinkedHashMap<>();
            for (ReportColumn column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, row, text(row.get(column.getFieldKey())));
                List<PackageDataListener> listeners = list.getPackageDataListeners();
                if (listeners.isEmpty()) {
                    plugins.forEach(p -> p.packageData(event));
                } else {
                    listeners.forEach(l -> l.packageData(event));
                }
                cells.put(column.getFieldKey(), event.getFormatValue() == null ? "" : String.valueOf(event.getFormatValue()));
            }
            formatted.add(cells);
        }
        ReportByBatchTaskResult result = new ReportByBatchTaskResult();
        result.getReportColumns().addAll(columns);
        ReportCacheManager.getInstance().getCache().setReportTaskResult(view.getPageId(), LIST, result);
        COLUMNS.put(view, columns);
        ROWS.put(view, formatted);
        DATA.put(view, rows);
        printed.add("report columns " + columns.stream().map(ReportColumn::getFieldKey).collect(Collectors.toList()));
        printed.addAll(rowLines(formatted, 0, formatted.size()));
        printed.forEach(view::print);
        return printed;
    }

    private static List<String> rowLines(List<Map<String, String>> rows, int from, int to) {
        List<String> lines = new ArrayList<>();
        for (int i = from; i < to && i < rows.size(); i++) {
            lines.add("report row " + i + ": " + rows.get(i).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", ")));
        }
        lines.add("report " + rows.size() + " rows");
        return lines;
    }

    private static List<ReportColumn> columns(FormView view, DynamicObjectCollection rows) {
        JSONObject declared = view.getMeta().getJSONObject("reportColumns");
        Map<String, String> kinds = new java.util.LinkedHashMap<>();
        if (!rows.isEmpty()) {
            for (String key : rows.get(0).getValues().keySet()) {
                if (declared == null) {
                    kinds.put(key, "text");
                } else if (declared.containsKey(key)) {
                    kinds.put(key, declared.getString(key));
                }
            }
        }
        List<ReportColumn> columns = new ArrayList<>();
        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(kind.getKey());
            column.setCaption(new LocaleString(kind.getKey()));
            DynamicProperty prop = "amount".equals(kind.getValue()) ? new AmountProp(kind.getKey()) : "decimal".equals(kind.getValue())
                ? new DecimalProp(kind.getKey()) : new TextProp(kind.getKey());
            column.setFieldProperty(prop);
            columns.add(column);
        }
        return columns;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /** The client asks the list for rows from start; returns the lines printed. */
    public static List<String> page(FormView view, int start, int length) {
        ReportList list = view.getControl(LIST);
        list.getVirtualData(start, length);
        List<Map<String, String>> rows = ROWS.get(view);
        List<String> printed = new ArrayList<>();
        if (rows == null) {
            printed.add("report page: no rows queried");
        } else {
            ReportByBatchTaskResult result = (ReportByBatchTaskResult) ReportCacheManager.getInstance().getCache()
                .getReportTaskResult(view.getPageId(), LIST);
            printed.add("report page from " + start + ", batches " + result.getBatchLoadInfo().getBatchCount());
            printed.addAll(rowLines(rows, start, Math.min(start + length, rows.size())));
        }
        printed.forEach(view::print);
        return printed;
    }

    /** The export operation and the export of the queried rows; returns the lines printed after the operation. */
    public static List<String> export(FormView view) {
        List<String> printed = new ArrayList<>();
        OperationResult op = FormHost.operate(view, "exportexcel");
        if (!op.isSuccess()) {
            return printed;
        }
        List<ReportColumn> columns = COLUMNS.get(view);
        if (columns == null) {
            printed.add("report export: no rows queried");
            printed.forEach(view::print);
            return printed;
        }
        ReportList list = view.getControl(LIST);
        List<AbstractReportFormPlugin> plugins = plugins(view);
        ReportExportInitializeEvent init = new ReportExportInitializeEvent(list);
        plugins.forEach(p -> p.exportInitialize(init));
        list.exportExcel();
        DynamicObjectCollection data = DATA.get(view);
        List<AbstractReportColumn> exportColumns = new ArrayList<>(columns);
        plugins.forEach(p -> p.preProcessExportData(exportColumns, data, new NumberFormatProvider()));
        List<Map<String, String>> rows = ROWS.get(view);
        try {
            File file = Files.createTempFile(view.getFormId() + "_", ".xlsx").toFile();
            try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
                XSSFSheet sheet = wb.createSheet();
                XSSFRow header = sheet.createRow(0);
                for (int i = 0; i < exportColumns.size(); i++) {
                    header.createCell(i).setCellValue(((ReportColumn) exportColumns.get(i)).getCaption().toString());
                }
                for (int r = 0; r < rows.size(); r++) {
                    XSSFRow row = sheet.createRow(r + 1);
                    for (int i = 0; i < exportColumns.size(); i++) {
                        row.createCell(i).setCellValue(rows.get(r).getOrDefault(((ReportColumn) exportColumns.get(i)).getFieldKey(), ""));
                    }
                }
                wb.write(out);
            }
            printed.add("download: " + file.getAbsolutePath());
            try (FileInputStream in = new FileInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
                DataFormatter formatter = new DataFormatter();
                for (Row row : wb.getSheetAt(0)) {
                    List<String> cells = new ArrayList<>();
                    row.forEach(c -> cells.add(formatter.formatCellValue(c)));
                    printed.add("file row " + row.getRowNum() + ": " + String.join(" | ", cells));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        printed.forEach(view::print);
        return printed;
    }

    private static void f7(FormView view, String field) {
        FilterGrid grid = view.getControl("filtergridap");
        String entity = field.contains(".") ? entityOf(grid.getEntityNumber(), field) : null;
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(field, entity);
        grid.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            view.print("f7 " + field + " cancelled");
            return;
        }
        List<QFilter> filters = event.getQfilters();
        String matches = entity == null || !host.Metadata.hasEntity(entity) ? "" : " -> " + Store.find(entity,
            filters.toArray(new QFilter[0]), "id").stream().map(o -> o.getString("number")).collect(Collectors.toList());
        view.print("f7 " + field + " filters " + filters + matches);
    }

    /** The entity a filter grid field ("salaryadjrsn.name") selects from: the base data its first part refers to. */
    private static String entityOf(String gridEntity, String field) {
        String[] parts = field.split("\\.");
        String path = gridEntity == null ? null : host.Metadata.hasEntity(gridEntity) ? gridEntity : null;
        if (path == null) {
            return null;
        }
        kd.bos.entity.MainEntityType type = host.Metadata.type(path);
        IDataEntityProperty prop = type.getProperty(parts[0]);
        for (int i = 1; i < parts.length - 1 && prop instanceof kd.bos.entity.property.BasedataProp; i++) {
            prop = host.Metadata.type(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId()).getProperty(parts[i]);
        }
        return prop instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId() : null;
    }
}
