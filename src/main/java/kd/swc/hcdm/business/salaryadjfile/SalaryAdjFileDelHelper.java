package kd.swc.hcdm.business.salaryadjfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Reads and deletes salary records (hcdm_salaryadjrecord) of an adjustment file. A delete is logical: the record
 * keeps its data with data status -2 (deleted), which the file's history pages can still show.
 */
public final class SalaryAdjFileDelHelper {

    private static final String SALARY_ADJ_RECORD = "hcdm_salaryadjrecord";

    /** Data status of a logically deleted salary record. */
    private static final String DATA_STATUS_DELETED = "-2";

    private SalaryAdjFileDelHelper() {
    }

    /**
     * The salary records with the given ids, with their data status.
     */
    public static DynamicObject[] getSalaryAdjRecord(List<Object> ids) {
        return new SWCDataServiceHelper(SALARY_ADJ_RECORD).query("id,datastatus,salaryadjfile,standarditem",
            new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Marks the salary records with the given ids as deleted. True when every given record was found and marked.
     */
    public static boolean delSalaryAdjInfo(List<Object> ids) {
        // A null or empty list deletes nothing and returns false.
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SALARY_ADJ_RECORD);
        // Ids that match no record are skipped. Their only effect is to make the result false.
        DynamicObject[] records = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject record : records) {
            // Every record is marked before the single save.
            record.set("datastatus", DATA_STATUS_DELETED);
        }
        helper.save(records);
        // When fewer records are found than ids were given, the result is false, though the
        // records found are still saved.
        return records.length == ids.size();
    }
}
