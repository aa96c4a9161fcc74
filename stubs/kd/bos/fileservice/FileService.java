// Platform stand-in: the attachment store, a temporary folder of the machine.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Files under a temporary root folder: a url is a path below the root, or an absolute path of the machine. */
public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** The file a url names. */
    public Path resolve(String url) {
        Path path = Paths.get(url);
        if (path.isAbsolute() && Files.exists(path)) {
            return path;
        }
        return root.resolve(url.startsWith("/") ? url.substring(1) : url);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the file under its path and returns that path as its url. */
    public String upload(FileItem item) {
        String url = item.getPath() == null ? item.getName() : item.getPath();
        Path target = resolve(url);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }
}
