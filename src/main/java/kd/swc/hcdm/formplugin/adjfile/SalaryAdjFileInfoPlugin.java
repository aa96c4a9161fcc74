/*
 * Drives the toolbar of an embedded list of salary adjustment records that belong to one
 * adjustment file, whose id the parent view passes as the custom parameter
 * key_custom_param_fileid. Toolbar clicks reach itemClick, which checks the user's right and stops
 * if the file's status is "E". It then opens the modal hcdm_revision form for adding or revising,
 * starts a delete through either a confirm dialog or a separate delete form, or opens the revision
 * record list. Before a modal form or the delete confirm is shown, addMutex takes a "modify" lock
 * on the file's business object and stores this page's id in the page cache. releaseMutex frees
 * the lock only for that page, after the delete confirm is answered and when the page is released.
 * Most refusals and results are written to the operation log.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.salaryadjfile.SalaryAdjFileDelHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.util.MutexServiceHelper;
import kd.swc.hsbp.common.model.MutexLockInfo;
import kd.swc.hsbp.common.util.BaseResult;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 定调薪档案插件
 */
public class SalaryAdjFileInfoPlugin extends AbstractFormPlugin
{

    private static final Log logger=LogFactory.getLog(SalaryAdjFileInfoPlugin.class);
    /** 修订记录列表的档案id列表参数名称 */
    public static final String ADJFILEIDLIST_KEY="adjFileIdList";

    /**
     * Serves both as the toolbar item key matched in itemClick and as the opKey that
     * checkSelectRows uses to choose which log entry to write.
     */
    public static final String DELETE="delete";
    /** 查看修订记录 */
    public static final String REVISIONRECORD="revisionrecordview";

    /** 定调薪档案删除界面 */
    public static final String HCDM_ADJFILEINFODEL="hcdm_adjfileinfodel";
    /**
     * 删除确认的回调标识
     */
    public static final String DELETE_SALARY_ADJ = "deleteSalaryAdj";
    /**
     * 查看修订记录按钮
     */
    public static final String REVISIONRECORDVIEW = "revisionrecordview";

    /**
     * 新增
     */
    private static final  String PERMISSION_ADDNEW="47156aff000000ac";

    /**
     * 修正
     */
    private static final  String PERMISSION_REVISE="3V778K/YZX/I";

    /**
     * 删除
     */
    private static final  String PERMISSION_DELETE="4715e1f1000000ac";

    /**
     * 查看修订记录
     */
    private static final  String PERMISSION_REVISIONRECORD="3V77=9Q718L7";

    /**
     * 界面互斥请求key
     */
    private static final String MUTEX_PAGE = "mutex_page";
    /**
     * Registers this plugin on the toolbar advcontoolbarap; without this registration itemClick is
     * never called for that toolbar's buttons.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        Toolbar toolbar=this.getView().getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * Hides buttons before data binding, but only when the platform setting that hides buttons
     * without permission is on. Otherwise every button stays visible, and the same checks run
     * again in itemClick when a button is clicked.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(PermCommonUtil.isEnableNoPermBtnHide()){
            // Adding, revising and deleting are checked against the entity
            // hcdm_salaryadjrecordquery, while viewing revision records is checked against
            // hcdm_adjfileinfo; the control keys match the item keys handled in itemClick.
            if(!isHasPerm("hcdm_salaryadjrecordquery",PERMISSION_ADDNEW)){
                this.getView().setVisible(Boolean.FALSE,"addnew");
            }
            if(!isHasPerm("hcdm_salaryadjrecordquery",PERMISSION_REVISE)){
                this.getView().setVisible(Boolean.FALSE,"revise");
            }
            if(!isHasPerm("hcdm_salaryadjrecordquery",PERMISSION_DELETE)){
                this.getView().setVisible(Boolean.FALSE,DELETE);
            }
            if(!isHasPerm("hcdm_adjfileinfo",PERMISSION_REVISIONRECORD)){
                this.getView().setVisible(Boolean.FALSE,REVISIONRECORD);
            }
        }
    }

    /**
     * A view opened with the custom parameter isDelete set to true hides the panel flexpanelap.
     * showForm sets that parameter for the delete form it opens.
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        Map<String,Object> customParams=this.getView().getFormShowParameter().getCustomParams();
        Object isDelete=customParams.get("isDelete");
        // The cast assumes that isDelete, when present, is a Boolean; a value of another type
        // would fail here.
        if(isDelete!=null&&(boolean)isDelete)
        {
            this.getView().setVisible(Boolean.FALSE,"flexpanelap");
        }

    }

    /**
     * Each branch repeats the right check, so a hidden button is not the only guard. A refusal
     * shows an error and, for the first three actions, writes a log entry. The file-status check
     * comes after the right check, so a user without the right is told so even if the file has
     * status "E".
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String opName = "";
        String itemKey = evt.getItemKey();
        MultiLangEnumBridge opNameBridge = null;
        switch (itemKey) {
            // For addnew the order is: right, file status, then openRevisionPage, which takes the
            // lock and opens the modal form.
            case "addnew":
                opName = ResManager.loadKDString("新增", "SalaryAdjFileInfoPlugin_12", "swc-hcdm-formplugin");
                opNameBridge = new MultiLangEnumBridge("新增", "SalaryAdjFileInfoPlugin_12", "swc-hcdm-formplugin");
                //新增操作
                if(!isHasPerm("hcdm_salaryadjrecordquery",PERMISSION_ADDNEW)){
                    String msg=ResManager.loadKDString("无“定调薪信息”的“新增”权限，请联系管理员。","SalaryAdjFileInfoPlugin_07","swc-hcdm-formplugin");
                    this.getView().showErrorNotification(msg);
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“定调薪信息”的“新增”权限，请联系管理员。", "SalaryAdjFileInfoPlugin_07","swc-hcdm-formplugin");
                    SWCOpLogServiceHelper.addOpLog(getView(), "new", opNameBridge, "", opDesc, new String[0]);
                    return;
                }
                if(isFileStatusAbandoned()) {
                    return;
                }
                openRevisionPage(itemKey, opName);
                break;
            // For revise, the row selection and the data status of the selected rows are checked
            // inside openRevisionPage, not here.
            case "revise":
                opName = ResManager.loadKDString("修正", "SalaryAdjFileInfoPlugin_13", "swc-hcdm-formplugin");
                opNameBridge = new MultiLangEnumBridge("修正", "SalaryAdjFileInfoPlugin_13", "swc-hcdm-formplugin");
                //修正操作
                if(!isHasPerm("hcdm_salaryadjrecordquery",PERMISSION_REVISE)){
                    String msg=ResManager.loadKDString("无“定调薪信息”的“修正”权限，请联系管理员。","SalaryAdjFileInfoPlugin_08","swc-hcdm-formplugin");
                    this.getView().showErrorNotification(msg);
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“定调薪信息”的“修正”权限，请联系管理员。", "SalaryAdjFileInfoPlugin_08","swc-hcdm-formplugin");
                    SWCOpLogServiceHelper.addOpLog(getView(), "revise", opNameBridge, "", opDesc, new String[0]);
                    return;
                }
                if(isFileStatusAbandoned()) {
                    return;
                }
                openRevisionPage(itemKey, opName);
                break;
            case DELETE:
                opName = ResManager.loadKDString("删除", "SalaryAdjFileInfoPlugin_14", "swc-hcdm-formplugin");
                opNameBridge = new MultiLangEnumBridge("删除", "SalaryAdjFileInfoPlugin_14", "swc-hcdm-formplugin");
                //删除操作
                if(!isHasPerm("hcdm_salaryadjrecordquery",PERMISSION_DELETE)){
                    String msg=ResManager.loadKDString("无“定调薪信息”的“删除”权限，请联系管理员。","SalaryAdjFileInfoPlugin_09","swc-hcdm-formplugin");
                    this.getView().showErrorNotification(msg);
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“定调薪信息”的“删除”权限，请联系管理员。", "SalaryAdjFileInfoPlugin_09","swc-hcdm-formplugin");
                    SWCOpLogServiceHelper.addOpLog(getView(), "delete", opNameBridge, "", opDesc, new String[0]);
                    return;
                }
                if(isFileStatusAbandoned()) {
                    return;
                }
                // checkSelectRows returns null on an empty selection after it has already shown a
                // tip and logged the refusal, so this branch only needs to stop.
                ListSelectedRowCollection selectedRows=checkSelectRows(DELETE);
                if(selectedRows==null)
                {
                    return;
                }
                // isRelatedInfo comes from the parent view's show parameter, so the same list can
                // behave in two ways depending on how the parent was opened.
                FormShowParameter formShowParameter=this.getView().getParentView().getFormShowParameter();
                Object isRelatedInfo=formShowParameter.getCustomParam("isRelatedInfo");

                Object[] arr=selectedRows.getPrimaryKeyValues();
                List<Object> idList=Arrays.asList(arr);

                // When the parent was opened as related info, the selection is rejected as a whole
                // if any selected record has datastatus "-1" or "-2". For example, three selected
                // records with statuses {"1","-1","1"} give the set {"1","-1"}, so nothing is
                // deleted.
                if(!SWCObjectUtils.isEmpty(isRelatedInfo)&&(boolean) isRelatedInfo)
                {
                    Set<Object> dataStatusSet=getObjects(idList);
                    if(dataStatusSet.contains("-1")||dataStatusSet.contains("-2"))
                    {
                        String msg=ResManager.loadKDString("只能删除数据版本状态为生效中、待生效、已失效的数据。","SalaryAdjFileInfoPlugin_03","swc-hcdm-formplugin");
                        this.getView().showErrorNotification(msg);
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("只能删除数据版本状态为生效中、待生效、已失效的数据。", "SalaryAdjFileInfoPlugin_03","swc-hcdm-formplugin");
                        SWCOpLogServiceHelper.addOpLog(getView(), "delete", opNameBridge, "", opDesc, new String[0]);
                        return;
                    }
                    else
                    {
                        // Only the number of selected rows goes into the confirm dialog; the rows
                        // are read again from the list in confirmCallBack when the user answers.
                        delConfirm(selectedRows.size());
                    }
                }
                else
                {
                    // Without related info, the delete runs in the separate form
                    // hcdm_adjfileinfodel, and showForm passes it only the first selected id.
                    showForm(HCDM_ADJFILEINFODEL, idList);
                }
                break;
            case REVISIONRECORDVIEW:
                // Viewing revision records re-checks its right here, like the other actions.
                if(!isHasPerm("hcdm_adjfileinfo",PERMISSION_REVISIONRECORD)){
                    String msg=ResManager.loadKDString("无“定调薪档案”的“查看修订记录”权限，请联系管理员。","SalaryAdjFileInfoPlugin_17","swc-hcdm-formplugin");
                    this.getView().showErrorNotification(msg);
                    return;
                }
                // This branch writes no operation log, unlike the other three; a refusal only
                // shows the notification.
                if(isFileStatusAbandoned()) {
                    return;
                }
                openRevisionRecordPage();
                break;
            default:
                break;
        }

    }

    /**
     * Returns true to tell itemClick to stop. That happens in two cases: the parent gives no file
     * id, so the action is dropped without a message, or the file's status is "E". In the second
     * case the parent view runs donothing_refresh, and sendFormAction pushes that pending action
     * to the parent's client, so the user sees the parent's current state instead of an error from
     * this list.
     */
    private boolean isFileStatusAbandoned(){
        String fileId = getFileId();
        if(fileId == null) {
            return true;
        }
        String adjFileStatus = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        if(adjFileStatus.equals("E")){
            IFormView parentView = this.getView().getParentView();
            if(null != parentView){
                parentView.invokeOperation("donothing_refresh");
                this.getView().sendFormAction(parentView);
            }
            return true;
        }
        return false;
    }


    /**
     * Closing this page releases the lock that addMutex may still hold, for example when a delete
     * confirm was never answered. releaseMutex does nothing unless this page took the lock.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        releaseMutex();
    }

    /**
     * Handles only the delete confirm. If SWCPermissionServiceHelper reports that the right has
     * been withdrawn, it returns at once.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        if (SWCStringUtils.equals(DELETE_SALARY_ADJ, callBackId)) {
            if(SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                return;
            }
            if (MessageBoxResult.Yes.equals(result)) {
                //删除
                ListSelectedRowCollection selectedRows=((BillList)this.getControl("billlistap")).getSelectedRows();
                Object[] arr=selectedRows.getPrimaryKeyValues();
                List<Object> idList=Arrays.asList(arr);
                IFormView parentView = this.getView().getParentView();

                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除", "SalaryAdjFileInfoPlugin_14", "swc-hcdm-formplugin");
                MultiLangEnumBridge opDesc = null;
                // With no parent view there is nowhere to show the result or to refresh, so the
                // lock is released and the attempt is logged as a failure without calling the
                // delete.
                if(parentView == null) {
                    releaseMutex();
                    opDesc = new MultiLangEnumBridge("删除失败。", "SalaryAdjFileInfoPlugin_10","swc-hcdm-formplugin");
                    SWCOpLogServiceHelper.addOpLog(getView(), "delete", opNameBridge, "", opDesc, new String[0]);
                    return;
                }
                boolean flag = true;
                try {
                    // An exception from the delete sets flag to false. The return in the catch
                    // block still lets finally run, so the failure notice, the log entry, the
                    // parent refresh and the lock release all happen either way.
                    flag = SalaryAdjFileDelHelper.delSalaryAdjInfo(idList);
                } catch (Exception e) {
                    flag = false;
                    return;
                }finally {
                    releaseMutex();
                    String msg="";
                    if(flag){
                        msg=ResManager.loadKDString("删除成功。","SalaryAdjFileInfoPlugin_04","swc-hcdm-formplugin");
                        // Notifications go to the parent view, and invokeOperation("refresh")
                        // followed by sendFormAction reloads the parent, so the deleted rows
                        // disappear from it.
                        parentView.showSuccessNotification(msg);
                        opDesc = new MultiLangEnumBridge("删除成功。", "SalaryAdjFileInfoPlugin_04","swc-hcdm-formplugin");
                    }else{
                        msg=ResManager.loadKDString("删除失败。","SalaryAdjFileInfoPlugin_10","swc-hcdm-formplugin");
                        parentView.showErrorNotification(msg);
                        opDesc = new MultiLangEnumBridge("删除失败。", "SalaryAdjFileInfoPlugin_10","swc-hcdm-formplugin");
                    }
                    SWCOpLogServiceHelper.addOpLog(getView(), "delete", opNameBridge, "", opDesc, new String[0]);
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }

            } else {
                // Any answer other than Yes (Cancel here) only frees the lock taken in delConfirm.
                releaseMutex();
            }
        }
    }

    //界面加锁
    private void addMutex(){

        // The lock covers the whole file: its key is the file's business object id under the
        // "modify" operation, so two records of the same file cannot be edited on two pages at
        // once.
        String entityId="hcdm_adjfileinfo";
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        Object keyCustomParamFileid = getFileId();
        if(keyCustomParamFileid == null) {
            return;
        }
        Long boid = DecAdjRecordRevisionHelper.getAdjFileBoId(keyCustomParamFileid);
        BaseResult<MutexLockInfo> require = MutexServiceHelper.require(entityId,String.valueOf(boid),"modify");
        // If another user holds the lock, the exception carries that user's name and aborts the
        // caller before any form or confirm dialog opens.
        if (!require.isSuccess()) {
            String userName = DecAdjRecordRevisionHelper.getUserNameWhenRequireMutexFail(entityId, String.valueOf(boid), groupId, "modify");
            throw new KDBizException (ResManager.loadKDString("{0}正在编辑该记录，当前无法进行修改。",
                    "SalaryAdjFileInfoPlugin_11","swc-hcdm-formplugin",userName));
        }
        // This page's id is stored as a marker that releaseMutex checks before it force-releases
        // the lock.
        this.getView().getPageCache().put(MUTEX_PAGE,this.getView().getPageId());
    }

    private void releaseMutex(){
        String entityId="hcdm_adjfileinfo";
        Object keyCustomParamFileid = getFileId();
        if(keyCustomParamFileid == null) {
            return;
        }
        Long boid = DecAdjRecordRevisionHelper.getAdjFileBoId(keyCustomParamFileid);
        // 这里用条件判断避免初始化该界面父界面没有加锁但是调用此方法将所有父界面所有加锁的解锁的情况。
        if (StringUtils.equals(this.getView().getPageId(), this.getView().getPageCache().get(MUTEX_PAGE))){
            // releaseForce frees the lock whoever holds it, so the page-id check just above is the
            // only thing that limits the release to the page that locked.
            MutexServiceHelper.releaseForce(entityId, String.valueOf(boid), "modify");
        }
    }

    /**
     * Opens the revision record list of this file in a new main tab. The file id is sent as a
     * one-element list of Long under adjFileIdList, so the id string must be numeric for
     * parseLong.
     */
    private void openRevisionRecordPage() {
        String fileId = getFileId();
        if(fileId == null) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcdm_revisionrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        List<Long> selectIds=Lists.newArrayListWithExpectedSize(1);
        selectIds.add(Long.parseLong(fileId));
        showParameter.setCustomParam(ADJFILEIDLIST_KEY, selectIds);
        getView().showForm(showParameter);
    }

    /**
     * For revise, the selection is required and, with related info, every selected row is checked
     * for datastatus "-1" or "-2" before the form opens. The "修正成功" log entry is written once the
     * form is opened, before anything is saved in it. For addnew, the primary keys of the rows
     * currently in the list are gathered, or null if there are none.
     */
    private void openRevisionPage(String itemKey, String opName) {
        if ("revise".equals(itemKey)) {
            ListSelectedRowCollection selectedRows=checkSelectRows(itemKey);
            if(selectedRows==null){
                return;
            }
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("修正", "SalaryAdjFileInfoPlugin_13", "swc-hcdm-formplugin");
            Object[] arr=selectedRows.getPrimaryKeyValues();
            FormShowParameter formShowParameter=this.getView().getParentView().getFormShowParameter();
            Object isRelatedInfo=formShowParameter.getCustomParam("isRelatedInfo");
            List<Object> idList=Arrays.asList(arr);
            if(!SWCObjectUtils.isEmpty(isRelatedInfo)&&(boolean) isRelatedInfo)
            {
                Set<Object> dataStatusSet=getObjects(idList);
                if(dataStatusSet.contains("-1")||dataStatusSet.contains("-2"))
                {
                    String msg=ResManager.loadKDString("只能修正数据版本状态为生效中、待生效、已失效的数据。","SalaryAdjFileInfoPlugin_02","swc-hcdm-formplugin");
                    this.getView().showErrorNotification(msg);
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("只能修正数据版本状态为生效中、待生效、已失效的数据。", "SalaryAdjFileInfoPlugin_02","swc-hcdm-formplugin");
                    SWCOpLogServiceHelper.addOpLog(getView(), "revise", opNameBridge, "", opDesc, new String[0]);
                    return;
                }
            }
            showAdjRevisionForm(Arrays.asList(arr),"revise");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("修正成功。", "SalaryAdjFileInfoPlugin_15","swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), "revise", opNameBridge, "", opDesc, new String[0]);
        }else if ("addnew".equals(itemKey))
        {
            ListSelectedRowCollection rows = ((BillList)this.getControl("billlistap")).getCurrentListAllRowCollection();
            Object[] arr=rows.getPrimaryKeyValues();
            List<Object> idList = null;
            if(ObjectUtils.isNotEmpty(arr)){
                 idList=Arrays.asList(arr);
            }
            showAdjRevisionForm(idList, "addnew");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增", "SalaryAdjFileInfoPlugin_12", "swc-hcdm-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新增成功。", "SalaryAdjFileInfoPlugin_16","swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), "new", opNameBridge, "", opDesc, new String[0]);
        }
    }

    /**
     * The lock is taken before the file-id check, but addMutex also returns without locking when
     * the file id is null, so no lock is left behind on that path.
     */
    private void showAdjRevisionForm(List<Object> idList,String type) {
        addMutex();
        String fileId= getFileId();
        if(fileId == null){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("type",type);

        showParameter.setCustomParam("key_custom_param_fileid",fileId);
        // Only revise sends the selected ids, and opens the form in EDIT status. addnew sends a
        // caption and ADDNEW status. Any other type gets neither a status nor ids.
        if ("revise".equals(type)) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("ids",idList);
        } else if ("addnew".equals(type)){
            showParameter.setCaption(ResManager.loadKDString("新增定调薪数据","SalaryAdjFileInfoPlugin_01","swc-hcdm-formplugin"));
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        // getTipInfo reads the type just stored, so the type must already be set before this call.
        getTipInfo(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hcdm_revision");
        getView().showForm(showParameter);
    }

    /**
     * 获取提示信息
     */
    @SuppressWarnings("unchecked")
    private static void getTipInfo(FormShowParameter showParameter) {
        // Asks the hrcs service for prompts of form hcdm_revision: control hintap for revise,
        // hintap1 for addnew. Any other type keeps the empty map, so tipsvisible becomes false.
        String type = (String)showParameter.getCustomParam( "type");
        Map<Long, String> promptMap = new HashMap<>(16);

        if ("revise".equals(type)) {
            promptMap =
                    (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
                            "queryPromptIdAndContent", new Object[] {"hcdm_revision", "hintap",
                                    new HRBaseServiceHelper("hcdm_revision").generateEmptyDynamicObject()});
        }else if ("addnew".equals(type)){
            promptMap =
                    (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
                            "queryPromptIdAndContent", new Object[] {"hcdm_revision", "hintap1",
                                    new HRBaseServiceHelper("hcdm_revision").generateEmptyDynamicObject()});
        }
        // A null answer leaves tipsvisible unset, which differs from an empty answer, where it is
        // set to false.
        if (promptMap == null) { return; }
        showParameter.setCustomParam("tipsvisible", !promptMap.isEmpty());

        // Only the first entry with both a non-null id and non-null content is used, in the
        // iteration order of the returned map. Its content becomes tipscontent, and the number of
        // the prompt fetched by that id becomes tipsno when any prompt comes back. The loop then
        // breaks.
        for (Map.Entry<Long,String> entry:promptMap.entrySet()) {
            Long id =entry.getKey();
            String content = entry.getValue();
            if (id==null || content==null) { continue; }
            showParameter.setCustomParam("tipscontent",content);
            DynamicObject[] prompts =
                    (DynamicObject[])SWCMServiceUtils.invokeBizService("hrmp","hrcs","IHRCSService","getPrompts",
                            new Object[] {Collections.singletonList(id)});
            if (prompts.length>0) {
                showParameter.setCustomParam("tipsno",prompts[0].getString("number"));
            }
            break;
        }
    }

    /**
     * Opens the given form modally for the first id in idList, so idList must hold at least one
     * element. The lock is taken before the form opens.
     */
    public void showForm(String formId,List<Object> idList)
    {
        addMutex();
        String fileId= getFileId();
        if(fileId == null){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();

        // The map comes from this view's own show parameter and is handed to the new form after
        // the delete-specific entries are added to it.
        Map<String,Object> customParams=this.getView().getFormShowParameter().getCustomParams();

        //是否是历史页面参数
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null) {
            Map<String,Object> map = parentView.getFormShowParameter().getCustomParams();
            // isHistoryPage is copied from the parent only when it is not empty, so the delete
            // form knows whether the parent is a history page.
            if (ObjectUtils.isNotEmpty(map.get("isHistoryPage"))){
                customParams.put("isHistoryPage",map.get("isHistoryPage"));
            }
        }

        customParams.put("id",idList.get(0));
        customParams.put("key_custom_param_fileid",fileId);
        customParams.put("isDelete", Boolean.TRUE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formId);
        showParameter.setCustomParams(customParams);
        getView().showForm(showParameter);

    }
    //获取父界面传入的档案id
    private String getFileId() {
        String fileId = null;
        if(getView()!=null
                && getView().getParentView()!=null
                && getView().getParentView().getFormShowParameter()!=null) {
            FormShowParameter parentFormShowParameter = getView().getParentView().getFormShowParameter();
            fileId = (String)parentFormShowParameter.getCustomParam("key_custom_param_fileid");
        }
        return fileId;
    }

    /**
     * The lock is taken before the dialog is shown and is released in confirmCallBack whatever the
     * answer. %s receives the row count, for example 2 gives "删除选中的2条记录…".
     */
    private void delConfirm(int size) {
        addMutex();
        String msg=ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确认要删除该记录吗？","SalaryAdjFileInfoPlugin_06","swc-hcdm-formplugin");
        this.getView().showConfirm(String.format(Locale.ROOT, msg, size), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_SALARY_ADJ));
    }

    /**
     * Returns the list's selected rows, or null when none are selected, after showing a tip. A log
     * entry is written only for the opKeys revise and delete; other keys get the tip alone.
     */
    private ListSelectedRowCollection checkSelectRows(String opKey)
    {
        ListSelectedRowCollection selectedRows=((BillList)this.getControl("billlistap")).getSelectedRows();
        if(selectedRows.size()==0)
        {
            String msg=ResManager.loadKDString("请选择要执行的数据。","SalaryAdjFileInfoPlugin_05","swc-hcdm-formplugin");
            this.getView().showTipNotification(msg);
            MultiLangEnumBridge opNameBridge = null;
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("请选择要执行的数据。", "SalaryAdjFileInfoPlugin_05","swc-hcdm-formplugin");
            if("revise".equals(opKey)){
                opNameBridge = new MultiLangEnumBridge("修正", "SalaryAdjFileInfoPlugin_13", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(), "revise", opNameBridge, "", opDesc, new String[0]);
            }else if ("delete".equals(opKey)){
                opNameBridge = new MultiLangEnumBridge("删除", "SalaryAdjFileInfoPlugin_14", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(), "delete", opNameBridge, "", opDesc, new String[0]);
            }
            return null;
        }
        return selectedRows;
    }

    /**
     * Loads the records for the given ids and collects their distinct datastatus values. The
     * callers only test this set for "-1" and "-2".
     */
    private Set<Object> getObjects(List<Object> idList)
    {
        DynamicObject[] dynamicObjects=SalaryAdjFileDelHelper.getSalaryAdjRecord(idList);
        Set<Object> dataStatusSet=new HashSet<>(dynamicObjects.length);
        for(DynamicObject dynamicObject : dynamicObjects)
        {
            dataStatusSet.add(dynamicObject.get("datastatus"));
        }
        return dataStatusSet;
    }

    /**
     * Checks the current user's permission item on the given entity, passing a fixed identifier
     * along with the entity and the permission id.
     */
    private boolean isHasPerm(String entityName,String permissionId){
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"0VO5EV13=I9W",entityName,permissionId);
    }
}
