/*
 * Runs inside the operation's transaction. Each selected activity whose linked activity base is in
 * progress is switched to ended and collected. Every other activity adds an error at its own
 * index. Success ids, the bill count and the errors go to the operation result. The collected
 * bases are saved in one batch through the hcdm_activitybase data service, and nothing is saved
 * when none qualified.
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
 * 结束定薪协作（定薪活动列表的 stopcandsetsalact）：所选活动进行中（活动状态 0）的活动基础资料结束（状态 1），
 * 之后不能再为其创建申请单；已结束的活动不变，各报一条错误。
 */
public class CandSetSalActStopOp extends AbstractOperationServicePlugIn {

    private static final String ACT_STATUS_DOING = "0";

    private static final String ACT_STATUS_END = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> activityBases = new ArrayList<>(e.getDataEntities().length);
        for (int index = 0; index < e.getDataEntities().length; index++) {
            DynamicObject activity = e.getDataEntities()[index];
            DynamicObject activityBase = activity.getDynamicObject("activitybase");
            // A missing activity base counts as not in progress, so that activity gets the error
            // instead of failing on null.
            if (activityBase == null || !ACT_STATUS_DOING.equals(activityBase.getString("activitystatus"))) {
                this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", String.format(ResManager.loadKDString(
                    "定薪活动%s不在进行中。", "CandSetSalActStopOp_1", "swc-hcdm-opplugin"), activity.getString("number")),
                    ErrorLevel.Error, activity.getPkValue(), index));
                continue;
            }
            activityBase.set("activitystatus", ACT_STATUS_END);
            activityBases.add(activityBase);
            this.getOperationResult().getSuccessPkIds().add(activity.getPkValue());
        }
        // The bill count covers every selected activity, including those that failed.
        this.getOperationResult().setBillCount(e.getDataEntities().length);
        // Checked after the loop, which does nothing on an empty selection.
        if (e.getDataEntities().length == 0) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString(
                "请选择进行中的定薪活动。", "CandSetSalActStopOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        // Skips the save when every activity failed.
        if (activityBases.isEmpty()) {
            return;
        }
        new SWCDataServiceHelper("hcdm_activitybase").save(activityBases.toArray(new DynamicObject[0]));
    }
}
