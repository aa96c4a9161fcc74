/*
 * Accepts an application when its status is null, empty or the saved value, and rejects any other
 * status with an indexed error. Accepted applications are set to status C, recorded as successes,
 * and saved together in one call. No approval flow is started here; the status is written
 * directly.
 */
package kd.swc.hcdm.opplugin.candidatesetsalaryappl;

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
 * 提交并生效（候选人定薪申请单列表与表单的 submiteffect）：暂存的申请单不走审批，直接提交生效（单据状态 C）；
 * 已提交或已生效的申请单不变，各报一条错误。
 */
public class CandSetSalApplSubmitEffectOp extends AbstractOperationServicePlugIn {

    private static final String BILL_STATUS_SAVED = "A";

    private static final String BILL_STATUS_AUDITED = "C";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] applies = e.getDataEntities();
        List<DynamicObject> effectApplies = new ArrayList<>(applies.length);
        for (int index = 0; index < applies.length; index++) {
            DynamicObject apply = applies[index];
            String billStatus = apply.getString("billstatus");
            // For example, null or "" passes and is submitted like "A", while "B" or "C" is
            // rejected.
            if (billStatus != null && !billStatus.isEmpty() && !BILL_STATUS_SAVED.equals(billStatus)) {
                this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", String.format(ResManager.loadKDString(
                    "申请单%s不是暂存的候选人定薪申请单。", "CandSetSalApplSubmitEffectOp_1", "swc-hcdm-opplugin"),
                    apply.getString("billno")), ErrorLevel.Error, apply.getPkValue(), index));
                continue;
            }
            apply.set("billstatus", BILL_STATUS_AUDITED);
            effectApplies.add(apply);
            this.getOperationResult().getSuccessPkIds().add(apply.getPkValue());
        }
        this.getOperationResult().setBillCount(applies.length);
        // Only an empty selection reaches here, since the loop then ran zero times.
        if (applies.length == 0) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString(
                "请选择暂存的候选人定薪申请单。", "CandSetSalApplSubmitEffectOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        // When every application was rejected, nothing is saved; the per-row errors stand.
        if (effectApplies.isEmpty()) {
            return;
        }
        // The entity name comes from the first selected application, even if that one was
        // rejected.
        new SWCDataServiceHelper(applies[0].getDataEntityType().getName()).save(effectApplies.toArray(new DynamicObject[0]));
    }
}
