/*
 * Validates and prepares batch-import rows for an entity checked against archive records in
 * hcdm_adjfileinfo. verifyAddOrUpdateImport reads the import type and the chosen unique-value
 * fields from the import context options. Only the overridenew type runs verifyUpdateNewAddImport.
 * That method checks each row with verifyKeyFields and the subclass's validateStatus, and collects
 * the key values. It then batch-queries archives and existing records and sets each row's
 * operation to save or saveafteraudit. Subclasses supply the key-field map and the row checks, and
 * the remaining helpers run batch queries, append row logs and clean log messages before display.
 */
package kd.swc.hcdm.formplugin.imports;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.swc.hcdm.business.imports.DefaultImportDataLogger;
import kd.swc.hcdm.business.imports.IImportDataLogger;
import kd.swc.hcdm.business.imports.ImportDataLoggerHelper;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractBatchImportBasePlugin extends HisBatchImportPlugin {
    /**
     * Option key under which the import context holds the comma-separated unique-value fields
     * chosen for data replacement.
     */
    private static final String KEYFIELDS = "KeyFields";
    private static final String IMPORTTYPE = "importtype";
    /**
     * Operation names assigned to each ImportRowEntity; rows given OP_SAVEAFTERAUDIT also have a
     * stored boid copied into them.
     */
    protected static final String OP_FORMSAVE = "save";
    protected static final String OP_SAVEAFTERAUDIT = "saveafteraudit";
    /**
     * Only this import type triggers the override verification; any other importtype value leaves
     * the rows untouched.
     */
    private static final String IMPORT_TYPE_OVERRIDE_NEW = "overridenew";

    // KeyFields选项对应的value,key
    public abstract Map<String,String> getKeyFieldMap();
    /**
     * Returns a new DefaultImportDataLogger on every call; subclasses may override it to change
     * how per-row errors are written.
     */
    public IImportDataLogger getImportDataLogger() {
        return new DefaultImportDataLogger();
    }

    /**表单的number的标识属性，一般是number，如果是基础数据，则需要指定具体的字段*/
    public String getKeyProperty() {
        // Property read from each row both to collect key values and to look up existing records
        // of the imported entity; archives are always matched on number, so a row only finds its
        // archive when this property holds the archive number.
        return "number";
    }

    /**校验业务中具体的必填字段，每个业务表单的不同*/
    public abstract String validateBasedataMustCol(JSONObject rowInfo);

    /**
     * 查询条件是否满足
     * @param currentRow 当前的行数据
     * @param row 当前行号
     * @param fieldNames 选择的唯一值字段，逗号分隔
     * @param logger 日志
     * @return true是验证不通过；false为验证通过
     */
    public boolean verifyKeyFields(DynamicObject currentRow, int row, String fieldNames, ImportLogger logger){
        // Only the keys of this map are checked against the selection; its values supply the error
        // text.
        Map<String,String> keyFieldMap = this.getKeyFieldMap();

        Set<String> keyFieldSet = keyFieldMap.keySet();
        // A null selection is the only case that returns true, which makes
        // verifyUpdateNewAddImport skip the row.
        if (fieldNames == null) {
            String errorMsg = ResManager.loadKDString("数据替换规则的唯一值不能为空。",
                    "AbstractBatchImportBasePlugin_1", "swc-hcdm-formplugin", new Object[0]);
            getImportDataLogger().logger(currentRow,row,errorMsg,logger);
            return true;
        }
        StringBuilder errorMsg = new StringBuilder();
        Set<String> selKeyFieldSet = new HashSet<>();
        // Splitting drops trailing empty parts and blank entries are skipped, so " ,number,"
        // yields just {number}.
        String[] selKeyFields = fieldNames.split(",");
        for (String selKeyField : selKeyFields) {
            if (StringUtils.isNotBlank(selKeyField)) {
                selKeyFieldSet.add(selKeyField);
            }
        }

        // Each key of getKeyFieldMap missing from the selection appends the map's values to the
        // message.
        for (String keyField : keyFieldSet) {
            if (!selKeyFieldSet.contains(keyField))
                for (Map.Entry<String, String> map : keyFieldMap.entrySet()) {
                    errorMsg.append(map.getValue());
                }
        }
        // The message is logged for the row, yet the method still returns false, so the caller
        // keeps processing the row.
        if (StringUtils.isNotBlank(errorMsg.toString()))
            getImportDataLogger().logger(currentRow,row,errorMsg.toString(),logger);
        return false;
    }

    /**
     * 数据导入后,需要对导入模式的数据进行再验证.
     * @param importRowEntityList
     */
    public List<ImportRowEntity> verifyAddOrUpdateImport(List<ImportRowEntity> importRowEntityList, MainEntityType mainEntityType, ImportLogger logger){
        // The importtype option must be present, since a switch on a null String throws
        // NullPointerException.
        String importType = (String)this.ctx.getOption().get(IMPORTTYPE);
        String fieldNames = (String)this.ctx.getOption().get(KEYFIELDS);
        // Only overridenew rows are re-verified and possibly replaced by a filtered list; other
        // types return the input list as is.
        switch(importType){
            case IMPORT_TYPE_OVERRIDE_NEW:
                importRowEntityList = verifyUpdateNewAddImport(importRowEntityList, mainEntityType,logger,fieldNames);
                break;
            default:
                break;
        }
        return importRowEntityList;
    }

    /***
     * 导入包含覆盖数据的校验规则
     * @param importRowEntityList
     * @return
     */
    private List<ImportRowEntity> verifyUpdateNewAddImport(List<ImportRowEntity> importRowEntityList,MainEntityType mainEntityType, ImportLogger logger, String fieldNames) {
        // The entity name selects the path: hcdm_adjfileinfo rows take their operation from stored
        // row data, while rows of any other entity are matched against archives in the second
        // loop.
        final String entityId = mainEntityType.getName();
        List<Object> numbers = new ArrayList<>(importRowEntityList.size());
        for (ImportRowEntity importRowEntity : importRowEntityList) {
            // 1、导入覆盖模式的数据需要编号/工号/人员字段
            DynamicObject currentRow = importRowEntity.getEntityDyobj(entityId);
            // 获取当前行的需要字段
            if (verifyKeyFields(currentRow, importRowEntity.getRowIndex(), fieldNames, logger)) continue;
            // Rows rejected by verifyKeyFields or validateStatus are skipped here, so their key
            // values are never queried.
            if (!validateStatus(logger, importRowEntity, currentRow)) continue;

            if ("hcdm_adjfileinfo".equals(entityId)) {
                JSONObject storeRowInfo = importRowEntity.getData();
                // optype and dynamicObject are read from the row's stored JSON data; the optype
                // becomes the row's operation even when no stored object exists.
                String optype = (String) storeRowInfo.get("optype");
                DynamicObject dbCurrentRow = (DynamicObject) storeRowInfo.get("dynamicObject");
                importRowEntity.setOperation(optype);
                // For saveafteraudit, the new row keeps its own data but takes boid and status
                // from the stored object.
                if (null != dbCurrentRow && SWCStringUtils.equals(OP_SAVEAFTERAUDIT, optype)) {
                    currentRow.set("boid", dbCurrentRow.get("boid"));
                    currentRow.set("status", dbCurrentRow.getString("status"));
                }
                // For save, currentRow's data is transferred onto the stored object with the id,
                // status and sourcevid key set, and the stored object then replaces the row's
                // entity object.
                if(null != dbCurrentRow && SWCStringUtils.equals(OP_FORMSAVE, optype)){
                    Set<String> keySet = new HashSet<>(3);
                    keySet.add("id");
                    keySet.add("status");
                    keySet.add("sourcevid");
                    SWCHisBaseDataHelper.transferDynamicObject(currentRow, dbCurrentRow, keySet, null);
                    importRowEntity.putEntityDyobj(entityId, dbCurrentRow);
                }
            } else {
                Object fileNumber = currentRow.get(this.getKeyProperty());
                // Rows with a null key value add nothing here, so they find no archive later and
                // are logged as missing.
                if (null != fileNumber) numbers.add(fileNumber);
            }
        }

        // Rows pass through ImportDataLoggerHelper.filterImportableData once after the per-row
        // checks, and again after the archive pass.
        importRowEntityList = ImportDataLoggerHelper.filterImportableData(mainEntityType, importRowEntityList, logger);

        // Archive rows are complete after the first pass and skip the archive lookup.
        if ("hcdm_adjfileinfo".equals(entityId)) return importRowEntityList;

        // 批量查询档案数据和当前表单数据
        Map<String, DynamicObject> adjfileDyMap = queryDynamicObjectByNumber(numbers, "number", "hcdm_adjfileinfo");
        Map<String, DynamicObject> decideSalDyMap = queryDynamicObjectByNumber(numbers, this.getKeyProperty(), entityId);
        for(ImportRowEntity importRowEntity : importRowEntityList){
            DynamicObject currentRow = importRowEntity.getEntityDyobj(entityId);
            String keyValue = currentRow.getString(this.getKeyProperty());
            DynamicObject dbAdjfileDy = adjfileDyMap.get(keyValue);
            DynamicObject dbDecideSaldy = decideSalDyMap.get(keyValue);
            // A row without a matching archive is logged and gets no operation.
            if (null == dbAdjfileDy) {
                String errorMsg = ResManager.loadKDString("定调薪档案不存在。",
                        "AbstractBatchImportBasePlugin_2", "swc-hcdm-formplugin", new Object[0]);
                getImportDataLogger().logger(currentRow, importRowEntity.getRowIndex(), errorMsg, logger);
                continue;
            }
            // 档案的当前状态
            String adjfileStatus = dbAdjfileDy.getString("status");
            // Status A: an existing record absorbs the row's data and replaces it, while without
            // one the new row is kept as is; either way the operation is save.
            if(SWCStringUtils.equals(adjfileStatus, "A")){
                if (null != dbDecideSaldy) {
                    Set<String> keySet = new HashSet<>(3);
                    keySet.add("id");
                    keySet.add("status");
                    keySet.add("sourcevid");
                    SWCHisBaseDataHelper.transferDynamicObject(currentRow, dbDecideSaldy, keySet, null);
                    importRowEntity.putEntityDyobj(entityId, dbDecideSaldy);
                    importRowEntity.putStoreMap("status", "A");
                }
                importRowEntity.setOperation(OP_FORMSAVE);
            } else if(SWCStringUtils.equals(adjfileStatus, "C")){
                if(null == dbDecideSaldy){//当前数据以前没有生成过薪酬定调薪，直接保存
                    importRowEntity.setOperation(OP_FORMSAVE);
                    importRowEntity.putStoreMap("status", "C");
                } else {//当前数据以前生成过定调薪数据
                    // The row takes the stored record's boid and the archive's status C before
                    // being marked for saveafteraudit.
                    currentRow.set("boid", dbDecideSaldy.get("boid"));
                    currentRow.set("status", adjfileStatus);
                    importRowEntity.setOperation(OP_SAVEAFTERAUDIT);
                }
            }
        }
        // Archives in any status other than A or C leave the row without an operation set before
        // this final filter.
        return ImportDataLoggerHelper.filterImportableData(mainEntityType, importRowEntityList, logger);
    }

    /**
     * 校验当前数据的状态
     * @param logger
     * @param importRowEntity
     * @param currentRow
     * @return
     */
    public abstract boolean validateStatus(ImportLogger logger, ImportRowEntity importRowEntity, DynamicObject currentRow);

    /**
     * 根据指定字段的值批量获取单据数据
     * @param numbers
     * @param number
     * @param entityId
     * @return
     */
    private Map<String, DynamicObject> queryDynamicObjectByNumber(List<Object> numbers, String number, String entityId) {
        Map<String,DynamicObject> result = new HashMap<>(16);
        // An empty key list returns an empty map without querying, so every remaining row is then
        // logged as lacking an archive.
        if(numbers.size() == 0) {
            return result;
        }
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(entityId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        QFilter filter = new QFilter(number, "in", numbers);
        // A null result is treated as no match; records sharing a field value overwrite earlier
        // entries.
        DynamicObject[] dys = helper.query(selectProperties,new QFilter[]{filter});
        if(dys != null){
            for (DynamicObject dynamicObj:dys) {
                result.put(dynamicObj.getString(number),dynamicObj);
            }
        }
        return result;
    }

    protected Map<String,DynamicObject> queryAdjFileByNumber(Set<String> adjFileNumbers, List<QFilter> permissionFilter){
        // Only current versions are queried; each permission filter is combined with and, and a
        // null or empty list adds nothing.
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        if(CollectionUtils.isNotEmpty(permissionFilter)){
            permissionFilter.stream().forEach(perFilter->{
                filter.and(perFilter);
            });
        }
        DynamicObject[] persons = queryBatch("hcdm_adjfileinfo", "id,number,person,employee,stdscm,status", "number", adjFileNumbers, filter);
        // Collectors.toMap throws IllegalStateException if two returned records share a number, so
        // each number must have one current version.
        return Arrays.stream(persons).collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity()));
    }

    protected DynamicObject[] queryBatch(String entryId, String selectProperties, String fieldName, Set<String> values, QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entryId);
        // Values are matched with in; a null extra filter leaves just that condition.
        QFilter qFilter = new QFilter(fieldName, "in", values);
        if (filter != null) {
            qFilter.and(filter);
        }
        QFilter[] qFilters = {qFilter};
        return helper.query(selectProperties, qFilters);
    }

    protected void log(int rowIndex, String errorMsg, ImportLogger logger){
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        // If the row already has log entries, the message is appended to that list and the cache
        // is stored back; otherwise the message goes through logger.log.
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg);
        }
    }

    public static String combineStrings(String... fields) {
        // Joins with underscores, e.g. ("A","B") gives "A_B"; no arguments give an empty string
        // and a null argument adds "null".
        StringJoiner sj = new StringJoiner("_");
        for (String field : fields) {
            sj.add(field);
        }
        return sj.toString();
    }

    /**
     * 处理日志显示信息
     * @param rowdatas
     * @param logger
     */
    protected ImportLogger dealLogger(List<ImportBillData> rowdatas,ImportLogger logger){
        // Each cached message has the localized validation-error and save-success texts removed,
        // and any message containing the no-add-permission text is replaced by that text alone.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> paramList : logCache.entrySet()) {
            paramList.getValue().stream().forEach(param -> {
                if (param.msg.contains(ResManager.loadKDString("数据校验发现错误。",
                        "AdjFileBatchImportPlugin_22", "swc-hcdm-formplugin", new Object[0]))) {
                    param.msg = param.msg
                            .replace(ResManager.loadKDString("数据校验发现错误。", "AdjFileBatchImportPlugin_22", "swc-hcdm-formplugin", new Object[0]), "");
                }
                if (param.msg.contains(ResManager.loadKDString(";数据校验发现错误。",
                        "AdjFileBatchImportPlugin_17", "swc-hcdm-formplugin", new Object[0]))) {
                    param.msg = param.msg
                            .replace(ResManager.loadKDString(";数据校验发现错误。", "AdjFileBatchImportPlugin_17", "swc-hcdm-formplugin", new Object[0]), "");
                }
                if (param.msg.contains(ResManager.loadKDString("保存成功。", "AdjFileBatchImportPlugin_21", "swc-hcdm-formplugin", new Object[0]))) {
                    param.msg = param.msg.replace(ResManager.loadKDString("保存成功。", "AdjFileBatchImportPlugin_21", "swc-hcdm-formplugin", new Object[0]), "");
                }
                if (param.msg.contains(ResManager.loadKDString("您没有定调薪档案“新增”的权限，请联系管理员。", "AdjFileBatchImportPlugin_24",
                        "swc-hcdm-formplugin", new Object[0]))) {
                    param.msg = ResManager.loadKDString("您没有定调薪档案“新增”的权限，请联系管理员。", "AdjFileBatchImportPlugin_24",
                            "swc-hcdm-formplugin", new Object[0]);
                }
            });
        }
        // Each row data adds its inclusive row count, e.g. startIndex 3 and endIndex 7 give 5.
        for (ImportBillData rowData : rowdatas) {
            int endIndex = rowData.getEndIndex();
            int startIndex = rowData.getStartIndex();
            logger.signTotalRow(endIndex - startIndex + 1);
        }
        // The same logger, changed in place, is returned.
        return logger;
    }
}
