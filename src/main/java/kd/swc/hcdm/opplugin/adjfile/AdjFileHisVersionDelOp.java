/*
 * Marks every selected version with data status -2, records each key as a success, and saves them
 * all in one call. The entity name for the save is taken from the first version, so all selected
 * versions are saved as that entity type.
 */
package kd.swc.hcdm.opplugin.adjfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 删除历史版本（侧边栏版本列表的 donothing_delete）：勾选的历史版本被逻辑删除（数据状态 -2），
 * 侧边栏勾选“显示已删除”时仍可看到。
 */
public class AdjFileHisVersionDelOp extends AbstractOperationServicePlugIn {

    private static final String DATA_STATUS_DELETED = "-2";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] versions = e.getDataEntities();
        // This check also keeps `versions[0]` below from being read on an empty array.
        if (versions.length == 0) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString("请选择要执行的数据。",
                "AdjFileHisVersionDelOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        for (DynamicObject version : versions) {
            // There is no status check, so a version that is already deleted is written again with
            // the same value.
            version.set("datastatus", DATA_STATUS_DELETED);
            this.getOperationResult().getSuccessPkIds().add(version.getPkValue());
        }
        new SWCDataServiceHelper(versions[0].getDataEntityType().getName()).save(versions);
    }
}
