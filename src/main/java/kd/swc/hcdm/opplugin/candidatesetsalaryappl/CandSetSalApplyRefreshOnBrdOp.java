/*
 * Hands each application to `CandSetSalApplyRefreshService.validateAndRefreshPersonByApply`, which
 * returns a `RefreshResult`. A failed result becomes an indexed error, with its text built by
 * `CandSetSalApplyRefreshHelper`. A successful result is a success whether or not anything
 * changed. Only applications whose result reports a change are saved, in one call.
 */
package kd.swc.hcdm.opplugin.candidatesetsalaryappl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.CandSetSalApplyRefreshHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.CandSetSalApplyRefreshService;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.entity.RefreshResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 更新入职信息（候选人定薪申请单列表与表单的 refreshonbrd）：每张申请单的人员信息按候选人最新的入职信息刷新并保存；
 * 不能刷新的申请单（没有候选人或入职信息）报错。
 */
public class CandSetSalApplyRefreshOnBrdOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] applies = e.getDataEntities();
        List<DynamicObject> changedApplies = new ArrayList<>(applies.length);
        for (int index = 0; index < applies.length; index++) {
            DynamicObject apply = applies[index];
            RefreshResult result = CandSetSalApplyRefreshService.validateAndRefreshPersonByApply(apply);
            if (!result.isSuccess()) {
                this.getOperationResult().getAllErrorInfo().add(new OperateInfo("",
                    CandSetSalApplyRefreshHelper.getMsgFromRefreshResult(result), ErrorLevel.Error, apply.getPkValue(), index));
                continue;
            }
            // An application that refreshed with no change counts as a success but is not saved
            // again.
            if (result.isChange()) {
                changedApplies.add(apply);
            }
            this.getOperationResult().getSuccessPkIds().add(apply.getPkValue());
        }
        this.getOperationResult().setBillCount(applies.length);
        // When no application changed, nothing is saved, even though the success keys are already
        // recorded.
        if (changedApplies.isEmpty()) {
            return;
        }
        // The entity name for the save is taken from the first selected application.
        new SWCDataServiceHelper(applies[0].getDataEntityType().getName()).save(changedApplies.toArray(new DynamicObject[0]));
    }
}
