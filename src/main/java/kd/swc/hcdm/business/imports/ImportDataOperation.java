package kd.swc.hcdm.business.imports;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Saves the imported rows that passed every check. A row saved with "save" keeps (or gets) the draft status; a row
 * saved with "saveafteraudit" is an audited record whose new values the operation service's history save stores as its
 * new, audited and current version. New records get a number, and versioned base data gets its business object id and
 * the current-version flag.
 */
public class ImportDataOperation {

    private static final Log LOG = LogFactory.getLog(ImportDataOperation.class);

    private static final String OP_SAVE_AFTER_AUDIT = "saveafteraudit";

    private final OperateOption operateOption;

    private final String statusField;

    /**
     * @param operateOption the options of the save
     * @param statusField the bill status field of the entity
     */
    public ImportDataOperation(OperateOption operateOption, String statusField) {
        this.operateOption = operateOption;
        this.statusField = statusField;
    }

    /**
     * Saves each row's object of the main entity, logging the rows whose save fails.
     *
     * @param mainEntityType the entity being imported
     * @param rows the rows to save
     * @param importContext the context of the running import (not read)
     * @param logger the log of the running import
     */
    public void executeImportData(MainEntityType mainEntityType, List<ImportRowEntity> rows, Object importContext,
        ImportLogger logger) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        String entityId = mainEntityType.getName();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        // Generated numbers look like "IMP" + yyyyMMdd + a five-digit sequence. The prefix changes
        // with the day of the import.
        String numberPrefix = "IMP" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The sequence is read once, before the loop, and continues from the highest stored number
        // with today's prefix.
        int sequence = lastSequence(helper, mainEntityType, numberPrefix);
        for (ImportRowEntity row : rows) {
            DynamicObject dataEntity = row.getEntityDyobj(entityId);
            // A row with no object under the entity name is skipped without a log entry.
            if (dataEntity == null) {
                continue;
            }
            try {
                // The store-map values and defaults are applied first, so a number coming from the
                // store map keeps a number from being generated.
                prepare(mainEntityType, row, dataEntity);
                if (mainEntityType.getProperty("number") != null
                    && SWCStringUtils.isEmpty(trim(dataEntity.getString("number")))) {
                    // The sequence grows only when a number is given. A row that fails after this
                    // still uses up its sequence value.
                    sequence++;
                    // The sequence is padded to five digits: 43 gives "00043". From 100000 on it
                    // has six digits.
                    dataEntity.set("number", numberPrefix + String.format("%05d", sequence));
                }
                if (OP_SAVE_AFTER_AUDIT.equals(row.getOperation())) {
                    // the history save: a new current version of the record, the versions before it no longer current
                    OperationResult result = new OperationServiceImpl().localInvokeOperation(OP_SAVE_AFTER_AUDIT,
                        new DynamicObject[] {dataEntity}, operateOption);
                    if (!result.isSuccess()) {
                        // The first error detail is thrown, or the result message when there is
                        // none. The catch below logs it on the row.
                        throw new IllegalStateException(result.getAllErrorInfo().isEmpty() ? result.getMessage()
                            : result.getAllErrorInfo().get(0).getMessage());
                    }
                    // Rows saved with "saveafteraudit" skip the boid step below.
                    continue;
                }
                helper.save(new DynamicObject[] {dataEntity});
                // A new record has boid 0 until its first save assigns a primary key. boid then
                // takes that key, which needs a second save.
                if (mainEntityType.getProperty("boid") != null && dataEntity.getLong("boid") == 0L) {
                    dataEntity.set("boid", dataEntity.getPkValue());
                    helper.save(new DynamicObject[] {dataEntity});
                }
            } catch (RuntimeException e) {
                LOG.error("import save failed at row " + row.getRowIndex(), e);
                logger.log(row.getRowIndex(), ResManager.loadKDString("保存失败：", "ImportDataOperation_0",
                    "swc-hcdm-business") + e.getMessage());
                logger.fail();
            }
        }
        LOG.info("import of " + entityId + " saved " + rows.size() + " rows, option " + operateOption);
    }

    /**
     * The highest sequence among the stored numbers that carry the prefix, so that the numbers of a new import follow
     * them; 0 when there is none.
     */
    private static int lastSequence(SWCDataServiceHelper helper, MainEntityType mainEntityType, String numberPrefix) {
        int last = 0;
        if (mainEntityType.getProperty("number") == null) {
            return last;
        }
        QFilter prefixed = new QFilter("number", "like", numberPrefix + "%");
        for (DynamicObject stored : helper.query("number", new QFilter[] {prefixed})) {
            // The suffix is whatever follows the prefix. Only an all-digit suffix counts:
            // "IMP<yyyyMMdd>00042" gives 42.
            String suffix = stored.getString("number").substring(numberPrefix.length());
            if (!suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit)) {
                last = Math.max(last, Integer.parseInt(suffix));
            }
        }
        return last;
    }

    private void prepare(MainEntityType mainEntityType, ImportRowEntity row, DynamicObject dataEntity) {
        // Store-map values overwrite what the row imported for the same field.
        for (Map.Entry<String, Object> entry : row.getStoreMap().entrySet()) {
            dataEntity.set(entry.getKey(), entry.getValue());
        }
        if (mainEntityType.getProperty(statusField) != null) {
            // Rows saved with "saveafteraudit" always get status "C". Other rows get "A" only when
            // their status is empty, so a status already set is kept.
            if (OP_SAVE_AFTER_AUDIT.equals(row.getOperation())) {
                dataEntity.set(statusField, "C");
            } else if (SWCStringUtils.isEmpty(dataEntity.getString(statusField))) {
                dataEntity.set(statusField, "A");
            }
        }
        // Each of these defaults is applied only when the entity has the field and the value is
        // empty.
        setIfEmpty(mainEntityType, dataEntity, "enable", "1");
        setIfEmpty(mainEntityType, dataEntity, "iscurrentversion", "1");
    }

    private static void setIfEmpty(MainEntityType mainEntityType, DynamicObject dataEntity, String field,
        String value) {
        if (mainEntityType.getProperty(field) != null && SWCStringUtils.isEmpty(dataEntity.getString(field))) {
            dataEntity.set(field, value);
        }
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
