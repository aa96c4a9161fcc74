package kd.swc.hcdm.business.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;

/**
 * Separates the imported rows that can still be saved from those the import log already holds errors for.
 */
public final class ImportDataLoggerHelper {

    private ImportDataLoggerHelper() {
    }

    /**
     * The rows without logged errors, in their order. Each row left out is counted as failed once, since a row
     * dropped here does not come back in later passes.
     *
     * @param mainEntityType the entity being imported
     * @param rows the rows still in the import
     * @param logger the log of the running import
     */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType, List<ImportRowEntity> rows,
        ImportLogger logger) {
        // A null list gives an empty result, not null.
        List<ImportRowEntity> importable = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return importable;
        }
        // Without a logger or log cache no row has errors, so every row is kept. That is also why
        // logger.fail() below is only reached with a logger.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger == null ? null : logger.getLogCache();
        for (ImportRowEntity row : rows) {
            List<ImportLogger.ImportLog> rowLogs = logCache == null ? null : logCache.get(row.getRowIndex());
            // A row with several messages is still counted as failed only once.
            if (rowLogs != null && !rowLogs.isEmpty()) {
                logger.fail();
            } else {
                importable.add(row);
            }
        }
        return importable;
    }
}
