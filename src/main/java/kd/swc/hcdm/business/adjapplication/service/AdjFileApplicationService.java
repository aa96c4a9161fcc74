package kd.swc.hcdm.business.adjapplication.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;

/**
 * Application service of adjustment files (hcdm_adjfileinfo) and their salary records (hcdm_salaryadjrecord);
 * obtained through DomainFactory, implemented by {@link AdjFileApplicationServiceImpl}. Salary records refer to
 * their file by its business object id (boid).
 */
public interface AdjFileApplicationService {

    /**
     * Records the start of a file event (EventTypeEnum code) and returns its id.
     */
    String beginEvent(String eventType);

    /**
     * Records the end of the given file events.
     */
    void endEvent(List<String> eventIds);

    /**
     * Ids of the salary standard versions the file's salary records use.
     */
    Set<Long> getSalaryStdVidByFileId(Long fileId);

    /**
     * The salary records of the files that are in effect today or later, by file; limited to one standard item
     * when an item id other than 0 is given.
     *
     * @param fileIds the files (version ids on a history page)
     * @param isHistoryPage whether the ids are versions shown on a history page
     * @param itemId the standard item, 0 for all
     */
    Map<Long, List<DynamicObject>> getCurDateItemVersion(Set<Long> fileIds, Object isHistoryPage, Long itemId);

    /**
     * The salary records (current versions) of a file grouped by effective date, latest first: one map (date to its records) per date.
     *
     * @param fileId the file (a version id on a history page)
     * @param isShowLogicdelete whether logically deleted records are included
     * @param isHistoryPage whether the id is a version shown on a history page
     */
    List<Map<Date, List<DynamicObject>>> getAllDateVersion(Long fileId, boolean isShowLogicdelete,
        Object isHistoryPage);

    /**
     * For each question, the version of the file in effect over its period, or why there is none; by the
     * question's union id. Questions without union id are skipped.
     */
    Map<String, AdjfileMatchResult> batchMatchEffectiveAdjfileVersion(List<AdjFileMatchParam> params);

    /**
     * Business object ids of the files that have a disabled version overlapping the period.
     */
    List<Long> queryExistBoOfVersionDisabledInBsed(Date bsed, Date bsled);

    /**
     * The latest effective date of the valid salary records of each file, by file business object id.
     */
    Map<Long, Date> getMaxBsedOfRecordForDecType(Set<Long> fileBoIds);

    /**
     * The latest effective date of the valid salary records of each file and standard item.
     *
     * @param fileBoIdToItemIds the standard items asked for, by file business object id
     */
    Map<Long, Map<Long, Date>> getMaxBsedOfRecordForAdjType(Map<Long, Set<Long>> fileBoIdToItemIds);

    /**
     * The latest valid salary record of each file and standard item, with the given fields.
     *
     * @param selectFields the fields read
     * @param fileItemSetMap the standard items asked for, by file
     */
    Map<Long, Map<Long, DynamicObject>> getLatestDecAdjSalary(String selectFields, Map<Long, Set<Long>> fileItemSetMap);

    /**
     * The latest valid salary record of each file and standard item that takes effect before the given date, not
     * counting the record being revised.
     *
     * @param fileItemRecordIdBsedMap per file and item: the record being revised (0 for a new one) and its date
     * @param type the kind of revision ("revise" or "addnew")
     */
    Map<Long, Map<Long, DynamicObject>> getLatestDecAdjSalaryByBsed(
        Map<Long, Map<Long, Pair<Long, Date>>> fileItemRecordIdBsedMap, String type);
}
