// Outside module stand-in: the progress form of the export of a dynamic entry: writes the entry's rows into an Excel file.
package kd.swc.hsbp.formplugin.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The export progress form ({@value SWCExportDynamicEntryPlugin#PROGRESS_FORM}, and a bill's hsbp_exportentryconfig):
 * reads the rows of the entry of the page that started the export ("CUSTOM_PARAM_PAGEID", "EXPORT_ENTRYKEY", or a
 * bill's "pageid" and "entrykey"), all of them or only the current page
 * ("CUSTOM_PARAM_EXPORT_CURPAGE" with "CUSTOM_PARAM_START_INDEX" and "CUSTOM_PARAM_END_INDEX"); a grid that fetches its
 * own rows ("CUSTOM_PARAM_FETCH_DATA") is asked for them, else the model's rows are taken. One column per field of the
 * entry (base data by number, dates as yyyy-MM-dd), the file goes to a temporary folder and is offered for download,
 * then the form closes.
 */
public class SWCExportProgressPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        IFormView view = this.getView();
        IFormView source = view.getView((String) param(view, "CUSTOM_PARAM_PAGEID", "pageid"));
        String entryKey = (String) param(view, "EXPORT_ENTRYKEY", "entrykey");
        Object totalText = view.getFormShowParameter().getCustomParam("EXPORT_TOTAL");
        int total = Integer.parseInt(String.valueOf(totalText));
        int start = 0;
        int end = total;
        if ("true".equals(view.getFormShowParameter().getCustomParam("CUSTOM_PARAM_EXPORT_CURPAGE"))) {
            start = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("CUSTOM_PARAM_START_INDEX"));
            end = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("CUSTOM_PARAM_END_INDEX"));
        }
        List<DynamicObject> rows = "true".equals(view.getFormShowParameter().getCustomParam("CUSTOM_PARAM_FETCH_DATA"))
            ? Arrays.asList(fetch(source.getControl(entryKey), start, end))
            : new ArrayList<>(source.getModel().getEntryEntity(entryKey).subList(start, end));
        DynamicObjectType rowType = source.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        List<String> fields = rowType.getProperties().stream().map(IDataEntityProperty::getName)
            .filter(name -> !"id".equals(name) && !"seq".equals(name)).collect(Collectors.toList());
        try {
            File file = Files.createTempFile(source.getFormShowParameter().getFormId() + "_", ".xlsx").toFile();
            try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
                XSSFSheet sheet = wb.createSheet();
                XSSFRow header = sheet.createRow(0);
                for (int i = 0; i < fields.size(); i++) {
                    header.createCell(i).setCellValue(fields.get(i));
                }
                for (int r = 0; r < rows.size(); r++) {
                    XSSFRow row = sheet.createRow(r + 1);
                    for (int i = 0; i < fields.size(); i++) {
                        row.createCell(i).setCellValue(cell(rows.get(r).get(fields.get(i))));
                    }
                }
                wb.write(out);
            }
            view.download(file.getAbsolutePath());
            view.showSuccessNotification(String.format("%s rows exported: %s", rows.size(), String.join(", ", fields)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        view.close();
    }

    /** A custom parameter under its name, or under the name a bill's entry export (hsbp_exportentryconfig) gives it. */
    private static Object param(IFormView view, String name, String billName) {
        Object value = view.getFormShowParameter().getCustomParam(name);
        return value != null ? value : view.getFormShowParameter().getCustomParam(billName);
    }

    /** A cell's text: base data by number (else name), a date as yyyy-MM-dd. */
    private static String cell(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return String.valueOf(ref.get("number") != null ? ref.get("number") : ref.get("name"));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** The rows a grid that loads its own pages gives for the range. */
    private static DynamicObject[] fetch(EntryGrid grid, int start, int end) {
        try {
            Method method = EntryGrid.class.getDeclaredMethod("getEntryDataEntities", int.class, int.class);
            method.setAccessible(true);
            return (DynamicObject[]) method.invoke(grid, start, end);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
