package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Helper of the candidate salary setting application (hcdm_singlecandsetsalappl): its person entry
 * (candsetsalperson) and salary item entry (persetsalrec), the salary structures, schemes, standards, offers,
 * onboarding bills and activities it refers to, and the display of its totals.
 */
public class CandidateSetSalApplyHelper {

    /** Salary item entry fields that are filled from the salary standard scheme's match. */
    public static final List<String> getByStdScmFields = Collections.unmodifiableList(Arrays.asList("salarystd",
        "coefficient", "grade", "rank", "salarel", "salarypercent", "salaryseeprate", "overstandardtype"));

    private static final String APPLY = "hcdm_singlecandsetsalappl";
    private static final String STD_SCM = "hcdm_stdscm";
    private static final String SALARY_STRUCTURE = "hcdm_salaystructure";
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private CandidateSetSalApplyHelper() {
    }

    /**
     * Checks the salary structure and scheme of a person row: both must be given, usable (enabled, audited), and
     * the scheme must cover the structure. An empty string when they pass, else the message.
     */
    public static String validSalStructAndStdScm(DynamicObject personDy) {
        // The checks run in this order, and only the first failing message is returned.
        if (personDy == null) {
            return ResManager.loadKDString("请填写有效的候选人。", "CandidateSetSalApplyHelper_0", SWC_HCDM_BUSINESS);
        }
        long structureId = personDy.getLong("salarystructure.id");
        // An id of 0 counts as not filled.
        if (structureId == 0L) {
            return ResManager.loadKDString("薪酬结构不能为空。", "CandidateSetSalApplyHelper_1", SWC_HCDM_BUSINESS);
        }
        long stdScmId = personDy.getLong("stdscmvid.id");
        if (stdScmId == 0L) {
            return ResManager.loadKDString("薪酬体系不能为空。", "CandidateSetSalApplyHelper_2", SWC_HCDM_BUSINESS);
        }
        DynamicObject structure = QueryServiceHelper.queryOne(SALARY_STRUCTURE, "id,name,status,enable",
            new QFilter[] {new QFilter("id", "=", structureId)});
        // A structure must have enable "1" and status "C" both, and one that no longer exists
        // fails as well.
        if (structure == null || !"1".equals(structure.getString("enable")) || !"C".equals(structure.getString("status"))) {
            return ResManager.loadKDString("薪酬结构不可用，请重新选择。", "CandidateSetSalApplyHelper_3", SWC_HCDM_BUSINESS);
        }
        // The whole scheme is loaded because the structures it covers include those of its entry
        // rows.
        DynamicObject stdScm = BusinessDataServiceHelper.loadSingle(stdScmId, STD_SCM);
        if (stdScm == null || !"1".equals(stdScm.getString("enable")) || !"C".equals(stdScm.getString("status"))) {
            return ResManager.loadKDString("薪酬体系不可用，请重新选择。", "CandidateSetSalApplyHelper_4", SWC_HCDM_BUSINESS);
        }
        if (!getSalStructureIdsFromStdScmDy(stdScm).contains(structureId)) {
            return ResManager.loadKDString("薪酬结构与薪酬体系不匹配，请重新选择。", "CandidateSetSalApplyHelper_5",
                SWC_HCDM_BUSINESS);
        }
        // Passing is signalled by the empty string, not null, so callers test for emptiness.
        return "";
    }

    /**
     * Whether the application has salary item rows. With onlyStdScmData, only rows that hold values matched from the
     * salary standard scheme count.
     */
    public static boolean isHasPerSetSalRec(DynamicObject apply, boolean onlyStdScmData) {
        for (DynamicObject row : getSalaryItemRows(apply)) {
            // Without onlyStdScmData, the first row found is enough.
            if (!onlyStdScmData) {
                return true;
            }
            for (String field : getByStdScmFields) {
                Object value = row.get(field);
                // Only null and the empty string count as empty, so any other value, a zero
                // included, makes the row count.
                if (value != null && !"".equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ids of the salary structures a scheme covers: those of its structure field and of its entry rows. The scheme
     * is read again from the store, so a partly loaded reference will do.
     */
    public static Set<Long> getSalStructureIdsFromStdScmDy(DynamicObject stdScmDy) {
        if (stdScmDy == null) {
            // The empty set is mutable.
            return new LinkedHashSet<>(4);
        }
        DynamicObject stdScm = BusinessDataServiceHelper.loadSingle(stdScmDy.getLong("id"), STD_SCM);
        // When the store has no scheme with the id, the object passed in is used as it is.
        return SalaryStandardScmHelper.getStructureIds(stdScm == null ? stdScmDy : stdScm);
    }

    /**
     * The totals of the salary item rows per currency and frequency, each as sign, amount with thousands separators
     * at the currency's precision, "/" and frequency name, e.g. "¥12,000.00/月". Rows without currency, frequency or
     * amount are left out.
     */
    public static List<String> getDifferentTotalAmountStrList(DynamicObjectCollection itemRows) {
        List<String> result = new ArrayList<>(4);
        if (itemRows == null || itemRows.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> currencyMap = new HashMap<>(4);
        Map<Long, DynamicObject> frequencyMap = new HashMap<>(4);
        // Linked maps keep currencies and frequencies in the order they first appear in the rows,
        // so the texts follow that order.
        Map<Long, Map<Long, BigDecimal>> totals = new LinkedHashMap<>(4);
        for (DynamicObject row : itemRows) {
            DynamicObject currency = row.getDynamicObject("currency");
            DynamicObject frequency = row.getDynamicObject("frequency");
            BigDecimal amount = row.getBigDecimal("amount");
            if (currency == null || frequency == null || amount == null) {
                continue;
            }
            // Rows with the same id overwrite the entry, so the last row read gives the sign,
            // precision and name.
            currencyMap.put(currency.getLong("id"), currency);
            frequencyMap.put(frequency.getLong("id"), frequency);
            // Amounts are added at full precision and rounded once per total, so rounding of
            // single rows does not add up.
            totals.computeIfAbsent(currency.getLong("id"), key -> new LinkedHashMap<>(4))
                .merge(frequency.getLong("id"), amount, BigDecimal::add);
        }
        for (Map.Entry<Long, Map<Long, BigDecimal>> currencyEntry : totals.entrySet()) {
            DynamicObject currency = currencyMap.get(currencyEntry.getKey());
            String sign = currency.getString("sign") == null ? "" : currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            for (Map.Entry<Long, BigDecimal> frequencyEntry : currencyEntry.getValue().entrySet()) {
                // toPlainString keeps exponent forms such as 1E+4 out of fmtMicrometer. For
                // example, 12000 at precision 2 gives "12000.00" and then "12,000.00".
                String amount = fmtMicrometer(frequencyEntry.getValue().setScale(precision, RoundingMode.HALF_UP).toPlainString());
                result.add(sign + amount + '/' + frequencyMap.get(frequencyEntry.getKey()).getString("name"));
            }
        }
        return result;
    }

    /**
     * The salary standards (hcdm_salarystandard) with the given ids, by id.
     */
    public static Map<Long, DynamicObject> getSalaryStdMap(Set<Long> salaryStdIds) {
        DynamicObject[] salaryStds = BusinessDataServiceHelper.load("hcdm_salarystandard", "id,name,currency,frequency",
            new QFilter[] {new QFilter("id", "in", salaryStdIds)});
        Map<Long, DynamicObject> result = new HashMap<>(salaryStds.length);
        for (DynamicObject salaryStd : salaryStds) {
            result.put(salaryStd.getLong("id"), salaryStd);
        }
        return result;
    }

    /**
     * Whether a candidate salary offer (hcdm_candidatebill) exists for the offer id.
     */
    public static boolean checkExistedOffer(Long offerId) {
        return QueryServiceHelper.exists("hcdm_candidatebill", new QFilter[] {new QFilter("offerid", "=", offerId)});
    }

    /**
     * The currency (bd_currency) with its sign and amount precision; null when none has the id.
     */
    public static DynamicObject getCurrency(long currencyId) {
        return QueryServiceHelper.queryOne("bd_currency", "id,number,name,sign,amtprecision",
            new QFilter[] {new QFilter("id", "=", currencyId)});
    }

    /**
     * Filter of the salary structures an application of the organisation and country may use: enabled, audited, of
     * the country or global (area type "1"), and shared with the organisation.
     */
    public static QFilter getSalaryStructureFilterByCountryIdAndOrgId(long countryId, long orgId) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        QFilter countryFilter = new QFilter("country", "=", countryId);
        countryFilter.or(new QFilter("areatype", "=", "1"));
        filter.and(countryFilter);
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter(SALARY_STRUCTURE, orgId);
        if (orgFilter != null) {
            filter.and(orgFilter);
        }
        return filter;
    }

    /**
     * Whether an application already exists for the candidate.
     */
    public static boolean CheckExistedCandSetSalaryAppl(long candidateId) {
        // Any application counts, whatever its status.
        return QueryServiceHelper.exists(APPLY, new QFilter[] {new QFilter("candsetsalperson.candidate", "=", candidateId)});
    }

    /**
     * The candidate salary setting activity (hcdm_candsetsalact) that lists the candidate, with its activity base;
     * null when none does.
     */
    public static DynamicObject getRelateActivityByCandidateId(long candidateId) {
        DynamicObject[] activities = BusinessDataServiceHelper.load("hcdm_candsetsalact", "id,activitybase,entryentity",
            new QFilter[] {new QFilter("entryentity.candidate", "=", candidateId)});
        // Of several activities listing the candidate, only the first one loaded is returned.
        return activities.length == 0 ? null : activities[0];
    }

    /**
     * The employment record (depemp) of each onboarding bill that has one, by bill id.
     */
    public static Map<Long, Long> getDepEmpIdByOnBrdBillId(Set<Long> onBrdBillIds) {
        DynamicObjectCollection bills = QueryServiceHelper.query("hom_onbrdinfo", "id,depemp.id",
            new QFilter[] {new QFilter("id", "in", onBrdBillIds)});
        Map<Long, Long> result = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            long depEmpId = bill.getLong("depemp.id");
            // Bills without an employment record are absent from the map, so looking them up gives
            // null.
            if (depEmpId != 0L) {
                result.put(bill.getLong("id"), depEmpId);
            }
        }
        return result;
    }

    /**
     * The candidate salary record (hcdm_candidatebill, with its items) agreed in each onboarding bill's offer, by the
     * bill's candidate id. Bills without an offer are left out.
     */
    public static Map<Long, DynamicObject> getCandidateSetSalaryInfoMapByOnBrdInfos(List<DynamicObject> onBrdBills) {
        Map<Long, Long> offerToCandidate = new HashMap<>(onBrdBills.size());
        for (DynamicObject onBrdBill : onBrdBills) {
            long offerId = onBrdBill.getLong("offerid");
            if (offerId != 0L) {
                // When two bills share an offer, the later bill's candidate is kept.
                offerToCandidate.put(offerId, onBrdBill.getLong("candidate.id"));
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>(offerToCandidate.size());
        if (offerToCandidate.isEmpty()) {
            return result;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("hcdm_candidatebill",
            SWCHisBaseDataHelper.getSelectProperties("hcdm_candidatebill"),
            new QFilter[] {new QFilter("offerid", "in", offerToCandidate.keySet())});
        for (DynamicObject record : records) {
            Long candidateId = offerToCandidate.get(record.getLong("offerid"));
            // When several records share an offer, the last one loaded is kept.
            if (candidateId != null) {
                result.put(candidateId, record);
            }
        }
        return result;
    }

    /**
     * The latest end date a salary item can have: 9999-12-31.
     */
    public static Date getMaxBsled() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first drops the time of day, so the result is midnight in the default time zone
        // and the same on every call.
        calendar.clear();
        calendar.set(9999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * The salary standard schemes (hcdm_stdscm, with their entry rows) of the given versions, by id.
     */
    public static Map<Long, DynamicObject> getStdScmMapByVid(Set<Long> stdScmVids) {
        DynamicObject[] stdScms = BusinessDataServiceHelper.load(STD_SCM, "id,entryentity",
            new QFilter[] {new QFilter("id", "in", stdScmVids)});
        // The linked map keeps the order in which the schemes were loaded.
        Map<Long, DynamicObject> result = new LinkedHashMap<>(stdScms.length);
        for (DynamicObject stdScm : stdScms) {
            result.put(stdScm.getLong("id"), stdScm);
        }
        return result;
    }

    /**
     * Whether standard items can be brought in for the person row: it needs a salary scheme and a salary structure.
     */
    public static boolean isCanAddItem(DynamicObject personDy) {
        return personDy != null && personDy.getLong("stdscmvid.id") != 0L && personDy.getLong("salarystructure.id") != 0L;
    }

    /**
     * The whole application with the id; null when none has it.
     */
    public static DynamicObject getCandSetSalApplById(Long applyId) {
        return BusinessDataServiceHelper.loadSingle(applyId, APPLY);
    }

    /**
     * The applications created from the given activities, by activity id.
     */
    public static Map<Long, DynamicObject> getActIdToCandidateSetSalApplMapByActId(Set<Long> activityIds) {
        DynamicObject[] applies = BusinessDataServiceHelper.load(APPLY, "id,billno,candsetsalact",
            new QFilter[] {new QFilter("candsetsalact", "in", activityIds)});
        Map<Long, DynamicObject> result = new HashMap<>(applies.length);
        for (DynamicObject apply : applies) {
            // When several applications come from one activity, the last one loaded is kept.
            result.put(apply.getLong("candsetsalact.id"), apply);
        }
        return result;
    }

    /**
     * A number text with thousands separators in its integer part, e.g. "-1234567.50" gives "-1,234,567.50".
     */
    public static String fmtMicrometer(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        // The sign is cut off so the format only ever sees a non-negative integer, and the
        // fraction is added back unchanged, without rounding.
        String sign = number.startsWith("-") ? "-" : "";
        String unsigned = sign.isEmpty() ? number : number.substring(1);
        int dot = unsigned.indexOf('.');
        String integerPart = dot < 0 ? unsigned : unsigned.substring(0, dot);
        String fraction = dot < 0 ? "" : unsigned.substring(dot);
        // ".5" becomes "0.5" and "-.5" becomes "-0.5".
        if (integerPart.isEmpty()) {
            integerPart = "0";
        }
        // BigDecimal keeps long integers exact while they are grouped. The separator follows the
        // default locale.
        return sign + new DecimalFormat("#,##0").format(new BigDecimal(integerPart)) + fraction;
    }

    private static List<DynamicObject> getSalaryItemRows(DynamicObject apply) {
        List<DynamicObject> rows = new ArrayList<>(8);
        DynamicObjectCollection persons = apply.getDynamicObjectCollection("candsetsalperson");
        // A missing person or item entry counts as having no rows.
        if (persons != null) {
            for (DynamicObject person : persons) {
                DynamicObjectCollection items = person.getDynamicObjectCollection("persetsalrec");
                if (items != null) {
                    rows.addAll(items);
                }
            }
        }
        return rows;
    }
}
