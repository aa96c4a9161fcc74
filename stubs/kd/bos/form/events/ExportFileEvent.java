// Platform stand-in: a list export writing its file: header captions plugins may rename, then the file written.
package kd.bos.form.events;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExportFileEvent extends BeforeExportFileEvent {
    private final Map<String, String> customHeaderMap = new LinkedHashMap<>();
    private File file;

    public ExportFileEvent(Object source) {
        super(source);
    }

    public Map<String, String> getCustomHeaderMap() {
        return customHeaderMap;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
