package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of submitting candidate salary setting applications (hcdm_singlecandsetsalappl): the salary adjustment file
 * an application takes effect on, and the prompt for candidates who have not joined yet, whose salary data reaches
 * their file only when they join (enroll status "3" of the onboarding bill hom_onbrdinfo).
 */
public class CandidateSetSalApplyService {

    private static final String APPLY = "hcdm_singlecandsetsalappl";
    private static final String ENROLLED = "3";
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private CandidateSetSalApplyService() {
    }

    /**
     * Finds the current salary adjustment file (hcdm_adjfileinfo) of the joined candidate's employment record and
     * sets it on the application's first person row. When a file other than the one already set is found and a
     * confirmation is wanted, returns the question to ask; else an empty string.
     *
     * @param apply the application, changed in place
     * @param needConfirm whether to return the question when a file is set
     */
    public static String matchAndSetExistFile(DynamicObject apply, boolean needConfirm) {
        DynamicObjectCollection persons = apply.getDynamicObjectCollection("candsetsalperson");
        if (persons == null || persons.isEmpty()) {
            return "";
        }
        // Only the first person row is looked at; other rows never get a file from here.
        DynamicObject person = persons.get(0);
        long depEmpId = person.getLong("depemp.id");
        // An id of 0 means the row has no employment record yet, so there is nothing to match and
        // no question.
        if (depEmpId == 0L) {
            return "";
        }
        QFilter filter = new QFilter("depemp", "=", depEmpId);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] files = BusinessDataServiceHelper.load("hcdm_adjfileinfo", "id,number", new QFilter[] {filter});
        // With several matching files, the first one returned is taken. When it is already the
        // row's file, nothing changes and no question is asked.
        if (files.length == 0 || person.getLong("salaryadjfile.id") == files[0].getLong("id")) {
            return "";
        }
        person.set("salaryadjfile", files[0]);
        // The file is set on the row whether or not a confirmation is wanted.
        if (!needConfirm) {
            return "";
        }
        return String.format(ResManager.loadKDString("候选人已有定调薪档案“%s”，定薪数据将记入该档案，是否继续？",
            "CandidateSetSalApplyService_0", SWC_HCDM_BUSINESS), files[0].getString("number"));
    }

    /**
     * The prompt for submitting the application's person rows when some candidates have not joined yet; null when
     * all have joined.
     */
    public static String isNeedShowEntryConfirm(String operateKey, DynamicObjectCollection personDyns) {
        if (personDyns == null || personDyns.isEmpty()) {
            return null;
        }
        Set<Long> onBrdIds = new HashSet<>(personDyns.size());
        for (DynamicObject person : personDyns) {
            onBrdIds.add(person.getLong("onbrdinfo"));
        }
        // Rows without an onboarding bill (id 0) count as not joined; e.g. 3 rows of which one
        // bill has joined give 2.
        int notEntered = personDyns.size() - countEntered(onBrdIds);
        return notEntered > 0 ? getEntryConfirmMsg(operateKey, notEntered) : null;
    }

    /**
     * The number of candidates, over the given applications, who have not joined yet.
     */
    public static int queryNotEntryNumByIds(Set<Long> applyIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query(APPLY, "id,candsetsalperson.onbrdinfo",
            new QFilter[] {new QFilter("id", "in", applyIds)});
        Set<Long> onBrdIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            onBrdIds.add(row.getLong("candsetsalperson.onbrdinfo"));
        }
        // One row per person row over all the given applications, so an application with two
        // persons counts twice.
        return rows.size() - countEntered(onBrdIds);
    }

    /**
     * The prompt for submitting (operation "submit") or submitting to effect (other operations) applications with
     * the given number of candidates who have not joined yet.
     */
    public static String getEntryConfirmMsg(String operateKey, int count) {
        if ("submit".equals(operateKey)) {
            return String.format(ResManager.loadKDString("存在%s名候选人尚未入职，审批通过后定薪数据将在候选人入职后记入定调薪档案，是否继续？",
                "CandidateSetSalApplyService_1", SWC_HCDM_BUSINESS), count);
        }
        return String.format(ResManager.loadKDString("存在%s名候选人尚未入职，生效后定薪数据将在候选人入职后记入定调薪档案，是否继续？",
            "CandidateSetSalApplyService_2", SWC_HCDM_BUSINESS), count);
    }

    /**
     * Removes id 0 from the caller's set in place, so the set passed in changes. Returns 0 without
     * a query when no real id is left.
     */
    private static int countEntered(Set<Long> onBrdIds) {
        onBrdIds.remove(0L);
        if (onBrdIds.isEmpty()) {
            return 0;
        }
        QFilter filter = new QFilter("id", "in", onBrdIds);
        filter.and(new QFilter("enrollstatus", "=", ENROLLED));
        return QueryServiceHelper.query("hom_onbrdinfo", "id", new QFilter[] {filter}).size();
    }
}
