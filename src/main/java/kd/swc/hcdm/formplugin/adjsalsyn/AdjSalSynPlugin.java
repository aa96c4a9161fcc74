/*
 * Drives the salary adjustment sync bill form. Two labels act as links: "syntimeslab" opens a
 * modal, view-only batch page for this bill's id, and "srcbilllabelap" opens the referenced source
 * bill once a permission check on it succeeds. After data binding, the stored "syntimes" count is
 * copied into the display field "syntimesshow". The operation "donothing_refreshsynpage" reloads
 * this view; AdjSalSynPreviewPlugin invokes it on this page when this page is embedded in the
 * preview.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salaryadjsync.AdjSalarySynHelper;
import kd.swc.hcdm.formplugin.adjapprbill.AdjApprovalFormUtils;
import kd.swc.hsbp.common.model.BaseResult;

import org.apache.commons.lang.StringUtils;

/**
 * the adjust salary synchronization bill plugin
 *
 */
public class AdjSalSynPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        // Only controls registered here reach click, so a new clickable label needs its key both
        // here and in click.
        this.addClickListeners(new String[]{"syntimeslab", "srcbilllabelap"});
    }

    @Override
    public void click(EventObject evt) {
        // Labels are told apart by control key; any key other than the two handled here does
        // nothing.
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "syntimeslab")) {
            openAdjSalSynTimesPage();
        } else if(StringUtils.equals(key, "srcbilllabelap")) {
            openSrcBillPage();
        }
    }

    /**
     * 打开引用的调薪申请单界面
     */
    private void openSrcBillPage(){
        // hasBillPerm takes this bill's id and returns a success flag, a message and the source
        // bill together; on failure only the message is shown and no form opens.
        BaseResult<DynamicObject> hasPerm=AdjSalarySynHelper.hasBillPerm(getModel().getDataEntity().getLong("id"));
        if(!hasPerm.isSuccess()){
            this.getView().showTipNotification(hasPerm.getMsg());
            return;
        }
        DynamicObject adjAppBill =hasPerm.getData();
        // The show parameter for the approval form is built from the bill that the permission
        // check returned, so no second lookup is needed.
        FormShowParameter billShowParameter= AdjApprovalFormUtils.createApprovalFormX(getView(), adjAppBill);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 联查同步批次
     */
    private void openAdjSalSynTimesPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("hcdm_adjsalsyntimes");
        // 设置有权限
        formShowParameter.setHasRight(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long primaryKeyValue = this.getModel().getDataEntity().getLong("id");
        // The batch page receives this bill's id under the key "pkid", so it must read that same
        // key.
        formShowParameter.setCustomParam("pkid", primaryKeyValue);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // This runs after super so that the data entity is bound before "syntimes" is read.
        setSynTimes();
    }


    /**
     * 设置同步次数
     */
    private void setSynTimes() {
        Long synTimes = this.getModel().getDataEntity().getLong("syntimes");
        this.getModel().setValue("syntimesshow", synTimes);
    }

    /**
     * 刷新同步界面
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only "donothing_refreshsynpage" is handled: it runs "refresh" on this view so the bill
        // reloads its stored data, including the sync count. Every other key returns without
        // touching args.
        switch (operateKey) {
            case "donothing_refreshsynpage":
                getView().invokeOperation("refresh");
                break;
            default:
                return;
        }
    }
}
