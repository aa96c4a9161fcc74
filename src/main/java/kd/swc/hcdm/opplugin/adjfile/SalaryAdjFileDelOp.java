/*
 * Ignores the loaded entities and works only from the option. The option is a Base64 string that
 * is deserialized into a list of record ids and passed to
 * `SalaryAdjFileDelHelper.delSalaryAdjInfo`. A false return gives one error with no key. A true
 * return reports every id in the list as a success.
 */
package kd.swc.hcdm.opplugin.adjfile;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hcdm.business.salaryadjfile.SalaryAdjFileDelHelper;

/**
 * 删除定调薪记录（删除弹窗 hcdm_adjfileinfodel 的 donothing_del）：弹窗把勾选的定调薪记录 id 序列化后放在选项 idList 中，
 * 这些记录被逻辑删除；有记录没能删除时报错。
 */
public class SalaryAdjFileDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String idListStr = this.getOption().getVariableValue("idList", null);
        // When the option is missing, idList stays null and is passed on unchanged.
        List<Object> idList = idListStr == null ? null : SerializationUtils.deSerializeFromBase64(idListStr);
        if (!SalaryAdjFileDelHelper.delSalaryAdjInfo(idList)) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString("删除失败。",
                "SalaryAdjFileDelOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        // The success keys are the ids from the option, not the keys of the loaded entities.
        this.getOperationResult().getSuccessPkIds().addAll(idList);
    }
}
