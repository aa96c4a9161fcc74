/*
 * Customizes an HR import of salary adjustment records. It registers the batch validator and
 * replaces the data-rule permission check with one that does nothing. It trims duplicate rows from
 * referenced base data. Before saving, it fills in and versions the built objects. The validator
 * writes a batch key into each bill's adjfileinfo JSON and stores that batch's base data in the
 * shared custom params map; groupByBatchNo reads the same key to find the map again, so validation
 * must run before beforeCallOperation. Records are linked to built objects through their id, and
 * to adjustment files through their Excel row index.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.decadjrecord.DecAdjRecordHRImportHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DecAdjRecordHRImportPlugin implements HRImportPlugin {


    private static final Log log = LogFactory.getLog(DecAdjRecordHRImportPlugin.class);


    /**
     * Number of built objects passed to each recordVersionSlice call; it is static and not final,
     * so every instance shares it.
     */
    private static int BATCH_SIZE = 50;

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The validator gets the import's shared custom params map, the same map groupByBatchNo
        // reads, so base data gathered during validation reaches the save step.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new DecAdjRecordHRImportValidator(args.getCustomParams()));
        // Replaces the data-rule permission validator with one marked IGNORE whose validate does
        // nothing, so rows are not checked against data rules here.
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.IGNORE;
            }

            @Override
            public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

            }
        });
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        DynamicObject[] dynamicObjects = args.getDatas();
        // 对这类基础资料按 name 字段去重
        if ("hcdm_rankgradeentrytodb,hcdm_salarygradeentrytodb,hsbs_calfrequency,hbjm_joblevelhr,hbjm_jobgradehr".contains(args.getBaseDataName())) {
            if (ArrayUtils.isNotEmpty(dynamicObjects)) {
                // 根据 name 字段分组
                Map<String, List<DynamicObject>> groupData = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(obj -> obj.getString("name")));
                final List<DynamicObject> dataList = new ArrayList<>(groupData.size());
                for (Map.Entry<String, List<DynamicObject>> submap : groupData.entrySet()) {
                    dataList.add(submap.getValue().get(0));
                }
                args.setDatas(dataList.toArray(new DynamicObject[0]));
            }
        }

        // Employees are cut to one row per empnumber, keeping the first row met in the query
        // result for each number.
        if (args.getBaseDataName().equals("hrpi_employee") && ArrayUtils.isNotEmpty(dynamicObjects)) {
            Map<String, List<DynamicObject>> groupData = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
            List<DynamicObject> dataList = groupData.values().stream().filter(list -> CollectionUtils.isNotEmpty(list)).map(list -> list.get(0)).collect(Collectors.toList());
            args.setDatas(dataList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // All three entities are saved with the same import save operation.
        args.setSubmitOPs(getSaveOp());
        Long startTime = System.currentTimeMillis();
        groupByBatchNo(args);
        log.info("groupByBatchNo use time:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * Gathers file ids, standard-table matches and adjustment reason types for every bill, routes
     * each built object to its batch, then fills and versions the objects one batch at a time with
     * that batch's base-data map.
     */
    private void groupByBatchNo(BeforeCallOperationEventArgs args) {
        ConcurrentHashMap<String, Object> concurrentHashMap = args.getCustomParams();
        List<ImportBillData> importBillData = args.getImportBillDatas();
        Object[] objects = args.getDynamicObjects();
        // Bills are grouped by the batch key the validator wrote into
        // hcdm_adjfileinfo.basedatajson, so each group shares one base-data map in the custom
        // params.
        Map<String, List<ImportBillData>> groupBillData = importBillData.stream()
                .collect(Collectors.groupingBy(billData -> billData.getData().getJSONObject("hcdm_adjfileinfo").getString("basedatajson")));
        log.info("importBillData size:{},objects size:{},groupBillData size:{}", importBillData.size(), objects.length, groupBillData.size());
        Map<Long, String> recordIdToBatchNoMap = new HashMap(importBillData.size());
        Map<Integer, Object> rowIndexToFileIdMap = new HashMap(importBillData.size());
        for (Map.Entry<String, List<ImportBillData>> subMap : groupBillData.entrySet()) {
            String batchNo = subMap.getKey();
            // A blank key, or a batch with no stored base data, stops the whole import with a
            // business exception.
            if (StringUtils.isBlank(batchNo) || ObjectUtils.isEmpty(concurrentHashMap.get(batchNo))) {
                throw new KDBizException(ResManager.loadKDString("填充基础资料数据获取concurrentHashMap为空。", "DecAdjRecordHRImportHelper_17", "swc-hcdm-business"));
            }
            Map<String, Object> baseDataMap = (Map) concurrentHashMap.get(batchNo);
            String fileStr = (String) baseDataMap.get("salaryadjfile.number");
            // The serialized value under salaryadjfile.number decodes to a map from Excel row
            // index to adjustment file id for this batch.
            Map<Integer, Object> deterFileMap = (Map) SerializationUtils.deSerializeFromBase64(fileStr);
            List<ImportBillData> subList = subMap.getValue();
            for (ImportBillData billData : subList) {
                JSONArray jsonRecord = billData.getData().getJSONArray("hcdm_salaryadjrecord");
                jsonRecord.stream().forEach(rec -> {
                    JSONObject record = (JSONObject) rec;
                    Integer rowIndex = record.getInteger("$excelIndex");
                    Object value = deterFileMap.get(rowIndex);
                    if (value != null) {
                        rowIndexToFileIdMap.put(rowIndex, value);
                        // Removing the entry lets each row index be claimed once from this batch's
                        // map; a later record with the same index finds nothing and leaves the
                        // first value in place.
                        deterFileMap.remove(rowIndex, value);
                    }
                    // Every record id is tied to its batch even when no file id was found, so
                    // getBatchNo can route the built objects.
                    recordIdToBatchNoMap.put(record.getLong("id"), batchNo);
                });
            }
        }
        // 调整原因集合，获取调整类型
        Set<Long> salaryadjrsnIds = Sets.newHashSetWithExpectedSize(16);
        // 根据指定 index 的 调整档案信息 ID 判断是否存在，并返回索引行 和 调整档案信息 ID集合 的对应关系
        Map<Integer, Object> selectFileMap = DecAdjRecordHRImportHelper.queryAdjFileByIds(rowIndexToFileIdMap);
        // Match requests are built only for rows whose adjustment file was found and that carry a
        // bsed date; other rows get no standard-table match.
        Set<MatchStdTableWithAdjFileParam> matchParams = Sets.newHashSetWithExpectedSize(16);
        importBillData.stream().forEach(billData -> {
            JSONArray jsonRecord = billData.getData().getJSONArray("hcdm_salaryadjrecord");
            jsonRecord.stream().forEach(rec -> {
                JSONObject record = (JSONObject) rec;
                JSONObject standarditem = record.getJSONObject("standarditem");
                Integer rowIndex = record.getInteger("$excelIndex");
                // 仅处理查到调整档案信息的行
                if (MapUtils.isNotEmpty(selectFileMap) && ObjectUtils.isNotEmpty(selectFileMap.get(rowIndex))) {
                    DynamicObject file = (DynamicObject) selectFileMap.get(rowIndex);
                    Long fileId = file.getLong("id");
                    Long itemId = standarditem.getLong("id");
                    Date bsed = record.getDate("bsed");
                    if (ObjectUtils.isNotEmpty(bsed)) {
                        MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
                        param.setAdjFileId(fileId);
                        param.setStdItemId(itemId);
                        param.setBsed(bsed);
                        matchParams.add(param);
                    }
                }
                // Reason ids are gathered across all batches so the reason types are queried only
                // once.
                if (ObjectUtils.isNotEmpty(record.get("salaryadjrsn"))) {
                    JSONObject salaryadjrsn = record.getJSONObject("salaryadjrsn");
                    if (salaryadjrsn.containsKey("id")) {
                        salaryadjrsnIds.add(salaryadjrsn.getLong("id"));
                    }
                }
            });
        });
        // 调整原因查询
        Map<Long, String> salaryadjrsnToType = new HashMap(salaryadjrsnIds.size());
        // With no reason ids the query is skipped and the reason-to-type map stays empty.
        if (CollectionUtils.isNotEmpty(salaryadjrsnIds)) {
            DynamicObject[] salarySrn = DecAdjRecordHRImportHelper.querySalaryadjustrsn(salaryadjrsnIds);
            if (ArrayUtils.isNotEmpty(salarySrn)) {
                Arrays.stream(salarySrn).forEach(srn -> salaryadjrsnToType.put(srn.getLong("id"), srn.getString("attributiontype")));
            }
        }
        // 查询对应的薪酬标准结构表
        Map<Long, Map<Long, SalaryStdMatchResultNew>> resultMap = AdjBillEntryImpHelper.getMatchStdResult(Lists.newArrayList(matchParams));
        Map<String, List<Object>> groupDynamicObj = new HashMap(objects.length);
        for (Object obj : objects) {
            // Each built object is a HashMap whose hcdm_salaryadjrecord entry holds its record
            // collection.
            DynamicObjectCollection recordCollection = (DynamicObjectCollection) ((HashMap<?, ?>) obj).get("hcdm_salaryadjrecord");
            String batchNo = getBatchNo(recordIdToBatchNoMap, recordCollection);
            log.info("getBatchNo is:{}", batchNo);
            // An object whose record ids were none of them seen in the bills is only logged and
            // takes no part in filling or versioning.
            if (batchNo != null) {
                List<Object> subList = groupDynamicObj.computeIfAbsent(batchNo, key -> new ArrayList<>(10));
                subList.add(obj);
            } else {
                log.info(" groupByBatchNo match batachno is null, recordCollection size is:{}", recordCollection.size());
            }
        }

        for (Map.Entry<String, List<ImportBillData>> subMap : groupBillData.entrySet()) {
            String batchNo = subMap.getKey();
            List<ImportBillData> subList = subMap.getValue();
            List<Object> subObj = groupDynamicObj.get(batchNo);
            Map<String, Object> baseDataMap = (Map) concurrentHashMap.get(batchNo);
            if (StringUtils.isBlank(batchNo) || ObjectUtils.isEmpty(concurrentHashMap.get(batchNo))) {
                throw new KDBizException(ResManager.loadKDString("填充基础资料数据获取concurrentHashMap为空。", "DecAdjRecordHRImportHelper_17", "swc-hcdm-business"));
            }
            Long startTime = System.currentTimeMillis();
            // 根据基础资料补全字段
            DecAdjRecordHRImportHelper.packBaseDataForDynamicObject(baseDataMap, subList, subObj.toArray(new Object[0]), selectFileMap, resultMap);
            log.info("packBaseDataForDynamicObject use time:{},subObj size:{},subList size:{}", System.currentTimeMillis() - startTime, subObj.size(), subList.size());
            startTime = System.currentTimeMillis();
            // Versioning runs after the batch is filled, in slices of BATCH_SIZE objects; 120
            // objects give calls of 50, 50 and 20, each receiving the full reason-to-type map.
            ListUtils.partition(subObj, BATCH_SIZE).forEach(list -> DecAdjRecordHRImportHelper.recordVersionSlice(salaryadjrsnToType, list.toArray(new Object[0])));
            log.info("recordVersionSlice use time:{},subObj size:{}", System.currentTimeMillis() - startTime, subObj.size());
        }
    }

    /**
     * Returns the batch of the first record whose id maps to a non-blank key, or null when none
     * does or the collection is empty.
     */
    private String getBatchNo(Map<Long, String> recordIdToBatchNoMap, DynamicObjectCollection recordCollection) {
        for (DynamicObject record : recordCollection) {
            String batchNo = recordIdToBatchNoMap.get(record.getLong("id"));
            if (StringUtils.isNotBlank(batchNo)) {
                return batchNo;
            }
        }
        return null;
    }

    /**
     * Builds a new map from entity name to save operation key on each call.
     */
    private Map<String, String> getSaveOp() {
        Map<String, String> opMap = new HashMap(16);
        opMap.put("hcdm_adjfileinfo", "hr_decadjrecordimportsave");
        opMap.put("hcdm_decadjrelperson", "hr_decadjrecordimportsave");
        opMap.put("hcdm_salaryadjrecord", "hr_decadjrecordimportsave");
        return opMap;
    }
}
