/*
 * Checks every record in the batch rather than stopping at the first failure, so each blank record
 * gets its own indexed error. A record fails only when its value is null or whitespace and its
 * value-domain reference is also empty. One failing record marks the result as failed and cancels
 * the whole operation, so none of the batch is saved.
 */
package kd.swc.hcdm.opplugin.adjapprbill.analysis;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 业务数据保存（hcdm_bizdata 的 save）：业务数据既无值（value）又未选值域（bizitement）时不保存，报“值不能为空”，
 * 并在选项 isValueNull 中告知表单，表单据此在业务项目的数据类型所用的值字段上提示。
 */
public class BizDataSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bizDatas = e.getDataEntities();
        for (int index = 0; index < bizDatas.length; index++) {
            DynamicObject bizData = bizDatas[index];
            String value = bizData.getString("value");
            // A value of "  " counts as blank, because it is trimmed before the empty check.
            if ((value == null || value.trim().isEmpty()) && bizData.getDynamicObject("bizitement") == null) {
                this.getOption().setVariableValue("isValueNull", "true");
                this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString("值不能为空",
                    "BizDataSaveOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, bizData.getPkValue(), index));
                this.getOperationResult().setSuccess(false);
                // Cancelling here stops the operation for every record in the batch, including the
                // valid ones.
                e.setCancelOperation(true);
            }
        }
    }
}
