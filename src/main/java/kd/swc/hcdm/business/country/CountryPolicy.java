package kd.swc.hcdm.business.country;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/**
 * What a form does when its country changes: the confirm message per changed field, and how each field whose data
 * belongs to another country is cleared once the change is confirmed.
 */
public class CountryPolicy {

    /**
     * DELETE_DATA_ONLY clears the field's value (or, for a multi-select field, the other countries' records);
     * COMMON_DELETE_ENTITY_REFERENCE deletes the entry rows that refer to another country's record.
     */
    public enum ClearDataPolicyEnum {
        DELETE_DATA_ONLY, COMMON_DELETE_ENTITY_REFERENCE
    }

    /**
     * Insertion order is kept, so fields are cleared in the order they were added.
     */
    private final Map<String, HCDMErrInfoEnum> errorInfoEnums = new LinkedHashMap<>();
    private final Map<String, ClearDataPolicyEnum> clearPolicies = new LinkedHashMap<>();
    /**
     * Defaults to false, so unless delAfterConfirm(true) is called a change only shows a tip.
     */
    private boolean delAfterConfirm;

    public static CountryPolicy createInstance() {
        return new CountryPolicy();
    }

    public CountryPolicy putErrorInfoEnum(String field, HCDMErrInfoEnum errInfoEnum) {
        errorInfoEnums.put(field, errInfoEnum);
        return this;
    }

    /**
     * @param strict the callers' flag; it changes nothing here: a record with no country serves every country (the
     *     selections offer it), so it is never cleared
     */
    public CountryPolicy putClearPolicy(String field, ClearDataPolicyEnum policy, boolean strict) {
        // Adding the same field again replaces its policy.
        clearPolicies.put(field, policy);
        return this;
    }

    /**
     * The field's value is cleared (DELETE_DATA_ONLY) when it belongs to another country.
     */
    public CountryPolicy putClearPolicy(String field, boolean strict) {
        return putClearPolicy(field, ClearDataPolicyEnum.DELETE_DATA_ONLY, strict);
    }

    /**
     * @param delAfterConfirm true: the data is cleared only after the user confirms the change
     */
    public CountryPolicy delAfterConfirm(boolean delAfterConfirm) {
        this.delAfterConfirm = delAfterConfirm;
        return this;
    }

    /**
     * Returns the same mutable instance, so later put calls still change it.
     */
    public CountryPolicy build() {
        return this;
    }

    public Map<String, HCDMErrInfoEnum> getErrorInfoEnums() {
        // The live maps are returned, not copies.
        return errorInfoEnums;
    }

    public Map<String, ClearDataPolicyEnum> getClearPolicies() {
        return clearPolicies;
    }

    public boolean isDelAfterConfirm() {
        return delAfterConfirm;
    }
}
