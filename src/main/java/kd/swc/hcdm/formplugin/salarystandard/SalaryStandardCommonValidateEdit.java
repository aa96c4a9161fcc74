/*
 * Blocks the confirmchange operation when validation of the salary standard fails. The model's
 * data entity is converted to SalaryStandardEntryData, and a validator tree for common operations
 * is built for it. A ValidatorAdapter runs that tree and leaves its results in the shared
 * ValidateContext. Every failed result cancels the operation and adds its errors; when any
 * messages were gathered, an operation-result form titled with the record's number is shown. Other
 * operation keys pass through unchanged.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;

public class SalaryStandardCommonValidateEdit extends AbstractBasePlugIn {

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // 确认变更
            case "confirmchange": {
                List<ValidateResult> validateResults = this.validateSalaryStandComplete();
                this.showValidateResult(args, validateResults);
                break;
            }
            default: {
                // Do nothing.
            }
        }
    }

    private void showValidateResult(BeforeDoOperationEventArgs args, List<ValidateResult> validateResults) {
        List<String> allWorningMsg = new ArrayList<>(10);
        for (ValidateResult validateResult : validateResults) {
            // A failed result with an empty error list still cancels the operation, but then no
            // form is shown, because nothing was gathered.
            if (!validateResult.isSuccess()) {
                args.setCancel(true);
                allWorningMsg.addAll(validateResult.getErrorList());
            }
        }
        if (!allWorningMsg.isEmpty()) {
            String tempMessage = ResManager.loadKDString("“{0}”确认变更失败", "SalaryStandardCommonValidateEdit_0",
                    "swc-hcdm-formplugin", new Object[0]);
            // MessageFormat puts the value of the number field into {0}; for example, number S001
            // gives the localized text with S001 inside the quotes.
            String message = MessageFormat.format(tempMessage, this.getModel().getValue("number"));
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter("", message,
                    allWorningMsg);
            this.getView().showForm(parameters);
        }
    }

    /**
     * 薪酬标准表-确认变更校验
     */
    private List<ValidateResult> validateSalaryStandComplete() {
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(getModel().getDataEntity(true));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree validators = StdValidatorHelper.getValidatorTreeForCommonOp(validateContext, entryData);
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext, validators);
        // validate must run before getResults, because the results are collected in the context
        // and the adapter's call returns nothing that is used here.
        adpter.validate();
        return validateContext.getResults();
    }

}
