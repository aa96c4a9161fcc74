package kd.swc.hcdm.business.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;

/**
 * Writes the errors found in imported rows to the import log.
 */
public interface IImportDataLogger {

    /**
     * Records an error of an imported row.
     *
     * @param dataEntity the object built from the row (may be null when none was built yet)
     * @param rowIndex the first Excel row of the imported bill
     * @param message the error text
     * @param logger the log of the running import
     */
    void logger(DynamicObject dataEntity, int rowIndex, String message, ImportLogger logger);
}
