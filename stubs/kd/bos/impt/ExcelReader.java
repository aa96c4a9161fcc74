// Platform stand-in: reads the first sheet of an Excel file row by row (with Apache POI).
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** Hands every row of the first sheet, as formatted cell texts, to a SheetHandler. */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> data = new TreeMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (text != null && !text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        } catch (IOException | RuntimeException e) {
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            throw new KDBizException(e, new ErrorCode("ValidFile", "not a readable Excel file: " + e.getMessage()));
        }
    }
}
