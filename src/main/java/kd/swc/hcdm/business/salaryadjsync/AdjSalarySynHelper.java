package kd.swc.hcdm.business.salaryadjsync;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.model.BaseResult;

/**
 * Reads of the salary data sync: sync batches (hcdm_adjsalsyn) and their details (hcdm_adjsalsyndetail), the sync
 * settings (hcdm_adjsalarysynset) with their message recipients, and the source bill of a batch with the user's
 * right to see it.
 */
public class AdjSalarySynHelper {

    /** Sync status of a detail that failed to sync. */
    static final String SYN_STATUS_FAILED = "2";

    private static final String ADJ_SAL_SYN = "hcdm_adjsalsyn";
    private static final String ADJ_SAL_SYN_DETAIL = "hcdm_adjsalsyndetail";
    private static final String ADJ_SAL_SYN_SET = "hcdm_adjsalarysynset";
    private static final String APP_ID = "0VO5EV13=I9W";
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";
    private static final String DETAIL_FIELDS =
        "id,adjsalsyn,adjfile,employee,bizitem,salarystditem,amount,synstatus,issend";

    private AdjSalarySynHelper() {
    }

    /**
     * The amount rounded half up to the currency's precision; null stays null.
     */
    public static BigDecimal formatByCurrency(int amountPrecision, BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        // For example, precision 2 turns 1.005 into 1.01 and 1.004 into 1.00.
        return amount.setScale(amountPrecision, RoundingMode.HALF_UP);
    }

    /**
     * Checks that the source bill of a sync batch exists and that the user may view it. On success the result holds
     * the whole bill: an approval bill (hcdm_adjapprbill) or a single candidate application
     * (hcdm_singlecandsetsalappl), by the batch's data source.
     *
     * @param adjSalSynId id of the sync batch
     */
    public static BaseResult<DynamicObject> hasBillPerm(Long adjSalSynId) {
        DynamicObject adjSalSyn = QueryServiceHelper.queryOne(ADJ_SAL_SYN, "id,datasource,bussinessid",
            new QFilter[] {new QFilter("id", "=", adjSalSynId)});
        String billEntity = adjSalSyn == null ? null : getSrcBillEntity(adjSalSyn.getString("datasource"));
        // A missing batch, a data source other than "2" or "3", and a bussinessid of 0 all give
        // the same message. The short circuit means adjSalSyn is non-null whenever it is read
        // here.
        if (billEntity == null || adjSalSyn.getLong("bussinessid") == 0L) {
            return new BaseResult<>(false, null,
                ResManager.loadKDString("来源单据不存在。", "AdjSalarySynHelper_0", SWC_HCDM_BUSINESS));
        }
        // The right is checked before the bill is loaded, so the bill is not read for a user
        // without it.
        if (!SWCPermissionServiceHelper.hasPerm(APP_ID, billEntity, PERM_VIEW)) {
            return new BaseResult<>(false, null,
                ResManager.loadKDString("无来源单据的查看权限，请联系管理员。", "AdjSalarySynHelper_1", SWC_HCDM_BUSINESS));
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(adjSalSyn.getLong("bussinessid"), billEntity);
        if (bill == null) {
            return new BaseResult<>(false, null,
                ResManager.loadKDString("来源单据不存在或已被删除。", "AdjSalarySynHelper_2", SWC_HCDM_BUSINESS));
        }
        // On success the message is empty.
        return new BaseResult<>(true, bill, "");
    }

    /**
     * The entity of the source bill of a data source: "3" approval bill, "2" single candidate application.
     */
    static String getSrcBillEntity(String dataSource) {
        if ("3".equals(dataSource)) {
            return "hcdm_adjapprbill";
        }
        if ("2".equals(dataSource)) {
            return "hcdm_singlecandsetsalappl";
        }
        return null;
    }

    /**
     * The sync details with the given ids.
     *
     * @param detailIds detail ids
     * @param selectFields fields to read; null for the usual ones (file, items, amount, statuses)
     */
    public static DynamicObject[] querySynDetailByDetailIds(Set<Long> detailIds, String selectFields) {
        String fields = selectFields == null ? DETAIL_FIELDS : selectFields;
        return new SWCDataServiceHelper(ADJ_SAL_SYN_DETAIL).query(fields,
            new QFilter[] {new QFilter("id", "in", detailIds)});
    }

    /**
     * Whether any of the details failed to sync.
     */
    public static boolean checkIsSynFailedData(Set<Long> detailIds) {
        QFilter filter = new QFilter("id", "in", detailIds);
        filter.and(new QFilter("synstatus", "=", SYN_STATUS_FAILED));
        // This is an existence query, so no detail rows are loaded.
        return QueryServiceHelper.exists(ADJ_SAL_SYN_DETAIL, new QFilter[] {filter});
    }

    /**
     * The person's employment records (hrpi_depemp) with the given ids, with their person.
     */
    public static DynamicObject[] queryHrpiDepEmp(List<Long> depempIds) {
        return BusinessDataServiceHelper.load("hrpi_depemp", "id,number,person",
            new QFilter[] {new QFilter("id", "in", depempIds)});
    }

    /**
     * The work roles (hbpm_workroleshrallright) with the given ids.
     */
    public static DynamicObject[] queryWorkRoles(List<Long> workRoleIds) {
        return BusinessDataServiceHelper.load("hbpm_workroleshrallright", "id,number,name",
            new QFilter[] {new QFilter("id", "in", workRoleIds)});
    }

    /**
     * The whole sync setting, with its recipient entries (adjsalsynsetperson, adjsalsynsetrole).
     */
    public static DynamicObject queryAdjSalSynSet(Long adjSalSynSetId) {
        return BusinessDataServiceHelper.loadSingle(adjSalSynSetId, ADJ_SAL_SYN_SET);
    }
}
