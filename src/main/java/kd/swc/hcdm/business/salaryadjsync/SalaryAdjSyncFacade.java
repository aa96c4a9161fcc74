/*
 * Turns the salary adjustment records of one event into sync batches and details, then marks those
 * details as pushed or failed. generateSyncData loads the event's records and stops if any old
 * detail of the event is already synced. Otherwise it deletes the old details and batches, matches
 * each record to the first setting (enable "1", status "C") that maps its standard item, and saves
 * the batches before the details that point to them. pushSyncData finds the same batches by event
 * id through loadBatches, updates their waiting and failed details, and counts one more sync on
 * each batch. The two calls share no state but the stored data, so a push sees only what an
 * earlier generate saved.
 */
package kd.swc.hcdm.business.salaryadjsync;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * Generates and pushes the salary data sync of one business event: the salary adjustment records
 * (hcdm_salaryadjrecord) that one source bill (its "bussinessid", the event id) produced. Generating builds one sync
 * batch (hcdm_adjsalsyn) per organisation and sync setting (hcdm_adjsalarysynset) with one detail
 * (hcdm_adjsalsyndetail) per record whose standard item a setting maps to a business item; pushing sends the pending
 * and failed details and counts the batch's sync times.
 */
public class SalaryAdjSyncFacade {

    private static final String ADJ_RECORD = "hcdm_salaryadjrecord";
    private static final String ADJ_SAL_SYN = "hcdm_adjsalsyn";
    private static final String ADJ_SAL_SYN_DETAIL = "hcdm_adjsalsyndetail";
    private static final String ADJ_SAL_SYN_SET = "hcdm_adjsalarysynset";
    /**
     * App name handed to ResManager with every message key, so the localized texts are looked up
     * in this app's resources.
     */
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    /** Sync statuses of a detail: waiting, synced, failed, given up. */
    private static final String SYN_STATUS_WAIT = "0";
    private static final String SYN_STATUS_SUCCESS = "1";
    private static final String SYN_STATUS_FAILED = AdjSalarySynHelper.SYN_STATUS_FAILED;

    private SalaryAdjSyncFacade() {
    }

    /**
     * Builds the sync batches and details of an event anew. Batches of the event that were never synced are
     * replaced; once a detail of the event is synced the data is not generated again.
     *
     * @param eventId the id of the source bill whose adjustment records are synced
     */
    public static SalaryAdjSyncGenResult generateSyncData(long eventId) {
        // The filter on bussinessid means every record loaded here belongs to the one event.
        DynamicObject[] records = BusinessDataServiceHelper.load(ADJ_RECORD, SWCHisBaseDataHelper.getSelectProperties(ADJ_RECORD),
            new QFilter[] {new QFilter("bussinessid", "=", eventId)});
        // Returning before the old batches are loaded leaves any existing sync data of the event
        // untouched.
        if (records.length == 0) {
            return new SalaryAdjSyncGenResult(false, String.format(ResManager.loadKDString("事件%s没有定调薪记录。",
                "SalaryAdjSyncFacade_0", SWC_HCDM_BUSINESS), eventId), 0);
        }
        DynamicObject[] oldBatches = loadBatches(eventId);
        List<Object> oldBatchIds = new ArrayList<>(oldBatches.length);
        for (DynamicObject oldBatch : oldBatches) {
            oldBatchIds.add(oldBatch.getPkValue());
        }
        // Only the status and the id are read: the status decides whether generating again is
        // allowed, and the id is used for the delete.
        DynamicObject[] oldDetails = BusinessDataServiceHelper.load(ADJ_SAL_SYN_DETAIL, "id,synstatus",
            new QFilter[] {new QFilter("adjsalsyn", "in", oldBatchIds)});
        List<Object> oldDetailIds = new ArrayList<>(oldDetails.length);
        for (DynamicObject oldDetail : oldDetails) {
            // A single synced detail is enough to refuse, and the return comes before any delete,
            // so a refusal leaves the old data whole.
            if (SYN_STATUS_SUCCESS.equals(oldDetail.getString("synstatus"))) {
                return new SalaryAdjSyncGenResult(false, ResManager.loadKDString("事件的数据已同步，不能重新生成。",
                    "SalaryAdjSyncFacade_1", SWC_HCDM_BUSINESS), 0);
            }
            oldDetailIds.add(oldDetail.getPkValue());
        }
        // Details are deleted first, as each one points to its batch through adjsalsyn.
        new SWCDataServiceHelper(ADJ_SAL_SYN_DETAIL).delete(oldDetailIds.toArray());
        new SWCDataServiceHelper(ADJ_SAL_SYN).delete(oldBatchIds.toArray());

        // The entry rows hold the standard-to-business item pairs used for matching, the field
        // entry rows hold the extra field mappings, and areatype and country limit which files a
        // setting serves.
        DynamicObject[] settings = BusinessDataServiceHelper.load(ADJ_SAL_SYN_SET,
            "id,areatype,country,entryentity.salarystditem,entryentity.bizitem,fieldentry.bizitemprop,"
                + "fieldentry.salaryadjfield",
            new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        // Looked up once from the first record and shared by every batch, since all records carry
        // the same bussinessid.
        String srcBillNo = getSrcBillNo(records[0]);
        SWCDataServiceHelper batchHelper = new SWCDataServiceHelper(ADJ_SAL_SYN);
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper(ADJ_SAL_SYN_DETAIL);
        // batchMap keeps insertion order, so batch numbers and the order of saved details follow
        // the order in which records first reach each key; batchDetailMap holds each key's details
        // until the batches exist.
        Map<String, DynamicObject> batchMap = new LinkedHashMap<>(4);
        Map<String, List<DynamicObject>> batchDetailMap = new HashMap<>(4);
        for (DynamicObject record : records) {
            DynamicObject adjFile = record.getDynamicObject("salaryadjfile");
            DynamicObject stdItem = record.getDynamicObject("standarditem");
            // A record without a file or a standard item cannot be matched and yields no detail.
            if (adjFile == null || stdItem == null) {
                continue;
            }
            DynamicObject setting = null;
            DynamicObject settingRow = null;
            // Settings are tried in load order and the first match wins; later settings that would
            // also match are ignored.
            for (DynamicObject candidate : settings) {
                settingRow = findSettingRow(candidate, adjFile, stdItem.getLong("id"));
                if (settingRow != null) {
                    setting = candidate;
                    break;
                }
            }
            // An unmatched record is skipped without failing the run.
            if (setting == null) {
                continue;
            }
            // For example, org 100 and setting 7 give the key "100_7": all records of that org and
            // setting share one batch, even when their files differ.
            String batchKey = adjFile.getLong("org.id") + "_" + setting.getLong("id");
            DynamicObject batch = batchMap.get(batchKey);
            if (batch == null) {
                batch = batchHelper.generateEmptyDynamicObject();
                // batchMap.size() counts the batches made so far, so the first new key gets index
                // 1 and the second gets 2.
                batch.set("batchnumber", buildBatchNumber(eventId, batchMap.size() + 1));
                batch.set("org", adjFile.get("org"));
                batch.set("country", adjFile.get("country"));
                batch.set("adjsalarysynset", setting);
                batch.set("srcbill", srcBillNo);
                // The data source and the other header values come from the record that opens the
                // batch.
                batch.set("datasource", record.getString("datasource"));
                batch.set("bussinessid", eventId);
                // Starts at zero; each pushSyncData call adds one.
                batch.set("syntimes", 0);
                batch.set("createtime", new Date());
                batchMap.put(batchKey, batch);
            }
            DynamicObject detail = detailHelper.generateEmptyDynamicObject();
            detail.set("adjsalarysynset", setting);
            detail.set("adjfile", adjFile);
            detail.set("employee", adjFile.get("employee"));
            detail.set("depemp", adjFile.get("depemp"));
            detail.set("salaystructure", adjFile.get("salaystructure"));
            detail.set("salarystditem", stdItem);
            // The business item comes from the matched setting row, and pushSyncData fails a
            // detail whose item is empty.
            detail.set("bizitem", settingRow.get("bizitem"));
            detail.set("bsed", record.getDate("bsed"));
            detail.set("amount", record.getBigDecimal("amount"));
            detail.set("frequency", record.get("frequency"));
            detail.set("currency", record.get("currency"));
            detail.set("salaryadjrecord", record);
            detail.set("decadjrelperson", record.get("decadjrelperson"));
            // Waiting status with issend "0" puts the detail in the set that the next push picks
            // up.
            detail.set("synstatus", SYN_STATUS_WAIT);
            detail.set("issend", "0");
            // The extra field values are frozen into JSON now, so later changes to the record or
            // file do not reach this detail.
            detail.set("fieldmappingvalue", buildFieldMappingValue(setting, record, adjFile));
            batchDetailMap.computeIfAbsent(batchKey, key -> new ArrayList<>(16)).add(detail);
        }
        // Reached after the old data is deleted; in this case nothing new is saved.
        if (batchMap.isEmpty()) {
            return new SalaryAdjSyncGenResult(false, ResManager.loadKDString("没有与定调薪记录匹配的定调薪数据集成设置。",
                "SalaryAdjSyncFacade_2", SWC_HCDM_BUSINESS), 0);
        }
        // Batches are saved before the details refer to them. Both maps are filled in the same
        // pass, so every key has at least one detail and the lookup below never yields null.
        batchHelper.save(batchMap.values().toArray(new DynamicObject[0]));
        List<DynamicObject> details = new ArrayList<>(records.length);
        for (Map.Entry<String, DynamicObject> entry : batchMap.entrySet()) {
            for (DynamicObject detail : batchDetailMap.get(entry.getKey())) {
                detail.set("adjsalsyn", entry.getValue());
                details.add(detail);
            }
        }
        // The count returned covers matched records only, so 10 records with 6 matched report 6.
        detailHelper.save(details.toArray(new DynamicObject[0]));
        return new SalaryAdjSyncGenResult(true, ResManager.loadKDString("生成成功。", "SalaryAdjSyncFacade_3",
            SWC_HCDM_BUSINESS), details.size());
    }

    /**
     * Pushes the waiting and failed details of an event's batches. A detail without a business item fails; the
     * others are sent. Each batch counts one more sync.
     *
     * @param eventId the id of the source bill whose sync data is pushed
     */
    public static SalaryAdjSyncPushResult pushSyncData(long eventId) {
        // Finds what the last generate saved for the event.
        DynamicObject[] batches = loadBatches(eventId);
        if (batches.length == 0) {
            return new SalaryAdjSyncPushResult(false, String.format(ResManager.loadKDString("事件%s没有同步数据。",
                "SalaryAdjSyncFacade_4", SWC_HCDM_BUSINESS), eventId), 0);
        }
        List<Object> batchIds = new ArrayList<>(batches.length);
        for (DynamicObject batch : batches) {
            batchIds.add(batch.getPkValue());
        }
        QFilter filter = new QFilter("adjsalsyn", "in", batchIds);
        // Only waiting and failed details are loaded, so a repeat push leaves synced details alone
        // and retries only the failures.
        filter.and(new QFilter("synstatus", "in", new String[] {SYN_STATUS_WAIT, SYN_STATUS_FAILED}));
        DynamicObject[] details = BusinessDataServiceHelper.load(ADJ_SAL_SYN_DETAIL, "id,bizitem,synstatus,issend,remark",
            new QFilter[] {filter});
        int failed = 0;
        for (DynamicObject detail : details) {
            // A detail without a business item is marked failed with a remark and stays eligible
            // for the next push.
            if (detail.getDynamicObject("bizitem") == null) {
                detail.set("synstatus", SYN_STATUS_FAILED);
                detail.set("remark", ResManager.loadKDString("未设置业务项目。", "SalaryAdjSyncFacade_5", SWC_HCDM_BUSINESS));
                failed++;
            } else {
                // Otherwise the detail is marked synced and sent, and any earlier failure remark
                // is cleared.
                detail.set("synstatus", SYN_STATUS_SUCCESS);
                detail.set("issend", "1");
                detail.set("remark", null);
            }
        }
        Date now = new Date();
        // Every batch of the event counts a sync, even one whose details were all synced before,
        // and all batches get the same timestamp.
        for (DynamicObject batch : batches) {
            batch.set("syntimes", batch.getInt("syntimes") + 1);
            batch.set("lastsyntime", now);
        }
        new SWCDataServiceHelper(ADJ_SAL_SYN_DETAIL).save(details);
        new SWCDataServiceHelper(ADJ_SAL_SYN).save(batches);
        // Any failed detail makes the result a failure, and dataSize counts all details handled: 5
        // loaded with 2 lacking an item report 2 failures and size 5.
        if (failed > 0) {
            return new SalaryAdjSyncPushResult(false, String.format(ResManager.loadKDString("%s条数据同步失败。",
                "SalaryAdjSyncFacade_6", SWC_HCDM_BUSINESS), failed), details.length);
        }
        return new SalaryAdjSyncPushResult(true, ResManager.loadKDString("同步成功。", "SalaryAdjSyncFacade_7",
            SWC_HCDM_BUSINESS), details.length);
    }

    /**
     * Loads the id that generate needs to find details, plus the two fields that push reads and
     * updates.
     */
    private static DynamicObject[] loadBatches(long eventId) {
        return BusinessDataServiceHelper.load(ADJ_SAL_SYN, "id,syntimes,lastsyntime",
            new QFilter[] {new QFilter("bussinessid", "=", eventId)});
    }

    /**
     * The setting row that maps the standard item to a business item, when the setting applies to the file's
     * country (a global setting, area type "1", applies to all); null otherwise.
     */
    private static DynamicObject findSettingRow(DynamicObject setting, DynamicObject adjFile, long stdItemId) {
        boolean global = "1".equals(setting.getString("areatype"));
        // A setting for another country is rejected before its rows are scanned.
        if (!global && setting.getLong("country.id") != adjFile.getLong("country.id")) {
            return null;
        }
        // Returns the first row with this standard item id; a later row with the same item is
        // never reached.
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("salarystditem.id") == stdItemId) {
                return row;
            }
        }
        return null;
    }

    /**
     * The source bill's number, read from the bill of the record's data source.
     */
    private static String getSrcBillNo(DynamicObject record) {
        // The data source decides which bill entity the event id is loaded from.
        String billEntity = AdjSalarySynHelper.getSrcBillEntity(record.getString("datasource"));
        // With no bill entity, or when the bill is not found, the event id itself stands as the
        // bill number.
        if (billEntity == null) {
            return String.valueOf(record.getLong("bussinessid"));
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(record.getLong("bussinessid"), billEntity);
        return bill == null ? String.valueOf(record.getLong("bussinessid")) : bill.getString("billno");
    }

    private static String buildBatchNumber(long eventId, int index) {
        // For event 42 and index 2, the result is "ADJSYN", then the current time as
        // yyyyMMddHHmmss, then "-42-2". The time is taken on each call, so batches of one run may
        // differ in their time part.
        return "ADJSYN" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + eventId + "-" + index;
    }

    /**
     * The values of the setting's extra fields as JSON, {"propdatalist": [{"bizitempropid", "propvalue"}]}: each
     * field entry sends the value of its salary adjustment field, read from the record or else from the file, to a
     * business item property.
     */
    private static String buildFieldMappingValue(DynamicObject setting, DynamicObject record, DynamicObject adjFile) {
        DynamicObjectCollection fieldEntry = setting.getDynamicObjectCollection("fieldentry");
        List<Map<String, Object>> propDataList = new ArrayList<>(fieldEntry.size());
        for (DynamicObject field : fieldEntry) {
            long propId = field.getLong("bizitemprop.id");
            String fieldNumber = field.getString("salaryadjfield.number");
            // Field rows without a property (id 0) or without a field number add nothing.
            if (propId == 0L || fieldNumber == null) {
                continue;
            }
            Object value = null;
            // The record's property wins over the file's property of the same name; a name that
            // neither has still adds an entry, with a null value.
            if (record.containsProperty(fieldNumber)) {
                value = record.get(fieldNumber);
            } else if (adjFile.containsProperty(fieldNumber)) {
                value = adjFile.get(fieldNumber);
            }
            Map<String, Object> propData = new HashMap<>(2);
            propData.put("bizitempropid", propId);
            propData.put("propvalue", toText(value));
            propDataList.add(propData);
        }
        // With no usable field rows the list is empty; property 9 mapped to a field holding 1200
        // gives one entry with bizitempropid 9 and propvalue "1200".
        Map<String, Object> result = new HashMap<>(1);
        result.put("propdatalist", propDataList);
        return JSON.toJSONString(result);
    }

    /**
     * Base data is reduced to its name and dates to yyyy-MM-dd; anything else goes through
     * String.valueOf, so BigDecimal 1200.50 becomes "1200.50".
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
