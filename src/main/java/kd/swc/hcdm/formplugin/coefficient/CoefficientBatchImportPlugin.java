/*
 * Checks each import batch before save against the coefficient tables the current user may see.
 * The serialized org filter comes from the application cache under the org id plus user id key,
 * written by CoefficientList.putFilter when the import starts. Table numbers from the batch are
 * queried through that filter, and rows whose table is not returned are dropped and logged. Rows
 * are also dropped when a table of dimension "1" lacks an administrative division, or one of
 * dimension "2" lacks an admin org. Any exception while checking rows clears the whole batch.
 */
package kd.swc.hcdm.formplugin.coefficient;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.swc.hcdm.business.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Runs inside the historical-model batch import, so beforeSave receives the rows of one batch at a
 * time.
 */
public class CoefficientBatchImportPlugin extends HisBatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(CoefficientBatchImportPlugin.class);
    private static final String COEFFICIENTTAB = "coefficienttab";
    /**
     * Batches are forced and capped at 500 rows, which bounds how many table numbers one
     * beforeSave query receives.
     */
    private static final int BATCH_IMPORT_SIZE = 500;
    private static final String COEFFICIENT_CACHE_KEY = "hcdm_coefficient_appcache";
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * Removing an entry from billdatas keeps that row from being saved; each removal is paired
     * with a row error in the import log.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // 删除没有权限的薪酬标准系数
        long orgID = RequestContext.get().getOrgId();
        // The key concatenates org id and user id with no separator, matching
        // CoefficientList.putFilter so each user and org reads their own filter.
        String userId = RequestContext.get().getUserId();
        String key = String.valueOf(orgID) + userId;
        ISWCAppCache appCache = SWCAppCache.get(COEFFICIENT_CACHE_KEY);
        String fiterString = (String)appCache.get(key, String.class);
        QFilter orgFilter = QFilter.fromSerializedString(fiterString);
        Set<String> coefTabNumbers = new HashSet<>(16);
        // Empty rows and rows without a coefficienttab object add no number to the query set.
        for (ImportBillData rowData : billdatas) {
            if (rowData.isEmpty()) {
                continue;
            }
            JSONObject coefficientTab = rowData.getData().getJSONObject(COEFFICIENTTAB);
            // Rows without a coefficient table object are skipped here and reported per row below.
            if (coefficientTab == null) {
                continue;
            }
            String coefTabNumber = coefficientTab.getString("number");
            coefTabNumbers.add(coefTabNumber);
        }
        // Only tables that match both the collected numbers and the cached org filter come back.
        DynamicObjectCollection colls = CoefficientTabServiceHelper.queryCoefTabByNumbers(coefTabNumbers, orgFilter);
        Set<String> rightCoefTabNumbers = colls.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
        // Maps each permitted table number to its dimension so the required admin field can be
        // chosen per row.
        Map<String,String> numberMap = colls.stream().collect(Collectors.toMap(dy -> dy.getString("number"),dy ->dy.getString("dimension")));
        try {
            String errorAuthMsg = ResManager.loadKDString("薪酬标准系数表数据不存在或者无薪酬标准系数表权限。","CoefficientBatchImportPlugin_0",SWC_HCDM_FORMPLUGIN);
            String errorOrgMsg = ResManager.loadKDString("请填写行政组织编码或名称。","CoefficientBatchImportPlugin_1", SWC_HCDM_FORMPLUGIN);
            String errorMsg = ResManager.loadKDString("请填写行政区划编码或名称。","CoefficientBatchImportPlugin_2", SWC_HCDM_FORMPLUGIN);
            // An iterator is used so rows can be removed while iterating without a concurrent
            // modification error.
            Iterator<ImportBillData> it = billdatas.iterator();
            while (it.hasNext()){
                ImportBillData bill = it.next();
                if(!bill.isEmpty()){
                    // A row with no coefficienttab object yields a null number, which fails this
                    // check and is logged as missing table or no permission.
                    if(!rightCoefTabNumbers.contains(getCoefNumber(bill))){
                        it.remove();
                        log(bill.getStartIndex(),errorAuthMsg,logger);
                        continue;
                    }
                    // Dimension "1" requires the admindivision object and dimension "2" requires
                    // adminorg; a table has one dimension, so at most one of these two removals
                    // applies.
                    if("1".equals(numberMap.get(getCoefNumber(bill))) && isImportPropNull("admindivision",bill)){
                        it.remove();
                        log(bill.getStartIndex(),errorMsg,logger);
                    }
                    if("2".equals(numberMap.get(getCoefNumber(bill))) && isImportPropNull("adminorg",bill)){
                        it.remove();
                        log(bill.getStartIndex(),errorOrgMsg,logger);
                    }
                }
            }
        } catch (Exception throwable) {
            // The whole batch is rejected, and the error is logged against the first row's start
            // index, as a stack trace or a generic message depending on the system parameter.
            LOGGER.error(throwable);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                logger.log(billdatas.get(0).getStartIndex(), throwable);
            } else {
                logger.log(billdatas.get(0).getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "CoefficientBatchImportPlugin_3", SWC_HCDM_FORMPLUGIN));
            }
            billdatas.clear();
        }
    }
    /**
     * Returns true when the row's JSON has no object under the given property, e.g. admindivision
     * was not filled.
     */
    private boolean isImportPropNull(String param,ImportBillData bill){
        boolean flag = false;
        JSONObject data = bill.getData().getJSONObject(param);
        if(null == data){
            flag = true;
        }
        return flag;
    }

    /**
     * Returns null when the row has no coefficienttab object, so callers must tolerate a null
     * number.
     */
    private String getCoefNumber(ImportBillData bill){
        JSONObject coefficienttab = bill.getData().getJSONObject(COEFFICIENTTAB);
        return coefficienttab == null ? null : coefficienttab.getString("number");
    }

    /**
     * Appends to a row that already has log entries instead of creating a second entry. Example: a
     * row at start index 12 already holding an error gets this message added to its list;
     * otherwise a new entry is created and marked failed.
     */
    private void log(int rowIndex,String errorMsg,ImportLogger logger){
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log((Integer) rowIndex, (String) errorMsg).fail();
        }
    }
}
