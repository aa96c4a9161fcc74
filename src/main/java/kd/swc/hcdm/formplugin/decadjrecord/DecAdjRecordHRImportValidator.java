/*
 * Validates the bills passed to one call as a single batch and stores the base data it gathers in
 * the shared custom params map. Each call marks its kept bills with a key built from the current
 * time. It puts that batch's base-data map under the same key, which the import plugin later reads
 * to fill the built objects.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.decadjrecord.DecAdjRecordHRImportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class DecAdjRecordHRImportValidator extends AbstractValidateHandler {

    private static final Log log = LogFactory.getLog(DecAdjRecordHRImportValidator.class);

    /**
     * Shared with the import plugin; each validate call that keeps at least one bill adds one
     * entry to it.
     */
    ConcurrentHashMap<String, Object> customParams = null;

    public DecAdjRecordHRImportValidator(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }


    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return null;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // The key is built from the current time and is shared by every bill kept in this call.
        String batchNo = "batchNo_" + System.currentTimeMillis();
        log.info("batchNo:{},validate size:{}", batchNo, list.size());
        // 存放基础资料关联数据，填充薪酬记录所需要的字段
        Map<String, Object> baseDataMap = new HashMap<>(16);
        // 员工编码集合
        Set<String> employeeNumbers = new HashSet<>(10);
        // 档案信息编号集合
        Set<String> adjFileNum = new HashSet<>(10);
        int totalNum = 0;
        List<ImportBillData> validateList = new ArrayList<>(list.size());
        for (ImportBillData billData : list) {
            //定调薪档案信息对象信息,json
            JSONObject jsonObject = billData.getData();
            JSONObject jsonFile = jsonObject.getJSONObject("hcdm_adjfileinfo");
            // 员工
            employeeNumbers.add(jsonFile.getJSONObject("employee").getString("empnumber"));
            JSONArray jsonRecord = jsonObject.getJSONArray("hcdm_salaryadjrecord");
            //判断分录是否有值
            if (ObjectUtils.isEmpty(jsonRecord)) {
                Integer rowIndex = jsonFile.getInteger("$excelIndex");
                DecAdjRecordHRImportHelper.writeErrorLog(ResManager.loadKDString("定调薪信息数据不能为空。", "DecAdjRecordHRImportHelper_55", "swc-hcdm-business"), rowIndex, importLog, billData);
                continue;
            }
            // 遍历分录，收集调整档案信息编号
            for (Object obj : jsonRecord) {
                JSONObject recObj = (JSONObject) obj;
                if (ObjectUtils.isNotEmpty(recObj.get("salaryadjfile"))) {
                    adjFileNum.add(((JSONObject) recObj.get("salaryadjfile")).getString("number"));
                }
                totalNum++;
            }
            // Marking the bill with the key lets groupByBatchNo find this batch's base data.
            jsonFile.put("basedatajson", batchNo);
            validateList.add(billData);
        }
        long startTime = System.currentTimeMillis();
        // When every bill was rejected, nothing is validated or stored, and no bill carries the
        // key.
        if (CollectionUtils.isNotEmpty(validateList)) {
            // 数据校验
            DecAdjRecordHRImportHelper.dataValidate(employeeNumbers, importLog, adjFileNum, validateList, baseDataMap);
            // dataValidate fills baseDataMap before it is published under the batch key.
            customParams.put(batchNo, baseDataMap);
        }
        log.info("DecAdjRecordHRImportHelper.dataValidate use time:{}", System.currentTimeMillis() - startTime);
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }
}
