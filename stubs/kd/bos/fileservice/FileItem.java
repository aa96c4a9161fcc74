// Platform stand-in: a file handed to the file service: name, storage path and content.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/** A file to upload. */
public class FileItem {
    private final String name;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /** Closes the content stream. */
    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }
    }
}
