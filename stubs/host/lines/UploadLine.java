// Runner: the script line "upload": the user uploads files through an upload button or attachment panel of the active form.
package host.lines;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.FormHost;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.mvc.form.FormView;

/**
 * The script line "upload": files uploaded through a control of the active form.
 *
 * <pre>
 * upload &lt;control&gt; &lt;file&gt;[,&lt;file&gt;...] [&lt;rows&gt;]   (a file name may hold spaces)
 * </pre>
 *
 * <ul>
 * <li>{@code control}: an upload button (an image control) or an attachment panel; its upload listeners hear upload
 * and afterUpload with the files' urls (for a panel, the attachments as maps: name, url, uid, size, entityNum,
 * billPkId).</li>
 * <li>{@code file}: a path, or {@code download} for the file the active form last offered for download (a template
 * the user fills). A path that names no file is a new empty file of that name (a scanned document, say).</li>
 * <li>{@code rows}: for an Excel file, a JSON array of objects that the user writes into the first sheet below its
 * last row, each value under the column whose header cell holds the object's key.</li>
 * </ul>
 * The files are stored in the file service first; printed: {@code upload <control>: <names>}.
 */
public class UploadLine implements ScriptLine {
    private static int uploads = 0;

    @Override
    public void run(String rest) {
        String[] words = rest.split("\\s+", 2);
        FormView view = FormHost.active();
        Control control = view.getControl(words[0]);
        int json = words[1].indexOf(" [");
        JSONArray rows = json < 0 ? null : (JSONArray) JSON.parse(words[1].substring(json + 1), Feature.OrderedField);
        String files = json < 0 ? words[1].trim() : words[1].substring(0, json).trim();
        List<String> urls = new ArrayList<>();
        List<Map<String, Object>> attachments = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String name : files.split(",")) {
            File file = "download".equals(name) ? FileServiceFactory.getAttachmentFileService().resolve(view.getLastDownload()).toFile()
                : new File(name);
            String url = store(file, rows);
            urls.add(url);
            names.add(file.getName());
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("name", file.getName());
            attachment.put("url", url);
            attachment.put("uid", "rc-upload-" + (++uploads));
            attachment.put("size", file.exists() ? file.length() : 0L);
            attachment.put("entityNum", view.getEntityId() == null ? view.getFormId() : view.getEntityId());
            attachment.put("billPkId", view.getModel().getPKValue());
            attachments.add(attachment);
        }
        view.print("upload " + words[0] + ": " + names);
        if (control instanceof AttachmentPanel) {
            ((AttachmentPanel) control).upload(attachments);
        } else if (control instanceof Image) {
            ((Image) control).upload(urls.toArray());
        } else {
            throw new IllegalArgumentException("no upload control: " + words[0]);
        }
    }

    /** Puts the file (filled with the rows) into the file service; its url there. */
    private static String store(File file, JSONArray rows) {
        try {
            byte[] content = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (rows != null) {
                content = fill(content, rows);
            }
            String url = "uploads/" + (uploads + 1) + "/" + file.getName();
            try (InputStream in = new java.io.ByteArrayInputStream(content)) {
                return FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getName(), url, in));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the rows below the last row of the first sheet, by the header cells that hold their keys. */
    private static byte[] fill(byte[] content, JSONArray rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(content));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> columns = new LinkedHashMap<>();
            for (Row row : sheet) {
                for (Cell cell : row) {
                    String text = cell.toString().trim();
                    if (!text.isEmpty() && !columns.containsKey(text)) {
                        columns.put(text, cell.getColumnIndex());
                    }
                }
            }
            int next = sheet.getLastRowNum() + 1;
            for (Object item : rows) {
                Row row = sheet.createRow(next++);
                for (Map.Entry<String, Object> value : ((JSONObject) item).entrySet()) {
                    Integer column = columns.get(value.getKey());
                    if (column == null) {
                        throw new IllegalArgumentException("no column " + value.getKey() + " in the file");
                    }
                    row.createCell(column).setCellValue(String.valueOf(value.getValue()));
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
