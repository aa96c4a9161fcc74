/*
 * Collects the selected files whose status is not already E, sets them to E, records their keys as
 * successes, and saves them in one call. An error is raised only when no file could be changed;
 * files that were already abandoned are skipped silently.
 */
package kd.swc.hcdm.opplugin.adjfile;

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
 * 档案废弃（列表的 abandon）：所选档案废弃（状态 E），档案页面之后不能再新增或修正其定调薪数据；已废弃的档案不变。
 */
public class AdjFileAbandonOp extends AbstractOperationServicePlugIn {

    private static final String STATUS_ABANDONED = "E";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> files = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject file : e.getDataEntities()) {
            // An already abandoned file adds no per-row error and is not listed as a success.
            if (STATUS_ABANDONED.equals(file.getString("status"))) {
                continue;
            }
            file.set("status", STATUS_ABANDONED);
            files.add(file);
            this.getOperationResult().getSuccessPkIds().add(file.getPkValue());
        }
        // The bill count is the whole selection, including the skipped files.
        this.getOperationResult().setBillCount(e.getDataEntities().length);
        // This also covers an empty selection, which reports the same message.
        if (files.isEmpty()) {
            this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", ResManager.loadKDString("请选择未废弃的档案。",
                "AdjFileAbandonOp_0", "swc-hcdm-opplugin"), ErrorLevel.Error, null, 0));
            return;
        }
        new SWCDataServiceHelper("hcdm_adjfileinfo").save(files.toArray(new DynamicObject[0]));
    }
}
