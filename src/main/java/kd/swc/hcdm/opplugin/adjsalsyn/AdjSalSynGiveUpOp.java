/*
 * Only details with status 2 are changed, to 3, and they are saved in one call. The bill count is
 * the whole selection. Details with any other status are left out without a per-row error. A
 * single error is raised only when none qualify.
 */
package kd.swc.hcdm.opplugin.adjsalsyn;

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
 * 放弃同步（同步明细列表的 donothing_giveupsyn）：所选明细中同步失败的被放弃（同步状态 3），不再同步；
 * 其他状态的明细不变。
 */
public class AdjSalSynGiveUpOp extends AbstractOperationServicePlugIn {

    private static final String SYN_STATUS_FAILED = "2";

    private static final String SYN_STATUS_GIVEUP = "3";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> details = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject detail : e.getDataEntities()) {
            // Details with status 0, 1 or 3 are not changed and not reported.
            if (SYN_STATUS_FAILED.equals(detail.getString("synstatus"))) {
                detail.set("synstatus", SYN_STATUS_GIVEUP);
                details.add(detail);
            }
        }
        this.getOperationResult().setBillCount(e.getDataEntities().length);
        // This also covers an empty selection.
        if (details.isEmpty()) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString(
                "请选择“同步失败”的数据进行放弃同步操作。", "AdjSalSynGiveUpOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        new SWCDataServiceHelper("hcdm_adjsalsyndetail").save(details.toArray(new DynamicObject[0]));
        // Keys are added only after the save returns, so a save that throws records no success.
        for (DynamicObject detail : details) {
            this.getOperationResult().getSuccessPkIds().add(detail.getPkValue());
        }
    }
}
