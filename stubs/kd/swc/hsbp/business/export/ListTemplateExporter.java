// Outside module stand-in: writes the Excel import template of an entry's columns, with rows of data if given.
package kd.swc.hsbp.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

/**
 * Writes the Excel import template of an entry's columns. The first sheet holds: row 0 the template caption, row 1
 * the warning, row 2 the column keys, row 3 the captions ("*" before a required column), then, when the config has
 * notes, a row of notes; the data rows follow. Other sheets may be added to the workbook before it is flushed.
 */
public class ListTemplateExporter {
    /** The rows above the header: caption and warning. */
    public static final int REMARK_ROWS = 2;
    private final List<EntryColumnContainer> containers;
    private final EntityType entityType;
    private final ImportConfig config;
    private final SXSSFWorkbook wb = new SXSSFWorkbook();
    private final Sheet sheet;
    private int nextRow;

    public ListTemplateExporter(List<EntryColumnContainer> containers, EntityType entityType, ImportConfig config) {
        this.containers = containers;
        this.entityType = entityType;
        this.config = config == null ? new ImportConfig() : config;
        String name = this.config.getModelName() == null || this.config.getModelName().isEmpty() ? "sheet1" : this.config.getModelName();
        sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(name));
        writeHead();
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    private void writeHead() {
        sheet.createRow(0).createCell(0).setCellValue(text(config.getTemplateCaption()));
        sheet.createRow(1).createCell(0).setCellValue(text(config.getTemplateWarningInfo()));
        Row keys = sheet.createRow(REMARK_ROWS);
        Row captions = sheet.createRow(REMARK_ROWS + 1);
        Map<String, String> notes = config.getFieldAnnotation();
        Row noteRow = notes.isEmpty() ? null : sheet.createRow(REMARK_ROWS + 2);
        for (int col = 0; col < containers.size(); col++) {
            EntryColumnContainer container = containers.get(col);
            keys.createCell(col).setCellValue(container.getKey());
            String caption = container.getHeader() == null ? container.getKey() : container.getHeader().getLocaleValue();
            captions.createCell(col).setCellValue(config.getMustInputFields().contains(container.getKey()) ? "*" + caption : caption);
            if (noteRow != null) {
                noteRow.createCell(col).setCellValue(text(notes.get(container.getKey())));
            }
        }
        nextRow = noteRow == null ? REMARK_ROWS + 2 : REMARK_ROWS + 3;
    }

    /**
     * Writes the rows (base data as their number, else name) under the header and stores the file in the file
     * service.
     *
     * @return the url of the file
     */
    public String flush(IDataEntityType type, String fileName, DynamicObjectCollection rows) {
        if (rows != null) {
            for (DynamicObject data : rows) {
                Row row = sheet.createRow(nextRow++);
                for (int col = 0; col < containers.size(); col++) {
                    String key = containers.get(col).getKey();
                    Object value = data.getDataEntityType() == null || data.containsProperty(key) ? data.get(key) : null;
                    row.createCell(col).setCellValue(cell(value));
                }
            }
        }
        String name = (fileName == null || fileName.isEmpty() ? (entityType == null ? type.getName() : entityType.getName()) : fileName)
            + ".xlsx";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            wb.dispose();
            return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "templates/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String cell(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object number = ref.get("number");
            return number != null ? number.toString() : text(ref.get("name"));
        }
        return text(value);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
