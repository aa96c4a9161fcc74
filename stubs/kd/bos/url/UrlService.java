// Platform stand-in: addresses of the server; an attachment's address is its file in the file service folder.
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

/** Full addresses of attachments (local file paths) and of the server (a local placeholder). */
public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return FileServiceFactory.getAttachmentFileService().resolve(url).toString();
    }

    public static String getDomainContextUrl() {
        // A fixed address, unlike the platform, which gives the running server's own address.
        return "http://localhost/ierp";
    }
}
