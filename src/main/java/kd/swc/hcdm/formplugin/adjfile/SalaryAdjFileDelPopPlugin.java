/*
 * Popup that lists a file's salary adjustment records for deletion and runs the delete after
 * confirmation. On bind it embeds a child list in the "fixedadjap" container and stores the child
 * page id in the page cache. A first press of "donothing_del" lacks the "callback_invoke"
 * variable, so it is cancelled and a count confirmation is shown. Answering Yes reissues the same
 * operation with that variable set, and this time it proceeds carrying the selected ids.
 * Afterwards the result is logged and the popup closes; closing refreshes the record query view,
 * and releasing the page releases a mutex.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hcdm.formplugin.decadjrecordrevision.DecAdjRecordRevisionFormPluginHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 薪酬调整档案删除出档页面插件
 */
public class SalaryAdjFileDelPopPlugin extends AbstractFormPlugin {

    /**
     * Operation key of the delete button; it is both intercepted for confirmation and reissued
     * after it.
     */
    public static final String DONOTHING_DEL = "donothing_del";

    /**
     * Callback id that ties the confirmation box to confirmCallBack.
     */
    public static final String DELETE_SALARY_ADJ = "deleteSalaryAdj";
    public static final String HCDM_REVISION_CACHE_KEY = "hcdm_revision_cache_key";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化将要删除的数据条数
        initDelList();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // When this check returns true, the operation is cancelled before the selection is even
        // read.
        if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
            args.setCancel(true);
            return;
        }

        //获取子页面的列表勾选行
        String childPageId = (String) getPageCache().get("childPageId");
        IFormView childView = getView().getView(childPageId);
        ListSelectedRowCollection selectedRows = ((BillList)childView.getControl("billlistap")).getSelectedRows();

        //将被删除的单据idList加入到option中
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        List<Object> idList = Arrays.asList(primaryKeyValues);
        // The ids are written under "idList" as a Base64 serialization on every pass, including
        // the confirmed one, so the operation gets the selection current at that moment.
        operate.getOption().setVariableValue("idList",SerializationUtils.serializeToBase64(idList));

        // 删除按钮拦截
        RefObject<String> refObject = new RefObject<>();
        boolean hasFlag = operate.getOption().tryGetVariableValue("callback_invoke", refObject);
        // The first press has no "callback_invoke" variable and is always cancelled here; only the
        // reissue from confirmCallBack carries it and is let through.
        if(!hasFlag && SWCStringUtils.equals(DONOTHING_DEL, operateKey)) {
            args.setCancel(true);
            // With nothing selected, the user is told to pick rows and an operation log entry is
            // written; no confirmation is shown.
            if(selectedRows.size() == 0) {
                // 请选择执行的数据。
                String msg = ResManager.loadKDString("请选择要执行的数据。",
                        "SalaryAdjFileDelPopPlugin_01", "swc-hcdm-formplugin", new Object[0]);
                getView().showTipNotification(msg);
                MultiLangEnumBridge opDesc= new MultiLangEnumBridge("请选择要执行的数据。",
                        "SalaryAdjFileDelPopPlugin_01", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(), operateKey, "", opDesc);
                return;
            }
            String msg = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确认要删除该记录吗？",
                    "SalaryAdjFileDelPopPlugin_02", "swc-hcdm-formplugin", new Object[0]);
            // The count fills the %s placeholder with Locale.ROOT, so selecting 3 rows asks about
            // 3 records.
            getView().showConfirm(String.format(Locale.ROOT, msg, selectedRows.size()),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_SALARY_ADJ));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //关闭弹出的页面

        String operateKey = args.getOperateKey();
        // Only the delete operation is handled here. On failure an error is shown on the parent
        // view, since this popup then closes. Either outcome writes a "delete" log entry.
        if (operateKey.equals(DONOTHING_DEL)){
            OperationResult operationResult = args.getOperationResult();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "SalaryAdjFileInfoPlugin_14",
                    "swc-hcdm-formplugin");
            if (!operationResult.isSuccess()){
                getView().getParentView().showErrorNotification(ResManager.loadKDString("删除失败。",
                        "SalaryAdjFileDelPopPlugin_04", "swc-hcdm-formplugin", new Object[0]));
                MultiLangEnumBridge opDesc= new MultiLangEnumBridge("删除失败。",
                        "SalaryAdjFileDelPopPlugin_04", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(), "delete", opName, "",
                        opDesc);
            }else {
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除成功。",
                        "SalaryAdjFileDelPopPlugin_05", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(), "delete", opName, "",
                        opDesc);
            }
        // The popup closes after both a successful and a failed delete.
        getView().invokeOperation("close");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if(SWCStringUtils.equals(DELETE_SALARY_ADJ, callBackId)) {
            // Only Yes reissues the delete. beforeDoOperation checks whether "callback_invoke" is
            // present, not its value.
            if(MessageBoxResult.Yes.equals(result)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("callback_invoke", Boolean.TRUE.toString());
                getView().invokeOperation(DONOTHING_DEL, option);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing refreshes the record query view whether or not anything was deleted.
        DecAdjRecordRevisionFormPluginHelper.refreshRecordQueryView(getView(), true);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        DecAdjRecordRevisionFormPluginHelper.releaseMutex(getView());
    }

    private void initDelList() {
        //加载当前状态下有版本档案下的生效（未生效）下的全部薪酬项目
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String fileId = (String) customParams.get("key_custom_param_fileid");

        //处理历史数据，需要得到其未历史之前对应的最新版本的id，用于获取对应生效的薪酬项。
        Object isHistoryPage = customParams.get("isHistoryPage");
        // On a history page the file id names a version row of "hcdm_adjfileinfo", and its "boid"
        // replaces fileId before the item versions are fetched.
        if (ObjectUtils.isNotEmpty(isHistoryPage)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
            DynamicObject adjFileVersionDy = helper.queryOne(fileId);
            fileId = adjFileVersionDy.getString("boid");
        }

        Object isDelete = customParams.get("isDelete");
        // The record id parameter selects one "hcdm_salaryadjrecord" row whose standard item
        // narrows the lookup; when no row matches, itemId stays 0.
        Long id = (Long)customParams.get("id");
        QFilter filter = new QFilter("id","=",id);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salaryadjrecord");
        DynamicObject dynamicObject = helper.queryOne("standarditem.id", new QFilter[]{filter});
        Long itemId = 0L;
        if(!SWCObjectUtils.isEmpty(dynamicObject)){
            itemId = dynamicObject.getLong("standarditem.id");
        }
        SalaryAdjFilePartViewEnum salaryAdjFilePartEnum = SalaryAdjFilePartViewEnum.getEnumByEntityId("hcdm_salaryadjrecordview");
        //在未生效和没有选中薪酬项的场景是否需要过滤
        AdjFileApplicationService adjFileApplicationService = (AdjFileApplicationService) DomainFactory.getInstance(AdjFileApplicationService.class);
        Map<Long, List<DynamicObject>> map = adjFileApplicationService.getCurDateItemVersion(Sets.newHashSet(Long.valueOf(fileId)),isHistoryPage,itemId);

        FormShowParameter  showParameter = null;
        // With an empty result, a plain single-select list is still opened in the same container,
        // with isDelete set and an id filter on a null value. This way a child page id is cached
        // for beforeDoOperation in either branch.
        if (CollectionUtils.isEmpty(map)) {
            //构造显示参数
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("fixedadjap");
            listShowParameter.setFormId("hsbp_nosearch_list_inh");
            listShowParameter.setBillFormId("hcdm_salaryadjrecordview");
            listShowParameter.setSendToClient(true);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCustomParam("isDelete", Boolean.TRUE);
            ListFilterParameter filterParams = listShowParameter.getListFilterParameter();
            QFilter qFilter = new QFilter("id", "in", null);
            filterParams.setQFilters(Collections.singletonList(qFilter));
            showParameter = listShowParameter;
        }else {
            showParameter = AdjFileFormHelper.setSalaryRecordShowParameter(salaryAdjFilePartEnum,fileId, isHistoryPage,map, isDelete);
        }

        //显示表单
        String pageId  = showParameter.getPageId();
        getPageCache().put("childPageId", pageId);
        getView().showForm(showParameter);
    }



}
