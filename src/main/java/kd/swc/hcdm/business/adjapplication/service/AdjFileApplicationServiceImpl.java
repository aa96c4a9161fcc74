/*
 * Most public queries turn the given file ids into business object ids with fileBoIds, load the
 * matching current salary records through queryValidRecords, and then reduce them in memory to
 * maps per file and item. Version matching works differently: it loads all versions of the asked
 * business objects at once with queryFileVersions and picks one per question in matchVersion.
 * beginEvent returns the id that endEvent later expects. No state is shared between calls, since
 * each method builds its own data helper and result maps.
 */
package kd.swc.hcdm.business.adjapplication.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Reads adjustment file versions and salary records for the file pages, the approval bills and the revisions, and
 * keeps the file events (hcdm_adjfileevent). A salary record is valid unless abandoned (data status -1) or deleted
 * (-2); a file version covers bsed to bsled, an empty end meaning no end.
 */
public class AdjFileApplicationServiceImpl implements AdjFileApplicationService {

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private static final String SALARY_ADJ_RECORD = "hcdm_salaryadjrecord";

    private static final String FILE_EVENT = "hcdm_adjfileevent";

    /**
     * Used with "not in" by queryValidRecords; getAllDateVersion filters on its own and excludes
     * only "-2".
     */
    private static final String[] INVALID_DATA_STATUS = {"-1", "-2"};

    /**
     * Saves a new event with status "1", the current time as begin time and the current user as
     * creator, then returns its generated primary key as a string for a later endEvent call.
     */
    @Override
    public String beginEvent(String eventType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(FILE_EVENT);
        DynamicObject event = helper.generateEmptyDynamicObject();
        event.set("eventtype", eventType);
        event.set("eventstatus", "1");
        event.set("begintime", new Date());
        event.set("creator", RequestContext.get().getCurrUserId());
        helper.saveOne(event);
        return String.valueOf(event.getPkValue());
    }

    @Override
    public void endEvent(List<String> eventIds) {
        // Empty ids are skipped; a non-numeric id makes Long.valueOf throw before anything is
        // saved.
        List<Long> ids = new ArrayList<>(eventIds.size());
        for (String eventId : eventIds) {
            if (SWCStringUtils.isNotEmpty(eventId)) {
                ids.add(Long.valueOf(eventId));
            }
        }
        // Returning here avoids a query with an empty "in" list when nothing valid was passed.
        if (ids.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(FILE_EVENT);
        // Ids that match no event are ignored, and every loaded event gets status "2" and the same
        // end time.
        DynamicObject[] events = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
        Date now = new Date();
        for (DynamicObject event : events) {
            event.set("eventstatus", "2");
            event.set("endtime", now);
        }
        helper.save(events);
    }

    @Override
    public Set<Long> getSalaryStdVidByFileId(Long fileId) {
        Set<Long> stdIds = new HashSet<>(8);
        // fileBoIds adds the file's business object id to the file id itself, so records linked to
        // either id are found.
        for (DynamicObject record : queryValidRecords(fileBoIds(Collections.singleton(fileId)), null)) {
            long stdId = record.getLong("salarystd.id");
            // A zero id is skipped, so a record without a standard adds nothing to the set.
            if (stdId != 0L) {
                stdIds.add(stdId);
            }
        }
        return stdIds;
    }

    @Override
    public Map<Long, List<DynamicObject>> getCurDateItemVersion(Set<Long> fileIds, Object isHistoryPage, Long itemId) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(fileIds.size());
        // Today is cut to midnight, so a record whose bsled is midnight today still counts as
        // current.
        Date today = truncate(new Date());
        for (Long fileId : fileIds) {
            Set<Long> boIds = fileBoIds(Collections.singleton(fileId));
            // A null or zero item id means no item condition, so records of all items are read.
            QFilter itemFilter = itemId == null || itemId == 0L ? null : new QFilter("standarditem.id", "=", itemId);
            List<DynamicObject> current = new ArrayList<>(8);
            for (DynamicObject record : queryValidRecords(boIds, itemFilter)) {
                Date bsled = record.getDate("bsled");
                // Only the end is checked: records with no end or an end on or after today are
                // kept, including ones that start in the future.
                if (bsled == null || !bsled.before(today)) {
                    current.add(record);
                }
            }
            // A file with no current records is left out of the map rather than mapped to an empty
            // list.
            if (!current.isEmpty()) {
                result.put(fileId, current);
            }
        }
        return result;
    }

    @Override
    public List<Map<Date, List<DynamicObject>>> getAllDateVersion(Long fileId, boolean isShowLogicdelete,
        Object isHistoryPage) {
        Set<Long> boIds = fileBoIds(Collections.singleton(fileId));
        // Unlike queryValidRecords, abandoned records ("-1") stay in; deleted ones ("-2") appear
        // only when isShowLogicdelete is true.
        QFilter filter = new QFilter("salaryadjfile.id", "in", boIds);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        if (!isShowLogicdelete) {
            filter.and(new QFilter("datastatus", "!=", "-2"));
        }
        DynamicObject[] records = new SWCDataServiceHelper(SALARY_ADJ_RECORD).query(
            "id,salaryadjfile,standarditem,salarystd,relpersonid,bsed,bsled,datastatus", new QFilter[] {filter},
            "bsed desc");
        // The reversed order puts the newest start date first; a record without bsed is grouped
        // under time zero and so comes last.
        TreeMap<Date, List<DynamicObject>> byDate = new TreeMap<>(Collections.reverseOrder());
        for (DynamicObject record : records) {
            Date bsed = record.getDate("bsed");
            byDate.computeIfAbsent(bsed == null ? new Date(0L) : bsed, k -> new ArrayList<>(8)).add(record);
        }
        List<Map<Date, List<DynamicObject>>> result = new ArrayList<>(byDate.size());
        for (Map.Entry<Date, List<DynamicObject>> entry : byDate.entrySet()) {
            // Each start date becomes its own one-entry map, so the list index is the version's
            // position from newest to oldest.
            Map<Date, List<DynamicObject>> version = new LinkedHashMap<>(1);
            version.put(entry.getKey(), entry.getValue());
            result.add(version);
        }
        return result;
    }

    @Override
    public Map<String, AdjfileMatchResult> batchMatchEffectiveAdjfileVersion(List<AdjFileMatchParam> params) {
        Map<String, AdjfileMatchResult> result = new HashMap<>(params.size());
        // Params without a union id are neither queried nor answered; results are keyed by union
        // id, so a repeated union id keeps the last answer.
        Set<Long> boIds = new HashSet<>(params.size());
        for (AdjFileMatchParam param : params) {
            if (param.getUnionId() != null) {
                boIds.add(param.getAdjFileBoId());
            }
        }
        // One query serves every param, instead of one query per file.
        Map<Long, List<DynamicObject>> versionsByBo = queryFileVersions(boIds);
        for (AdjFileMatchParam param : params) {
            if (param.getUnionId() == null) {
                continue;
            }
            AdjfileMatchResult matchResult = new AdjfileMatchResult();
            matchResult.setUnionId(param.getUnionId());
            List<DynamicObject> versions = versionsByBo.get(param.getAdjFileBoId());
            if (versions == null || versions.isEmpty()) {
                matchResult.setAdjfileNotFoundErrorEnum(AdjfileMatchResult.AdjfileNotFoundErrorEnum.FILE_NOT_EXIST);
            } else {
                matchVersion(param, versions, matchResult);
            }
            result.put(param.getUnionId(), matchResult);
        }
        return result;
    }

    @Override
    public List<Long> queryExistBoOfVersionDisabledInBsed(Date bsed, Date bsled) {
        // Every disabled version is loaded with no date condition; the period check happens in
        // memory below.
        DynamicObject[] versions = new SWCDataServiceHelper(ADJ_FILE).query("id,boid,bsed,bsled,enable",
            new QFilter[] {new QFilter("enable", "=", "0")});
        Set<Long> boIds = new HashSet<>(versions.length);
        for (DynamicObject version : versions) {
            // These dates are compared with their time of day, unlike covers, which compares whole
            // days.
            if (overlaps(version.getDate("bsed"), version.getDate("bsled"), bsed, bsled)) {
                boIds.add(boIdOf(version));
            }
        }
        return new ArrayList<>(boIds);
    }

    @Override
    public Map<Long, Date> getMaxBsedOfRecordForDecType(Set<Long> fileBoIds) {
        Map<Long, Date> result = new HashMap<>(fileBoIds.size());
        // The maximum is tracked explicitly, so the order of the loaded records does not matter;
        // records without bsed are ignored.
        for (DynamicObject record : queryValidRecords(fileBoIds, null)) {
            long fileBoId = record.getLong("salaryadjfile.id");
            Date bsed = record.getDate("bsed");
            Date max = result.get(fileBoId);
            if (bsed != null && (max == null || bsed.after(max))) {
                result.put(fileBoId, bsed);
            }
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, Date>> getMaxBsedOfRecordForAdjType(Map<Long, Set<Long>> fileBoIdToItemIds) {
        Map<Long, Map<Long, Date>> result = new HashMap<>(fileBoIdToItemIds.size());
        // Records of every item of the files are loaded, and those of items not asked for are
        // skipped here.
        for (DynamicObject record : queryValidRecords(fileBoIdToItemIds.keySet(), null)) {
            long fileBoId = record.getLong("salaryadjfile.id");
            long itemId = record.getLong("standarditem.id");
            Set<Long> itemIds = fileBoIdToItemIds.get(fileBoId);
            Date bsed = record.getDate("bsed");
            if (itemIds == null || !itemIds.contains(itemId) || bsed == null) {
                continue;
            }
            Map<Long, Date> itemDates = result.computeIfAbsent(fileBoId, k -> new HashMap<>(8));
            Date max = itemDates.get(itemId);
            if (max == null || bsed.after(max)) {
                itemDates.put(itemId, bsed);
            }
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, DynamicObject>> getLatestDecAdjSalary(String selectFields,
        Map<Long, Set<Long>> fileItemSetMap) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(fileItemSetMap.size());
        for (DynamicObject record : queryValidRecords(fileItemSetMap.keySet(), null)) {
            long fileId = record.getLong("salaryadjfile.id");
            long itemId = record.getLong("standarditem.id");
            Set<Long> itemIds = fileItemSetMap.get(fileId);
            if (itemIds == null || !itemIds.contains(itemId)) {
                continue;
            }
            Map<Long, DynamicObject> itemRecords = result.computeIfAbsent(fileId, k -> new HashMap<>(8));
            DynamicObject latest = itemRecords.get(itemId);
            // isLater keeps the record with the latest bsed; on equal dates the larger id wins.
            if (latest == null || isLater(record, latest)) {
                itemRecords.put(itemId, record);
            }
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, DynamicObject>> getLatestDecAdjSalaryByBsed(
        Map<Long, Map<Long, Pair<Long, Date>>> fileItemRecordIdBsedMap, String type) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(fileItemRecordIdBsedMap.size());
        for (DynamicObject record : queryValidRecords(fileItemRecordIdBsedMap.keySet(), null)) {
            long fileId = record.getLong("salaryadjfile.id");
            long itemId = record.getLong("standarditem.id");
            Map<Long, Pair<Long, Date>> items = fileItemRecordIdBsedMap.get(fileId);
            Pair<Long, Date> thisRecord = items == null ? null : items.get(itemId);
            if (thisRecord == null) {
                continue;
            }
            Long thisRecordId = thisRecord.getKey();
            Date thisBsed = thisRecord.getValue();
            Date bsed = record.getDate("bsed");
            // Skips the given record itself, undated records, and records starting on or after the
            // given date, so the result is the latest record before it. Example: given a start on
            // day 10 and records starting on days 3, 7 and 10, the day 7 record is kept. With no
            // given date, every record except the given one competes.
            if ((thisRecordId != null && thisRecordId == record.getLong("id")) || bsed == null
                || (thisBsed != null && !bsed.before(thisBsed))) {
                continue;
            }
            Map<Long, DynamicObject> itemRecords = result.computeIfAbsent(fileId, k -> new HashMap<>(8));
            DynamicObject latest = itemRecords.get(itemId);
            if (latest == null || isLater(record, latest)) {
                itemRecords.put(itemId, record);
            }
        }
        return result;
    }

    /**
     * Sets the version of the file in effect at the start of the question's period, or why there is none.
     */
    private static void matchVersion(AdjFileMatchParam param, List<DynamicObject> versions,
        AdjfileMatchResult matchResult) {
        // The earliest start among the versions decides first whether the asked date lies before
        // the file's history.
        Date bsed = param.getBsed();
        Date firstBsed = null;
        for (DynamicObject version : versions) {
            Date versionBsed = version.getDate("bsed");
            if (versionBsed != null && (firstBsed == null || versionBsed.before(firstBsed))) {
                firstBsed = versionBsed;
            }
        }
        if (bsed != null && firstBsed != null && bsed.before(firstBsed)) {
            // Before the first start, the caller either accepts the earliest version or gets
            // BEFORE_FIRST_BSED.
            if (param.isBeforeAdjFileMinBsed()) {
                matchResult.setAdjfileVersion(earliest(versions));
            } else {
                matchResult.setAdjfileNotFoundErrorEnum(AdjfileMatchResult.AdjfileNotFoundErrorEnum.BEFORE_FIRST_BSED);
            }
            return;
        }
        // Versions arrive sorted by bsed ascending, so if periods overlap the earliest covering
        // one wins; a null date matches the first version.
        for (DynamicObject version : versions) {
            if (covers(version, bsed)) {
                // A disabled covering version ends the search with VERSION_DISABLED instead of
                // trying the next version.
                if ("0".equals(version.getString("enable"))) {
                    matchResult.setAdjfileNotFoundErrorEnum(
                        AdjfileMatchResult.AdjfileNotFoundErrorEnum.VERSION_DISABLED);
                } else {
                    matchResult.setAdjfileVersion(version);
                }
                return;
            }
        }
        matchResult.setAdjfileNotFoundErrorEnum(AdjfileMatchResult.AdjfileNotFoundErrorEnum.NO_VERSION_IN_PERIOD);
    }

    private static DynamicObject earliest(List<DynamicObject> versions) {
        // The list must not be empty (the caller checks this); an undated first element is
        // replaced by any dated version.
        DynamicObject earliest = versions.get(0);
        for (DynamicObject version : versions) {
            Date bsed = version.getDate("bsed");
            if (bsed != null && (earliest.getDate("bsed") == null || bsed.before(earliest.getDate("bsed")))) {
                earliest = version;
            }
        }
        return earliest;
    }

    private static boolean covers(DynamicObject version, Date date) {
        // Without a date, any version counts as covering it.
        if (date == null) {
            return true;
        }
        Date bsed = version.getDate("bsed");
        Date bsled = version.getDate("bsled");
        Date day = truncate(date);
        // Dates are compared as whole days: a version running from day 1 to day 5 covers any time
        // on day 5.
        return (bsed == null || !truncate(bsed).after(day)) && (bsled == null || !truncate(bsled).before(day));
    }

    private static boolean overlaps(Date from1, Date to1, Date from2, Date to2) {
        // A null bound is an open end; both ends are inclusive, so ranges that touch at one
        // instant overlap.
        boolean startsBeforeEnd = from1 == null || to2 == null || !from1.after(to2);
        boolean endsAfterStart = to1 == null || from2 == null || !to1.before(from2);
        return startsBeforeEnd && endsAfterStart;
    }

    private static boolean isLater(DynamicObject record, DynamicObject than) {
        Date bsed = record.getDate("bsed");
        Date thanBsed = than.getDate("bsed");
        // A record without bsed is never later, and a dated record is always later than an undated
        // one.
        if (bsed == null) {
            return false;
        }
        return thanBsed == null || bsed.after(thanBsed)
            || (bsed.equals(thanBsed) && record.getLong("id") > than.getLong("id"));
    }

    /**
     * The versions of the files (audited or invalid, not abandoned), by business object id.
     */
    private static Map<Long, List<DynamicObject>> queryFileVersions(Set<Long> boIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(boIds.size());
        if (boIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("boid", "in", boIds);
        // Matching on id as well as boid also finds the business object's own row, whose id is the
        // business object id.
        filter.or(new QFilter("id", "in", boIds));
        // Sorted by bsed ascending; matchVersion depends on this order.
        DynamicObject[] versions = new SWCDataServiceHelper(ADJ_FILE).query("", new QFilter[] {filter}, "bsed asc");
        for (DynamicObject version : versions) {
            // Rows with status "E" are dropped before grouping.
            if ("E".equals(version.getString("status"))) {
                continue;
            }
            result.computeIfAbsent(boIdOf(version), k -> new ArrayList<>(4)).add(version);
        }
        return result;
    }

    /**
     * The business object ids of the given file ids (a file without boid is its own business object).
     */
    private static Set<Long> fileBoIds(Set<Long> fileIds) {
        Set<Long> boIds = new HashSet<>(fileIds.size());
        if (fileIds.isEmpty()) {
            return boIds;
        }
        DynamicObject[] files = new SWCDataServiceHelper(ADJ_FILE).query("id,boid",
            new QFilter[] {new QFilter("id", "in", fileIds)});
        for (DynamicObject file : files) {
            boIds.add(boIdOf(file));
        }
        // The input ids are added as well, so an id with no matching file still appears, and the
        // set can hold both file ids and business object ids.
        boIds.addAll(fileIds);
        return boIds;
    }

    private static long boIdOf(DynamicObject file) {
        long boId = file.getLong("boid");
        // A zero boid means the file is its own business object.
        return boId == 0L ? file.getLong("id") : boId;
    }

    /**
     * The valid salary records (current versions) of the files, oldest first, with an optional further condition.
     */
    private static DynamicObject[] queryValidRecords(Set<Long> fileBoIds, QFilter extraFilter) {
        // A null or empty set returns an empty array without querying.
        if (fileBoIds == null || fileBoIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("salaryadjfile.id", "in", fileBoIds);
        filter.and(new QFilter("datastatus", "not in", INVALID_DATA_STATUS));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        // Full records are loaded, oldest start first.
        return BusinessDataServiceHelper.load(SALARY_ADJ_RECORD, "", new QFilter[] {filter}, "bsed asc");
    }

    private static Date truncate(Date date) {
        // Calendar.getInstance uses the default time zone, so truncation is to local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
