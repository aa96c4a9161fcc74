package kd.swc.hcdm.business.salaryadjfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Builds the pages an adjustment file page (hcdm_adjsalaryfileview) shows: the summary at its top, the base
 * information, the list of its salary records (or an empty card when there are none), and gives the caption and
 * view rights of a file.
 */
public final class AdjFileFormHelper {

    private static final String APP_ID = "0VO5EV13=I9W";

    private static final String PERM_VIEW = "47150e89000000ac";

    private static final String KEY_FILE_ID = "key_custom_param_fileid";

    private static final String SALARY_ADJ_RECORD = "hcdm_salaryadjrecord";

    /** The list form a file's salary records are shown in. */
    private static final String RECORD_LIST_FORM = "hsbp_nosearch_list_inh";

    /** The card shown in a section that has no data. */
    private static final String NULL_PAGE = "hcdm_nullpage";

    /** The summary (preview) page of a file. */
    private static final String SUMMARY_PAGE = "hcdm_adjfilepreview";

    private AdjFileFormHelper() {
    }

    /**
     * The caption of a file's page: "name（number）的定调薪档案", or null when the file does not exist.
     */
    public static String getAdjFileCaption(Long fileId) {
        if (fileId == null) {
            return null;
        }
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOne("id,number,person.name",
            new QFilter[] {new QFilter("id", "=", fileId)});
        if (file == null) {
            return null;
        }
        return String.format(ResManager.loadKDString("%1$s（%2$s）的定调薪档案", "AdjFileFormHelper_0",
            "swc-hcdm-business"), file.getString("person.name"), file.getString("number"));
    }

    /**
     * Whether the current user may view the given related page of a file.
     */
    public static boolean hasPerm(String entityId, String fileId) {
        // Without an entity there is nothing to check, so viewing is refused.
        if (SWCStringUtils.isEmpty(entityId)) {
            return false;
        }
        return SWCPermissionServiceHelper.hasPerm(APP_ID, entityId, PERM_VIEW);
    }

    /**
     * The summary page of the file named by the parent page, shown in the given container.
     */
    public static FormShowParameter getSummaryFormShowParameter(FormShowParameter parent, String targetKey) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(SUMMARY_PAGE);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetKey);
        // The summary shows the same file, in the same history mode, as the parent page.
        param.setCustomParam(KEY_FILE_ID, parent.getCustomParam(KEY_FILE_ID));
        param.setCustomParam("isHistoryPage", parent.getCustomParam("isHistoryPage"));
        return param;
    }

    /**
     * The page of the section of a file page that shows the given entity; null for an unknown entity.
     */
    public static FormShowParameter getFormShowParameterByEntityId(String entityId, FormShowParameter parent) {
        SalaryAdjFilePartViewEnum part = SalaryAdjFilePartViewEnum.getEnumByEntityId(entityId);
        // An entity of an editable section is mapped to its view section through the entity id its
        // edit enum gives.
        if (part == null) {
            SalaryAdjFilePartEnum editPart = SalaryAdjFilePartEnum.getEnumByEntityId(entityId);
            part = editPart == null ? null : SalaryAdjFilePartViewEnum.getEnumByEntityId(editPart.getEntityId());
        }
        return part == null ? null : buildSalaryAdjFilePage(part, parent);
    }

    /**
     * The page a section of the file page shows: the base information as a view page of the file, the salary
     * records as a list (or the empty card when the file has none). Null when the user may not view the section.
     */
    public static FormShowParameter buildSalaryAdjFilePage(SalaryAdjFilePartViewEnum part, FormShowParameter parent) {
        String fileId = parent.getCustomParam(KEY_FILE_ID);
        // Without a file id no section can be built.
        if (SWCStringUtils.isEmpty(fileId)) {
            return null;
        }
        Object isHistoryPage = parent.getCustomParam("isHistoryPage");
        String status = parent.getCustomParam("status");
        switch (part) {
            case baseinfo: {
                BaseShowParameter param = new BaseShowParameter();
                param.setFormId(part.getEntityId());
                // The file id must be numeric, or Long.valueOf throws NumberFormatException.
                param.setPkId(Long.valueOf(fileId));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.InContainer);
                param.getOpenStyle().setTargetKey(part.getTargetKey());
                param.setCustomParam(KEY_FILE_ID, fileId);
                param.setCustomParam("isHistoryPage", isHistoryPage);
                return param;
            }
            case salaryadjrecord: {
                // The record list needs view permission on the salary record query entity. Without
                // it the section gets no page.
                if (!SWCPermissionServiceHelper.hasPerm(APP_ID, "hcdm_salaryadjrecordquery", PERM_VIEW)) {
                    return null;
                }
                Map<Long, List<DynamicObject>> records = getFileRecords(Long.valueOf(fileId));
                // A file with no undeleted records shows the empty card, which gets the file
                // status rather than the history flag.
                if (records.isEmpty()) {
                    return buildNullPage(part, fileId, status);
                }
                return setSalaryRecordShowParameter(part, fileId, isHistoryPage, records, null);
            }
            default:
                return null;
        }
    }

    /**
     * The list of the given salary records of a file, in the section's container (or, when deleting, the container
     * of the delete dialog).
     *
     * @param part the section
     * @param fileId the file
     * @param isHistoryPage whether the file page shows a history version
     * @param fileRecords the records to list, by file
     * @param isDelete whether the list serves the delete dialog
     */
    public static FormShowParameter setSalaryRecordShowParameter(SalaryAdjFilePartViewEnum part, String fileId,
        Object isHistoryPage, Map<Long, List<DynamicObject>> fileRecords, Object isDelete) {
        List<DynamicObject> records = new ArrayList<>(16);
        for (List<DynamicObject> fileRecordList : fileRecords.values()) {
            records.addAll(fileRecordList);
        }
        // The ids are a set, so a record given under two files is listed once.
        Set<Long> ids = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
        }
        // Only Boolean.TRUE turns on delete mode; null or any other value gives the normal
        // section.
        boolean deleting = Boolean.TRUE.equals(isDelete);
        ListShowParameter param = new ListShowParameter();
        param.setFormId(RECORD_LIST_FORM);
        param.setBillFormId(part.getEntityId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // In delete mode the list goes into the delete dialog's container instead of the
        // section's.
        param.getOpenStyle().setTargetKey(deleting ? "fixedadjap" : part.getTargetKey());
        param.setMultiSelect(true);
        param.setCustomParam(KEY_FILE_ID, fileId);
        param.setCustomParam("isHistoryPage", isHistoryPage);
        param.setCustomParam("isDelete", deleting);
        // Both maps are keyed by record id, for lookup per list row.
        param.setCustomParam("rankStatusMap", itemUseRankFlag(records));
        param.setCustomParam("schoolTypeMap", getSchoolType(records));
        // The list shows exactly the given records.
        param.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", ids)));
        return param;
    }

    /**
     * For each salary record, whether its standard item uses ranks in its salary standard.
     */
    public static Map<Long, Boolean> itemUseRankFlag(List<DynamicObject> records) {
        Map<Long, List<Long>> stdItemMap = new HashMap<>(16);
        for (DynamicObject record : records) {
            long stdId = record.getLong("salarystd.id");
            long itemId = record.getLong("standarditem.id");
            // Records without both a standard and an item are not asked about. Each item is asked
            // once per standard.
            if (stdId != 0L && itemId != 0L) {
                List<Long> itemIds = stdItemMap.computeIfAbsent(stdId, k -> new ArrayList<>(4));
                if (!itemIds.contains(itemId)) {
                    itemIds.add(itemId);
                }
            }
        }
        Map<Long, Boolean> result = new HashMap<>(records.size());
        // When no record has a standard and item, the map is empty, so records have no entry
        // rather than false.
        if (stdItemMap.isEmpty()) {
            return result;
        }
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        Map<Long, Map<Long, Boolean>> useRankMap = service.getSalaryItemUseRankFlag(stdItemMap);
        for (DynamicObject record : records) {
            Map<Long, Boolean> itemFlags = useRankMap == null ? null : useRankMap.get(record.getLong("salarystd.id"));
            Boolean useRank = itemFlags == null ? null : itemFlags.get(record.getLong("standarditem.id"));
            // Otherwise every record gets an entry, which is false when the service returns no
            // flag for its standard and item.
            result.put(record.getLong("id"), Boolean.TRUE.equals(useRank));
        }
        return result;
    }

    /**
     * For each salary record, the school types of its related person (hcdm_decadjrelperson), joined by "、".
     */
    public static Map<Long, String> getSchoolType(List<DynamicObject> records) {
        Set<Long> personIds = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            long personId = record.getLong("relpersonid");
            // Records without a related person (id 0 or less) are skipped.
            if (personId > 0L) {
                personIds.add(personId);
            }
        }
        Map<Long, String> result = new HashMap<>(records.size());
        if (personIds.isEmpty()) {
            return result;
        }
        DynamicObject[] persons = BusinessDataServiceHelper.load("hcdm_decadjrelperson", "id,schooltype",
            new QFilter[] {new QFilter("id", "in", personIds)});
        Map<Long, String> personSchoolTypes = new HashMap<>(persons.length);
        for (DynamicObject person : persons) {
            DynamicObjectCollection schoolTypes = person.getDynamicObjectCollection("schooltype");
            // Example: school types named "A" and "B" give "A、B".
            StringJoiner joiner = new StringJoiner("、");
            if (schoolTypes != null) {
                for (DynamicObject schoolType : schoolTypes) {
                    DynamicObject type = schoolType.getDynamicObject("fbasedataid");
                    if (type != null) {
                        joiner.add(type.getString("name"));
                    }
                }
            }
            // A person without school types maps to "", and records of that person still get an
            // entry.
            personSchoolTypes.put(person.getLong("id"), joiner.toString());
        }
        for (DynamicObject record : records) {
            String names = personSchoolTypes.get(record.getLong("relpersonid"));
            // Records whose person was not loaded get no entry.
            if (names != null) {
                result.put(record.getLong("id"), names);
            }
        }
        return result;
    }

    /**
     * The salary records of a file that are not deleted, by file.
     */
    private static Map<Long, List<DynamicObject>> getFileRecords(Long fileId) {
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOne("id,boid",
            new QFilter[] {new QFilter("id", "=", fileId)});
        Set<Long> fileIds = new HashSet<>(2);
        fileIds.add(fileId);
        // The boid is read as well, so records filed against it are included.
        if (file != null && file.getLong("boid") != 0L) {
            fileIds.add(file.getLong("boid"));
        }
        DynamicObject[] records = new SWCDataServiceHelper(SALARY_ADJ_RECORD).query(
            "id,salaryadjfile,standarditem,salarystd,relpersonid,datastatus",
            new QFilter[] {new QFilter("salaryadjfile.id", "in", fileIds), new QFilter("datastatus", "!=", "-2")});
        Map<Long, List<DynamicObject>> result = new HashMap<>(2);
        for (DynamicObject record : records) {
            // All records, those of the file and those of its boid, go under the given file id.
            // The map therefore has either no entries or exactly one.
            result.computeIfAbsent(fileId, k -> new ArrayList<>(16)).add(record);
        }
        return result;
    }

    private static FormShowParameter buildNullPage(SalaryAdjFilePartViewEnum part, String fileId, String status) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(NULL_PAGE);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(part.getTargetKey());
        param.setCustomParam(KEY_FILE_ID, fileId);
        // The card gets the file status and the section's entity, not the history flag.
        param.setCustomParam("key_custom_param_filestatus", status);
        param.setCustomParam("key_custom_param_entityid", part.getEntityId());
        return param;
    }
}
