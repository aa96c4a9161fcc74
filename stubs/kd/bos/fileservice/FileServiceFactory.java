// Platform stand-in: hands out the file service, one temporary folder for the run.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** The attachment file service of the run. */
public class FileServiceFactory {
    private static FileService attachmentFileService;

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            try {
                attachmentFileService = new FileService(Files.createTempDirectory("hcdm-files"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachmentFileService;
    }
}
