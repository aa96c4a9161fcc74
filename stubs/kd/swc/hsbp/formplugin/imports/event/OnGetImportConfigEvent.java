// Outside module stand-in: the event where an import's plugin gives the config of the template and the import.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.swc.hsbp.business.export.entity.ImportConfig;

/**
 * The event where an import's plugin gives the config of the template and the import.
 */
public class OnGetImportConfigEvent extends EventObject {
    private ImportConfig importConfig;

    public OnGetImportConfigEvent(Object source) {
        super(source);
    }

    public ImportConfig getImportConfig() {
        return importConfig;
    }

    public void setImportConfig(ImportConfig importConfig) {
        this.importConfig = importConfig;
    }
}
