// Runner: the script line "export": exports the active list to an Excel file in a temporary folder, with the list plugins' export events.
package host.lines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.FormHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

/**
 * "export": the active list's selected rows (all rows when none is selected) are exported as the platform does:
 * beforeQueryOfExport (fields to read), the rows read, afterQueryOfExport (values may change), beforeExportFile
 * (header captions may change), the workbook written with one column per list column (headed by its caption in the
 * list metadata's "captions", else its key), afterExportFile (the file may be
 * rewritten). Prints the download path, then the file's rows and its hidden columns as the user would get them.
 */
public class ExportLine implements ScriptLine {

    @Override
    public void run(String rest) {
        ListView list = (ListView) FormHost.active();
        List<String> keys = list.getColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(list, String.join(",", keys));
        list.fireList(p -> p.beforeQueryOfExport(before));
        list.print("export fields " + before.getSelectFields());
        List<ListView.ListRow> rows = list.rowsAsRead();
        if (!list.getSelectedRows().isEmpty()) {
            List<Object> selected = java.util.Arrays.stream(list.getSelectedRows().getPrimaryKeyValues()).map(ListView::pkOf).collect(Collectors.toList());
            rows = rows.stream().filter(r -> selected.contains(ListView.pkOf(r.data.getPkValue()))).collect(Collectors.toList());
        }
        DynamicObject[] values = rows.stream().map(r -> r.data).distinct().toArray(DynamicObject[]::new);
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(list, values);
        list.fireList(p -> p.afterQueryOfExport(after));
        ExportFileEvent fileEvent = new ExportFileEvent(list);
        list.fireList(p -> p.beforeExportFile(fileEvent));
        try {
            File file = Files.createTempFile(list.getBillFormId() + "_", ".xlsx").toFile();
            write(file, list, keys, rows, fileEvent);
            fileEvent.setFile(file);
            list.fireList(p -> p.afterExportFile(fileEvent));
            list.print("download: " + file.getAbsolutePath());
            printFile(list, file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(File file, ListView list, List<String> keys, List<ListView.ListRow> rows, ExportFileEvent event)
        throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet();
            XSSFRow header = sheet.createRow(0);
            com.alibaba.fastjson.JSONObject captions = list.getListMeta().getJSONObject("captions");
            for (int i = 0; i < keys.size(); i++) {
                String caption = event.getCustomHeaderMap().get(keys.get(i));
                if (caption == null && captions != null) {
                    caption = captions.getString(keys.get(i));
                }
                header.createCell(i).setCellValue(caption != null ? caption : keys.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                XSSFRow row = sheet.createRow(r + 1);
                for (int i = 0; i < keys.size(); i++) {
                    Object value = list.cellValue(rows.get(r), keys.get(i));
                    row.createCell(i).setCellValue(value == null ? "" : value instanceof java.util.Date
                        ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value) : String.valueOf(value));
                }
            }
            wb.write(out);
        }
    }

    private static void printFile(ListView list, File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            List<Integer> hidden = new ArrayList<>();
            int width = sheet.getRow(0) == null ? 0 : sheet.getRow(0).getLastCellNum();
            for (int i = 0; i < width; i++) {
                if (sheet.isColumnHidden(i)) {
                    hidden.add(i);
                }
            }
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < width; i++) {
                    Cell cell = row.getCell(i);
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell));
                }
                list.print("file row " + row.getRowNum() + ": " + String.join(" | ", cells));
            }
            list.print("file hidden columns " + hidden);
        }
    }
}
