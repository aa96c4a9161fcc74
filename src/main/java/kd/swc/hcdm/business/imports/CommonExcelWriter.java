package kd.swc.hcdm.business.imports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes a finished workbook to the attachment file service and gives back the url of the stored file.
 */
public class CommonExcelWriter {

    private final SXSSFWorkbook workbook;

    public CommonExcelWriter(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Stores the workbook as "&lt;fileName&gt;.xlsx" in a folder of the form's entity and closes it.
     *
     * @param entityType the entity of the form the file belongs to
     * @param fileName the file name without extension
     * @return the url of the stored file
     */
    public String flush(DynamicObjectType entityType, String fileName) {
        // Files of a form without an entity type or entity name go under the "hcdm" folder.
        String entityName = entityType == null || entityType.getName() == null ? "hcdm" : entityType.getName();
        // A fresh random folder per call keeps two uploads with the same file name from landing on
        // the same path.
        String path = "/hcdm/" + entityName + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName
            + ".xlsx";
        // The whole workbook is written to memory first, because the file item takes a finished
        // input stream.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            FileService service = FileServiceFactory.getAttachmentFileService();
            return service.upload(new FileItem(fileName + ".xlsx", path, new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // This runs whether or not the upload worked. dispose removes the temporary files the
            // streaming workbook keeps its rows in, so the workbook cannot be written again
            // afterwards.
            workbook.dispose();
            try {
                workbook.close();
            } catch (IOException ignore) {
                // the content is already stored
            }
        }
    }
}
