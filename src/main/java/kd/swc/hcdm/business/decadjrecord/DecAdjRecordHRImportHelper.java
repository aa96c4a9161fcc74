package kd.swc.hcdm.business.decadjrecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The import of salary records with their files (the HR import of "hcdm_adjfileinfo" bills, each with its
 * "hcdm_salaryadjrecord" rows): checks the employees and file numbers read, finds the file of each record row,
 * fills the records from their file and matched salary standard, and cuts the records of one file item into
 * consecutive versions.
 */
public final class DecAdjRecordHRImportHelper {

    private static final Log LOG = LogFactory.getLog(DecAdjRecordHRImportHelper.class);

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private static final String SALARY_ADJ_RECORD = "hcdm_salaryadjrecord";

    /** Key in the batch's base data of the files found per Excel row (Base64 of row index to file id). */
    private static final String KEY_FILE_BY_ROW = "salaryadjfile.number";

    /** Key in the batch's base data of the employees found, by employee number. */
    private static final String KEY_EMPLOYEES = "employee.empnumber";

    private static final String EXCEL_INDEX = "$excelIndex";

    private DecAdjRecordHRImportHelper() {
    }

    /**
     * Writes an error of an imported row to the import's log.
     */
    public static void writeErrorLog(String message, Integer rowIndex, ImportLog importLog, ImportBillData billData) {
        LOG.info("import row " + rowIndex + ": " + message);
        // An error without a row index is logged under row 0.
        importLog.log(rowIndex == null ? 0 : rowIndex, message);
    }

    /**
     * Checks the imported bills: each employee must exist, and each record row must name an audited current
     * adjustment file of that employee. Rows in error are logged; the file found for every other row is kept in
     * the batch's base data (Base64 map of Excel row to file id under "salaryadjfile.number").
     *
     * @param employeeNumbers the employee numbers read
     * @param importLog the log of the import
     * @param adjFileNumbers the file numbers read
     * @param bills the bills to check
     * @param baseDataMap the batch's base data, filled here
     */
    public static void dataValidate(Set<String> employeeNumbers, ImportLog importLog, Set<String> adjFileNumbers,
        List<ImportBillData> bills, Map<String, Object> baseDataMap) {
        Map<String, DynamicObject> employees = new HashMap<>(employeeNumbers.size());
        // No query runs for an empty set, and every bill then fails the employee check.
        if (!employeeNumbers.isEmpty()) {
            for (DynamicObject employee : new SWCDataServiceHelper("hrpi_employee").query("id,empnumber,person",
                new QFilter[] {new QFilter("empnumber", "in", employeeNumbers), new QFilter("iscurrentversion", "=", "1")})) {
                // Only the first current version found for each employee number is kept.
                employees.putIfAbsent(employee.getString("empnumber"), employee);
            }
        }
        Map<String, DynamicObject> files = new HashMap<>(adjFileNumbers.size());
        if (!adjFileNumbers.isEmpty()) {
            for (DynamicObject file : new SWCDataServiceHelper(ADJ_FILE).query("id,boid,number,status,employee",
                new QFilter[] {new QFilter("number", "in", adjFileNumbers)})) {
                DynamicObject known = files.get(file.getString("number"));
                // For each number, an audited (C) file replaces one read earlier; otherwise the
                // first one read stays. So a number with several files resolves to an audited one
                // if any exists.
                if (known == null || "C".equals(file.getString("status"))) {
                    files.put(file.getString("number"), file);
                }
            }
        }
        // Keyed by the Excel row of the record row, not of the bill.
        Map<Integer, Object> fileByRow = new HashMap<>(16);
        for (ImportBillData bill : bills) {
            // Each bill must carry the file part and the record rows; a missing one throws.
            JSONObject jsonFile = bill.getData().getJSONObject(ADJ_FILE);
            Integer billRow = jsonFile.getInteger(EXCEL_INDEX);
            JSONObject jsonEmployee = jsonFile.getJSONObject("employee");
            String empNumber = jsonEmployee == null ? null : jsonEmployee.getString("empnumber");
            DynamicObject employee = empNumber == null ? null : employees.get(empNumber);
            // An unknown employee skips all record rows of the bill. They are neither logged nor
            // kept.
            if (employee == null) {
                writeErrorLog(String.format(ResManager.loadKDString("工号%s：该人员在系统中不存在，请调整。",
                    "DecAdjRecordHRImportHelper_0", SWC_HCDM_BUSINESS), empNumber), billRow, importLog, bill);
                continue;
            }
            JSONArray jsonRecords = bill.getData().getJSONArray(SALARY_ADJ_RECORD);
            for (Object item : jsonRecords) {
                JSONObject jsonRecord = (JSONObject) item;
                Integer rowIndex = jsonRecord.getInteger(EXCEL_INDEX);
                JSONObject jsonAdjFile = jsonRecord.getJSONObject("salaryadjfile");
                String fileNumber = jsonAdjFile == null ? null : jsonAdjFile.getString("number");
                DynamicObject file = fileNumber == null ? null : files.get(fileNumber);
                // Checks run in order: the file exists, it belongs to the employee, it is audited.
                // Each row gets at most one error.
                if (file == null) {
                    writeErrorLog(String.format(ResManager.loadKDString("定调薪档案编号%s在系统中不存在，请调整。",
                        "DecAdjRecordHRImportHelper_1", SWC_HCDM_BUSINESS), fileNumber), rowIndex, importLog, bill);
                } else if (file.getLong("employee.id") != employee.getLong("id")) {
                    writeErrorLog(String.format(ResManager.loadKDString("定调薪档案编号%1$s不属于工号%2$s的人员，请调整。",
                        "DecAdjRecordHRImportHelper_2", SWC_HCDM_BUSINESS), fileNumber, empNumber), rowIndex,
                        importLog, bill);
                } else if (!"C".equals(file.getString("status"))) {
                    writeErrorLog(String.format(ResManager.loadKDString("定调薪档案编号%s：只有已审核的档案才能导入定调薪信息。",
                        "DecAdjRecordHRImportHelper_3", SWC_HCDM_BUSINESS), fileNumber), rowIndex, importLog, bill);
                } else if (rowIndex != null) {
                    fileByRow.put(rowIndex, file.getLong("id"));
                }
            }
        }
        // Stored as Base64 of a plain HashMap copy, so readers must deserialize it back into a
        // map.
        baseDataMap.put(KEY_FILE_BY_ROW, SerializationUtils.serializeToBase64(new HashMap<>(fileByRow)));
        Map<String, Long> employeeIds = new HashMap<>(employees.size());
        for (Map.Entry<String, DynamicObject> entry : employees.entrySet()) {
            employeeIds.put(entry.getKey(), entry.getValue().getLong("id"));
        }
        // Employee ids by number are stored as a plain map, not serialized.
        baseDataMap.put(KEY_EMPLOYEES, employeeIds);
    }

    /**
     * The files of the given Excel rows that exist, by row.
     *
     * @param rowIndexToFileId file id by Excel row
     */
    public static Map<Integer, Object> queryAdjFileByIds(Map<Integer, Object> rowIndexToFileId) {
        Map<Integer, Object> result = new HashMap<>(rowIndexToFileId.size());
        Set<Long> fileIds = new HashSet<>(rowIndexToFileId.size());
        for (Object fileId : rowIndexToFileId.values()) {
            if (fileId != null) {
                // Going through String accepts Long, Integer or numeric-string ids alike, for
                // example 123 or "123".
                fileIds.add(Long.valueOf(String.valueOf(fileId)));
            }
        }
        if (fileIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> files = new HashMap<>(fileIds.size());
        for (DynamicObject file : BusinessDataServiceHelper.load(ADJ_FILE, "",
            new QFilter[] {new QFilter("id", "in", fileIds)})) {
            files.put(file.getLong("id"), file);
        }
        for (Map.Entry<Integer, Object> entry : rowIndexToFileId.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            DynamicObject file = files.get(Long.valueOf(String.valueOf(entry.getValue())));
            // Rows whose file no longer exists are left out of the result.
            if (file != null) {
                result.put(entry.getKey(), file);
            }
        }
        return result;
    }

    /**
     * The adjustment reasons (hsbs_salaryadjustrsn) with the given ids, with their attribution type.
     */
    public static DynamicObject[] querySalaryadjustrsn(Set<Long> ids) {
        return new SWCDataServiceHelper("hsbs_salaryadjustrsn").query("id,number,name,attributiontype",
            new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Fills the imported records from their file and their matched salary standard: the file (business object),
     * the standard table and coefficient table versions, the grade and rank, the range relation and the data
     * source (initialisation).
     *
     * @param baseDataMap the batch's base data
     * @param bills the bills of the batch
     * @param dynamicObjects the objects built from the bills (maps of entity to object or rows)
     * @param selectFileMap the file of each Excel row
     * @param matchResults the matched salary standard of each file and standard item
     */
    public static void packBaseDataForDynamicObject(Map<String, Object> baseDataMap, List<ImportBillData> bills,
        Object[] dynamicObjects, Map<Integer, Object> selectFileMap,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResults) {
        Map<Long, Integer> rowByRecordId = new HashMap<>(16);
        for (ImportBillData bill : bills) {
            JSONArray jsonRecords = bill.getData().getJSONArray(SALARY_ADJ_RECORD);
            if (jsonRecords == null) {
                continue;
            }
            for (Object item : jsonRecords) {
                JSONObject jsonRecord = (JSONObject) item;
                // A record without an id cannot be matched to its row and is left unfilled.
                if (jsonRecord.getLong("id") != null) {
                    // If two rows carry the same id, the later row wins.
                    rowByRecordId.put(jsonRecord.getLong("id"), jsonRecord.getInteger(EXCEL_INDEX));
                }
            }
        }
        for (DynamicObject record : recordsOf(dynamicObjects)) {
            Integer rowIndex = rowByRecordId.get(record.getLong("id"));
            DynamicObject file = rowIndex == null ? null : (DynamicObject) selectFileMap.get(rowIndex);
            if (file == null) {
                continue;
            }
            // A boid of 0 means the file is its own business object, so its id is used. The
            // version id always goes to adjfilevid.
            long fileBoId = file.getLong("boid") == 0L ? file.getLong("id") : file.getLong("boid");
            record.set("salaryadjfile", fileBoId);
            record.set("adjfilevid", file.getLong("id"));
            record.set("datasource", EventTypeEnum.INIT.getCode());
            // An imported data status is kept; only an empty one is set to "1".
            if (SWCStringUtils.isEmpty(record.getString("datastatus"))) {
                record.set("datastatus", "1");
            }
            // Match results are keyed by file version id, then by standard item id.
            Map<Long, SalaryStdMatchResultNew> itemResults = matchResults == null ? null : matchResults.get(file.getLong("id"));
            SalaryStdMatchResultNew match = itemResults == null ? null : itemResults.get(record.getLong("standarditem.id"));
            if (match == null) {
                continue;
            }
            // Null and 0 both mean the match has no value, and the record is left as imported.
            if (match.getStdTableVid() != null && match.getStdTableVid() != 0L) {
                record.set("salarystd", match.getStdTableVid());
            }
            if (match.getCoefficientVid() != null && match.getCoefficientVid() != 0L) {
                record.set("coefficient", match.getCoefficientVid());
            }
            // An imported grade or rank takes precedence over the match. The standard table and
            // coefficient versions are always taken from the match.
            if (record.get("grade") == null && match.getGradeId() != null && match.getGradeId() != 0L) {
                record.set("grade", match.getGradeId());
            }
            if (record.get("rank") == null && match.getRankId() != null && match.getRankId() != 0L) {
                record.set("rank", match.getRankId());
            }
            if (match.getRangeData() != null && !match.getRangeData().isEmpty()) {
                // The range relation is stored as JSON text.
                record.set("salargrel", JSON.toJSONString(match.getRangeData()));
            }
        }
        LOG.info("packed imported records of batch with " + baseDataMap.size() + " base data keys");
    }

    /**
     * Cuts the imported records of each file and standard item into consecutive versions: each record ends the day
     * before the next one starts, the last has no end. An adjustment's first record also ends the stored record in
     * effect before it; a decision starts the item anew.
     *
     * @param salaryadjrsnToType attribution type of each adjustment reason
     * @param dynamicObjects the objects of a part of the batch
     */
    public static void recordVersionSlice(Map<Long, String> salaryadjrsnToType, Object[] dynamicObjects) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject record : recordsOf(dynamicObjects)) {
            // Records without a start date or a file are not versioned.
            if (record.getDate("bsed") == null || record.getLong("salaryadjfile.id") == 0L) {
                continue;
            }
            // One group per file and standard item, for example "1001_2002".
            String key = record.getLong("salaryadjfile.id") + "_" + record.getLong("standarditem.id");
            groups.computeIfAbsent(key, k -> new ArrayList<>(4)).add(record);
        }
        Date maxBsled = SWCDateTimeUtils.getMaxBsled();
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper(SALARY_ADJ_RECORD);
        List<DynamicObject> closedStored = new ArrayList<>(8);
        for (List<DynamicObject> records : groups.values()) {
            // Records with equal start dates keep their read order, since List.sort is stable.
            records.sort(Comparator.comparing(record -> record.getDate("bsed")));
            for (int i = 0; i < records.size(); i++) {
                DynamicObject record = records.get(i);
                // For example, records starting on the 1st and the 15th of a month: the first ends
                // on the 14th, the second at the max date.
                record.set("bsled", i < records.size() - 1 ? dayBefore(records.get(i + 1).getDate("bsed")) : maxBsled);
            }
            DynamicObject first = records.get(0);
            // Only the reason of the group's earliest record decides. A reason with no type never
            // counts as an adjustment.
            String type = salaryadjrsnToType.get(first.getLong("salaryadjrsn.id"));
            // Decisions and other types leave stored records untouched.
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(type)) {
                DynamicObject previous = findStoredBefore(recordHelper, first);
                if (previous != null) {
                    previous.set("bsled", dayBefore(first.getDate("bsed")));
                    closedStored.add(previous);
                }
            }
        }
        // Stored records are closed in one save after all groups. The imported records are not
        // saved here.
        if (!closedStored.isEmpty()) {
            recordHelper.save(closedStored.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The stored valid record of the same file and item in effect on the day the given record starts.
     */
    private static DynamicObject findStoredBefore(SWCDataServiceHelper recordHelper, DynamicObject record) {
        Date bsed = record.getDate("bsed");
        // One query per group. Records with data status -1 or -2 are not considered.
        DynamicObject[] stored = recordHelper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("salaryadjfile.id", "=", record.getLong("salaryadjfile.id")),
            new QFilter("standarditem.id", "=", record.getLong("standarditem.id")),
            new QFilter("datastatus", "not in", new String[] {"-1", "-2"})});
        DynamicObject latest = null;
        for (DynamicObject candidate : stored) {
            Date candidateBsed = candidate.getDate("bsed");
            Date candidateBsled = candidate.getDate("bsled");
            // A candidate must start strictly before the record and not end before that day; a
            // null end counts as open. The record itself and undated records are skipped.
            if (candidate.getLong("id") == record.getLong("id") || candidateBsed == null
                || !candidateBsed.before(bsed) || (candidateBsled != null && candidateBsled.before(bsed))) {
                continue;
            }
            // The candidate that starts latest wins.
            if (latest == null || candidateBsed.after(latest.getDate("bsed"))) {
                latest = candidate;
            }
        }
        return latest;
    }

    /**
     * The salary records among the objects of a batch (each a map of entity to its object or rows).
     */
    private static List<DynamicObject> recordsOf(Object[] dynamicObjects) {
        List<DynamicObject> records = new ArrayList<>(16);
        if (dynamicObjects == null) {
            return records;
        }
        for (Object object : dynamicObjects) {
            // Entries that are not maps are skipped. The value may be a collection of rows or a
            // single record.
            if (!(object instanceof Map)) {
                continue;
            }
            Object value = ((Map<?, ?>) object).get(SALARY_ADJ_RECORD);
            if (value instanceof DynamicObjectCollection) {
                records.addAll((DynamicObjectCollection) value);
            } else if (value instanceof DynamicObject) {
                records.add((DynamicObject) value);
            }
        }
        return records;
    }

    private static Date dayBefore(Date date) {
        // Uses the default time zone and keeps the time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Subtracting a day rolls over months and years. For example, the 1st of March becomes the
        // last day of February.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }
}
