// Outside module stand-in: the event before an import run calls the save operations.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.dto.ImportBillData;

/**
 * The event before an import run calls the save operations: the bills read, the objects built from them, the
 * run's custom parameters, and the operation to call per entity, which a plugin may set.
 */
public class BeforeCallOperationEventArgs {
    private final ConcurrentHashMap<String, Object> customParams;
    private final List<ImportBillData> importBillDatas;
    private final Object[] dynamicObjects;
    private Map<String, String> submitOPs = new HashMap<>();

    public BeforeCallOperationEventArgs(ConcurrentHashMap<String, Object> customParams, List<ImportBillData> importBillDatas,
        Object[] dynamicObjects) {
        this.customParams = customParams;
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    /** The operation to call per entity, e.g. "hcdm_salaryadjrecord" to "hr_decadjrecordimportsave". */
    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs = submitOPs;
    }
}
