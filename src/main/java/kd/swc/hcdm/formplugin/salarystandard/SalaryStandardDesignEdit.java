/*
 * Drives the salary standard design edit page: each form event (operation, field change, click,
 * confirm reply or closed dialog) is routed by a switch to a private handler that edits the item,
 * grade, rank and standard-data entries on the model. Salary items are picked in F7 list dialogs
 * that return a ListSelectedRowCollection, while the grade and rank setting dialogs return a
 * SalaryStandardEntryEntityVO. After editing the model, handlers refresh the affected entry views
 * and redraw labels and summaries. Changes that reach the standard grid cache the entry data and
 * then refresh the setting subpage, in that order. Before calculate, save and next-step
 * operations, ValidatorAdapter trees check a snapshot built from the model.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStdItemHelper;
import kd.swc.hcdm.business.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntityVO;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

/**
 * 薪酬标准表——定调薪标准表编辑页面
 */
public class SalaryStandardDesignEdit extends AbstractSalaryStandardEdit {
    /**
     * Model field that holds the newly picked item ids while the delete confirmation is open;
     * itemAfterConfirm reads it and then clears it whatever the answer.
     */
    private static final String TEMP_ITEMS = "tempitems";
    private static final String SALARYCOUNTAMOUNT = "salarycountamount";
    private static final String AP_BASEINFO_CFG = "baseinfocfgap";
    private static final String LBL_SETRANKITEM = "setrankitem";
    private static final String LBL_SETCOUNTITEM = "setcountitem";
    /**
     * Used inside a like pattern, so any biztype value containing this text matches, not only an
     * exact value.
     */
    private static final String BIZTYPE_SALARY = "1";
    /**
     * The confirmCallBack and closedCallBack switches compare against these ids, so each value
     * must match the id passed when its dialog is opened.
     */
    private static final String CONFIRM_CALLBACKID_ISDELETEITEM = "confirm_callbackid_isdeleteitem";
    private static final String CONFIRM_CALLBACKID_ISCHANGETYPE = "confirm_callbackid_ischangetype";
    private static final String CLOSECALLBACK_ACTIONID_SALARYITEMF7 = "closecallback_actionId_salaryItemF7";
    private static final String CLOSECALLBACK_ACTIONID_SALARYCOUNTITEMF7 = "closecallback_actionid_salarycountitemf7";
    private static final String CLOSECALLBACK_ACTIONID_SALARYRANKITEMF7 = "closecallback_actionid_salaryrankitemf7";
    private static final String CALLBACKID_HASEMPTYSTDSET = "callbackid_hasemptystdset";

    @Override
    protected int getIndex() {
        return 2;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation that reaches this plugin comes from a FormOperate.
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();

        // Only two operation keys get extra checks here; every other key goes through the
        // superclass alone.
        switch (key) {
            case "donothing_calcandsave":
                doBeforeCal(args);
                break;
            case "confirmchange":
                // The superclass or an earlier listener may already have cancelled the save;
                // skipping doBeforeSave then avoids recalculating and showing must-input errors
                // for an operation that will not run.
                if (!args.isCancel()) {
                    doBeforeSave(args);
                }
                break;
            default:
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch(key) {
            // The picker opens after the operation succeeds, so it only appears when the operation
            // itself was not cancelled.
            case "donothing_addsalaryitem":
                openSalaryItemF7();
                break;
            case "donothing_calcandsave":
                // The grid is recalculated, cached and refreshed. Changing the count amount
                // below does refresh it too.
                doStdGridCalc(true, this.getView());
                break;
            default:

        }

    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // These keys must match the cases in click, or the labels will not react.
        this.addClickListeners(new String[]{"setsalarygrade", "setsalaryrank", LBL_SETRANKITEM, LBL_SETCOUNTITEM});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            // Both toggles pass false here, while binding and initialization pass true; the grid
            // is reopened last so it reflects the changed setting.
            case "isusesalaryrank":
                this.isUseSalaryRank(false);
                this.updateBaseSummary();
                this.openSalaryStandardSettingGrid();
                break;
            case "isusesalarycount":
                this.isUseSalaryCount(false);
                this.openSalaryStandardSettingGrid();
                break;
            // A new count amount changes computed values, so the grid is recalculated, cached and
            // refreshed at once.
            case SALARYCOUNTAMOUNT:
                this.doStdGridCalc(true, this.getView());
                break;
            // The type change is not applied yet; the user is asked first, and typeAfterConfirm
            // either clears dependent data or restores the previous type.
            case "type":
                this.confirmToChangeType();
                break;
            default:
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "setsalarygrade":
                // The grade and rank dialogs return their result through closedCallBack with the
                // actionids handled there.
                this.showSetSalaryGradeForm();
                break;
            case "setsalaryrank":
                this.showSetSalaryRankForm();
                break;
            case LBL_SETRANKITEM:
                this.openSalaryRankItemF7();
                break;
            case LBL_SETCOUNTITEM:
                this.openSalaryCountItemF7();
            default:
        }

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // Labels and counts are rebuilt from the freshly bound data before the dirty flag is
        // reset.
        super.afterBindData(eventObject);
        this.isUseSalaryRank(true);
        this.isUseSalaryCount(true);
        this.setGradeCountInfo();
        this.setRankCountInfo();
        // Reset last so the programmatic writes above are not counted as user changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            // The item confirmation reads the selection parked in TEMP_ITEMS; the type
            // confirmation restores or clears the type.
            case CONFIRM_CALLBACKID_ISDELETEITEM:
                this.itemAfterConfirm(event);
                break;
            case CONFIRM_CALLBACKID_ISCHANGETYPE:
                this.typeAfterConfirm(event);
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // F7 pickers, the grade and rank setting dialogs and the empty-data warning form all
            // report back here, told apart only by their action id.
            case CLOSECALLBACK_ACTIONID_SALARYITEMF7:
                this.confirmToSetItem(event);
                break;
            case "closecallback_actionid_setsalarygrade":
                this.setSalaryGrade(event);
                break;
            case "closecallback_actionid_setsalaryrank":
                this.setSalaryRank(event);
                break;
            case CLOSECALLBACK_ACTIONID_SALARYRANKITEMF7:
                this.setSalaryRankItem(event);
                break;
            case CLOSECALLBACK_ACTIONID_SALARYCOUNTITEMF7:
                this.setSalaryCountItem(event);
                break;
            case CALLBACKID_HASEMPTYSTDSET:
                this.confirmIsContinue(event);
                break;
            default:
        }
    }

    private void limitDataTotal(ClosedCallBackEvent event) {
        ListSelectedRowCollection collection;
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
           collection = (ListSelectedRowCollection) returnData;
        } else if (returnData instanceof SalaryStandardEntryEntityVO){
            SalaryStandardEntryEntityVO vo = (SalaryStandardEntryEntityVO) returnData;

        }
    }

    /**
     * 设置薪资项目为调薪项目
     * @param event
     */
    private void setSalaryCountItem(ClosedCallBackEvent event) {
        // Anything other than a row collection, such as a null return when the picker closes
        // without a choice, leaves the items untouched.
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            List<Long> salaryItemIds = getReturnDataIds(collection);

            DynamicObjectCollection salaryStdItems = getModel().getEntryEntity("salarystditem");
            // Only rows labelled STANDARD are touched. Example: selection [A]; rows A and B
            // STANDARD, C with another label → A true, B false, C unchanged.
            for ( DynamicObject salaryStdItem : salaryStdItems) {
                String itemlabel = salaryStdItem.getString("itemlabel");
                if (SWCStringUtils.equals(SalaryItemLabelEnum.STANDARD.name(), itemlabel)) {
                    long salaryItemId = salaryStdItem.getLong("salaryitem.id");
                    if (salaryItemIds.contains(salaryItemId)) {
                        salaryStdItem.set("itemisusesalarycount", Boolean.TRUE);
                    } else {
                        salaryStdItem.set("itemisusesalarycount", Boolean.FALSE);
                    }
                }
            }
            // The entry view is refreshed before the labels are redrawn and the grid reopened, so
            // all three show the same flags.
            getView().updateView("salarystditem");

            this.drawSalaryCountItemLabel();
            this.openSalaryStandardSettingGrid();
        }
    }

    /**
     * 设置岗位级别项目
     * @param event
     */
    private void setSalaryRankItem(ClosedCallBackEvent event) {

        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            List<Long> salaryItemIds = getReturnDataIds(collection);

            DynamicObjectCollection salaryStdItems = getModel().getEntryEntity("salarystditem");
            // Starts empty and is handed to the helper; the same list is then passed to
            // deleteStdUseRankData, so the ids the helper adds decide which items lose their
            // rank-specific data rows.
            List<Long> delDataItemIds = Lists.newArrayListWithExpectedSize(salaryStdItems.size());
            SalaryStandardPageInteractionHelper.setSalaryRankItem(salaryItemIds, salaryStdItems, delDataItemIds);

            //删除标准表非标准级别的岗位级别数据
            List<SalaryRankEntity> allRankEntity = getAllRankFromModel();
            SalaryRankEntity minStandardRank = GradeRankHelper.getMinStandardRank(allRankEntity);
            // With no standard rank the id falls back to 0, and the check below keeps 0 out of the
            // retained list.
            long firstRankId = minStandardRank == null ? 0L : minStandardRank.getRankIdentity();
            List<Long> specialRankIds = GradeRankHelper.fetchSpecialRank(allRankEntity).stream().map(SalaryRankEntity::getRankIdentity).collect(Collectors.toList());
            // Kept ranks are the special ranks plus the lowest standard rank. Example: special
            // ranks 7 and 9, lowest standard rank 3 → [7, 9, 3]; data rows of other ranks are
            // pruned for the affected items.
            List<Long> retainRankIds = Lists.newArrayListWithExpectedSize(10);
            retainRankIds.addAll(specialRankIds);
            if (firstRankId != 0) {
                retainRankIds.add(firstRankId);
            }
            // The data collection is edited in place by the helper, which is why only the views
            // need refreshing afterwards.
            DynamicObjectCollection salaryStdDatas = (DynamicObjectCollection)getModel().getDataEntity(true).getDynamicObjectCollection("salarystddata_a");
            String gradeRankSeqMapStr = getModel().getDataEntity().getString("graderankseqmap");
            SalaryStandardPageInteractionHelper.deleteStdUseRankData(salaryStdDatas, retainRankIds, delDataItemIds, gradeRankSeqMapStr);

            getView().updateView("salarystddata_a");
            getView().updateView("salarystditem");

            // Labels, rank count and grid are redrawn after both entries have been updated in the
            // model.
            this.drawRankItemLabel();
            this.setRankCountInfo();
            this.openSalaryStandardSettingGrid();
        }
    }

    /**
     * 设置薪酬等级
     * @param event
     */
    private void setSalaryGrade(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // The grade dialog returns a VO; any other return value, including a cancelled dialog,
        // changes nothing.
        if (returnData instanceof SalaryStandardEntryEntityVO) {
            SalaryStandardEntryEntityVO returnVo = (SalaryStandardEntryEntityVO) returnData;
            updateSalaryGradeToEnt(returnVo);
            this.setGradeCountInfo();
            updateBaseSummary();
        }
    }

    /**
     * 设置岗位级别
     * @param event
     */
    private void setSalaryRank(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof SalaryStandardEntryEntityVO) {
            SalaryStandardEntryEntityVO returnVo = (SalaryStandardEntryEntityVO) returnData;
            updateSalaryRankToEnt(returnVo);
            this.drawRankItemLabel();
            this.setRankCountInfo();
            updateBaseSummary();
        }
    }

    /**
     * 对比已有薪酬等级与设置中的薪酬等级，更新到实体并刷新页面
     * @param entityVo
     */
    private void updateSalaryGradeToEnt(SalaryStandardEntryEntityVO entityVo) {
        List<SalaryStandardEntryEntity> entityList = entityVo.getSalaryStandardEntryEntities();
        // Filled by the helper together with the new-entry list, then both are applied to the
        // model by the second helper call.
        Map<Long, SalaryStandardEntryEntity> entityMap = new HashMap<>(entityList.size());
        List<SalaryStandardEntryEntity> addNewEntityList = Lists.newArrayListWithExpectedSize(10);

        //填充新增的 list<vo> 和 <序号,vo>
        SalaryStandardPageInteractionHelper.setNewListAndUpdateMap(entityList, addNewEntityList, entityMap);

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 更新新增数据，并删除多余数据
        SalaryStandardPageInteractionHelper.updateSalaryGradeToEnt(model, addNewEntityList, entityMap);

        // Grade changes also alter the standard data and the contrast sums, so all three entry
        // views are redrawn.
        this.getView().updateView("salarygrade");
        this.getView().updateView("salarystddata_a");
        this.getView().updateView("contrastsumdata");

        // Cache first, then refresh the subpage, the same order doStdGridCalc uses.
        this.cacheEntryData(this.getView());
        this.refreshGridByInvokeAction(this.getView());
    }

    /**
     * 对比已有岗位级别与设置中的岗位级别，更新到实体并刷新页面
     * @param entityVO
     */
    private void  updateSalaryRankToEnt(SalaryStandardEntryEntityVO entityVO) {
        List<SalaryStandardEntryEntity> entityList = entityVO.getSalaryStandardEntryEntities();
        // Same two-step flow as updateSalaryGradeToEnt, applied to the rank entries instead of the
        // grade entries.
        Map<Long, SalaryStandardEntryEntity> entityMap = new HashMap<>(entityList.size());
        List<SalaryStandardEntryEntity> addNewEntityList = Lists.newArrayListWithExpectedSize(10);
        // 填充新增的 list 和 <序号,vo>
        SalaryStandardPageInteractionHelper.setNewListAndUpdateMap(entityList, addNewEntityList, entityMap);

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        SalaryStandardPageInteractionHelper.updateSalaryRankToEnt(model, addNewEntityList, entityMap);

        // Rank changes reach the standard data and the contrast sums as well, so the same three
        // kinds of view are redrawn.
        this.getView().updateView("salaryrank");
        this.getView().updateView("salarystddata_a");
        this.getView().updateView("contrastsumdata");

        this.cacheEntryData(this.getView());
        this.refreshGridByInvokeAction(this.getView());
    }

    /**
     * 添加薪资项目后二次提示
     * @param event
     */
    private void confirmToSetItem(ClosedCallBackEvent event) {
        String confirmMsg = ResManager.loadKDString("删除定调薪项目，将同步删除对应标准表已填充的数据，是否继续？","SalaryStandardDesignEdit_0","swc-hcdm-formplugin",new Object[0]);
        // 原有项目，用于区分变更
        List<SalaryStdItemEntity> salaryStdItemList = getStandardItemEntityList();
        // Ids currently on the table, compared with the new selection to find removed items.
        List<Long> oldItems = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);

        Object returnData = event.getReturnData();
        List<Long> newItems;
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            newItems = getReturnDataIds((ListSelectedRowCollection)returnData);

            // 暂存新选择的项目，确认后再更新
            getModel().setValue(TEMP_ITEMS, newItems.toArray());
            // 有项目被删除时需提示
            if (!newItems.containsAll(oldItems)) {
                // Example: old [1, 2, 3], new [1, 3, 4] → containsAll fails, delIds [2], so the
                // user confirms before item 2 and its data go.
                List<Long> delIds = ListUtils.subtract(oldItems, newItems);
                if (SWCListUtils.isEmpty(delIds)) {
                    return;
                }
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETEITEM));
            } else {
                // 新增项目
                doUpdateSalaryItems(newItems, oldItems);
            }
        }
    }

    private void confirmToChangeType() {
        // The answer arrives in confirmCallBack under CONFIRM_CALLBACKID_ISCHANGETYPE.
        String confirmMsg = ResManager.loadKDString("切换类型，将同步删除对应标准表已填充的数据，确认继续？", "SalaryStandardDesignEdit_6", "swc-hcdm-formplugin", new Object[0]);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISCHANGETYPE));
    }

    private void itemAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        // Both Yes and OK are accepted because the dialog is shown with OK and Cancel buttons.
        if (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result)) {
            // 原有项目与暂存的新项目对比更新
            List<SalaryStdItemEntity> salaryStdItemList = getStandardItemEntityList();
            List<Long> oldItems = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);

            // TEMP_ITEMS is a multi-basedata field, so it reads back as a collection of rows;
            // MulBasedataProp pulls the primary keys out, and each is cast to Long.
            DynamicObjectCollection tempitems = (DynamicObjectCollection) getModel().getValue(TEMP_ITEMS);

            MulBasedataProp prop = new MulBasedataProp();
            List<Object> cols = prop.getRefBasedataPkValues(tempitems);
            List<Long> newItems = cols.stream().map(o -> (Long) o).collect(Collectors.toList());

            doUpdateSalaryItems(newItems, oldItems);
        }
        // 清空临时数据的记录
        getModel().setValue(TEMP_ITEMS, null);
    }

    private void typeAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            this.clearTypeRelationInfo();
            this.initPage();
        } else if (MessageBoxResult.Cancel.equals(result)) {
            // On cancel the type is restored from the entry data cached for this page id.
            SalaryStandardEntryData entryData = (SalaryStandardEntryData) SalaryStandardCacheHelper.getEntryData(this.getView().getPageId());
            // Wrapped in beginInit and endInit so that restoring the old value does not fire
            // propertyChanged again and open another type confirmation.
            this.getModel().beginInit();
            this.getModel().setValue("type", entryData.getStdBaseEntity().getType().getCode());
            this.getModel().endInit();
            this.getView().updateView("type");
        }
    }

    private void doUpdateSalaryItems(List<Long> newItems, List<Long> oldItems) {
        // Both lists are copied so the callers' lists stay unchanged. Example: old [1, 2, 3], new
        // [2, 3, 4] → add [4], delete [1].
        List<Long> addItems = new ArrayList<>(newItems);
        List<Long> delItems = new ArrayList<>(oldItems);
        delItems.removeAll(newItems);
        addItems.removeAll(oldItems);

        // 更新薪资项目数据
        updateItemToEnt(addItems, delItems);
        // 更新摘要信息
        this.updateBaseSummary();
        // 更新项目对应标记，全体项目，岗位级别项目，调薪项目标记
        this.drawAllItemLabel();
        this.drawRankItemLabel();
        this.drawSalaryCountItemLabel();

        // 更新标准表
        this.cacheEntryData(this.getView());
        this.refreshGridByInvokeAction(this.getView());
    }

    /**
     * 更新项目信息到实体及页面
     * @param addItems
     * @param delItems
     */
    private void updateItemToEnt(List<Long> addItems, List<Long> delItems) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // Deletion runs before addition, and the reindex after both, so numbering closes the gaps
        // and covers the appended rows.
        if (!delItems.isEmpty()) {
            // 删除项目
            SalaryStandardPageInteractionHelper.deleteItemEnt(model, delItems);
        }

        if (!addItems.isEmpty()) {
            // 批量新增
            SalaryStandardPageInteractionHelper.batchAddNewSalaryStdItems(model, addItems);
        }

        // 重置项目序号
        SalaryStandardPageInteractionHelper.resetSalaryStdItemsIndex(getModel().getDataEntity(true).getDynamicObjectCollection("salarystditem"));

        this.getView().updateView("salarystditem");
        this.getView().updateView("salarystddata_a");
    }

    private void openSalaryItemF7() {

        List<SalaryStdItemEntity> salaryStdItemList = getStandardItemEntityList();
        // Ids already on the table are passed to the picker builder with the filters below.
        List<Long> allSalaryItemIds = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);

        Object[] pkIds = allSalaryItemIds.toArray();
        List<QFilter> filters = this.getSalaryItemFilters();
        ListShowParameter f7 = this.getBaseDataF7("hsbs_standarditem", pkIds, filters, true);
        f7.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_SALARYITEMF7));
        // The dialog opens with this list form, and the custom params mark it as the item picker
        // and give the current grade and rank row counts as strings.
        f7.setFormId("hsbs_standarditemf7list");

        // 增加标识：是定调薪项目f7
        f7.setCustomParam("salarystditem", "true");
        f7.setCustomParam("salarygradecount", String.valueOf(getModel().getEntryRowCount("salarygrade")));
        f7.setCustomParam("salaryrankcount", String.valueOf(getModel().getEntryRowCount("salaryrank")));
        this.getView().showForm(f7);
    }

    private void openSalaryRankItemF7() {
        List<SalaryStdItemEntity> salaryStdItemList = getStandardItemEntityList();
        // 取已勾选的岗位级别项目
        List<Long> useRankSalaryItemIds = SalaryStdItemHelper.getUseRankSalaryItemIds(salaryStdItemList);

        if (useRankSalaryItemIds != null)  {
            Object[] pkIds = useRankSalaryItemIds.toArray();

            List<QFilter> filters = new ArrayList<>(1);
            List<Long> allSalaryItemIds = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);
            // Candidates are limited to items already on the table, so rank usage can only be set
            // on existing items; ids already flagged are passed to the picker builder.
            QFilter filter = new QFilter("id", "in", allSalaryItemIds);
            filters.add(filter);

            ListShowParameter f7 = this.getBaseDataF7("hsbs_standarditem", pkIds, filters, false);
            f7.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_SALARYRANKITEMF7));
            this.getView().showForm(f7);
        }
    }

    private void openSalaryCountItemF7() {
        List<SalaryStdItemEntity> salaryStdItemList = getStandardItemEntityList();
        // 取已勾选的调薪项目
        List<Long> useCountSalaryItemIds = SalaryStdItemHelper.getUseCountSalaryItemIds(salaryStdItemList);

        if (useCountSalaryItemIds != null) {
            Object[] pkIds = useCountSalaryItemIds.toArray();

            List<QFilter> filters = new ArrayList<>(1);
            List<Long> allSalaryItemIds = SalaryStdItemHelper.getAllSalaryItemIds(salaryStdItemList);
            QFilter filter = new QFilter("id", "in", allSalaryItemIds);
            filters.add(filter);
            ListShowParameter f7 = this.getBaseDataF7("hsbs_standarditem", pkIds, filters, false);
            f7.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_SALARYCOUNTITEMF7));
            this.getView().showForm(f7);
        }
    }

    private List<QFilter> getSalaryItemFilters() {
        List<QFilter> qfilters = Lists.newArrayListWithExpectedSize(10);
        // 全国通用or对应国家
        Long countryId = getModel().getDataEntity().getLong("country.id");
        QFilter filter = new QFilter("country", "=", countryId);
        QFilter areaTypeQFilter = new QFilter("areatype", "=", "1");
        filter.or(areaTypeQFilter);
        qfilters.add(filter);


        // 项目类型标识：薪资福利
        qfilters.add(new QFilter("biztype", "like","%"+BIZTYPE_SALARY+"%"));

        // 所在管理体系下的使用范围
        Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", createOrgId);
        // The usage-scope filter for the creating organisation is added only when the permission
        // helper returns one.
        if (useOrgFilter != null) {
            qfilters.add(useOrgFilter);
        }
        return qfilters;
    }

    /**
     * 计算标准表，needRefresh 为 true 时缓存数据并刷新标准表表格
     * @param needRefresh
     * @param formView
     */
    public void doStdGridCalc(boolean needRefresh, IFormView formView) {
        // Calculation always runs; caching and the subpage refresh happen only when needRefresh is
        // true, and every call in this file passes true.
        doCalc(formView);
        if (needRefresh) {
            cacheEntryData(formView);
            refreshGridByInvokeAction(formView);
        }
    }

    /**
     * 调用动作刷新标准表表格
     * @param mainPage
     */
    private void refreshGridByInvokeAction(IFormView mainPage){
        // The setting subpage's page id is kept in the page cache; if the subpage is gone or its
        // data is not loaded yet, nothing is refreshed.
        String settingPageId = (String) mainPage.getPageCache().get("hcdm_standardsettingform");
        IFormView displaySetView = mainPage.getView(settingPageId);
        if (displaySetView != null && displaySetView.getModel().isDataLoaded()) {
            // The refresh operation runs on the subpage, and sendFormAction pushes the subpage's
            // updates out with the main page's response.
            displaySetView.invokeOperation("donothing_refreshtable");
            mainPage.sendFormAction(displaySetView);
        }

    }

    /**
     * 页面显示初始化
     */
    @Override
    protected void initPage() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        IFormView view = this.getView();

        //没有数据时预设项目实体
        DynamicObjectCollection itemEnt = model.getEntityEntity("salarystditem");
        // CollectionUtils.isEmpty also treats a null entry as empty, whereas the rank check below
        // needs a non-null, empty collection.
        if (CollectionUtils.isEmpty(itemEnt)) {
            SalaryStandardPageInteractionHelper.preSetSalaryItemEnt(model);
            view.updateView("salarystditem");
        }
        //没有数据时预设岗位级别实体
        DynamicObjectCollection rankEnt = model.getEntityEntity("salaryrank");
        if (rankEnt != null && rankEnt.isEmpty()) {
            SalaryStandardPageInteractionHelper.preSetSalaryRankEnt(model);
            view.updateView("salaryrank");
            // The grade and rank sequence map is rebuilt from the preset rank rows.
            SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel)this.getModel(), "salaryrank", false);
        }
        //重置薪酬等级数、岗位级别数
        getModel().setValue("salarygradecount", 0);
        getModel().setValue("salaryrankcount", 0);

        this.initBaseinfoCfg();
        //全体项目
        drawAllItemLabel();
        //初始化显示薪酬等级摘要
        this.setGradeCountInfo();
        //设置岗位级别摘要
        this.isUseSalaryRank(true);
        this.setRankCountInfo();
        //设置货币单位
        this.setMonetaryCurUnit();
        //设置调薪标准摘要
        this.isUseSalaryCount(true);
        //按类型设置默认值及可见性
        SalaryStandardTypeEnum typeEnum = SalaryStandardTypeEnum.getFromCode((String)model.getValue("type"));
        this.setDefaultValueByType(typeEnum);
        this.setVisibleInfoByType(typeEnum);
        this.updateBaseSummary();
        this.openSalaryStandardSettingGrid();
    }

    private void initBaseinfoCfg() {
        Container container = this.getControl(AP_BASEINFO_CFG);
        // The base info panel stays expanded while any must-input check fails, and collapses only
        // when every check passes or none report.
        List<ValidateResult> mustInputValidate = this.mustInputValidate();
        for (ValidateResult validateResult : mustInputValidate) {
            if (!validateResult.isSuccess()) {
                container.setCollapse(false);
                return;
            }
        }

        container.setCollapse(true);
    }
    /**
     * 根据标准表类型设置默认值
     * @param typeEnum
     */
    private void setDefaultValueByType(SalaryStandardTypeEnum typeEnum) {

        // The broadband type turns rank usage on by default.
        if (typeEnum == SalaryStandardTypeEnum.BROADBAND){
            // 宽带默认勾选岗位级别
            getModel().setValue("isusesalaryrank", "1");
        }

        // 调薪类型取计算方式默认值
        if (typeEnum == SalaryStandardTypeEnum.SALARYCOUNT) {
            ComboEdit calcCombo = this.getControl("calcmethod");
            // If the calcmethod control is absent, the default is not set.
            if (SWCObjectUtils.isEmpty(calcCombo)) return;
            ComboProp calcProp = (ComboProp)calcCombo.getProperty();
            // The default comes from the combo field's own metadata.
            getModel().setValue("calcmethod", calcProp.getDefValue());
        }

    }

    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Checks run on a snapshot built from the whole model, loaded with getDataEntity(true).
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity);
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext(entryData);

        ValidatorTree tree = StdValidatorHelper.getToNextValidatorTreeForDesign(validateContext, entryData);
        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);

        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        // Failed results go to the base class's showErrorResults, which receives args along with
        // them.
        showErrorResults(results, args);
    }

    @Override
    protected void doBeforeSave(BeforeDoOperationEventArgs args) {
        super.doBeforeSave(args);
        FormOperate source = (FormOperate)args.getSource();
        // Only the exact string "true" skips the calculation; a missing option or any other value
        // recalculates first.
        String ignoreCalc = (String)source.getOption().getVariables().get("ignoreCalc");
        //未指定忽略计算时先计算标准表
        if(!StringUtils.equals(ignoreCalc,"true")){
            doStdGridCalc(true, this.getView());
        }

        // The must-input check runs after the calculation, on the model as it stands then.
        List<ValidateResult> results = this.mustInputValidate();
        showErrorResults(results, args);
    }

    @Override
    protected void doRefreshChildPage(AfterDoOperationEventArgs args) {
        // 刷新子页面
        this.isUseSalaryRank(true);
        this.isUseSalaryCount(true);
        this.setGradeCountInfo();
        this.setRankCountInfo();
        this.openSalaryStandardSettingGrid();
    }

    private List<ValidateResult> mustInputValidate() {
        // A fresh snapshot is built on each call, so results always reflect the current model;
        // initBaseinfoCfg and doBeforeSave both use it.
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(getModel().getDataEntity(true));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);

        ValidatorTree tree = StdValidatorHelper.getMustInputValidatorTreeForDesign(validateContext);

        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        return adapter.getValidateContext().getResults();
    }

    private void doBeforeCal(BeforeDoOperationEventArgs args) {
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(getModel().getDataEntity(true));
        ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext<>(entryData);

        // Uses the calculation tree, which differs from the must-input and next-step trees used
        // elsewhere.
        ValidatorTree tree = StdValidatorHelper.getValidatorTreeForCal(validateContext);

        ValidatorAdapter adapter = ValidatorAdapter.build(validateContext, tree);
        adapter.validate();
        List<ValidateResult> results = adapter.getValidateContext().getResults();
        showCalErrorResults(results, args);
    }

    private void showCalErrorResults(List<ValidateResult> results, BeforeDoOperationEventArgs args) {
        // Non-fatal messages are gathered here and shown together in one result form.
        List<String> allWorningMsg = new ArrayList<>(10);
        for (ValidateResult result : results) {
            if (result.isSuccess()) {
                continue;
            }

            ErrorLevel level = result.getLevel();
            // A fatal result cancels the operation and shows each message as a notification; other
            // levels only add warnings. Example: one fatal with 2 messages and one warning with 1
            // → cancel, 2 notifications, a form listing 1 message.
            if (ErrorLevel.FatalError.equals(level)) {
                args.setCancel(true);
                for (String msg : result.getErrorList()) {
                    this.getView().showErrorNotification(msg);
                }
            } else {
                allWorningMsg.addAll(result.getErrorList());
            }
        }
        // The warning form is shown even when a fatal error has already cancelled the operation.
        if (!allWorningMsg.isEmpty()){
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("保存并计算","SalaryStandardDesignEdit_7","swc-hcdm-formplugin",new Object[0]),
                    ResManager.loadKDString("标准表设置存在未填写内容。","SalaryStandardDesignEdit_8","swc-hcdm-formplugin",new Object[0]), allWorningMsg);
            this.getView().showForm(operationResultParameter);
        }
    }

    @Override
    public void updateCalcType(String calcType, IFormView mainPage) {
        IDataModel model = mainPage.getModel();
        // The calc method is written to the main page's model, while the cache key below comes
        // from this plugin's own page id.
        model.setValue("calcmethod", calcType);

        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        // canEdit is 0 when the child status is VIEW and 1 otherwise, and the snapshot is cached
        // for the grid to use.
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(this.getView())) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
    }

    @Override
    protected void showWarningConfirmForm(List<String> allWarningMsg,BeforeDoOperationEventArgs args) {

        // The confirm form closes with CALLBACKID_HASEMPTYSTDSET, which closedCallBack routes to
        // confirmIsContinue to decide whether the operation goes on.
        FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this,CALLBACKID_HASEMPTYSTDSET),
                ResManager.loadKDString("标准表设置", "SalaryStandardDesignEdit_9","swc-hcdm-formplugin", new Object[0])
                ,ResManager.loadKDString("标准表设置存在未填写内容，是否继续？", "SalaryStandardDesignEdit_5","swc-hcdm-formplugin", new Object[0]), allWarningMsg,true);
        getView().showForm(operationResultParameter);

    }
}
