/*
 * Shared base for salary adjustment file edit forms. The file id arrives as the custom show
 * parameter "key_custom_param_fileid". getFileId reads it and setFileField copies it into the
 * "salaryadjfile" field. synWithAdjFile looks up the file's status by that id and cancels the
 * operation when no status comes back; otherwise it copies the status into this form's "status"
 * field. The ADVBAR_ constants name toolbar items for subclasses to control.
 */
package kd.swc.hcdm.formplugin.adjfile;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryAdjFileCommonEdit extends AbstractFormPlugin {

    // 控制菜单相关参数

    protected static final String ADVBAR_MODIFY = "advbar_modify";
    protected static final String ADVBAR_SAVE = "advbar_save";
    protected static final String ADVBAR_CANCEL = "advbar_cancel";
    protected static final String ADVBAR_MODIFY_AFTER_AUDIT = "advbar_modifyafteraudit";
    protected static final String ADVBAR_VIEWHIS = "advbar_viewhis";
    protected static final String ADVBAR_SAVE_AFTER_AUDIT = "advbar_saveafteraudit";
    protected static final String ADVBAR_CANCEL_AFTER_AUDIT = "advbar_cancelafteraudit";

    /**
     * 档案删除与档案和档案信息项之间的单据状态联动
     * @param args
     */
    protected void synWithAdjFile(BeforeDoOperationEventArgs args){

        // An empty status is read as the file having been deleted, so the operation stops instead
        // of going on against a missing file.
        String fileStatus = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(getFileId());
        // 如果档案被删除，那么取消当前操作
        if(SWCStringUtils.isEmpty(fileStatus)){
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("该档案已经被删除。",
                    "SalaryAdjFileCommonEdit_0", "swc-hcdm-formplugin", new Object[0]));
        }else{
            synSetStatusByFile(fileStatus);
        }
    }

    /**
     * 设置档案字段
     */
    protected void setFileField(){

        String fileId = getFileId();
        getModel().setValue("salaryadjfile", fileId);
    }

    /**
     * <p>
     *     薪酬调整档案的档案id
     * </p>
     * @return
     */
    protected String getFileId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // This is null when the form was opened without the parameter, which the abandoned-status
        // check in the subclass tests for.
        return (String) formShowParameter.getCustomParam("key_custom_param_fileid");
    }

    /**
     * 设置状态
     * @param fileStatus
     */
    protected void synSetStatusByFile(String fileStatus) {
        IDataModel model = getModel();
        // The status is written between beginInit and endInit so that it is set as initialization
        // rather than as an ordinary field edit.
        model.beginInit();
        model.setValue("status", fileStatus);
        model.endInit();
    }

    /**
     * 设置按钮可见
     */
    protected void setButtonVisible() {
    }
}
