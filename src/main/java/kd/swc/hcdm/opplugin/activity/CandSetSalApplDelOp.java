/*
 * Works over the selected activity records: each activity's linked application is looked up by its
 * stored id and kept only when its bill status is the saved value. Kept activities have their link
 * fields cleared and their keys added to the success list. The collected application ids are
 * deleted in one call. The changed activities are then saved in one call, so the delete runs
 * before the activities stop pointing at those applications.
 */
package kd.swc.hcdm.opplugin.activity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 删除申请单（定薪活动列表的 deleteappl）：所选活动的暂存候选人定薪申请单被删除，活动不再关联申请单；
 * 没有申请单或申请单已提交的活动不变，各报一条错误。
 */
public class CandSetSalApplDelOp extends AbstractOperationServicePlugIn {

    private static final String APPL_ENTITY = "hcdm_singlecandsetsalappl";

    private static final String BILL_STATUS_SAVED = "A";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper applHelper = new SWCDataServiceHelper(APPL_ENTITY);
        List<DynamicObject> activities = new ArrayList<>(e.getDataEntities().length);
        List<Object> applIds = new ArrayList<>(e.getDataEntities().length);
        for (int index = 0; index < e.getDataEntities().length; index++) {
            DynamicObject activity = e.getDataEntities()[index];
            long applId = activity.getLong("candsetsalapplid");
            // An id of 0 means no application is linked, so no query is made. The query reads only
            // id and billstatus, which is all the status check needs.
            DynamicObject appl = applId == 0L ? null : applHelper.queryOne("id,billstatus", applId);
            if (appl == null || !BILL_STATUS_SAVED.equals(appl.getString("billstatus"))) {
                // The error carries the activity key and its position in the selection, so the
                // message maps back to the selected row. The activity itself is left unchanged.
                this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", String.format(ResManager.loadKDString(
                    "定薪活动%s没有可删除的暂存候选人定薪申请单。", "CandSetSalApplDelOp_1", "swc-hcdm-opplugin"),
                    activity.getString("number")), ErrorLevel.Error, activity.getPkValue(), index));
                continue;
            }
            applIds.add(applId);
            // Both the id and the number are cleared, so the activity shows no leftover
            // application number.
            activity.set("candsetsalapplid", 0L);
            activity.set("candsetsalapplnum", null);
            activities.add(activity);
            this.getOperationResult().getSuccessPkIds().add(activity.getPkValue());
        }
        // The bill count is the whole selection, including the rows that were rejected.
        this.getOperationResult().setBillCount(e.getDataEntities().length);
        // Only an empty selection reaches this branch with no errors, because the loop above then
        // runs zero times.
        if (e.getDataEntities().length == 0) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString(
                "所选活动没有可删除的暂存候选人定薪申请单。", "CandSetSalApplDelOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        // When every activity was rejected, nothing is deleted or saved; the per-row errors
        // already explain why.
        if (activities.isEmpty()) {
            return;
        }
        // The ids and the activities are collected from the same accepted rows, so every deleted
        // application matches an activity saved below.
        applHelper.delete(applIds.toArray());
        new SWCDataServiceHelper("hcdm_candsetsalact").save(activities.toArray(new DynamicObject[0]));
    }
}
