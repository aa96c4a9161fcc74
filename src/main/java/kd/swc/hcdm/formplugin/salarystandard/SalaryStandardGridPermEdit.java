/*
 * Gates the salary standard grid's import and export operations on permission. The same operation
 * is invoked on the nearest ancestor view that shows the salary standard entity, and the grid's
 * operation is cancelled with the joined error messages when that call fails.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCBaseUtils;

/**
 * 薪酬标准表
 * 操作按钮权限相关的处理
 */
public class SalaryStandardGridPermEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();  // 操作对象
        String operateKey = op.getOperateKey();  // 当前点击的操作

        switch (operateKey) {
            case "donothing_import":
                checkPerm(args, "donothing_import");
                break;
            case "export_curpagedata":
                checkPerm(args, "export_curpagedata");
                break;
            case "donothing_export":
                checkPerm(args, "donothing_export");
                break;
            default:
                break;
        }
    }

    /**
     * Walks up the parent chain to the first view for the salary standard entity; if none is
     * found, no check runs and the operation goes ahead.
     */
    private void checkPerm(BeforeDoOperationEventArgs args, String operate){
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        while(parentView != null && !isStdView(parentView)){
            parentView =  parentView.getParentView();
        }
        if(isStdView(parentView)){
            OperationResult result = parentView.invokeOperation(operate);
            if(result == null || !result.isSuccess()) {
               showErrorMsg(args, result);
            }
        }
    }

    /**
     * A null result only returns here, so the operation is cancelled only when the ancestor call
     * returns a failed result.
     */
    private void showErrorMsg(BeforeDoOperationEventArgs args, OperationResult result){
        if(result == null){
            return;
        }
        List<String> errorMsgList = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        this.getView().showErrorNotification(SWCBaseUtils.join(errorMsgList, ","));
        args.setCancel(true);
    }

    private boolean isStdView(IFormView parentView){
        if(parentView == null ){
            return false;
        }
        return "hcdm_salarystandard".equals(parentView.getEntityId());
    }
}
