/*
 * Compares each person field of an application's first person row with the value the gather
 * service returns for its candidate, and overwrites only the fields whose comparable forms differ.
 * Onboarding bill fields are walked in the order of ONBRDINFO_PERSONENTRY_MAP, then education
 * fields, then qualification fields, so the change list keeps that order. Before comparing, base
 * data is reduced to its id, zero numbers and empty strings become null, and multi-select
 * collections become sorted id lists. The RefreshResult carries either an error message, or
 * success with a change flag and the changed fields' display names.
 */
package kd.swc.hcdm.business.candidatesetsalaryappl.refresh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.entity.RefreshResult;
import kd.swc.hcdm.common.utils.DateUtils;

/**
 * Refreshes the person information of a candidate salary setting application from the candidate's latest onboarding
 * information (the onboarding bill, its education and qualification records and its organisations' types), field by
 * field as the gather service's maps name them, and reports which fields changed.
 */
public class CandSetSalApplyRefreshService {

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    /** Display names of the person fields in the change message. */
    private static final Map<String, MultiLangEnumBridge> FIELD_NAMES;

    static {
        // Keys are person entry field names, that is, the values of the gather service maps and
        // not the source field names.
        Map<String, MultiLangEnumBridge> names = new HashMap<>(32);
        names.put("onbrdinfo", new MultiLangEnumBridge("入职信息", "CandSetSalApplyRefreshService_2", SWC_HCDM_BUSINESS));
        names.put("candidate", new MultiLangEnumBridge("候选人", "CandSetSalApplyRefreshService_3", SWC_HCDM_BUSINESS));
        names.put("name", new MultiLangEnumBridge("姓名", "CandSetSalApplyRefreshService_4", SWC_HCDM_BUSINESS));
        names.put("employeeno", new MultiLangEnumBridge("工号", "CandSetSalApplyRefreshService_5", SWC_HCDM_BUSINESS));
        names.put("offerid", new MultiLangEnumBridge("Offer", "CandSetSalApplyRefreshService_6", SWC_HCDM_BUSINESS));
        names.put("department", new MultiLangEnumBridge("所属部门", "CandSetSalApplyRefreshService_7", SWC_HCDM_BUSINESS));
        names.put("adminorg", new MultiLangEnumBridge("行政组织", "CandSetSalApplyRefreshService_8", SWC_HCDM_BUSINESS));
        names.put("empgroup", new MultiLangEnumBridge("人员类别", "CandSetSalApplyRefreshService_9", SWC_HCDM_BUSINESS));
        names.put("depcytype", new MultiLangEnumBridge("用工关系类型", "CandSetSalApplyRefreshService_10", SWC_HCDM_BUSINESS));
        names.put("apositiontype", new MultiLangEnumBridge("岗位类型", "CandSetSalApplyRefreshService_11", SWC_HCDM_BUSINESS));
        names.put("position", new MultiLangEnumBridge("岗位", "CandSetSalApplyRefreshService_12", SWC_HCDM_BUSINESS));
        names.put("stdposition", new MultiLangEnumBridge("标准岗位", "CandSetSalApplyRefreshService_13", SWC_HCDM_BUSINESS));
        names.put("job", new MultiLangEnumBridge("职位", "CandSetSalApplyRefreshService_14", SWC_HCDM_BUSINESS));
        names.put("laborreltype", new MultiLangEnumBridge("劳动关系类型", "CandSetSalApplyRefreshService_15", SWC_HCDM_BUSINESS));
        names.put("departmenttype", new MultiLangEnumBridge("部门类型", "CandSetSalApplyRefreshService_16", SWC_HCDM_BUSINESS));
        names.put("industrytype", new MultiLangEnumBridge("行业类型", "CandSetSalApplyRefreshService_17", SWC_HCDM_BUSINESS));
        names.put("transdate", new MultiLangEnumBridge("入职日期", "CandSetSalApplyRefreshService_18", SWC_HCDM_BUSINESS));
        names.put("diploma", new MultiLangEnumBridge("学历", "CandSetSalApplyRefreshService_19", SWC_HCDM_BUSINESS));
        names.put("schooltype", new MultiLangEnumBridge("学校性质", "CandSetSalApplyRefreshService_20", SWC_HCDM_BUSINESS));
        names.put("ocpqual", new MultiLangEnumBridge("职业资格", "CandSetSalApplyRefreshService_21", SWC_HCDM_BUSINESS));
        names.put("pocpquallevel", new MultiLangEnumBridge("职业资格等级", "CandSetSalApplyRefreshService_22", SWC_HCDM_BUSINESS));
        FIELD_NAMES = Collections.unmodifiableMap(names);
    }

    private CandSetSalApplyRefreshService() {
    }

    /**
     * Checks that the application's first person row has a candidate with onboarding information, then writes the
     * latest values into that row in place and returns which fields changed.
     *
     * @param apply the application (a copy when the caller only previews the refresh)
     */
    public static RefreshResult validateAndRefreshPersonByApply(DynamicObject apply) {
        // Both error paths return this result with only the error message set; success is set only
        // at the very end.
        RefreshResult result = new RefreshResult();
        DynamicObjectCollection persons = apply.getDynamicObjectCollection("candsetsalperson");
        // A missing collection, an empty one, or a first row whose candidate id is 0 all end here;
        // only the first row is ever checked or refreshed.
        if (persons == null || persons.isEmpty() || persons.get(0).getLong("candidate.id") == 0L) {
            result.setErrorMsg(ResManager.loadKDString("申请单没有候选人，无法刷新定薪信息。", "CandSetSalApplyRefreshService_0",
                SWC_HCDM_BUSINESS));
            return result;
        }
        DynamicObject person = persons.get(0);
        long candidateId = person.getLong("candidate.id");
        // The gather service puts a map for every requested id, so this get does not return null;
        // its keys are entity names such as hom_onbrdinfo.
        Map<String, DynamicObject> info = CandidateSetSalaryApplInfoGatherService
            .gatherOnBrdBillInfo(Collections.singleton(candidateId)).get(candidateId);
        // Only bills with enroll status 2 or 3 are gathered, the newest by create time first; with
        // none, the row is left untouched.
        DynamicObject onBrdBill = info.get("hom_onbrdinfo");
        if (onBrdBill == null) {
            result.setErrorMsg(ResManager.loadKDString("候选人没有入职信息，无法刷新定薪信息。", "CandSetSalApplyRefreshService_1",
                SWC_HCDM_BUSINESS));
            return result;
        }
        // Collects display names of changed fields in refresh order.
        List<String> changed = new ArrayList<>(8);
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.entrySet()) {
            Object newValue;
            // The entry date is taken from DateUtils.setTransDate applied to the bill rather than
            // from the bill's own transdate field.
            if ("transdate".equals(entry.getKey())) {
                newValue = DateUtils.setTransDate(onBrdBill);
            } else if ("departmenttype".equals(entry.getKey()) && info.get("haos_departmenttype") != null) {
                newValue = info.get("haos_departmenttype");
            } else if ("industrytype".equals(entry.getKey()) && info.get("hbss_industrytype") != null) {
                newValue = info.get("hbss_industrytype");
            } else {
                // Keys are bill field names and values are person field names; for example, the
                // bill's aadminorg goes into department and its id into onbrdinfo.
                newValue = onBrdBill.get(entry.getKey());
            }
            refreshField(person, entry.getValue(), newValue, changed);
        }
        // A candidate without an education or qualification record keeps the row's old values for
        // those fields, since refreshFields returns at once on a null source.
        refreshFields(person, info.get("hcf_caneduexp"), CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP, changed);
        refreshFields(person, info.get("hcf_canocpqual"), CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP, changed);
        result.setSuccess(true);
        // With no change the message is an empty string; if name and job both changed, it holds
        // their two display names joined with "、".
        result.setChange(!changed.isEmpty());
        result.setChangedMsg(String.join("、", changed));
        return result;
    }

    private static void refreshFields(DynamicObject person, DynamicObject source, Map<String, String> fieldMap,
        List<String> changed) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            Object newValue = source.get(entry.getKey());
            if (newValue instanceof DynamicObjectCollection) {
                // Multi-select values are compared by the ids they hold.
                if (!Objects.equals(collectionIds(person.getDynamicObjectCollection(entry.getValue())),
                    collectionIds((DynamicObjectCollection) newValue))) {
                    // The whole collection is replaced, and the field is reported once however
                    // many ids differ.
                    person.set(entry.getValue(), newValue);
                    changed.add(fieldName(entry.getValue()));
                }
            } else {
                // Single values go through the same id-based comparison as the bill fields.
                refreshField(person, entry.getValue(), newValue, changed);
            }
        }
    }

    private static void refreshField(DynamicObject person, String field, Object newValue, List<String> changed) {
        Object oldValue = person.get(field);
        // Comparing comparable forms stops a reloaded copy of the same base data, or 0 against
        // null, from counting as a change. For example, an old department with id 100 and a new
        // one with id 100 both compare as 100, so nothing is set.
        if (!Objects.equals(comparable(oldValue), comparable(newValue))) {
            person.set(field, newValue);
            changed.add(fieldName(field));
        }
    }

    /**
     * Base data compares by id; an id of 0 and no value are the same.
     */
    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // A zero of any Number type means no value.
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        if ("".equals(value)) {
            return null;
        }
        // Non-zero numbers are widened to long so that an Integer 5 and a Long 5 compare equal;
        // other values, such as dates, compare by equals.
        return value instanceof Number ? ((Number) value).longValue() : value;
    }

    private static List<Long> collectionIds(DynamicObjectCollection rows) {
        // A null collection yields an empty list, so null and empty multi-select values compare
        // equal.
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong("fbasedataid_id"));
            }
        }
        // Sorting makes the comparison ignore row order, so ids 3,1 and 1,3 are equal.
        Collections.sort(ids);
        return ids;
    }

    private static String fieldName(String field) {
        MultiLangEnumBridge name = FIELD_NAMES.get(field);
        // A field without a registered display name is reported under its field key.
        return name == null ? field : name.loadKDString();
    }
}
