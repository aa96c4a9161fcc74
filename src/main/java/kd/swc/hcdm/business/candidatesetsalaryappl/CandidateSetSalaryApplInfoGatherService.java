package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Gathers what a candidate salary setting application (hcdm_singlecandsetsalappl) takes from elsewhere: the
 * candidate's onboarding bill (hom_onbrdinfo) with its education (hcf_caneduexp) and qualification (hcf_canocpqual),
 * and the department and industry types of its organisations; and names, in fixed field maps, which source field
 * fills which field of the application.
 */
public class CandidateSetSalaryApplInfoGatherService {

    /** Onboarding bill field to person entry (candsetsalperson) field, in the order the person row is filled. */
    public static final Map<String, String> ONBRDINFO_PERSONENTRY_MAP;

    /** Education experience (hcf_caneduexp) field to person entry field. */
    public static final Map<String, String> CANEDUEXP_MAP;

    /** Qualification (hcf_canocpqual) field to person entry field. */
    public static final Map<String, String> CANOCPQUAL_MAP;

    /** Person entry field to the bill field that shows it. */
    public static final Map<String, String> SHOW_BILL_FIELD_PERSONENTRY_MAP;

    /** Candidate salary record (hcdm_candidatebill) field to the bill field that shows it. */
    public static final Map<String, String> CANDIDATE_SET_SALARY_SHOW_MAP;

    /** Candidate salary record field to person entry field. */
    public static final Map<String, String> CANDIDATE_SET_SALARY_PERSON_MAP;

    /** Candidate salary record item (entryentity) field to salary item entry (persetsalrec) field. */
    public static final Map<String, String> CANDIDATE_SET_SALARY_MAP;

    /** Salary item entry fields that depend on the standard item: cleared when the item changes. */
    public static final List<String> PERSETSALREC_LIST = Collections.unmodifiableList(Arrays.asList("salarystd",
        "coefficient", "grade", "rank", "salarel", "amount", "frequency", "currency", "salarypercent", "salaryseeprate",
        "overstandardtype"));

    /** Salary item entry fields that depend on the coefficient: cleared when the matched coefficient changes. */
    public static final List<String> PERSETSALREC_LIST_COEFFICIENT_REL = Collections.unmodifiableList(Arrays.asList(
        "coefficient", "amount", "salarypercent", "salaryseeprate", "overstandardtype"));

    /** Salary item entry fields that depend on the standard table: cleared when the matched table changes. */
    public static final List<String> PERSETSALREC_LIST_STDTABLE_REL = Collections.unmodifiableList(Arrays.asList(
        "salarystd", "grade", "rank", "salarel", "amount", "frequency", "currency", "salarypercent", "salaryseeprate",
        "overstandardtype"));

    static {
        // Insertion order matters: the refresh walks this map in this order, and the changed-field
        // message lists fields the same way.
        Map<String, String> onBrdInfo = new LinkedHashMap<>(24);
        onBrdInfo.put("id", "onbrdinfo");
        onBrdInfo.put("candidate", "candidate");
        onBrdInfo.put("name", "name");
        onBrdInfo.put("employeeno", "employeeno");
        onBrdInfo.put("offerid", "offerid");
        // The bill's "aadminorg" fills the person's "department", while its "adminorg" fills
        // "adminorg".
        onBrdInfo.put("aadminorg", "department");
        onBrdInfo.put("adminorg", "adminorg");
        onBrdInfo.put("empgroup", "empgroup");
        onBrdInfo.put("depcytype", "depcytype");
        onBrdInfo.put("apositiontype", "apositiontype");
        onBrdInfo.put("position", "position");
        onBrdInfo.put("stdposition", "stdposition");
        onBrdInfo.put("job", "job");
        onBrdInfo.put("laborreltype", "laborreltype");
        onBrdInfo.put("departmenttype", "departmenttype");
        onBrdInfo.put("industrytype", "industrytype");
        onBrdInfo.put("transdate", "transdate");
        ONBRDINFO_PERSONENTRY_MAP = Collections.unmodifiableMap(onBrdInfo);

        // Left is the source record's field, right the person entry field; they differ for
        // "schoolcharacter" and "qualevel".
        Map<String, String> eduExp = new LinkedHashMap<>(4);
        eduExp.put("diploma", "diploma");
        eduExp.put("schoolcharacter", "schooltype");
        CANEDUEXP_MAP = Collections.unmodifiableMap(eduExp);

        Map<String, String> ocpQual = new LinkedHashMap<>(4);
        ocpQual.put("ocpqual", "ocpqual");
        ocpQual.put("qualevel", "pocpquallevel");
        CANOCPQUAL_MAP = Collections.unmodifiableMap(ocpQual);

        Map<String, String> showBill = new LinkedHashMap<>(8);
        showBill.put("apositiontype", "showapositiontype");
        showBill.put("position", "showposition");
        showBill.put("stdposition", "showstdposition");
        showBill.put("job", "showjob");
        showBill.put("empgroup", "showempgroup");
        showBill.put("depcytype", "showdepcytype");
        showBill.put("adminorg", "showadminorg");
        SHOW_BILL_FIELD_PERSONENTRY_MAP = Collections.unmodifiableMap(showBill);

        Map<String, String> setSalaryShow = new LinkedHashMap<>(4);
        setSalaryShow.put("salarystructure", "showsalarystructure");
        setSalaryShow.put("stdscm", "showstdscmvid");
        CANDIDATE_SET_SALARY_SHOW_MAP = Collections.unmodifiableMap(setSalaryShow);

        Map<String, String> setSalaryPerson = new LinkedHashMap<>(4);
        setSalaryPerson.put("salarystructure", "salarystructure");
        setSalaryPerson.put("stdscm", "stdscmvid");
        CANDIDATE_SET_SALARY_PERSON_MAP = Collections.unmodifiableMap(setSalaryPerson);

        // Keys are fields of the candidate salary record item, values fields of the salary item
        // entry; "confirmedamount" becomes "amount" and "currencyent" becomes "currency".
        Map<String, String> setSalary = new LinkedHashMap<>(8);
        setSalary.put("standarditem", "standarditem");
        setSalary.put("currencyent", "currency");
        setSalary.put("frequency", "frequency");
        setSalary.put("confirmedamount", "amount");
        CANDIDATE_SET_SALARY_MAP = Collections.unmodifiableMap(setSalary);
    }

    private CandidateSetSalaryApplInfoGatherService() {
    }

    /**
     * For each candidate: its latest onboarding bill that is registered or joined (enroll status "2" or "3") under
     * "hom_onbrdinfo", its education experience (the highest degree first) under "hcf_caneduexp", its qualification
     * under "hcf_canocpqual", and the department type and industry type of the bill's admin organisation under
     * "haos_departmenttype" and "hbss_industrytype". Every candidate asked for gets a map; missing data is null.
     */
    public static Map<Long, Map<String, DynamicObject>> gatherOnBrdBillInfo(Set<Long> candidateIds) {
        // Every candidate asked for gets an empty map first, so a lookup by any of them finds a
        // map; keys stay absent when nothing is found.
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(candidateIds.size());
        for (Long candidateId : candidateIds) {
            result.put(candidateId, new HashMap<>(8));
        }
        // Education and qualification take every record of the candidates; the onboarding bill
        // only those in status "2" or "3".
        QFilter candidateFilter = new QFilter("candidate", "in", candidateIds);
        QFilter onBrdFilter = new QFilter("candidate", "in", candidateIds);
        onBrdFilter.and(new QFilter("enrollstatus", "in", Arrays.asList("2", "3")));
        // Newest first, so the first bill seen for a candidate is its latest.
        DynamicObject[] onBrdBills = BusinessDataServiceHelper.load("hom_onbrdinfo",
            "id,candidate,name,employeeno,offerid,aadminorg,adminorg,empgroup,depcytype,apositiontype,position,"
                + "stdposition,job,laborreltype,transdate,enrollstatus,entrydate,effectdate,recruittype",
            new QFilter[] {onBrdFilter}, "createtime desc");
        for (DynamicObject onBrdBill : onBrdBills) {
            Map<String, DynamicObject> info = result.get(onBrdBill.getLong("candidate.id"));
            // Older bills of the same candidate are skipped, and organisation types are loaded
            // only for the kept bill, one load per candidate.
            if (info != null && !info.containsKey("hom_onbrdinfo")) {
                info.put("hom_onbrdinfo", onBrdBill);
                putOrgTypes(info, onBrdBill);
            }
        }
        DynamicObject[] eduExps = BusinessDataServiceHelper.load("hcf_caneduexp",
            "id,candidate,ishighestdegree,diploma,schoolcharacter", new QFilter[] {candidateFilter});
        for (DynamicObject eduExp : eduExps) {
            Map<String, DynamicObject> info = result.get(eduExp.getLong("candidate.id"));
            // The first record seen is kept until a highest-degree record comes; each
            // highest-degree record replaces the held one, so among several the last loaded wins.
            if (info != null && (info.get("hcf_caneduexp") == null || eduExp.getBoolean("ishighestdegree"))) {
                info.put("hcf_caneduexp", eduExp);
            }
        }
        DynamicObject[] ocpQuals = BusinessDataServiceHelper.load("hcf_canocpqual", "id,candidate,ocpqual,qualevel",
            new QFilter[] {candidateFilter});
        for (DynamicObject ocpQual : ocpQuals) {
            Map<String, DynamicObject> info = result.get(ocpQual.getLong("candidate.id"));
            // The first loaded qualification is kept; the load gives no order, so with several
            // records which one is kept is not fixed.
            if (info != null && info.get("hcf_canocpqual") == null) {
                info.put("hcf_canocpqual", ocpQual);
            }
        }
        return result;
    }

    /**
     * The department type and industry type of the onboarding bill's admin organisation.
     */
    private static void putOrgTypes(Map<String, DynamicObject> info, DynamicObject onBrdBill) {
        // A bill without an admin organisation adds no type entries, so they read as null.
        long adminOrgId = onBrdBill.getLong("aadminorg.id");
        if (adminOrgId == 0L) {
            return;
        }
        DynamicObject adminOrg = BusinessDataServiceHelper.loadSingle(adminOrgId, "haos_adminorghr");
        // When the organisation cannot be loaded the types stay absent; a loaded one may still put
        // null when its type is empty.
        if (adminOrg != null) {
            info.put("haos_departmenttype", adminOrg.getDynamicObject("departmenttype"));
            info.put("hbss_industrytype", adminOrg.getDynamicObject("industrytype"));
        }
    }
}
