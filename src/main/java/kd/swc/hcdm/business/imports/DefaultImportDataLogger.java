package kd.swc.hcdm.business.imports;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Writes an imported row's error under its first Excel row, after the messages already logged for that row.
 */
public class DefaultImportDataLogger implements IImportDataLogger {

    @Override
    public void logger(DynamicObject dataEntity, int rowIndex, String message, ImportLogger logger) {
        if (logger == null || SWCStringUtils.isEmpty(message)) {
            return;
        }
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        List<ImportLogger.ImportLog> rowLogs = logCache.get(rowIndex);
        // A row with messages already logged gets the new one appended to its list, so the
        // messages keep their order. The cache is then set back on the logger.
        if (rowLogs != null) {
            rowLogs.add(new ImportLogger.ImportLog(message));
            logger.setLogCache(logCache);
        } else {
            // This is the first message for the row, so the logger starts the row's entry.
            logger.log(rowIndex, message);
        }
    }
}
