// Outside module stand-in: the plugin of the entry import start form: template download, upload and import.
package kd.swc.hsbp.formplugin.imports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The import start form ({@value IDataPort#IMPORT_FORM}) of an {@link EntryImportContext}. Its fields: {@code file},
 * the url or path of the uploaded Excel file, and {@code cells}, a JSON object of cells the user fills in the
 * downloaded template (e.g. {"B6":"5000"}), which is then uploaded. Button {@code btndownload} writes the template
 * and downloads it; {@code btnok} imports the uploaded file (or the filled template), shows the outcome (none for a file the
 * plugin refused: it said why) and closes.
 */
public class EntryImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btndownload", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        EntryImportContext context = EntryImportContext.get((String) getView().getFormShowParameter()
            .getCustomParam(EntryImportContext.CONTEXT_PARAM));
        if ("btndownload".equals(key)) {
            getView().download(context.downloadTemplate());
        } else if ("btnok".equals(key)) {
            ProgressHandler progress;
            try (InputStream in = upload(context)) {
                progress = context.importFile(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Map.Entry<Integer, List<String>> row : progress.getLogCache().entrySet()) {
                getView().showErrorNotification("row " + (row.getKey() + 1) + ": " + String.join("; ", row.getValue()));
            }
            if (progress.getTotal() > 0) {
                getView().showMessage("import: " + progress.getSuccess() + " succeeded, " + progress.getFailedRow() + " failed"
                    + (progress.getErrorLogFile() == null ? "" : ", errors in " + progress.getErrorLogFile()));
            }
            getView().close();
        }
    }

    /** The uploaded file: the one named in "file", else the template with the "cells" the user filled. */
    private InputStream upload(EntryImportContext context) throws IOException {
        String file = (String) getModel().getValue("file");
        if (file != null && !file.trim().isEmpty()) {
            return FileServiceFactory.getAttachmentFileService().getInputStream(file.trim());
        }
        String cells = (String) getModel().getValue("cells");
        try (InputStream template = FileServiceFactory.getAttachmentFileService().getInputStream(context.downloadTemplate());
             Workbook workbook = WorkbookFactory.create(template);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            JSONObject filled = cells == null ? new JSONObject() : JSON.parseObject(cells, Feature.OrderedField);
            for (Map.Entry<String, Object> cell : filled.entrySet()) {
                CellReference ref = new CellReference(cell.getKey());
                Row row = sheet.getRow(ref.getRow()) == null ? sheet.createRow(ref.getRow()) : sheet.getRow(ref.getRow());
                row.createCell(ref.getCol()).setCellValue(String.valueOf(cell.getValue()));
            }
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
