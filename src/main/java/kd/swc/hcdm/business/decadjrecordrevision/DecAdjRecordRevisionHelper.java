package kd.swc.hcdm.business.decadjrecordrevision;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.util.MutexServiceHelper;
import kd.swc.hsbp.common.model.MutexLockInfo;
import kd.swc.hsbp.common.util.BaseResult;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Data of the revision page of salary records (hcdm_revision): the records and related persons being revised, the
 * lock rules of its columns (by attribution type and by data source), the person fields of its rows, and the edit
 * lock of the adjustment file. Row columns end with "_r" (from the salary record hcdm_salaryadjrecord) or "_p" (from
 * the related person hcdm_decadjrelperson).
 */
public final class DecAdjRecordRevisionHelper {

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private static final String SALARY_ADJ_RECORD = "hcdm_salaryadjrecord";

    private static final String REL_PERSON = "hcdm_decadjrelperson";

    /** Lock rules of the revision columns by attribution type. */
    private static final String FIELD_MAP_ENTITY = "hcdm_revisionfieldmap";

    /** Revision rules of the columns by data source of the record. */
    private static final String REVISE_FIELD_ENTITY = "hcdm_revisionrule";

    /** The person information fields a revision row shows (without the "_p" suffix). */
    private static final String[] PERSON_FIELDS = {"job", "position", "stdposition", "joblevel", "jobgrade",
        "laborreltype", "laborrelstatus", "jobscm", "jobseq", "jobfamily", "jobclass", "projectteam", "postype",
        "departmenttype", "admindivision", "workplace", "industrytype", "operationequal", "eocpquallevel", "protitle",
        "protitlelevel", "protitletype", "pocpquallevel", "ocpqual", "schooltype", "diploma", "religion",
        "nationality"};

    private DecAdjRecordRevisionHelper() {
    }

    /**
     * The property of a stored object a row column is filled from: the column without its suffix
     * ("salarystd_r" with "_r" gives "salarystd"); a column without the suffix stays as it is.
     */
    public static String getKeyOfEntityFromDB(String key, String suffix) {
        // A null key or suffix, or a key not ending in the suffix, comes back unchanged. A key
        // equal to the suffix gives "".
        if (key != null && suffix != null && key.endsWith(suffix)) {
            return key.substring(0, key.length() - suffix.length());
        }
        return key;
    }

    /**
     * The business object id of an adjustment file; the id itself when the file has none or is not found.
     */
    public static Long getAdjFileBoId(Object fileId) {
        // A null or blank file id gives null, not the id.
        if (fileId == null || SWCStringUtils.isEmpty(String.valueOf(fileId))) {
            return null;
        }
        // Text that is not a number throws NumberFormatException here.
        Long id = Long.valueOf(String.valueOf(fileId));
        DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOne("id,boid",
            new QFilter[] {new QFilter("id", "=", id)});
        // A boid of 0 counts as no business object, so the file's own id stands in for it.
        if (file == null || file.getLong("boid") == 0L) {
            return id;
        }
        return file.getLong("boid");
    }

    /**
     * Whether a revision row is a salary adjustment (not a decision), by its adjustment reason.
     */
    public static boolean isAdjType(DynamicObject row) {
        // Calling equals on the constant means a row without a reason or attribution type gives
        // false instead of throwing.
        return AdjAttributionType.ADJATTRTYPE.getCode().equals(row.getString("salaryadjrsn_r.attributiontype"));
    }

    /**
     * For each contrast property configuration mapped to a detail field: the revision column it fills and whether
     * that column is free of the salary standard's settings (true for fields that are not person information).
     */
    public static Map<Long, Pair<String, Boolean>> getFieldContrastMap() {
        Map<String, Long> fieldToContrastCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();
        Set<String> personFields = new HashSet<>(Arrays.asList(PERSON_FIELDS));
        Map<Long, Pair<String, Boolean>> result = new HashMap<>(fieldToContrastCfg.size());
        for (Map.Entry<String, Long> entry : fieldToContrastCfg.entrySet()) {
            String field = entry.getKey();
            // The result is keyed by configuration id. If two fields share one id, only the field
            // the map iterates last is kept.
            result.put(entry.getValue(), new Pair<>(field + "_p", !personFields.contains(field)));
        }
        return result;
    }

    /**
     * Why the attribution type of the rows cannot be changed, or an empty string: all rows of one revision must have
     * the same attribution type.
     */
    public static String validateAttributionType(DynamicObjectCollection rows) {
        // Blank types are skipped, so rows without a reason never count as a second type.
        Set<String> types = new HashSet<>(4);
        for (DynamicObject row : rows) {
            String type = row.getString("salaryadjrsn_r.attributiontype");
            if (SWCStringUtils.isNotEmpty(type)) {
                types.add(type);
            }
        }
        // One distinct type, or none, passes with "".
        if (types.size() > 1) {
            return ResManager.loadKDString("同一次修订的定调薪数据的定调薪类型须一致，请调整。", "DecAdjRecordRevisionHelper_0",
                SWC_HCDM_BUSINESS);
        }
        return "";
    }

    /**
     * The stored salary record and related person of each record being revised, by record id: under
     * "hcdm_salaryadjrecord" and "hcdm_decadjrelperson" (an empty person when the record has none).
     */
    public static Map<Long, Map<String, DynamicObject>> getRevisionDyByIds(Object[] ids) {
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(ids.length);
        DynamicObject[] records = BusinessDataServiceHelper.load(SALARY_ADJ_RECORD, "",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))});
        Set<Long> personIds = new HashSet<>(records.length);
        for (DynamicObject record : records) {
            long personId = record.getLong("relpersonid");
            // Ids of 0 or less mean the record has no related person.
            if (personId > 0L) {
                personIds.add(personId);
            }
        }
        Map<Long, DynamicObject> persons = new HashMap<>(personIds.size());
        // Skips the query when no record has a related person.
        if (!personIds.isEmpty()) {
            for (DynamicObject person : BusinessDataServiceHelper.load(REL_PERSON, "",
                new QFilter[] {new QFilter("id", "in", personIds)})) {
                persons.put(person.getLong("id"), person);
            }
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(REL_PERSON);
        for (DynamicObject record : records) {
            Map<String, DynamicObject> pair = new HashMap<>(2);
            pair.put(SALARY_ADJ_RECORD, record);
            DynamicObject person = persons.get(record.getLong("relpersonid"));
            // An empty person, never null, lets callers read "_p" fields without a null check.
            pair.put(REL_PERSON, person == null ? personHelper.generateEmptyDynamicObject() : person);
            // Ids with no stored record are simply missing from the result.
            result.put(record.getLong("id"), pair);
        }
        return result;
    }

    /**
     * The column lock rules of the given attribution types, by type (rows of "entryentity": fieldkey, isenable).
     */
    public static Map<String, DynamicObject> getFieldMapByType(List<String> types) {
        // Duplicate and null types are dropped before they reach the "in" filter. An all-null list
        // returns an empty map without a query.
        Set<String> typeSet = new LinkedHashSet<>(types);
        typeSet.remove(null);
        Map<String, DynamicObject> result = new HashMap<>(typeSet.size());
        if (typeSet.isEmpty()) {
            return result;
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load(FIELD_MAP_ENTITY, "",
            new QFilter[] {new QFilter("attributiontype", "in", typeSet), new QFilter("enable", "=", "1")});
        for (DynamicObject rule : rules) {
            // If several enabled rules exist for one type, the first one loaded wins and the rest
            // are ignored.
            result.putIfAbsent(rule.getString("attributiontype"), rule);
        }
        return result;
    }

    /**
     * The revision rules of the columns by data source of the record (rows of "entryentity": fieldkey, isrevised,
     * isnewisrevised).
     */
    public static Map<String, DynamicObject> getReviseFieldMapByDataSource() {
        DynamicObject[] rules = BusinessDataServiceHelper.load(REVISE_FIELD_ENTITY, "",
            new QFilter[] {new QFilter("enable", "=", "1")});
        Map<String, DynamicObject> result = new HashMap<>(rules.length);
        for (DynamicObject rule : rules) {
            // As above, the first enabled rule loaded per data source wins.
            result.putIfAbsent(rule.getString("datasource"), rule);
        }
        return result;
    }

    /**
     * The person information columns of a revision row ("job_p", "position_p", ...).
     */
    public static Set<String> getPerProps() {
        // The linked set keeps the order of PERSON_FIELDS.
        Set<String> props = new LinkedHashSet<>(PERSON_FIELDS.length);
        for (String field : PERSON_FIELDS) {
            props.add(field + "_p");
        }
        return props;
    }

    /**
     * The current version of each salary scheme (hcdm_stdscm), by business object id.
     */
    public static Map<Long, DynamicObject> getCurrentVersionStdScmsByBoid(Set<Long> stdScmBoIds) {
        Map<Long, DynamicObject> result = new HashMap<>(stdScmBoIds.size());
        if (stdScmBoIds.isEmpty()) {
            return result;
        }
        // The given ids may be boids, or ids of schemes whose boid is 0. The "or" matches both.
        QFilter filter = new QFilter("boid", "in", stdScmBoIds);
        filter.or(new QFilter("id", "in", stdScmBoIds));
        for (DynamicObject scheme : BusinessDataServiceHelper.load("hcdm_stdscm", "", new QFilter[] {filter})) {
            // A scheme with boid 0 is keyed by its own id, matching the id branch of the filter.
            long boId = scheme.getLong("boid") == 0L ? scheme.getLong("id") : scheme.getLong("boid");
            DynamicObject known = result.get(boId);
            // Accepts the flag stored either as the text "1" or as a boolean true.
            boolean current = "1".equals(scheme.getString("iscurrentversion")) || scheme.getBoolean("iscurrentversion");
            // Any version fills an empty slot, and a current one always replaces it. With no
            // current version, the first one loaded stays. With several current versions, the last
            // one loaded wins.
            if (known == null || current) {
                result.put(boId, scheme);
            }
        }
        return result;
    }

    /**
     * The revision page opened to add salary records to a file: the file of the file page the user works on (the one
     * whose summary page was shown last), and the hint set up for the page's add-new tip (hintap1).
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter partAddnew() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcdm_revision");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionHelper_1",
            SWC_HCDM_BUSINESS));
        showParameter.setCustomParam("type", "addnew");
        String summaryPageId = AdjFileCacheHelper.getSummaryPageCache();
        // If no summary page is cached, or its view is gone from the session, the page opens
        // without a file id.
        IFormView summaryView = summaryPageId == null ? null
            : SessionManager.getCurrent().getViewNoPlugin(summaryPageId);
        if (summaryView != null) {
            showParameter.setCustomParam("key_custom_param_fileid",
                summaryView.getFormShowParameter().getCustomParam("key_custom_param_fileid"));
        }
        // Only the first prompt the returned map yields is used.
        Map<Long, String> prompts = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
            "queryPromptIdAndContent", new Object[] {"hcdm_revision", "hintap1",
                new HRBaseServiceHelper("hcdm_revision").generateEmptyDynamicObject()});
        // With a null or empty answer, the tip is hidden and no content or number is set.
        showParameter.setCustomParam("tipsvisible", prompts != null && !prompts.isEmpty());
        if (prompts != null && !prompts.isEmpty()) {
            Map.Entry<Long, String> prompt = prompts.entrySet().iterator().next();
            showParameter.setCustomParam("tipscontent", prompt.getValue());
            DynamicObject[] records = (DynamicObject[]) SWCMServiceUtils.invokeBizService("hrmp", "hrcs",
                "IHRCSService", "getPrompts", new Object[] {Collections.singletonList(prompt.getKey())});
            if (records.length > 0) {
                showParameter.setCustomParam("tipsno", records[0].getString("number"));
            }
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * Releases the locks of the given records for an operation, whoever holds them.
     */
    public static void removeMutexLock(String entityId, List<Long> dataIds, String operationKey) {
        for (Long dataId : dataIds) {
            // Null ids are skipped.
            if (dataId != null) {
                MutexServiceHelper.releaseForce(entityId, String.valueOf(dataId), operationKey);
            }
        }
    }

    /**
     * The name of the user holding the lock of a record for an operation; empty when no one does.
     */
    public static String getUserNameWhenRequireMutexFail(String entityId, String dataId, String groupId,
        String operationKey) {
        // A successful require takes the lock, so it must be given back.
        BaseResult<MutexLockInfo> lock = MutexServiceHelper.require(entityId, dataId, operationKey);
        if (lock.isSuccess()) {
            // nobody held it: give the lock just taken back
            MutexServiceHelper.releaseForce(entityId, dataId, operationKey);
            return "";
        }
        MutexLockInfo info = lock.getData();
        // The lock failed, but if no holder is reported the result is still "".
        if (info == null) {
            return "";
        }
        DynamicObject user = new SWCDataServiceHelper("bos_user").queryOne("id,name",
            new QFilter[] {new QFilter("id", "=", info.getUserId())});
        // A holder id with no user record comes back as the id in text form.
        return user == null ? String.valueOf(info.getUserId()) : user.getString("name");
    }
}
