/*
 * Handles the contrast-relation tab of the salary standard edit page: picking contrast properties,
 * keeping the contrast entries and row data consistent, and checking the tab before save. The
 * "donothing_addcontrastps" operation opens a contrast-property list picker. When it closes, the
 * picked ids are compared with the current ones. Removing any current id first asks for
 * confirmation, with the pending ids held in the "tempcontrastps" field until the answer arrives.
 * doUpdateContrastps then clears data that depends on removed properties, updates the entries,
 * redraws the label and reopens the grid. Saving runs the mandatory contrast validators and then
 * merges contrast rows.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.stdtab.ContrastDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.ContrastDataHelper;
import kd.swc.hcdm.business.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataOutbound;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;

/**
 * 薪酬标准-对照关系设置（页签③）
 */
public class SalaryStandardContrastRelationSettingEdit extends AbstractSalaryStandardEdit {

    /**
     * Used only to log the delete result that the constraint manager computes.
     */
    private static final Log logger = LogFactory.getLog(SalaryStandardContrastRelationSettingEdit.class);


    /**
     * Id of the confirm box shown when a selection drops existing properties; confirmCallBack
     * routes it to setContrastpsAfterConfirm.
     */
    private static final String CONFIRM_CALLBACKID_ISDELETE_CONTRASTPS = "confirm_callbackid_isdeleteContrastps";

    /**
     * Action id set on the property picker's close callback and handled in closedCallBack.
     */
    private static final String CLOSECALLBACK_ACTIONID_OBJECTTYPEF7 = "closecallback_actionid_objecttypef7";
    private static final String CALBACKID_STDGRADERANKFORM = "calbackid_stdgraderankform";
    /**
     * Action id of the warning form from showWarningConfirmForm; closing that form calls
     * confirmIsContinue.
     */
    private static final String CALLBACKID_NONECONTRASTDATA = "calbackid_nonecontrastdata";

    /**
     * Changing this property reopens the contrast setting grid so it shows the new value.
     */
    private static final String JOBSCM_FIELD_KEY = "jobscm";
    private static final String JOBSCM_FLEX_KEY = "jobscmflex";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The superclass handles its own callback ids first; here only the delete confirmation is
        // acted on.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALLBACKID_ISDELETE_CONTRASTPS:
                setContrastpsAfterConfirm(event);
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        switch (propertyName) {
            case JOBSCM_FIELD_KEY:
                super.openContrastSetGrid();
                break;
            default:
                break;
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_addcontrastps":
                // The picker opens after the operation finishes, from the after-operation event.
                openContrastpsF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case CLOSECALLBACK_ACTIONID_OBJECTTYPEF7:
                confirmToSetContrastps(event);
                break;
            case CALLBACKID_NONECONTRASTDATA:
                confirmIsContinue(event);
                break;
            default:
                break;
        }

    }

    @Deprecated
    private void updateGradeRankToContrastps() {

    }

    /**
     * Applies the selection stored by confirmToSetContrastps, and only when the user answered Yes
     * or OK. MulBasedataProp is used here just to pull the primary key values out of the
     * "tempcontrastps" collection.
     */
    private void setContrastpsAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result)) {
            List<Long> oldIds = getAllContrastpsIds();
            DynamicObjectCollection tempContrastps = (DynamicObjectCollection) getModel().getValue("tempcontrastps");
            MulBasedataProp prop = new MulBasedataProp();
            List<Object> cols = prop.getRefBasedataPkValues(tempContrastps);
            List<Long> newIds = new ArrayList<>(cols.size());
            cols.forEach(id -> newIds.add((Long) id));
            doUpdateContrastps(newIds, oldIds);
        }
        // Runs on every answer, so Cancel drops the pending selection and nothing stays for the
        // next pick.
        getModel().setValue("tempcontrastps", null);
    }

    private void confirmToSetContrastps(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Any other return data, such as closing the picker without a selection, leaves the tab
        // unchanged.
        if (returnData instanceof ListSelectedRowCollection) {
            String confirmMsg = ResManager.loadKDString("删除后，对应属性列及所填充的属性值将同步删除，确认继续？",
                    "SalaryStandardContrastRelationSettingEdit_2", "swc-hcdm-formplugin");
            List<Long> oldIds = getAllContrastpsIds();
            List<Long> newIds = getReturnDataIds((ListSelectedRowCollection) returnData);
            // Stored before the branch so that the confirm path can read the same ids after the
            // message box closes.
            getModel().setValue("tempcontrastps", newIds.toArray());
            // Example: old [1,2] and new [1,2,3] removes nothing, so the update runs directly. Old
            // [1,2] and new [1,3] drops 2, so the user is asked first.
            if (newIds.containsAll(oldIds)) {
                doUpdateContrastps(newIds, oldIds);
            } else {
                getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_CONTRASTPS));
            }
        }
    }

    /**
     * Computes the difference between the old and new ids. Example: old [1,2] and new [2,3] gives
     * delIds [1] and addIds [3]. Deletions are handled before the entries change, then the label
     * and grid are redrawn from the updated model.
     */
    private void doUpdateContrastps(List<Long> newIds, List<Long> oldIds) {
        List<Long> addIds = Lists.newArrayListWithExpectedSize(10);
        List<Long> delIds = new ArrayList<>(oldIds);
        for (Long newId : newIds) {
            if (delIds.contains(newId)) {
                // newId is a Long, so this calls remove(Object) and removes the value, not the
                // element at that index.
                delIds.remove(newId);
                continue;
            }
            addIds.add(newId);
        }
        if (!CollectionUtils.isEmpty(delIds)) {
            // This must run before updateContrastpsToEnt, because it reads the contrast entries
            // still present in the model to work out which data to remove.
            DeleteResult deleteResult = beforeDeleteContrastps(delIds);
            if (deleteResult != null) {
                doDeleteContrastData(deleteResult);
            }
        }
        updateContrastpsToEnt(addIds, delIds);
        // 重绘已选对照属性
        drawContrastRelationLabel();

        // 刷新表格
        openContrastSetGrid();
    }

    /**
     * Removes entries first, then appends new ones, then renumbers the contrast entry so its order
     * stays consecutive. Both the contrast entry and the summary data controls are refreshed
     * because either may have changed.
     */
    private void updateContrastpsToEnt(List<Long> addIds, List<Long> delIds) {
        String entryEntityName = "contrastps";
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 删除不需要的对照属性
        if (!delIds.isEmpty()) {
            SalaryStandardPageInteractionHelper.deleteContrastpsEnt(this.getView(), delIds);
        }

        // 添加新增的对照属性
        if (!addIds.isEmpty()) {
            SalaryStandardPageInteractionHelper.batchAddNewdeleteContrastpsEnt(model, addIds);
        }
        // 重置对照属性实体排序
        SalaryStandardPageInteractionHelper
                .resetContrastpsIndex(this.getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityName));
        this.getView().updateView(entryEntityName);
        this.getView().updateView("contrastsumdata");
    }

    private void openContrastpsF7() {
        // The current ids go to getF7 together with an empty extra filter.
        List<Long> allContrastpsIds = getAllContrastpsIds();
        if (allContrastpsIds != null) {
            Object[] pkIds = allContrastpsIds.toArray();
            ListShowParameter f7 = this.getF7("hcdm_contrastpropconf",
                    pkIds, this.getIgnoreContsFilter());
            f7.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_OBJECTTYPEF7));
            this.getView().showForm(f7);
        }
    }

    /**
     * Returns no extra filters, so the picker list is not narrowed.
     */
    private List<QFilter> getIgnoreContsFilter() {
        return Collections.emptyList();
    }

    @Deprecated
    private void updateAllContrastpsDataEnt() {

    }

    @Override
    protected int getIndex() {
        // Matches tab ③ named in the class comment.
        return 3;
    }

    @Override
    protected void initPage() {
        // Row indexes are normalised before the grid opens, so the grid is built from consecutive
        // indexes.
        this.drawContrastRelationLabel();
        this.resetContrastRowIndex();
        this.openContrastSetGrid();

    }


    /**
     * Sets each summary row's "sumrowindex" to its position. Example: stored indexes [0,2,5]
     * become [0,1,2]. The entry cache is written only when at least one value changed.
     */
    private void resetContrastRowIndex() {
        boolean hasReset = false;
        DynamicObjectCollection contrastsumdata = getModel().getEntryEntity("contrastsumdata");
        for (int i = 0; i < contrastsumdata.size(); i++) {
            DynamicObject row = (DynamicObject) contrastsumdata.get(i);
            if (row.getInt("sumrowindex") != i) {
                row.set("sumrowindex", i);
                hasReset = true;
            }
        }
        if (hasReset) {
            this.getModel().updateEntryCache(contrastsumdata);
        }
    }

    @Override
    protected void doBeforeSave(BeforeDoOperationEventArgs args) {
        //保存合并数据
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SalaryStandardEntryData tab = EntityConverter.fetchEntityFromModel(dataEntity);
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(tab);
        ValidatorTree tree = StdValidatorHelper.getMustValidatorTreeForContrast(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        showErrorResults(results, args);

        if (!args.cancel) {
            List<ContrastRowDataEntity> rowDatas = tab.getContrastRowEntities();
            int oldRowCount = rowDatas.size();

            //合并对照数据
            List<ContrastRowDataEntity> mergeResult = ContrastDataHelper.mergeContrastData(rowDatas, tab.getContrastPropEntities());

            //更新到实体
            ContrastRelationSettingGridHelper.updateToParentEntry(mergeResult, this.getView(), true);

            //更新到tab对象
            tab.buildContrastRowData(mergeResult);

            //如果合并的数据,有新增行导致的行数变化,需要重新绘制grid
            boolean rowCountChanged = mergeResult.size()!=oldRowCount;
            // Example: 5 rows merged into 4 changes the count, so the grid is redrawn. Merges that
            // keep the count reuse the current grid.
            if(rowCountChanged){
                this.openContrastSetGrid();
            }
        }
    }

    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity);
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);
        ValidatorTree tree = StdValidatorHelper.getValidatorTreeForContrast(validateContext);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        showErrorResults(results, args);
    }

    @Override
    protected void doRefreshChildPage(AfterDoOperationEventArgs args) {
        drawContrastRelationLabel();
        openContrastSetGrid();
    }


    /**
     * Returns null for an empty list, and doUpdateContrastps skips the delete in that case. Only
     * the applied range, contrast property and summary data entries are converted. The constraint
     * manager receives the country id, those entities and the removed ids to decide which data
     * goes.
     */
    private DeleteResult beforeDeleteContrastps(List<Long> delIds) {
        if (CollectionUtils.isEmpty(delIds)) {
            return null;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        SalaryStandardEntryData tabObj = EntityConverter.fetchEntityFromModelWithEntryName(dataEntity, new String[]{"appliedrange", "contrastps", "contrastsumdata"});
        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
        DeleteResult deleteResult = constrainManager.calcDeleteByRemovedContrastProp(tabObj.getStdBaseEntity().getCountryId(),
                tabObj.getAppliedRangeEntities(),
                tabObj.getContrastPropEntities(),
                tabObj.getContrastRowEntities(),
                delIds);
        logger.info("calcDeleteByRemovedContrastProp result: deleteResult = {}", JSON.toJSONString(deleteResult));
        return deleteResult;
    }

    private void doDeleteContrastps(DeleteResult deleteResult) {

    }

    @Deprecated
    private void postEntryData(List<ContrastDataEntity> contrastDataEntities) {

    }

    /**
     * Looks up the grid view's page id in the page cache and reads its "entryentity" rows. When
     * the grid has no rows, the result carries an empty list whatever was passed in.
     */
    private ContrastDataOutbound fetchEntryData(List<ContrastDataEntity> contrastDataEntities) {
        String contrastSetGridViewPageId = getView().getPageCache().get("contrastsetgridview_page_id");
        DynamicObjectCollection rows = getView().getView(contrastSetGridViewPageId).getModel().getEntryEntity("entryentity");
        if(rows.size()==0){
            contrastDataEntities = Collections.emptyList();
        }
        ContrastDataOutbound contrastDataOutbound = new ContrastDataOutbound();
        contrastDataOutbound.getDataList().addAll(contrastDataEntities);

        return contrastDataOutbound;
    }

    @Override
    protected void showWarningConfirmForm(List<String> allWarningMsg, BeforeDoOperationEventArgs args) {
        // The close callback uses CALLBACKID_NONECONTRASTDATA, so the user's choice on the
        // warnings reaches confirmIsContinue through closedCallBack.
        FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                new CloseCallBack(this, CALLBACKID_NONECONTRASTDATA),
                ResManager.loadKDString("设置对照关系", "SalaryStandardContrastRelationSettingEdit_0", "swc-hcdm-formplugin"),
                ResManager.loadKDString("设置对照关系存在未填写内容，确认是否继续？", "SalaryStandardContrastRelationSettingEdit_1", "swc-hcdm-formplugin"),
                allWarningMsg,
                true);
        this.getView().showForm(operationResultParameter);
    }
}
