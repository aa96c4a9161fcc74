/*
 * Intercepts the form's refreshonbrd operation and first previews, on a serialized copy of the
 * application, what refreshing from onboarding data would change. beforeDoOperation cancels any
 * call whose afterconfirm option is absent or "0". It then shows an error, a tip, or a modal
 * confirm form, depending on the refresh result. When that modal closes returning true,
 * closedCallBack assigns primary keys to detail rows that lack them. It then re-invokes
 * refreshonbrd with afterconfirm set to "1", so the interception lets it through, and
 * afterDoOperation reloads the form on success.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.CandSetSalApplyRefreshHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.CandSetSalApplyRefreshService;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.entity.RefreshResult;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 候选人定薪申请使用表单 ——刷新定薪信息edit操作
 *
 */
public class CandSetSalApplyRefreshEditPlugin extends HRDataBaseEdit {

    /**
     * Operation option variable marking that the user has already confirmed; "0", the default when
     * it is unset, means the confirmation step must still run.
     */
    private static final String PARA_AFTERCONFIRM = "afterconfirm";
    private static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        // The default "0" means any refreshonbrd call that does not carry the flag, such as a
        // toolbar click, is treated as unconfirmed.
        String afterConfirm = option.getVariableValue(PARA_AFTERCONFIRM, "0");
        if (StringUtils.equals(operateKey, "refreshonbrd") && StringUtils.equals(afterConfirm, "0")) {
            // Cancelling stops the real operation here; it only runs later, from closedCallBack,
            // after the user confirms.
            args.setCancel(true);
            showConfirmForRefresh();
        }
    }

    private void showConfirmForRefresh() {
        // 在单据副本上校验并刷新定薪信息
        DynamicObject apply = this.getView().getModel().getDataEntity(true);

        // Deep copy by serialization, so validation and refresh work on the copy and the live
        // model entity is not touched at this stage.
        DynamicObject applyCopy = (DynamicObject) SerializationUtils.clone(apply);
        RefreshResult result = CandSetSalApplyRefreshService.validateAndRefreshPersonByApply(applyCopy);

        // 单据刷新提示消息 ----- 错误提示展示在面板上
        String msg = CandSetSalApplyRefreshHelper.getMsgFromRefreshResult(result);

        // A null result counts as failure and shows msg as an error; a successful result with no
        // changes shows a tip and opens no dialog.
        if (!(result != null && result.isSuccess())) {
            this.getView().showErrorNotification(msg);
        } else {
            if (!result.isChange()) {
                this.getView().showTipNotification(msg);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The confirm form gets the message body in centerContent and the changed fields
                // in leftDownContent, where result.getChangedMsg() fills the %s placeholder.
                parameter.setFormId("hcdm_comfirmandexport");
                // 消息内容
                parameter.setCustomParam("centerContent", ResManager.loadKDString("更新后将会使用最新的入职信息刷新对应的定薪信息，确定更新？",
                    "CandSetSalApplyRefreshEditPlugin_0", "swc-hcdm-formplugin", new Object[0]));
                // 更新的字段
                parameter.setCustomParam("leftDownContent", String.format(Locale.ROOT, ResManager.loadKDString("更新字段为：%s。",
                    "CandSetSalApplyRefreshEditPlugin_1", "swc-hcdm-formplugin", new Object[0]), result.getChangedMsg()));
                // This callback id routes the modal's closing to closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Reloads the form after a successful refresh so it shows the updated data; a failed
        // result leaves the view as it is.
        if (StringUtils.equals(operateKey, "refreshonbrd") && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        String actionId = event.getActionId();
        if (CLOSECALLBACK_REFRESH.equals(actionId)) {
            Object returnData = event.getReturnData();
            // Only a true return continues; null, such as a modal closed without a value, or false
            // does nothing.
            if (null != returnData && (boolean)returnData) {
                // Keys are filled on the live entity before the operation is invoked, so the
                // operation receives rows that already carry ids.
                this.fillItemIds();
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(PARA_AFTERCONFIRM, "1");
                this.getView().invokeOperation("refreshonbrd", operateOption);
            }
        }

    }

    /**
     * 明细中存在无主键的行时，为单据补齐主键
     */
    private void fillItemIds() {
        DynamicObject apply = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection personDyns = apply.getDynamicObjectCollection("candsetsalperson");
        if (CollectionUtils.isEmpty(personDyns)) {
            return;
        }
        // Only the persetsalrec rows of the first person entry are checked.
        DynamicObjectCollection itemDyns =
            personDyns.get(0).getDynamicObjectCollection("persetsalrec");
        if (CollectionUtils.isEmpty(itemDyns)) {
            return;
        }
        boolean isNeedFillId = false;
        for (DynamicObject itemDyn : itemDyns) {
            long itemDynId = itemDyn.getLong("id");
            // A zero id marks a row that has no primary key yet; a single such row is enough to
            // trigger filling.
            if (itemDynId == 0) {
                isNeedFillId = true;
                break;
            }
        }
        if (!isNeedFillId) {
            return;
        }
        SequenceReader seqReader = new SequenceReader(new DBRoute(apply.getDataEntityType().getDBRouteKey()));
        // The sequence reader, bound to the entity's own database route, sets primary keys on the
        // whole application object using its entity type.
        seqReader.autoSetPrimaryKey(new DynamicObject[]{apply}, apply.getDataEntityType());
    }
}
