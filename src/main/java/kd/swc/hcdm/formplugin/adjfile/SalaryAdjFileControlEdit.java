/*
 * Guards save and post-audit operations on a salary adjustment file part form. beforeDoOperation
 * sends "save" and "formsave" to validation, "saveafteraudit" to an abandoned-status check and
 * then validation, and "modifyafteraudit" to the check alone. Validation builds an AdjFileInfo
 * from the form and runs a validator tree through ValidatorAdapter. It cancels the operation at
 * the first failed result after showing that result's messages. A new-file tree is used in ADDNEW
 * status and a common date tree otherwise.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.business.salaryadjfile.validator.helper.AdjValidatorHelper;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.adjfile.AdjFileInfo;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;

/**
 * 档位单据
 */
public class SalaryAdjFileControlEdit extends SalaryAdjFileCommonEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        setButtonVisible();
    }

    /**
     * 1、取消删除档案后，打开的表单
     * 2、非最新档案信息，不能保存和提交
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Operation keys other than these four pass through without any check.
        switch (operateKey){
            case "save":
            case "formsave":
                validateAdjfile(args);
                break;
            case "saveafteraudit":
                // An abandoned file cancels before validation runs, so no validation messages
                // appear in that case.
                if (isFileStatusAbandoned()) {
                    args.setCancel(true);
                    break;
                }
                validateAdjfile(args);
                break;
            case "modifyafteraudit":
                if(isFileStatusAbandoned()){
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验档案
     */
    private void validateAdjfile(BeforeDoOperationEventArgs args) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // A form shown in ADDNEW status is checked with the new-file validator tree, built from
        // the entered org, country and scheme. Any other status is checked by date against the
        // file id passed in.
        if (OperationStatus.ADDNEW.equals(status)) {
            validateNewAdjFile(args);
        } else {
            validate(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    private void validate(BeforeDoOperationEventArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String fileIdStr = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
        long fileId = Long.parseLong(fileIdStr);

        IDataModel model = this.getModel();
        Date bsed = (Date) model.getValue("bsed");
        Date bsled = (Date) model.getValue("bsled");
        // 校验当前日期与档案开始时间
        AdjFileInfo data = new AdjFileInfo();
        data.setId(fileId);
        data.setBsed(bsed);
        data.setBsled(bsled);
        data.setBoId(model.getDataEntity().getLong("boid"));
        data.setDepempId(model.getDataEntity().getLong("depemp.id"));
        // The file part is looked up from this form's entity id and passed to the common date
        // validators together with the dates, boid and depemp id.
        SalaryAdjFilePartEnum adjFilePart = SalaryAdjFilePartEnum.getEnumByEntityId(getView().getEntityId());
        data.setAdjFilePart(adjFilePart);
        ValidateContext<AdjFileInfo> validateContext = new ValidateContext<>(data);
        ValidatorTree validatorTree = AdjValidatorHelper.getAdjFileCommonDateValidatorTree(validateContext);
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext, validatorTree);
        adpter.validate();
        List<ValidateResult> results = validateContext.getResults();
        // Only the first failed result is reported: its messages are shown, the operation is
        // cancelled and the loop stops, so later failures surface on the next attempt.
        for (ValidateResult result : results) {
            if(!result.isSuccess()){
                List<String> errorList = result.getErrorList();
                // 如果父页面的 调整选择器 状态不对的，就把 调整选择器 返回原始状态
                if(errorList.isEmpty()){
                    IFormView parentView = this.getView().getParentView();
                    // A failed result with no messages resets the parent: "donothing_refresh" is
                    // invoked on the parent view and sendFormAction pushes that action out.
                    parentView.invokeOperation("donothing_refresh");
                    this.getView().sendFormAction(parentView);
                }
                showErrorMsg(result);
                args.setCancel(true);
                break;
            }
        }
    }

    /**
     * 根据错误等级进行错误展示
     *
     */
    private void showErrorMsg(ValidateResult result){
        // Fatal errors show as error notifications, Error and Warning both as tip notifications,
        // and Info as a message box; any other level shows nothing.
        ErrorLevel level = result.getLevel();
        List<String> errorList = result.getErrorList();
        if(ErrorLevel.FatalError.equals(level)){
            errorList.forEach(str -> getView().showErrorNotification(str));
        }else if(ErrorLevel.Error.equals(level)){
            errorList.forEach(str -> getView().showTipNotification(str));
        }else if(ErrorLevel.Info.equals(level)) {
            errorList.forEach(str -> getView().showMessage(str));
        }else if(ErrorLevel.Warning.equals(level)){
            errorList.forEach(str -> getView().showTipNotification(str));
        }
    }

    private void validateNewAdjFile(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        long depempId = dataEntity.getLong("depemp.id");
        long orgId = dataEntity.getLong("org.id");
        long countryId = dataEntity.getLong("country.id");
        long stdscmId = dataEntity.getLong("stdscm.id");
        Date bsed = dataEntity.getDate("bsed");
        Date bsled = dataEntity.getDate("bsled");

        AdjFileInfo data = new AdjFileInfo(depempId, orgId, countryId, 0L, stdscmId, bsed,bsled);
        data.setDepempId(depempId);
        ValidateContext<AdjFileInfo> validateContext = new ValidateContext<>(data);
        ValidatorTree validatorTree = AdjValidatorHelper.getSaveNewAdjFileValidatorTree(validateContext);
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext, validatorTree);
        adpter.validate();
        List<ValidateResult> results = validateContext.getResults();
        // Same first-failure rule as validate, but without the parent refresh.
        for (ValidateResult result : results) {
            if(!result.isSuccess()){
                showErrorMsg(result);
                args.setCancel(true);
                break;
            }
        }
    }

    /**
     * 档案是否作废
     * @return
     */
    private boolean isFileStatusAbandoned() {

        String fileId = getFileId();

        // 防止未来历史数据打开的时候，fileId为空，报错
        if (null==fileId) {
            return true;
        }
        // Only the status "E" counts as abandoned here; any other value, including an empty one,
        // returns false and lets the operation go on.
        String adjFileStatus = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // 已删除的档案查不到状态，需按空值处理
        if("E".equals(adjFileStatus)){
            IFormView parentView = this.getView().getParentView();
            // The parent is refreshed only when this view has one, before true is returned.
            if(null != parentView){
                parentView.invokeOperation("donothing_refresh");
                this.getView().sendFormAction(parentView);
            }
            return true;
        }
        return false;
    }
}
