/*
 * Only details with status 0 or 2 are processed. Each one ends as 2 with a reason when it has no
 * business item, or as 1 otherwise, and every processed detail is saved in one call. The batches
 * referenced by processed details are collected without duplicates. After the details are saved,
 * each batch is reloaded, its sync count is increased by one, and it is stamped with one shared
 * time.
 */
package kd.swc.hcdm.opplugin.adjsalsyn;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 同步（同步明细列表的 donothing_syndata）：所选明细中待同步与同步失败的被同步：没有业务项目的明细同步失败并记下原因，
 * 其余同步成功；涉及的同步批次同步次数加一。
 */
public class AdjSalSynDataOp extends AbstractOperationServicePlugIn {

    private static final String SYN_STATUS_WAIT = "0";

    private static final String SYN_STATUS_SUCCESS = "1";

    private static final String SYN_STATUS_FAILED = "2";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> details = new ArrayList<>(e.getDataEntities().length);
        // Batches are keyed by their own key. For example, three details from one batch increase
        // that batch's count once, not three times.
        Map<Object, DynamicObject> batchMap = new LinkedHashMap<>(4);
        for (DynamicObject detail : e.getDataEntities()) {
            String synStatus = detail.getString("synstatus");
            // Details with status 1 or 3 are skipped without an error.
            if (!SYN_STATUS_WAIT.equals(synStatus) && !SYN_STATUS_FAILED.equals(synStatus)) {
                continue;
            }
            if (detail.getDynamicObject("bizitem") == null) {
                // A failed detail is still saved, but its key is not added to the success list.
                detail.set("synstatus", SYN_STATUS_FAILED);
                detail.set("remark", ResManager.loadKDString("未设置业务项目。", "AdjSalSynDataOp_1", "swc-hcdm-opplugin"));
            } else {
                detail.set("synstatus", SYN_STATUS_SUCCESS);
                detail.set("issend", "1");
                // Clearing the remark removes any reason left by an earlier failed attempt.
                detail.set("remark", null);
                this.getOperationResult().getSuccessPkIds().add(detail.getPkValue());
            }
            details.add(detail);
            // Batches are taken from failed details too, so a run in which every detail fails
            // still increases the batch count.
            DynamicObject batch = detail.getDynamicObject("adjsalsyn");
            if (batch != null) {
                batchMap.put(batch.getPkValue(), batch);
            }
        }
        this.getOperationResult().setBillCount(e.getDataEntities().length);
        // Reached only when no selected detail had status 0 or 2, including an empty selection.
        if (details.isEmpty()) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString(
                "请选择待同步或同步失败的数据。", "AdjSalSynDataOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        new SWCDataServiceHelper("hcdm_adjsalsyndetail").save(details.toArray(new DynamicObject[0]));
        SWCDataServiceHelper batchHelper = new SWCDataServiceHelper("hcdm_adjsalsyn");
        // One timestamp is shared by every batch touched in this run.
        Date now = new Date();
        for (Object batchId : batchMap.keySet()) {
            // The batch is reloaded by key rather than using the object referenced by the detail.
            // For example, a stored count of 2 becomes 3.
            DynamicObject batch = batchHelper.loadSingle(batchId);
            batch.set("syntimes", batch.getInt("syntimes") + 1);
            batch.set("lastsyntime", now);
            batchHelper.saveOne(batch);
        }
    }
}
