// Outside module stand-in: one Excel import of an entry: writes its template, reads the file and calls the plugin.
package kd.swc.hsbp.formplugin.imports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.export.ListTemplateExporter;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

/**
 * One Excel import of an entry by a plugin ({@link IDataPort}): it writes the template (see
 * {@link ListTemplateExporter}) and imports a file of that layout: the two remark rows are skipped, the header rows
 * (column keys, captions, notes) become the data head, the rest the data rows, each with its Excel row (0-based)
 * under {@link #EXCEL_ROW_NUMBER} (kept beside its cells, see {@link RowCells}). Batches of {@value #BATCH_SIZE} rows go to dataImport when the config asks for
 * them. Plugins may keep their own objects in the extension parameters for the whole import.
 */
public class EntryImportContext {
    /** The key of a data row's cell map under which its Excel row (0-based) is kept. */
    public static final Integer EXCEL_ROW_NUMBER = -1;
    /** The custom parameter of the import start form that holds the context's id. */
    public static final String CONTEXT_PARAM = "entryImportContextId";
    public static final int BATCH_SIZE = 1000;
    private static final String ENTRY_KEY = "entryentity";
    private static final Map<String, EntryImportContext> CONTEXTS = new HashMap<>();
    private static final AtomicLong COUNTER = new AtomicLong();
    private final String id;
    private final IDataPort port;
    private final IFormView view;
    private Map<String, Object> extParams;

    private EntryImportContext(String id, IDataPort port, IFormView view) {
        this.id = id;
        this.port = port;
        this.view = view;
    }

    /** A new import by the plugin of a view, kept by its id. */
    static synchronized EntryImportContext create(IDataPort port, IFormView view) {
        EntryImportContext context = new EntryImportContext("import" + COUNTER.incrementAndGet(), port, view);
        CONTEXTS.put(context.getId(), context);
        return context;
    }

    /** The import of an id (the custom parameter {@value #CONTEXT_PARAM} of its start form); null for none. */
    public static synchronized EntryImportContext get(String id) {
        return CONTEXTS.get(id);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    private ImportConfig config() {
        OnGetImportConfigEvent event = new OnGetImportConfigEvent(port);
        port.onGetImportConfig(event);
        return event.getImportConfig() == null ? new ImportConfig() : event.getImportConfig();
    }

    private EntryColumnWrapper columns() {
        LoadCustomEntryMetasEvent event = new LoadCustomEntryMetasEvent(port);
        port.loadCustomEntryMetas(event);
        return event.getEntryColumnWrapper() == null ? SWCExportEntryHelper.readEntryColumnInfo(view, ENTRY_KEY)
            : event.getEntryColumnWrapper();
    }

    /**
     * Writes the template and stores it in the file service.
     *
     * @return the url of the file
     */
    public String downloadTemplate() {
        ImportConfig config = config();
        EntryColumnWrapper wrapper = columns();
        String entryKey = wrapper.getEntryKey() == null ? ENTRY_KEY : wrapper.getEntryKey();
        EntityType entryType = view.getModel().getDataEntityType().getAllEntities().get(entryKey);
        ListTemplateExporter exporter = new ListTemplateExporter(wrapper.getContainers(), entryType, config);
        BeforeWriteTemplateEvent before = new BeforeWriteTemplateEvent(port);
        port.beforeWriteTemplate(before);
        port.beforeDownLoadTemplate(new DownLoadTemplateEvent(port, exporter.getWb()));
        DynamicObjectCollection rows = before.getDynamicObjectCollection();
        return exporter.flush(view.getModel().getDataEntityType(), config.getTemplateFileName(), rows);
    }

    /**
     * Imports a file of the template's layout: the plugin checks the template, then imports the rows; rows over the
     * limit fail the whole file. The row errors go to an error file whose url the progress gives.
     *
     * @return the progress at the end
     */
    public ProgressHandler importFile(InputStream in) {
        ImportConfig config = config();
        EntryColumnWrapper wrapper = columns();
        int headHeight = config.getHeadHeight() > 0 ? config.getHeadHeight()
            : 1 + SWCExportEntryHelper.calcSheetHeadHeight(wrapper.getContainers()) + (config.getFieldAnnotation().isEmpty() ? 0 : 1);
        List<Map<Integer, String>> dataHead = new ArrayList<>();
        List<Map<Integer, String>> dataRow = new ArrayList<>();
        read(in, headHeight, dataHead, dataRow);
        ProgressHandler handler = new ProgressHandler(dataRow.size(), null);
        DataImportEvent event = new DataImportEvent(port, this, dataHead, dataRow, handler);
        port.beforeImport(event);
        if (event.getEffectiveDataRow() >= 0) {
            handler.setTotal(event.getEffectiveDataRow());
        }
        port.onValidateTemplate(event);
        if (event.getValidateResults() != null && !event.getValidateResults().isSuccess()) {
            // a refused file imports no row: the plugin has said why
            handler.setTotal(0);
            return handler;
        }
        if (handler.getTotal() > config.getMaxRowCount()) {
            handler.putRowError(headHeight + ListTemplateExporter.REMARK_ROWS, "more rows than " + config.getMaxRowCount());
            handler.updateProgress(0, handler.getTotal());
            return handler;
        }
        int batch = config.isNeedSplitBatchImport() ? BATCH_SIZE : Math.max(dataRow.size(), 1);
        for (int from = 0; from < dataRow.size(); from += batch) {
            List<Map<Integer, String>> rows = new ArrayList<>(dataRow.subList(from, Math.min(dataRow.size(), from + batch)));
            port.dataImport(new DataImportEvent(port, this, dataHead, rows, handler));
        }
        port.afterImport(event);
        if (!handler.getLogCache().isEmpty()) {
            handler.setErrorLogFile(writeErrors(handler, dataHead, dataRow));
        }
        return handler;
    }

    private static void read(InputStream in, int headHeight, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                int index = row.getRowNum();
                if (index < ListTemplateExporter.REMARK_ROWS) {
                    continue;
                }
                Map<Integer, String> cells = new RowCells();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        cells.put(cell.getColumnIndex(), text);
                    }
                }
                if (index < ListTemplateExporter.REMARK_ROWS + headHeight) {
                    dataHead.add(cells);
                } else if (!cells.isEmpty()) {
                    cells.put(EXCEL_ROW_NUMBER, String.valueOf(index));
                    dataRow.add(cells);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A data row's cells by column. Its Excel row is kept beside the cells, not among them: it is read and written
     * under {@link #EXCEL_ROW_NUMBER}, but a row whose cells are all empty stays empty (and a copy holds the cells only).
     */
    public static class RowCells extends LinkedHashMap<Integer, String> {
        private static final long serialVersionUID = 1L;
        private String excelRow;

        @Override
        public String get(Object key) {
            return EXCEL_ROW_NUMBER.equals(key) ? excelRow : super.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return EXCEL_ROW_NUMBER.equals(key) ? excelRow != null : super.containsKey(key);
        }

        @Override
        public String put(Integer key, String value) {
            if (EXCEL_ROW_NUMBER.equals(key)) {
                String old = excelRow;
                excelRow = value;
                return old;
            }
            return super.put(key, value);
        }
    }

    /** The rows that failed, with their messages in a last column, stored in the file service. */
    private String writeErrors(ProgressHandler handler, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        List<Map<Integer, String>> failed = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (Map<Integer, String> row : dataRow) {
            List<String> errors = handler.getLogCache().get(Integer.valueOf(row.get(EXCEL_ROW_NUMBER)));
            if (errors != null) {
                failed.add(row);
                messages.add(String.join(";", errors));
            }
        }
        return writeFailedRows("imports/" + id + "-errors.xlsx", dataHead, failed, messages);
    }

    /**
     * A file of an import's failed rows, stored in the file service under the path: the head rows as they were, then the
     * rows, each with its message (where it has one) in a last column. Returns the file's url.
     */
    public static String writeFailedRows(String path, List<Map<Integer, String>> head, List<Map<Integer, String>> rows,
        List<String> messages) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("errors");
            int next = 0;
            for (Map<Integer, String> row : head) {
                write(sheet.createRow(next++), row, null);
            }
            for (int i = 0; i < rows.size(); i++) {
                write(sheet.createRow(next++), rows.get(i), messages.get(i));
            }
            workbook.write(out);
            return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Row row, Map<Integer, String> cells, String message) {
        int last = -1;
        for (Map.Entry<Integer, String> cell : cells.entrySet()) {
            if (cell.getKey() >= 0) {
                row.createCell(cell.getKey()).setCellValue(cell.getValue());
                last = Math.max(last, cell.getKey());
            }
        }
        if (message != null) {
            row.createCell(last + 1).setCellValue(message);
        }
    }
}
