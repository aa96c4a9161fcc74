// Outside module stand-in: writes the Excel import template of an entry's columns, with rows of data if given.
package kd.swc.hsbp.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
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
 * notes, the grey title row: the captions again, each note a comment of its column's caption (a dynamic column
 * "dy_&lt;field&gt;" takes the note of its field); the data rows follow. Other sheets may be added to the workbook
 * before it is flushed.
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
        // with notes, the grey title row: the captions again, each with its field's note as the cell's comment
        Row noteRow = notes.isEmpty() ? null : sheet.createRow(REMARK_ROWS + 2);
        Drawing<?> drawing = noteRow == null ? null : sheet.createDrawingPatriarch();
        for (int col = 0; col < containers.size(); col++) {
            EntryColumnContainer container = containers.get(col);
            keys.createCell(col).setCellValue(container.getKey());
            String caption = container.getHeader() == null ? container.getKey() : container.getHeader().getLocaleValue();
            caption = config.getMustInputFields().contains(container.getKey()) ? "*" + caption : caption;
            captions.createCell(col).setCellValue(caption);
            if (noteRow != null) {
                Cell cell = noteRow.createCell(col);
                cell.setCellValue(caption);
                String note = note(notes, container.getKey());
                if (!note.isEmpty()) {
                    ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
                    anchor.setCol1(col);
                    anchor.setCol2(col + 3);
                    anchor.setRow1(REMARK_ROWS + 2);
                    anchor.setRow2(REMARK_ROWS + 5);
                    Comment comment = drawing.createCellComment(anchor);
                    comment.setString(wb.getCreationHelper().createRichTextString(note));
                    cell.setCellComment(comment);
                }
            }
        }
        nextRow = noteRow == null ? REMARK_ROWS + 2 : REMARK_ROWS + 3;
    }

    /** The note of a column: by its key, or for a dynamic column ("dy_" and the field) by its field. */
    private static String note(Map<String, String> notes, String key) {
        String note = notes.get(key);
        if (note == null && key.startsWith("dy_")) {
            note = notes.get(key.substring(3));
        }
        return text(note);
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
