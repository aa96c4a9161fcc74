/*
 * Matches salary standards, manages confirmation persons and runs a phone-and-password login for
 * them. Both batch matchers feed each parameter into matchStdTable, which checks scheme version,
 * scheme entry, standard table and coefficient in that order and stops at the first step that
 * fails. Confirmation-person methods load rows through loadConfirmPersons, change them in memory
 * and write the changed ones back in one saveConfirmPersons call; in this class only
 * createAdjConfirmPerson creates such rows. The login methods share one application cache keyed by
 * the global session id, so the image code, the SMS code and validateUserPhone must all run in the
 * same session.
 */
package kd.swc.hcdm.business.adjapplication.service;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.SmsServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The work of {@link AdjApprovalApplicationService} on the stored records.
 * <p>
 * Matching: an adjustment file's salary scheme (hcdm_stdscm) in effect on the date gives, for the file's salary
 * structure and the item, the salary standard table (hcdm_salarystandard), the coefficient table, excess control,
 * whether grade and rank are matched and the match strategy ("1" the lowest, "2" the highest grade and rank). The
 * person's range is every grade of the table (hcdm_salarygradeentrytodb) with the table's ranks
 * (hcdm_rankgradeentrytodb); the coefficient is the coefficient table's record for the file's administrative
 * organisation.
 * <p>
 * Confirmation: each adjustment person of a bill gets a confirmation person (hcdm_adjconfirmperson) that records
 * whether it was sent, how and whether it was confirmed, its attachments (JSON text) and its login data. Documents
 * are written as HTML files into a temporary folder; sending SMS and notices is recorded in the log.
 */
public class AdjApprovalApplicationServiceImpl implements AdjApprovalApplicationService {

    private static final Log LOGGER = LogFactory.getLog(AdjApprovalApplicationServiceImpl.class);

    /**
     * Resource project given to every loadKDString call here, so the localized texts are looked up
     * in this module's bundle.
     */
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private static final String STD_SCM = "hcdm_stdscm";

    private static final String SALARY_STANDARD = "hcdm_salarystandard";

    private static final String COEFFICIENT = "hcdm_coefficient";

    private static final String GRADE_ENTITY = "hcdm_salarygradeentrytodb";

    private static final String RANK_ENTITY = "hcdm_rankgradeentrytodb";

    private static final String ADJ_FIELD_CFG = "hcdm_adjfieldcfg";

    private static final String ADJ_APPR_BILL = "hcdm_adjapprbill";

    private static final String ADJ_APPR_PERSON = "hcdm_adjapprperson";

    private static final String CONFIRM_PERSON = "hcdm_adjconfirmperson";

    /** The page a person opens from the notice (AdjConfirmNotifyPlugin). */
    private static final String CONFIRM_NOTIFY_FORM = "hcdm_adjconfirmnotify";

    /**
     * Both loadConfirmPersons and queryConfirmPersons load confirmation persons with just these
     * fields, so a field that is read or set before a save is expected to appear in this list.
     */
    private static final String CONFIRM_PERSON_FIELDS = "id,adjapprovalbill,adjapprperson,adjfile,person,employee,"
        + "name,number,phone,confirmstatus,issend,confirmtype,attachmentnum,attachments,password,passwordtype,"
        + "confirmtext,sendtime,confirmtime";

    /**
     * Name of the application cache that holds the image and SMS codes, each stored under a key
     * built from the session id by imageKey or smsKey.
     */
    private static final String VERIFY_CODE_CACHE = "hcdm_adjconfirm_verifycode";

    /**
     * Codes of a scheme entry's match strategy. Only MATCH_HIGHEST is tested in matchStdTable, so
     * any other value, blank included, picks the first grade and rank just as MATCH_LOWEST does.
     */
    private static final String MATCH_LOWEST = "1";

    private static final String MATCH_HIGHEST = "2";

    /**
     * Five minutes; validateUserPhone rejects a matching SMS code whose stored creation time is
     * older than this.
     */
    private static final long SMS_VALID_MILLIS = 5 * 60 * 1000L;

    /**
     * One shared generator draws the image codes, the SMS codes and the password salts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // ================================================================== salary standard matching

    @Override
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTable(
        List<MatchStdTableWithAdjFileParam> matchParams) {
        // Outer key is the adjustment file id and inner key the salary item id. A parameter whose
        // file is missing or unknown, or that has no item id, adds no entry, so callers must allow
        // for absent keys.
        Map<Long, Map<Long, SalaryStdMatchResultNew>> result = new HashMap<>(16);
        if (matchParams == null || matchParams.isEmpty()) {
            return result;
        }
        // Distinct file ids are collected first so that all files load in one query instead of one
        // query per parameter.
        Set<Long> fileIds = new HashSet<>(matchParams.size());
        for (MatchStdTableWithAdjFileParam param : matchParams) {
            if (param.getAdjFileId() != null) {
                fileIds.add(param.getAdjFileId());
            }
        }
        Map<Long, DynamicObject> files = loadByIds(ADJ_FILE, fileIds);
        for (MatchStdTableWithAdjFileParam param : matchParams) {
            DynamicObject file = files.get(param.getAdjFileId());
            Long itemId = param.getStdItemId();
            if (file == null || itemId == null) {
                continue;
            }
            // The organisation used for the coefficient comes from the file's position relation
            // when that is set, else from the file's own adminorg; if both are 0, findCoefficient
            // returns null.
            long adminOrgId = file.getLong("empposorgrel.adminorg.id");
            if (adminOrgId == 0L) {
                adminOrgId = file.getLong("adminorg.id");
            }
            // Two parameters for the same file and item each run the full match, and the later
            // result overwrites the earlier one in the map.
            SalaryStdMatchResultNew matchResult = matchStdTable(file.getLong("stdscm.id"),
                file.getLong("salaystructure.id"), itemId, param.getBsed(), adminOrgId);
            // The union id joins file and item with an underscore; file 1001 and item 55 give
            // "1001_55".
            matchResult.setUnionId(param.getAdjFileId() + "_" + itemId);
            // The person property values go into a new map, so later changes to the caller's map
            // do not reach the result.
            if (param.getPersonPropValue() != null) {
                matchResult.setPersonPropValue(new HashMap<>(param.getPersonPropValue()));
            }
            result.computeIfAbsent(param.getAdjFileId(), key -> new HashMap<>(8)).put(itemId, matchResult);
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTableForCandidate(
        List<MatchStdTableForCandidateParam> matchParams) {
        Map<Long, Map<Long, SalaryStdMatchResultNew>> result = new HashMap<>(16);
        if (matchParams == null) {
            return result;
        }
        for (MatchStdTableForCandidateParam param : matchParams) {
            DynamicObject bill = param.getCandidateBillObj();
            // The organisation is read only when the candidate bill exists and has an adminorg
            // property; otherwise 0 is passed and no coefficient can match.
            long adminOrgId = bill != null && bill.containsProperty("adminorg") ? bill.getLong("adminorg.id") : 0L;
            SalaryStdMatchResultNew matchResult = matchStdTable(param.getStdScmId(), param.getSalaryStructureId(),
                param.getStdItemId(), param.getBsed(), adminOrgId);
            // Unlike the file variant, no record is loaded here: scheme, structure and item ids
            // come straight from the parameter, and every parameter produces a result.
            matchResult.setUnionId(param.getCandidateId() + "_" + param.getStdItemId());
            result.computeIfAbsent(param.getCandidateId(), key -> new HashMap<>(8))
                .put(param.getStdItemId(), matchResult);
        }
        return result;
    }

    /**
     * The match of one salary item of a salary structure under a salary scheme on a date.
     */
    private SalaryStdMatchResultNew matchStdTable(long schemeId, long structureId, long itemId, Date date,
        long adminOrgId) {
        // An early return leaves a result that holds only the item id and the type of the first
        // step that failed: no scheme version on the date, item not in the scheme, no table set,
        // table unusable, then item not in the table.
        SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
        result.setStdItemId(itemId);
        DynamicObject scheme = findSchemeInEffect(schemeId, date);
        if (scheme == null) {
            result.setStdTableNotFoundType(StdTabNotFoundType.NOSTDSCM_INBSED);
            return result;
        }
        // From here on the result carries the id of the version in effect, which can differ from
        // the scheme id passed in.
        result.setStdScmVid(scheme.getLong("id"));
        DynamicObject schemeEntry = null;
        // The first entry whose structure and item both match is used; any later duplicate entry
        // is ignored.
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("salstructurent.id") == structureId && entry.getLong("standarditem.id") == itemId) {
                schemeEntry = entry;
                break;
            }
        }
        if (schemeEntry == null) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTEXIST_INSCM);
            return result;
        }
        // These three flags are set before the table is checked, so they are present even when the
        // table then proves missing or unusable.
        result.setIsMatchGradeRank(schemeEntry.getString("ismatchgraderank"));
        result.setMatchStrategy(schemeEntry.getString("matchstrategy"));
        result.setExcessControl(schemeEntry.getString("excesscontrol"));
        long stdId = schemeEntry.getLong("salarystandard.id");
        if (stdId == 0L) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTSETSTD_INSCM);
            return result;
        }
        // The table must pass the same status, enable and period check as the scheme, on the same
        // date; a null date skips only the period part.
        DynamicObject std = BusinessDataServiceHelper.loadSingle(stdId, SALARY_STANDARD);
        if (std == null || !isUsable(std, date)) {
            result.setStdTableNotFoundType(StdTabNotFoundType.STD_UNUSEABLE);
            return result;
        }
        boolean itemInStd = false;
        for (DynamicObject stdItem : std.getDynamicObjectCollection("salarystditem")) {
            if (stdItem.getLong("salaryitem.id") == itemId) {
                itemInStd = true;
                break;
            }
        }
        if (!itemInStd) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTEXIST_INSTD);
            return result;
        }
        result.setStdTableVid(stdId);
        // A coefficient table is optional. When one is set but no record matches the organisation,
        // the coefficient id is set to null.
        long coefficientTabId = schemeEntry.getLong("coefficienttabent.id");
        if (coefficientTabId != 0L) {
            result.setCoefficientVid(findCoefficient(coefficientTabId, adminOrgId));
        }
        // The range is filled whether or not grade and rank are matched, so callers always get the
        // full set of grades and ranks.
        Map<Long, List<Long>> rangeData = buildRangeData(stdId);
        result.setRangeData(rangeData);
        // A grade and rank are picked only when the entry's flag is "1" and the table has grades.
        // With grades g1, g2, g3 in entry order, strategy "2" picks g3 and the last of its ranks,
        // and any other strategy picks g1 and its first rank. A grade with no ranks gets no rank
        // id.
        if ("1".equals(result.getIsMatchGradeRank()) && !rangeData.isEmpty()) {
            List<Long> gradeIds = new ArrayList<>(rangeData.keySet());
            boolean highest = MATCH_HIGHEST.equals(result.getMatchStrategy());
            Long gradeId = highest ? gradeIds.get(gradeIds.size() - 1) : gradeIds.get(0);
            List<Long> rankIds = rangeData.get(gradeId);
            result.setGradeId(gradeId);
            if (rankIds != null && !rankIds.isEmpty()) {
                result.setRankId(highest ? rankIds.get(rankIds.size() - 1) : rankIds.get(0));
            }
        }
        return result;
    }

    /**
     * The version of the salary scheme in effect on the date: of the scheme and the versions sharing its business
     * object, the audited and enabled ones whose period holds the date, the one starting last.
     */
    private DynamicObject findSchemeInEffect(long schemeId, Date date) {
        // A zero id, which getLong returns for an unset reference, gives null at once; the caller
        // reports that as no scheme on the date.
        if (schemeId == 0L) {
            return null;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, STD_SCM);
        if (scheme == null) {
            return null;
        }
        List<DynamicObject> versions = new ArrayList<>(4);
        // Versions are found through the shared business object id; when boid is 0, only the
        // loaded scheme itself is considered.
        long boId = scheme.getLong("boid");
        if (boId != 0L) {
            versions.addAll(Arrays.asList(BusinessDataServiceHelper.load(STD_SCM, "id,bsed,bsled,status,enable,boid",
                new QFilter[] {new QFilter("boid", "=", boId)})));
        }
        // The loaded scheme is added when the query did not return it, so it always competes with
        // the other versions.
        if (versions.stream().noneMatch(version -> version.getLong("id") == schemeId)) {
            versions.add(scheme);
        }
        // Of the usable versions, the one with the latest start date wins. An undated version is
        // taken only while nothing is chosen, and any dated one replaces it. Example: versions
        // starting on day 10 and day 40, both usable on day 50, give the day-40 version.
        DynamicObject inEffect = null;
        for (DynamicObject version : versions) {
            if (!isUsable(version, date)) {
                continue;
            }
            Date bsed = version.getDate("bsed");
            Date bestBsed = inEffect == null ? null : inEffect.getDate("bsed");
            if (inEffect == null || (bsed != null && (bestBsed == null || bsed.after(bestBsed)))) {
                inEffect = version;
            }
        }
        // Versions from the query hold only a few fields, so a winner from the query is reloaded
        // in full to get its entry rows; when the loaded scheme itself wins, it is returned
        // without reloading.
        return inEffect == null || inEffect == scheme ? inEffect
            : BusinessDataServiceHelper.loadSingle(inEffect.getLong("id"), STD_SCM);
    }

    /**
     * Whether a record is audited (status C, when it has one), enabled (when it says) and in effect on the date
     * (from "bsed" or "firstbsed" up to "bsled").
     */
    private static boolean isUsable(DynamicObject record, Date date) {
        // A null or empty status passes; any other value than "C" fails.
        String status = record.getString("status");
        if (status != null && !status.isEmpty() && !"C".equals(status)) {
            return false;
        }
        String enable = record.getString("enable");
        // Enable passes when it is null, empty, "1" or "true" in any letter case.
        if (enable != null && !enable.isEmpty() && !"1".equals(enable) && !"true".equalsIgnoreCase(enable)) {
            return false;
        }
        // A null date turns off the period check and leaves only the status and enable checks.
        if (date == null) {
            return true;
        }
        // The start date is "bsed", or "firstbsed" when bsed is missing or null; containsProperty
        // lets records that have only one of the two fields use the same check.
        Date bsed = record.containsProperty("bsed") ? record.getDate("bsed") : null;
        if (bsed == null && record.containsProperty("firstbsed")) {
            bsed = record.getDate("firstbsed");
        }
        // Both ends are inclusive: a record that starts or ends on the date itself still passes.
        if (bsed != null && bsed.after(date)) {
            return false;
        }
        Date bsled = record.containsProperty("bsled") ? record.getDate("bsled") : null;
        return bsled == null || !bsled.before(date);
    }

    /**
     * Queries only audited, enabled records of the coefficient table and returns the first whose
     * adminorg equals the organisation id. An organisation id of 0 never matches, so the result is
     * then null.
     */
    private static Long findCoefficient(long coefficientTabId, long adminOrgId) {
        QFilter filter = new QFilter("coefficienttab", "=", coefficientTabId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection coefficients = QueryServiceHelper.query(COEFFICIENT, "id,adminorg",
            new QFilter[] {filter});
        for (DynamicObject coefficient : coefficients) {
            if (adminOrgId != 0L && coefficient.getLong("adminorg") == adminOrgId) {
                return coefficient.getLong("id");
            }
        }
        return null;
    }

    /**
     * Every grade of the table (in its order) with the table's ranks; a rank that names its grade belongs to that
     * grade only.
     */
    private static Map<Long, List<Long>> buildRangeData(long stdId) {
        // The linked map keeps grades in entry-sequence order, and matchStdTable relies on that
        // order to take the first or the last grade.
        Map<Long, List<Long>> rangeData = new LinkedHashMap<>(16);
        QFilter[] stdFilter = new QFilter[] {new QFilter("salarystandardid", "=", stdId)};
        // Grades and ranks are both sorted by entryseq, so each grade's rank list keeps the
        // table's rank order.
        DynamicObjectCollection grades = QueryServiceHelper.query(GRADE_ENTITY, "id,entryseq", stdFilter, "entryseq");
        DynamicObjectCollection ranks = QueryServiceHelper.query(RANK_ENTITY, "id,entryseq,gradeid", stdFilter,
            "entryseq");
        for (DynamicObject grade : grades) {
            long gradeId = grade.getLong("id");
            List<Long> rankIds = new ArrayList<>(ranks.size());
            for (DynamicObject rank : ranks) {
                long rankGradeId = rank.getLong("gradeid");
                // A rank with gradeid 0 goes to every grade. Example: rank r1 without a grade and
                // rank r2 of grade g2 give g1 → [r1] and g2 → [r1, r2].
                if (rankGradeId == 0L || rankGradeId == gradeId) {
                    rankIds.add(rank.getLong("id"));
                }
            }
            rangeData.put(gradeId, rankIds);
        }
        return rangeData;
    }

    @Override
    public Map<Long, Map<Long, Object>> getContrastPropValue(List<ContrastPropConfigEntity> propConfigEntities,
        List<Long> adjFileIds, boolean idOnly) {
        // Every requested file id gets an entry, even when the file is not found or no configs are
        // given, so callers get an empty map rather than a missing key.
        Map<Long, Map<Long, Object>> result = new HashMap<>(adjFileIds == null ? 0 : adjFileIds.size());
        if (adjFileIds == null || adjFileIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> files = loadByIds(ADJ_FILE, adjFileIds);
        // The file type is fetched once; its properties are scanned again for each config, and the
        // config's id keys the value found.
        DynamicObjectType fileType = EntityMetadataCache.getDataEntityType(ADJ_FILE);
        for (Long fileId : adjFileIds) {
            Map<Long, Object> values = new HashMap<>(8);
            result.put(fileId, values);
            DynamicObject file = files.get(fileId);
            if (file == null || propConfigEntities == null) {
                continue;
            }
            for (ContrastPropConfigEntity config : propConfigEntities) {
                if (config == null || config.getId() == null) {
                    continue;
                }
                Object value = findContrastValue(file, fileType, config.getObjectTypeIId(), idOnly);
                // When no field refers to the config's entity, the config is left out of the
                // file's map rather than stored as null.
                if (value != null) {
                    values.put(config.getId(), value);
                }
            }
        }
        return result;
    }

    /**
     * The file's value of the base data entity: the first base-data field of the file (or of a record it refers
     * to directly) that refers to that entity.
     */
    private static Object findContrastValue(DynamicObject file, DynamicObjectType fileType, String baseEntityId,
        boolean idOnly) {
        if (baseEntityId == null || fileType == null) {
            return null;
        }
        // Properties are scanned in the type's order, and for each one the direct match is checked
        // before the fields of the record it refers to. So an inner field of an earlier property
        // can win over a direct match on a later one.
        for (IDataEntityProperty property : fileType.getProperties()) {
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            BasedataProp basedataProp = (BasedataProp) property;
            Object value = file.get(basedataProp.getName());
            if (baseEntityId.equals(basedataProp.getBaseEntityId())) {
                return toContrastValue(value, property instanceof MulBasedataProp, idOnly);
            }
            // Only one level of reference is followed, and only through a value that is a single
            // DynamicObject.
            if (value instanceof DynamicObject) {
                DynamicObject referenced = (DynamicObject) value;
                for (IDataEntityProperty inner : referenced.getDataEntityType().getProperties()) {
                    if (inner instanceof BasedataProp && baseEntityId.equals(((BasedataProp) inner).getBaseEntityId())) {
                        return toContrastValue(referenced.get(inner.getName()), inner instanceof MulBasedataProp,
                            idOnly);
                    }
                }
            }
        }
        return null;
    }

    private static Object toContrastValue(Object value, boolean multi, boolean idOnly) {
        if (value == null) {
            return null;
        }
        // A multi-select value is a collection of rows whose fbasedataid holds the referenced
        // record; idOnly gives a list of their fbasedataid_id values, otherwise a list of the
        // records.
        if (multi && value instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>(((DynamicObjectCollection) value).size());
            for (DynamicObject row : (DynamicObjectCollection) value) {
                values.add(idOnly ? Long.valueOf(row.getLong("fbasedataid_id")) : row.getDynamicObject("fbasedataid"));
            }
            return values;
        }
        // A single reference gives its id when idOnly is set and the record otherwise; any other
        // value is returned unchanged.
        if (value instanceof DynamicObject) {
            return idOnly ? Long.valueOf(((DynamicObject) value).getLong("id")) : value;
        }
        return value;
    }

    // ================================================================== field configurations

    @Override
    public DynamicObject getFirstAdjFieldCfgWithPerm(long orgId, String attributionType) {
        // Loads the enabled configs of the attribution type sorted by number. The first one
        // created by the given organisation wins, else the first overall, else null.
        QFilter filter = new QFilter("attributiontype", "=", attributionType);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] cfgs = BusinessDataServiceHelper.load(ADJ_FIELD_CFG, "id,number,name,attributiontype,createorg",
            new QFilter[] {filter}, "number");
        for (DynamicObject cfg : cfgs) {
            if (cfg.getLong("createorg.id") == orgId) {
                return cfg;
            }
        }
        return cfgs.length == 0 ? null : cfgs[0];
    }

    @Override
    public DynamicObject getAdjFieldCfgById(Long adjFieldCfgId) {
        return adjFieldCfgId == null ? null : BusinessDataServiceHelper.loadSingle(adjFieldCfgId, ADJ_FIELD_CFG);
    }

    @Override
    public Set<String> getAdjFdOfImportMustInput(Long adjFieldCfgId) {
        // The linked set keeps entry order and drops a field number that appears twice; a missing
        // config, or a null id, gives an empty set.
        Set<String> fields = new LinkedHashSet<>(8);
        DynamicObject cfg = getAdjFieldCfgById(adjFieldCfgId);
        if (cfg == null) {
            return fields;
        }
        for (DynamicObject cfgEntry : cfg.getDynamicObjectCollection("entryentity")) {
            String fieldNumber = cfgEntry.getString("adjdetailfield.fieldnumber");
            if (cfgEntry.getBoolean("importmustinput") && fieldNumber != null && !fieldNumber.isEmpty()) {
                fields.add(fieldNumber);
            }
        }
        return fields;
    }

    // ================================================================== confirmation persons

    @Override
    public void createAdjConfirmPerson(List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // One helper creates every new row, and the rows of all bills are saved together in a
        // single call at the end.
        SWCDataServiceHelper confirmHelper = new SWCDataServiceHelper(CONFIRM_PERSON);
        List<DynamicObject> created = new ArrayList<>(16);
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, ADJ_APPR_BILL);
            if (bill == null) {
                continue;
            }
            // Adjustment persons that already have a confirmation person on this bill are skipped,
            // so calling this again for the same bill adds only persons added since.
            Set<Long> confirmedPersons = new HashSet<>(16);
            for (DynamicObject existing : QueryServiceHelper.query(CONFIRM_PERSON, "id,adjapprperson",
                new QFilter[] {new QFilter("adjapprovalbill", "=", billId)})) {
                confirmedPersons.add(existing.getLong("adjapprperson"));
            }
            // The password type comes from the bill's salary adjustment scheme; when that is
            // blank, the ID card suffix type is used.
            String passwordType = bill.getString("salaryadjscm.passwordtype");
            if (passwordType == null || passwordType.isEmpty()) {
                passwordType = AdjConfirmPasswordType.ID_CARD_SUFFIX.getCode();
            }
            DynamicObject[] adjPersons = new SWCDataServiceHelper(ADJ_APPR_PERSON).query(
                "id,adjfile,person,employee,name,number", new QFilter[] {new QFilter("adjapprbill", "=", billId)});
            for (DynamicObject adjPerson : adjPersons) {
                if (confirmedPersons.contains(adjPerson.getLong("id"))) {
                    continue;
                }
                // Each new row starts as not confirmed and not sent, with no attachments and no
                // password.
                DynamicObject confirmPerson = confirmHelper.generateEmptyDynamicObject();
                confirmPerson.set("adjapprovalbill", bill);
                confirmPerson.set("adjapprperson", adjPerson);
                confirmPerson.set("adjfile", adjPerson.get("adjfile"));
                confirmPerson.set("person", adjPerson.get("person"));
                confirmPerson.set("employee", adjPerson.get("employee"));
                confirmPerson.set("name", adjPerson.getString("name"));
                confirmPerson.set("number", adjPerson.getString("number"));
                // The phone is copied from the person at creation; personPhone later prefers this
                // stored copy over the person's current phone.
                confirmPerson.set("phone", adjPerson.getString("person.phone"));
                confirmPerson.set("confirmstatus", AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode());
                confirmPerson.set("issend", AdjConfirmSendStatus.NOT_SENT.getCode());
                confirmPerson.set("attachmentnum", 0);
                confirmPerson.set("passwordtype", passwordType);
                created.add(confirmPerson);
            }
        }
        // A missing bill, or a bill with no new persons, adds nothing, and the save is skipped
        // when no row was created.
        if (!created.isEmpty()) {
            confirmHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public Map<Long, Map<String, Integer>> countAdjConfirmStatistic(List<Long> billIds, String keyword) {
        Map<Long, Map<String, Integer>> result = new HashMap<>(billIds == null ? 0 : billIds.size());
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        for (Long billId : billIds) {
            // Every requested bill gets all seven counters at 0, so a bill with no rows, or with
            // none matching the keyword, still appears.
            Map<String, Integer> counts = new LinkedHashMap<>(8);
            for (String key : new String[] {"total", "confirmed", "refused", "unconfirmed", "notsent", "hassent",
                "offlineconfirmed"}) {
                counts.put(key, 0);
            }
            result.put(billId, counts);
        }
        // All bills are counted from one query; the keyword filter narrows every counter, total
        // included.
        QFilter filter = new QFilter("adjapprovalbill", "in", new ArrayList<>(billIds));
        QFilter keywordFilter = buildKeywordFilter(keyword);
        QFilter[] filters = keywordFilter == null ? new QFilter[] {filter} : new QFilter[] {filter, keywordFilter};
        for (DynamicObject person : QueryServiceHelper.query(CONFIRM_PERSON,
            "id,adjapprovalbill,confirmstatus,issend,confirmtype", filters)) {
            Map<String, Integer> counts = result.get(person.getLong("adjapprovalbill"));
            if (counts == null) {
                continue;
            }
            // Each row adds to total, to one of confirmed, refused and unconfirmed, and to one of
            // offlineconfirmed, hassent and notsent, so each group of three sums to total.
            // Unconfirmed takes any status other than confirmed and refused, blank included.
            counts.merge("total", 1, Integer::sum);
            String status = person.getString("confirmstatus");
            if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(status)) {
                counts.merge("confirmed", 1, Integer::sum);
            } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(status)) {
                counts.merge("refused", 1, Integer::sum);
            } else {
                counts.merge("unconfirmed", 1, Integer::sum);
            }
            // An offline row counts as offlineconfirmed even when it also carries the sent flag.
            if (isOffline(person)) {
                counts.merge("offlineconfirmed", 1, Integer::sum);
            } else if (AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend"))) {
                counts.merge("hassent", 1, Integer::sum);
            } else {
                counts.merge("notsent", 1, Integer::sum);
            }
        }
        return result;
    }

    @Override
    public DynamicObject[] queryAllConfirmPerson(long billId, String keyword) {
        return queryConfirmPersons(billId, keyword, null);
    }

    @Override
    public DynamicObject[] queryWaitSendConfirmPerson(long billId, String keyword) {
        // These filters run in memory after the bill and keyword query. An offline row is never
        // counted as waiting or as sent, which matches the counters in countAdjConfirmStatistic.
        return queryConfirmPersons(billId, keyword, person -> !isOffline(person)
            && !AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend")));
    }

    @Override
    public DynamicObject[] queryHasSentConfirmPerson(long billId, String keyword) {
        return queryConfirmPersons(billId, keyword, person -> !isOffline(person)
            && AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend")));
    }

    @Override
    public DynamicObject[] queryOfflineConfirmPerson(long billId, String keyword) {
        return queryConfirmPersons(billId, keyword, AdjApprovalApplicationServiceImpl::isOffline);
    }

    private DynamicObject[] queryConfirmPersons(long billId, String keyword,
        java.util.function.Predicate<DynamicObject> condition) {
        QFilter filter = new QFilter("adjapprovalbill", "=", billId);
        QFilter keywordFilter = buildKeywordFilter(keyword);
        QFilter[] filters = keywordFilter == null ? new QFilter[] {filter} : new QFilter[] {filter, keywordFilter};
        // Rows come back sorted by number; a null condition returns every row of the bill that
        // matches the keyword.
        DynamicObject[] persons = new SWCDataServiceHelper(CONFIRM_PERSON).query(CONFIRM_PERSON_FIELDS, filters, "number");
        if (condition == null) {
            return persons;
        }
        return Arrays.stream(persons).filter(condition).toArray(DynamicObject[]::new);
    }

    private static QFilter buildKeywordFilter(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return null;
        }
        // The trimmed keyword is wrapped for a contains match on name or number; " abc " becomes
        // "%abc%". A blank keyword adds no filter.
        String like = "%" + keyword.trim() + "%";
        QFilter filter = new QFilter("name", "like", like);
        filter.or(new QFilter("number", "like", like));
        return filter;
    }

    private static boolean isOffline(DynamicObject person) {
        return AdjConfirmConfirmType.OFF_LINE.getCode().equals(person.getString("confirmtype"));
    }

    @Override
    public Map<Long, DynamicObject> queryConfirmPerson(List<Long> adjConfirmPersonIds) {
        // Rows are keyed by id in query order; null and unknown ids are simply absent.
        Map<Long, DynamicObject> result = new LinkedHashMap<>(adjConfirmPersonIds == null ? 0 : adjConfirmPersonIds.size());
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            result.put(person.getLong("id"), person);
        }
        return result;
    }

    @Override
    public Map<Long, AdjConfirmFeedbackStatus> getAdjConfirmFeedbackStatus(List<Long> adjConfirmPersonIds) {
        Map<Long, AdjConfirmFeedbackStatus> result = new HashMap<>(16);
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            // Each row's status code is mapped through AdjConfirmFeedbackStatus.getByCode and
            // keyed by the row's id.
            result.put(person.getLong("id"), AdjConfirmFeedbackStatus.getByCode(person.getString("confirmstatus")));
        }
        return result;
    }

    @Override
    public List<Long> sendAdjConfirm(List<Long> adjConfirmPersonIds) {
        List<Long> sent = new ArrayList<>(16);
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            // Only rows that are not yet sent, still not confirmed and not offline are sent. Other
            // rows are skipped without a message and left out of the returned ids;
            // repeatSendAdjConfirm reports such rows instead.
            boolean canSend = !AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend"))
                && AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"))
                && !isOffline(person);
            if (canSend) {
                // Notices go out before the single save, so if a send throws, no row of the batch
                // is saved, not even rows whose notice already went out.
                sendNotice(person);
                sent.add(person.getLong("id"));
                changed.add(person);
            }
        }
        saveConfirmPersons(changed);
        return sent;
    }

    @Override
    public Map<String, Object> repeatSendAdjConfirm(List<Long> adjConfirmPersonIds) {
        List<Long> sent = new ArrayList<>(16);
        List<String> errors = new ArrayList<>(4);
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            // The reverse of sendAdjConfirm's send rule: only rows already sent, still not
            // confirmed and not offline get a new notice, with a new send time and a newly
            // rendered text.
            boolean canSend = AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("issend"))
                && AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"))
                && !isOffline(person);
            if (canSend) {
                sendNotice(person);
                sent.add(person.getLong("id"));
                changed.add(person);
            } else {
                // Each skipped person adds one localized message with its name and number; unknown
                // ids add nothing to either list.
                errors.add(String.format(ResManager.loadKDString("%1$s（%2$s）：只能对已发送且未确认的人员重新发送。",
                    "AdjApprovalApplicationServiceImpl_0", SWC_HCDM_BUSINESS), personName(person), personNumber(person)));
            }
        }
        saveConfirmPersons(changed);
        // The result holds the ids that were sent under "successPk" and the messages for skipped
        // persons under "errorMsgList".
        Map<String, Object> result = new HashMap<>(2);
        result.put("successPk", sent);
        result.put("errorMsgList", errors);
        return result;
    }

    /**
     * Marks the person as sent now with the confirmation text and sends the person the notice through the message
     * center.
     */
    private void sendNotice(DynamicObject person) {
        // The row is changed before the message is built, so the stored text and the notice come
        // from the same rendering; the caller saves the row.
        Map<String, String> values = collectPersonValues(person);
        String text = renderConfirmText(person, values);
        person.set("issend", AdjConfirmSendStatus.HAS_SENT.getCode());
        person.set("sendtime", new Date());
        person.set("confirmtext", text);
        MessageCenterServiceHelper.sendMessage(buildNotice(person, text, values));
    }

    /**
     * The notice of a person: the title and text of the bill's message template (or of its confirmation template's)
     * with each "{variable}" replaced, the confirmation text when the template has no text; its link opens the
     * person's notice page.
     */
    private MessageInfo buildNotice(DynamicObject person, String confirmText, Map<String, String> values) {
        DynamicObject msgTemplate = findMessageTemplate(person);
        String title = msgTemplate == null ? null : msgTemplate.getString("title");
        String content = msgTemplate == null ? null : msgTemplate.getString("content");
        MessageInfo message = new MessageInfo();
        // When the template has no title, the default localized title is used, and variables are
        // filled into it too.
        message.setTitle(fillVariables(title == null || title.trim().isEmpty()
            ? ResManager.loadKDString("定调薪确认通知", "AdjApprovalApplicationServiceImpl_21", SWC_HCDM_BUSINESS) : title, values));
        // An empty template text falls back to the already rendered confirmation text, which is
        // not filled again.
        message.setContent(content == null || content.trim().isEmpty() ? confirmText : fillVariables(content, values));
        message.setEntityNumber(CONFIRM_PERSON);
        message.setBizDataId(person.getLong("id"));
        // The link is built from the domain context URL, the index page, the notice form id and
        // the person's id, so the page opens this person's row.
        message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + CONFIRM_NOTIFY_FORM + "&pkId="
            + person.getLong("id"));
        // The receiver is the name and the phone joined by one space.
        message.setReceiver(personName(person) + " " + personPhone(person));
        return message;
    }

    /** The message template of the person's bill, else of the bill's confirmation template; null when neither has one. */
    private static DynamicObject findMessageTemplate(DynamicObject person) {
        DynamicObject bill = person.getDynamicObject("adjapprovalbill");
        if (bill == null) {
            return null;
        }
        // The bill's own message template comes first; when the bill has none, the one named by
        // its confirmation template is used.
        long templateId = bill.getLong("msgtpl.id");
        if (templateId == 0L) {
            DynamicObject confirmTemplate = findTemplate(person);
            templateId = confirmTemplate == null ? 0L : confirmTemplate.getLong("msgtemplate.id");
        }
        return templateId == 0L ? null : BusinessDataServiceHelper.loadSingle(templateId, "msg_template");
    }

    private static String fillVariables(String text, Map<String, String> values) {
        String result = text;
        // Each key is replaced in the form "{key}", and a null value becomes empty. Placeholders
        // with no key in the map stay as they are. Example: "Dear {personname}" with personname
        // "A" gives "Dear A".
        for (Map.Entry<String, String> value : values.entrySet()) {
            result = result.replace("{" + value.getKey() + "}", nonNull(value.getValue()));
        }
        return result;
    }

    @Override
    public Map<Long, Map<String, Object>> queryAdjConfirmNotify(Long adjConfirmPersonId) {
        // A null or unknown id gives an empty map. Otherwise the map has one entry under the id
        // with the template, the text and the current status. The text is rendered again from
        // current data rather than read from confirmtext.
        Map<Long, Map<String, Object>> result = new HashMap<>(1);
        List<DynamicObject> persons = loadConfirmPersons(Collections.singletonList(adjConfirmPersonId));
        if (persons.isEmpty()) {
            return result;
        }
        DynamicObject person = persons.get(0);
        Map<String, Object> content = new HashMap<>(4);
        content.put("adjConfirmTemplate", findTemplate(person));
        content.put("htmlText", renderConfirmText(person, collectPersonValues(person)));
        content.put("confirmstatus", person.getString("confirmstatus"));
        result.put(adjConfirmPersonId, content);
        return result;
    }

    @Override
    public void onLineConfirmAgree(Long adjConfirmPersonId) {
        setOnlineFeedback(adjConfirmPersonId, AdjConfirmFeedbackStatus.CONFIRMED);
    }

    @Override
    public void onLineConfirmRefuse(Long adjConfirmPersonId) {
        setOnlineFeedback(adjConfirmPersonId, AdjConfirmFeedbackStatus.REFUSED);
    }

    private void setOnlineFeedback(Long adjConfirmPersonId, AdjConfirmFeedbackStatus status) {
        // Any row found is overwritten whatever its current status, and its confirmation type
        // becomes online; a null or unknown id changes nothing and saves nothing.
        List<DynamicObject> persons = loadConfirmPersons(Collections.singletonList(adjConfirmPersonId));
        for (DynamicObject person : persons) {
            person.set("confirmstatus", status.getCode());
            person.set("confirmtype", AdjConfirmConfirmType.ON_LINE.getCode());
            person.set("confirmtime", new Date());
        }
        saveConfirmPersons(persons);
    }

    @Override
    public Map<String, String> getVarParamMap() {
        // The keys are the placeholder names that collectPersonValues fills; the linked map's
        // order is also the line order of the fallback confirmation text.
        Map<String, String> vars = new LinkedHashMap<>(16);
        vars.put("personname", ResManager.loadKDString("姓名", "AdjApprovalApplicationServiceImpl_1", SWC_HCDM_BUSINESS));
        vars.put("personnumber", ResManager.loadKDString("工号", "AdjApprovalApplicationServiceImpl_2", SWC_HCDM_BUSINESS));
        vars.put("company", ResManager.loadKDString("所属公司", "AdjApprovalApplicationServiceImpl_3", SWC_HCDM_BUSINESS));
        vars.put("depempadminorg", ResManager.loadKDString("所属部门", "AdjApprovalApplicationServiceImpl_4",
            SWC_HCDM_BUSINESS));
        vars.put("job", ResManager.loadKDString("职位", "AdjApprovalApplicationServiceImpl_5", SWC_HCDM_BUSINESS));
        vars.put("joblevel", ResManager.loadKDString("职级", "AdjApprovalApplicationServiceImpl_6", SWC_HCDM_BUSINESS));
        vars.put("jobgrade", ResManager.loadKDString("职等", "AdjApprovalApplicationServiceImpl_7", SWC_HCDM_BUSINESS));
        vars.put("effectivedate", ResManager.loadKDString("生效日期", "AdjApprovalApplicationServiceImpl_8",
            SWC_HCDM_BUSINESS));
        vars.put("salaryadjrsn", ResManager.loadKDString("定调薪类型", "AdjApprovalApplicationServiceImpl_9",
            SWC_HCDM_BUSINESS));
        vars.put("adjdetail", ResManager.loadKDString("定调薪明细", "AdjApprovalApplicationServiceImpl_10",
            SWC_HCDM_BUSINESS));
        return vars;
    }

    @Override
    public Map<Long, Map<String, Object>> queryAdjConfirmPreviewParam(List<Long> adjConfirmPersonIds) {
        return queryAdjConfirmPreviewParam(adjConfirmPersonIds, null);
    }

    @Override
    public Map<Long, Map<String, Object>> queryAdjConfirmPreviewParam(List<Long> adjConfirmPersonIds,
        Map<String, Object> parameterMap) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            Map<String, String> values = collectPersonValues(person);
            // Starts from the template values and adds contact and status fields. Phone and e-mail
            // become empty when unset, while gender and status stay as raw strings that may be
            // null.
            Map<String, Object> param = new HashMap<>(values);
            param.put("gender", person.getString("person.gender"));
            param.put("phone", nonNull(person.getString("phone")));
            param.put("peremail", nonNull(person.getString("person.peremail")));
            param.put("feedbackstatus", person.getString("confirmstatus"));
            param.put("confirmtext", renderConfirmText(person, values));
            result.put(person.getLong("id"), param);
        }
        return result;
    }

    @Override
    public List<String> previewAdjConfirmPDF(List<Long> adjConfirmPersonIds) {
        // The three document methods differ only in the purpose word in the file name, so each
        // purpose writes its own file for each person.
        return writeDocuments(adjConfirmPersonIds, "preview");
    }

    @Override
    public List<String> downloadAdjConfirmPDF(List<Long> adjConfirmPersonIds) {
        return writeDocuments(adjConfirmPersonIds, "download");
    }

    @Override
    public void doPrintAdjConfirmPDF(List<Long> adjConfirmPersonIds, String printerId) {
        for (String document : writeDocuments(adjConfirmPersonIds, "print")) {
            LOGGER.info("adjustment confirmation {} sent to printer {}", document, printerId);
        }
    }

    /**
     * Writes the confirmation document of each person (an HTML file in the temporary folder) and gives their
     * paths.
     */
    private List<String> writeDocuments(List<Long> adjConfirmPersonIds, String purpose) {
        List<String> paths = new ArrayList<>(16);
        // All documents go into one folder under java.io.tmpdir; when that folder cannot be
        // created, nothing is written and the list is empty.
        File folder = new File(System.getProperty("java.io.tmpdir"), "hcdm_adjconfirm");
        if (!folder.exists() && !folder.mkdirs()) {
            LOGGER.error("cannot create folder {}", folder);
            return paths;
        }
        for (Map.Entry<Long, Map<String, Object>> entry : queryAdjConfirmPreviewParam(adjConfirmPersonIds).entrySet()) {
            Map<String, Object> param = entry.getValue();
            // The page has a heading with name and number, then company, department and job on one
            // line, then the confirmation text, which is already HTML.
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"/></head><body>");
            html.append("<h3>").append(param.get("personname")).append("（").append(param.get("personnumber"))
                .append("）</h3>");
            html.append("<p>").append(param.get("company")).append(' ').append(param.get("depempadminorg"))
                .append(' ').append(param.get("job")).append("</p>");
            html.append("<div>").append(param.get("confirmtext")).append("</div></body></html>");
            // Example file name: person number 0001, row id 42 and purpose preview give
            // "adjconfirm_0001_42_preview.html". Writing again for the same person and purpose
            // replaces the file, since Files.write truncates by default.
            File document = new File(folder, "adjconfirm_" + param.get("personnumber") + "_" + entry.getKey() + "_"
                + purpose + ".html");
            try {
                Files.write(document.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
                paths.add(document.getAbsolutePath());
            } catch (IOException e) {
                // A failed write is logged and that person's path is left out, so the list can be
                // shorter than the ids.
                LOGGER.error("cannot write the confirmation document " + document, e);
            }
        }
        return paths;
    }

    // ================================================================== attachments and offline confirmation

    @Override
    public Map<Long, List<Map<String, Object>>> getConfirmPersonAttachment(List<Long> adjConfirmPersonIds,
        boolean excludeEmpty) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>(16);
        // The result follows the order of the requested ids. An unknown id gives an empty list,
        // and with excludeEmpty any person without attachments is left out.
        Map<Long, DynamicObject> persons = queryConfirmPerson(adjConfirmPersonIds);
        if (adjConfirmPersonIds == null) {
            return result;
        }
        for (Long personId : adjConfirmPersonIds) {
            DynamicObject person = persons.get(personId);
            List<Map<String, Object>> attachments = person == null ? new ArrayList<>(0) : readAttachments(person);
            if (!excludeEmpty || !attachments.isEmpty()) {
                result.put(personId, attachments);
            }
        }
        return result;
    }

    @Override
    public List<Long> updateAttachment(List<Long> adjConfirmPersonIds, List<Map<String, Object>> attachmentData) {
        List<Long> updated = new ArrayList<>(16);
        List<DynamicObject> changed = new ArrayList<>(16);
        // A null or empty attachment list clears the attachments of every given person. Otherwise
        // each person gets only the files named after it, and a person with no such file is left
        // unchanged and not returned.
        boolean clear = attachmentData == null || attachmentData.isEmpty();
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            List<Map<String, Object>> matched = clear ? new ArrayList<>(0) : matchAttachments(person, attachmentData);
            if (clear || !matched.isEmpty()) {
                // The matched files replace the stored list rather than being added to it.
                writeAttachments(person, matched);
                updated.add(person.getLong("id"));
                changed.add(person);
            }
        }
        saveConfirmPersons(changed);
        return updated;
    }

    @Override
    public List<Long> submitOfflineConfirm(List<Long> adjConfirmPersonIds, List<Map<String, Object>> attachmentData) {
        List<Long> confirmed = new ArrayList<>(16);
        List<DynamicObject> changed = new ArrayList<>(16);
        // Without any attachments, nobody is confirmed and nothing is saved.
        if (attachmentData == null || attachmentData.isEmpty()) {
            return confirmed;
        }
        for (DynamicObject person : loadConfirmPersons(adjConfirmPersonIds)) {
            // Only rows still not confirmed, and with at least one file named after the person,
            // become offline confirmed at the current time; each such row's files replace its
            // stored list.
            if (!AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"))) {
                continue;
            }
            List<Map<String, Object>> matched = matchAttachments(person, attachmentData);
            if (matched.isEmpty()) {
                continue;
            }
            writeAttachments(person, matched);
            person.set("confirmtype", AdjConfirmConfirmType.OFF_LINE.getCode());
            person.set("confirmstatus", AdjConfirmFeedbackStatus.CONFIRMED.getCode());
            person.set("confirmtime", new Date());
            confirmed.add(person.getLong("id"));
            changed.add(person);
        }
        saveConfirmPersons(changed);
        return confirmed;
    }

    @Override
    public List<Object> matchFailAttachmentIds(DynamicObjectCollection selectPersonColl, Object[] urls) {
        List<Object> failed = new ArrayList<>(4);
        if (urls == null) {
            return failed;
        }
        // Each selection row carries a confirmation person id in fbasedataid_id.
        List<Long> personIds = new ArrayList<>(selectPersonColl == null ? 0 : selectPersonColl.size());
        if (selectPersonColl != null) {
            for (DynamicObject selected : selectPersonColl) {
                personIds.add(selected.getLong("fbasedataid_id"));
            }
        }
        Set<String> expectedNames = new HashSet<>(personIds.size());
        for (DynamicObject person : loadConfirmPersons(personIds)) {
            expectedNames.add(attachmentBaseName(person));
        }
        // Each uploaded entry is expected to be a map with "name" and "uid"; other entries are
        // skipped. Entries whose base name matches no selected person's expected name are returned
        // by uid.
        for (Object url : urls) {
            if (!(url instanceof Map)) {
                continue;
            }
            Map<?, ?> file = (Map<?, ?>) url;
            if (!expectedNames.contains(baseName(String.valueOf(file.get("name"))))) {
                failed.add(file.get("uid"));
            }
        }
        return failed;
    }

    private List<Map<String, Object>> matchAttachments(DynamicObject person, List<Map<String, Object>> attachments) {
        String expected = attachmentBaseName(person);
        List<Map<String, Object>> matched = new ArrayList<>(2);
        for (Map<String, Object> attachment : attachments) {
            if (expected.equals(baseName(String.valueOf(attachment.get("name"))))) {
                matched.add(attachment);
            }
        }
        return matched;
    }

    /**
     * The name files of a person must have: "name_number".
     */
    private static String attachmentBaseName(DynamicObject person) {
        return personName(person) + "_" + personNumber(person);
    }

    private static String baseName(String fileName) {
        // Drops the last extension and surrounding spaces: "A_001.pdf" gives "A_001" and
        // "A_001.tar.gz" gives "A_001.tar". A name whose only dot is its first character, such as
        // ".pdf", is kept whole.
        int dot = fileName.lastIndexOf('.');
        return (dot > 0 ? fileName.substring(0, dot) : fileName).trim();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> readAttachments(DynamicObject person) {
        // The field holds a JSON array; items that are not objects are dropped, and each object is
        // copied into a new HashMap.
        String text = person.getString("attachments");
        if (text == null || text.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> attachments = new ArrayList<>(4);
        for (Object item : JSON.parseArray(text)) {
            if (item instanceof Map) {
                attachments.add(new HashMap<>((Map<String, Object>) item));
            }
        }
        return attachments;
    }

    private static void writeAttachments(DynamicObject person, List<Map<String, Object>> attachments) {
        // An empty list stores null rather than an empty array, and the stored count always equals
        // the list size.
        person.set("attachments", attachments.isEmpty() ? null : JSON.toJSONString(attachments));
        person.set("attachmentnum", attachments.size());
    }

    // ================================================================== login of confirmation persons

    @Override
    public VerifyCodeDto generateRandomImageCode() {
        // Four characters drawn from an alphabet without I, O, 0 and 1.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        // The code is drawn as text in a small SVG image, which is returned as a Base64 data URL.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"36\">"
            + "<rect width=\"100\" height=\"36\" fill=\"#eef2f7\"/>"
            + "<text x=\"14\" y=\"26\" font-family=\"monospace\" font-size=\"22\" fill=\"#1f3a93\">" + code
            + "</text></svg>";
        VerifyCodeDto dto = new VerifyCodeDto();
        dto.setCode(code.toString());
        dto.setUrl("data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
        // The creation time is stored, but only the SMS code's time is checked in
        // validateUserPhone.
        dto.setCodeValidTime(System.currentTimeMillis());
        // A new image code replaces the previous one of the same session.
        verifyCodeCache().put(imageKey(), dto);
        return dto;
    }

    @Override
    public VerifyCodeDto queryLastImageCode() {
        // Gives null when this session has no code stored.
        return verifyCodeCache().get(imageKey(), VerifyCodeDto.class);
    }

    @Override
    public VerifyCodeDto queryLastSMS() {
        return verifyCodeCache().get(smsKey(), VerifyCodeDto.class);
    }

    @Override
    public boolean isUserPhoneLegal(String phone, Long adjConfirmPersonId) {
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        List<DynamicObject> persons = loadConfirmPersons(Collections.singletonList(adjConfirmPersonId));
        // Compares the trimmed phone with the stored phone, or with the person's own phone when
        // none is stored; a null or unknown id gives false.
        return !persons.isEmpty() && phone.trim().equals(personPhone(persons.get(0)));
    }

    @Override
    public boolean sendSMSVerifyCodeByTpl(String phone, Long adjConfirmPersonId) {
        if (!isUserPhoneLegal(phone, adjConfirmPersonId)) {
            return false;
        }
        // Six digits, zero-padded: a draw of 42 gives "000042".
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        VerifyCodeDto dto = new VerifyCodeDto();
        dto.setCode(code);
        dto.setCodeValidTime(System.currentTimeMillis());
        verifyCodeCache().put(smsKey(), dto);
        // The person id is cached next to the code, so a code sent for one person fails validation
        // for another person in the same session.
        verifyCodeCache().put(smsKey() + "_person", String.valueOf(adjConfirmPersonId));
        SmsServiceHelper.send(phone, String.format(ResManager.loadKDString("您的验证码为%s，请勿泄露。",
            "AdjApprovalApplicationServiceImpl_20", SWC_HCDM_BUSINESS), code));
        return true;
    }

    @Override
    public ValidateResult validateUserPhone(String phone, String imageCode, String smsCode, Long adjConfirmPersonId) {
        // All three checks run, and each failure adds its own message, so one call can report
        // several; a result with no message means the login passed.
        ValidateResult result = new ValidateResult();
        if (!isUserPhoneLegal(phone, adjConfirmPersonId)) {
            result.addErrorMsg(ResManager.loadKDString("当前用户手机号不匹配。", "AdjApprovalApplicationServiceImpl_11",
                SWC_HCDM_BUSINESS));
        }
        VerifyCodeDto image = queryLastImageCode();
        // The image code is compared without regard to case, after trimming the input.
        if (image == null || imageCode == null || !image.getCode().equalsIgnoreCase(imageCode.trim())) {
            result.addErrorMsg(ResManager.loadKDString("随机验证码错误。", "AdjApprovalApplicationServiceImpl_12",
                SWC_HCDM_BUSINESS));
        }
        VerifyCodeDto sms = queryLastSMS();
        String smsPerson = verifyCodeCache().get(smsKey() + "_person", String.class);
        // The SMS code must match exactly, and the person cached with it must be this person.
        if (sms == null || smsCode == null || !sms.getCode().equals(smsCode.trim())
            || !String.valueOf(adjConfirmPersonId).equals(smsPerson)) {
            result.addErrorMsg(ResManager.loadKDString("短信验证码错误。", "AdjApprovalApplicationServiceImpl_13",
                SWC_HCDM_BUSINESS));
        } else if (System.currentTimeMillis() - sms.getCodeValidTime() > SMS_VALID_MILLIS) {
            // Age is checked only for a matching code; a code created six minutes ago fails with
            // the expiry message instead of the wrong-code one.
            result.addErrorMsg(ResManager.loadKDString("短信验证码已过期，请重新获取。", "AdjApprovalApplicationServiceImpl_14",
                SWC_HCDM_BUSINESS));
        }
        return result;
    }

    @Override
    public ValidateResult resetPassword(String newPassword, Long adjConfirmPersonId) {
        ValidateResult result = new ValidateResult();
        List<DynamicObject> persons = loadConfirmPersons(Collections.singletonList(adjConfirmPersonId));
        // A null new password is reported with the same message as a person that is not found.
        if (persons.isEmpty() || newPassword == null) {
            result.addErrorMsg(ResManager.loadKDString("调薪确认人员不存在。", "AdjApprovalApplicationServiceImpl_15",
                SWC_HCDM_BUSINESS));
            return result;
        }
        DynamicObject person = persons.get(0);
        // The new password is hashed with the stored salt and compared; a row without a stored
        // hash always passes this check.
        if (matches(newPassword, person.getString("password"))) {
            result.addErrorMsg(ResManager.loadKDString("新密码不能与旧密码相同。", "AdjApprovalApplicationServiceImpl_16",
                SWC_HCDM_BUSINESS));
            return result;
        }
        // Each reset draws a new salt, so the same password gives a different stored value each
        // time.
        person.set("password", hash(newPassword));
        saveConfirmPersons(persons);
        return result;
    }

    @Override
    public AdjConfirmPasswordType getPasswordType(Long adjConfirmPersonId) {
        List<DynamicObject> persons = loadConfirmPersons(Collections.singletonList(adjConfirmPersonId));
        // Gives null when the person is not found.
        return persons.isEmpty() ? null : AdjConfirmPasswordType.getByCode(persons.get(0).getString("passwordtype"));
    }

    private static ISWCAppCache verifyCodeCache() {
        return SWCAppCache.get(VERIFY_CODE_CACHE);
    }

    private static String imageKey() {
        // Keys include the global session id, so each session has its own image code and SMS code.
        return "image_" + RequestContext.getOrCreate().getGlobalSessionId();
    }

    private static String smsKey() {
        return "sms_" + RequestContext.getOrCreate().getGlobalSessionId();
    }

    /** A new random salt and the text's PBKDF2 key, each in Base64, joined by ":". */
    private static String hash(String text) {
        // The salt is 16 random bytes; the stored value is the salt and the key in Base64, joined
        // by a colon.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return hash(text, salt);
    }

    private static String hash(String text, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA256, 120000 iterations and a 256-bit key, as set in the
            // PBEKeySpec.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(text.toCharArray(), salt, 120000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the text hashes, with the stored value's salt, to the stored value. */
    private static boolean matches(String text, String stored) {
        int colon = stored == null ? -1 : stored.indexOf(':');
        // The salt is the part before the first colon, and the whole "salt:key" strings are
        // compared in constant time by MessageDigest.isEqual; a null value, or one with no colon
        // or a leading colon, never matches.
        return colon > 0 && MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
            hash(text, Base64.getDecoder().decode(stored.substring(0, colon))).getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================== confirmation text

    /**
     * The confirmation text of a person: the bill's confirmation template with each "{variable}" replaced, or, with
     * no template, the variables listed.
     */
    private String renderConfirmText(DynamicObject person, Map<String, String> values) {
        DynamicObject template = findTemplate(person);
        String content = template == null ? null : template.getString("content");
        if (content == null || content.trim().isEmpty()) {
            // Without template text, each variable becomes one line "<p>label：value</p>" in the
            // order of getVarParamMap.
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> var : getVarParamMap().entrySet()) {
                text.append("<p>").append(var.getValue()).append("：").append(nonNull(values.get(var.getKey())))
                    .append("</p>");
            }
            return text.toString();
        }
        return fillVariables(content, values);
    }

    private static DynamicObject findTemplate(DynamicObject person) {
        DynamicObject bill = person.getDynamicObject("adjapprovalbill");
        if (bill == null) {
            return null;
        }
        // The bill's own confirmation template comes first, then the one on its salary adjustment
        // scheme.
        long templateId = bill.getLong("adjconfirmtpl.id");
        if (templateId == 0L) {
            templateId = bill.getLong("salaryadjscm.adjconfirmtpl.id");
        }
        return templateId == 0L ? null : BusinessDataServiceHelper.loadSingle(templateId, "hcdm_adjconfirmtpl");
    }

    /**
     * The values of the template variables for a person, from its adjustment person and bill.
     */
    private Map<String, String> collectPersonValues(DynamicObject person) {
        Map<String, String> values = new HashMap<>(16);
        values.put("personname", personName(person));
        values.put("personnumber", personNumber(person));
        // The adjustment person on the row is reloaded in full to reach company, job and entry
        // rows; when the reload finds nothing, all those values are empty.
        DynamicObject adjPerson = person.getDynamicObject("adjapprperson");
        if (adjPerson != null && adjPerson.getLong("id") != 0L) {
            adjPerson = BusinessDataServiceHelper.loadSingle(adjPerson.getLong("id"), ADJ_APPR_PERSON);
        }
        values.put("company", adjPerson == null ? "" : nonNull(adjPerson.getString("company.name")));
        values.put("depempadminorg", adjPerson == null ? "" : nonNull(adjPerson.getString("adminorg.name")));
        values.put("job", adjPerson == null ? "" : nonNull(adjPerson.getString("job.name")));
        values.put("joblevel", adjPerson == null ? "" : nonNull(adjPerson.getString("joblevel.name")));
        values.put("jobgrade", adjPerson == null ? "" : nonNull(adjPerson.getString("jobgrade.name")));
        DynamicObject bill = person.getDynamicObject("adjapprovalbill");
        Date effectiveDate = bill == null ? null : bill.getDate("effectivedate");
        // The effective date is written as year-month-day with a new formatter on each call.
        values.put("effectivedate", effectiveDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(effectiveDate));
        values.put("salaryadjrsn", bill == null ? "" : nonNull(bill.getString("salaryadjrsn.name")));
        StringBuilder detail = new StringBuilder();
        if (adjPerson != null) {
            // Each entry row becomes "item：before → after currency", and rows are joined with "；".
            // Example: item Base, 5000.00 before and 5500 after give "Base：5000 → 5500" followed
            // by the currency name.
            for (DynamicObject entry : adjPerson.getDynamicObjectCollection("entryentity")) {
                if (detail.length() > 0) {
                    detail.append("；");
                }
                detail.append(nonNull(entry.getString("standarditem.name"))).append('：')
                    .append(amountText(entry.get("presalary"))).append(" → ").append(amountText(entry.get("amount")))
                    .append(' ').append(nonNull(entry.getString("currency.name")));
            }
        }
        values.put("adjdetail", detail.toString());
        return values;
    }

    private static String amountText(Object amount) {
        if (amount == null) {
            return "-";
        }
        // BigDecimal amounts lose trailing zeros and are written without exponent: 5000.00 gives
        // "5000" and 1E+3 gives "1000". A null amount gives "-".
        return amount instanceof BigDecimal ? ((BigDecimal) amount).stripTrailingZeros().toPlainString()
            : amount.toString();
    }

    // ================================================================== small helpers

    private static List<DynamicObject> loadConfirmPersons(Collection<Long> ids) {
        // Null or empty input, or a list holding only nulls, gives an empty list; nulls are
        // dropped before the query.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Long> wanted = new ArrayList<>(ids);
        wanted.removeIf(id -> id == null);
        if (wanted.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The rows come back in query order, not in the order of the ids, and the returned list
        // can be changed by the caller.
        return new ArrayList<>(Arrays.asList(new SWCDataServiceHelper(CONFIRM_PERSON).query(CONFIRM_PERSON_FIELDS,
            new QFilter[] {new QFilter("id", "in", wanted)})));
    }

    private static void saveConfirmPersons(List<DynamicObject> persons) {
        if (!persons.isEmpty()) {
            new SWCDataServiceHelper(CONFIRM_PERSON).save(persons.toArray(new DynamicObject[0]));
        }
    }

    private static Map<Long, DynamicObject> loadByIds(String entity, Collection<Long> ids) {
        // Unlike loadConfirmPersons, the collection itself must not be null; null and 0 ids are
        // dropped before the load.
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        List<Long> wanted = new ArrayList<>(ids);
        wanted.removeIf(id -> id == null || id == 0L);
        if (wanted.isEmpty()) {
            return result;
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(wanted.toArray(),
            EntityMetadataCache.getDataEntityType(entity))) {
            result.put(record.getLong("id"), record);
        }
        return result;
    }

    private static String personName(DynamicObject person) {
        String name = person.getString("name");
        // The name stored on the row wins; when it is empty, the person's name is used, or empty
        // text.
        return name == null || name.isEmpty() ? nonNull(person.getString("person.name")) : name;
    }

    private static String personNumber(DynamicObject person) {
        String number = person.getString("number");
        return number == null || number.isEmpty() ? nonNull(person.getString("employee.empnumber")) : number;
    }

    private static String personPhone(DynamicObject person) {
        String phone = person.getString("phone");
        // A stored phone is trimmed, but the person's own phone used as fallback is not.
        return phone == null || phone.isEmpty() ? nonNull(person.getString("person.phone")) : phone.trim();
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
