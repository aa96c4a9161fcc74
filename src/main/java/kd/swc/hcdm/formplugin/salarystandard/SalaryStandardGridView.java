/*
 * Backs a pop-up grid view of a salary standard table, opened from an edit page whose page id
 * arrives in the main_page show parameter. The inherited cache lookup resolves the standard data,
 * which then drives the dynamic entry columns. getEntityType registers the row properties,
 * loadCustomControlMetas sends the column layout, and onGetControl and completeFieldEdit supply
 * the field editors. createNewData fills the rows from the same data. Edits to fields whose names
 * start with dgdf, whether single changes or batch row writes, become SalaryStdDataEntity records
 * that are pushed to the edit page. The calculate-and-save operation runs on the edit page while a
 * lock flag sits in that page's cache.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.FieldGenerator;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.utils.MetaUtils;
import kd.swc.hcdm.common.entity.salarystandard.BaseDynamicGridFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.ReflectUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬标准表（表格视图）
 */

public class SalaryStandardGridView extends SalaryStandardGridViewCommon implements EntryGridBindDataListener, EntryGridSetRowDataListener
{



    /**
     * The permission check runs against this view's grandparent, two levels up, before any grid
     * setup. The page-cache flag turns on view updating for setRowDataByNumber.
     * completeFieldEdit(false) then adds the dynamic field editors and registers this plugin as
     * the grid's bind-data and set-row-data listener, which makes entryGridBindData and
     * entryGridSetRowData fire.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //检查页面的取消权限，并与视图按钮状态权限综合考虑后进行设置
        IFormView mainView = this.getView().getParentView().getParentView();
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView,true);
        //设置弹窗页面的setRowDataByNumber功能的控制参数
        this.getView().getPageCache().put("BOS.setRowDataByNumberUpdateView","true");
        completeFieldEdit(false);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    /**
     * Rebuilds the entry layout from the runtime metadata of hcdm_salarystdgridview plus the
     * cached standard data. Only its columns go to the client, under the id entryentity. Without
     * standard data nothing is added and the form keeps its static layout.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter source = (FormShowParameter) args.getSource();
        SalaryStandardEntryData stdData = getStdTabFromCache(source);
        if (stdData==null){
            return;
        }
        EntityMetadata entityMetadata= (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hcdm_salarystdgridview", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = SalaryStandardViewHelper.createEntryAp(entityMetadata,stdData);
        Object columns = entryAp.createControl().get("columns");
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        args.getItems().add(mapEntry);
    }

    /**
     * Batch row writes on the grid go through the same processing as single property changes, so
     * all cells of one event are handled in one call instead of one calculation and precision
     * check per cell.
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        Map<String, List<Tuple<Integer, Object>>> values = e.getValues();
        batchDoPropertyChange(values);
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        //再次校准表格的动态复合实现和表头的控制内容
        completeFieldEdit(false);

        //设置金额单位
        SalaryStandardEntryData stdData = getStdTabFromCache(this.getView().getFormShowParameter());
        // The amount-unit label is rebuilt from the standard's base entity every time data is
        // bound.
        this.getModel().setValue("currencyamountstr", EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity()));

        //设置表头按钮的状态
        boolean isEditVisible = stdData.getViewControlParam().getCanEdit()>0;
        this.getView().setVisible( isEditVisible,"calcandsave");
        this.getView().setVisible(isEditVisible,"buttonap_import");

        //设置弹窗【表格视图】setRowDataByNumber功能的控制参数，不禁用，不自动新增行次
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable","false");
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow","false");

    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    /**
     * Keys starting with dgff or dgdf name generated grid fields. parseFrom reads the field type
     * out of the key itself, and a matching FieldEdit bound to entryentity is created for it.
     * Every other key keeps whatever control the base class returned.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        if (key.startsWith("dgff") ||
                key.startsWith("dgdf")){
            BaseDynamicGridFieldIdGenerationParam generationParam =
                    BaseDynamicGridFieldIdGenerationParam.parseFrom(key);
            FieldEdit fieldEdit = FieldGenerator.invokeCreateFieldEdit(
                    new FieldEditGenerationParam(key, "entryentity",this.getView()),
                    generationParam.getFieldType());
            args.setControl(fieldEdit);
        }
    }


    /**
     * The new data entity uses the extended type set in getEntityType. setEntryContent clears its
     * entry collection and fills rows from the cached standard.
     */
    @Override
    public void createNewData(BizDataEventArgs args) {
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        setEntryContent(rows);
        args.setDataEntity(dataEntity);
    }

    /**
     * Each row's amount fields are set to the currency's amount precision before the rows reach
     * the grid. Nothing happens when no standard data can be resolved.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        SalaryStandardEntryData standardEntryData = this.getStdTabFromCache(getView().getFormShowParameter());
        if (standardEntryData != null){
            SalaryStandardBaseEntity baseEntity = standardEntryData.getStdBaseEntity();
            for (RowDataEntity rowDataEntity : event.getRows()) {
                SalaryStandardViewHelper.fixAmtPrecision(rowDataEntity.getDataEntity(),baseEntity.getCurrencyEntity().getAmtPrecision());
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = (MainEntityType)args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Properties are registered on the clone, and only the clone is handed back as the new
            // entity type.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("LoadCustomControlMetasSample", e1.getMessage()), new Object[0]);
        }
        SalaryStandardEntryData stdData = this.getStdTabFromCache(this.getView().getFormShowParameter());
        // Without standard data no new type is set, so the form runs with its original entity
        // type.
        if (stdData ==null){
            return;
        }
        IDataEntityProperty property = this.getModel().getProperty("entryentity");
        // graderankrowindex is passed on as the raw custom parameter, possibly null, and
        // registerProperty interprets it.
        Object rowIndexObj = this.getView().getFormShowParameter().getCustomParam("graderankrowindex");
        SalaryStandardViewHelper.registerProperty(stdData, (EntryType) newMainType.getAllEntities().get("entryentity"),property,rowIndexObj);
        args.setNewEntityType(newMainType);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        // Only AmountProp changes are handled. Each changed row is brought to the currency's
        // amount precision before the change is applied.
        if (args.getProperty() instanceof AmountProp){
            SalaryStandardEntryData standardEntryData = this.getStdTabFromCache(getView().getFormShowParameter());
            if (standardEntryData != null){
                SalaryStandardBaseEntity baseEntity = standardEntryData.getStdBaseEntity();
                for (ChangeData changeData : args.getChangeSet()) {
                    SalaryStandardViewHelper.fixAmtPrecision(changeData.getDataEntity(),baseEntity.getCurrencyEntity().getAmtPrecision());
                }
            }
        }
    }

    /**
     * Input maps a property name to (row index, new value) pairs. Names not starting with dgdf are
     * skipped. For each dgdf name, the item and rank ids come from parsing the name, and the grade
     * comes from the row through fetchGradeFromEntryRow. Together with the standard id they key a
     * SalaryStdDataEntity record, and the records are pushed to the edit page.
     */
    private void batchDoPropertyChange(Map<String, List<Tuple<Integer, Object>>> values) {
        //批量计算，不要一个输入动作触发一次计算和精度校验
        List<SalaryStdDataEntity> stdDataList = Lists.newArrayListWithCapacity(10);
        // The edit page view is found by the page id in main_page, and it receives every pushed
        // record.
        IFormView mainPage = this.getView().getView(getMainPage(getView().getFormShowParameter()));
        SalaryStandardEntryData entryData = this.getStdTabFromCache(getView().getFormShowParameter());
        int amtPrecision = entryData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        BigDecimal salaryCountAmount = entryData.getStdBaseEntity().getSalaryCountAmount();
        EntryProp entryProp =(EntryProp) this.getModel().getProperty("entryentity");
        DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        // All dgdf properties of the entry row type are collected once, so each salary-count field
        // can look up its paired value field.
        List<IDataEntityProperty> dynamicProperties =SalaryStandardViewHelper.findPropertyWithPrefix(properties, "dgdf");
        for (Map.Entry<String, List<Tuple<Integer, Object>>> entry : values.entrySet()) {
            String properName = entry.getKey();
            //查找动态实现对应的值字段，如果有的话，需要联动写入相关的计算结果值。
            //没有对应的值字段时，对计算结果重新执行精度校验。
            if (properName.startsWith("dgdf")){
                DecimalProp dp = (DecimalProp)properties.get(properName);
                DynamicFieldIdGenerationParamForGroup param = DynamicFieldIdGenerationParamForGroup.parseFrom(properName);
                IDataEntityProperty valueProp = param.findValueFieldProperty(dynamicProperties);
                // A salary-count field holds a count. The amount is derived from that count, the
                // standard's salary count amount and the amount precision. The record stores both
                // the count and the derived amount.
                if (param.isSalaryCountField()){
                    for (Tuple<Integer, Object> changeData : entry.getValue()) {
                        int rowIndex = changeData.item1;
                        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                        BigDecimal salaryCountNum = getBigDecimal(changeData.item2);
                        BigDecimal valValue = SalaryStdCalculateHelper.doCalcValueBySalaryCount(salaryCountNum,salaryCountAmount,amtPrecision);
                        SalaryGradeEntity gradeEntity = SalaryStandardViewHelper.fetchGradeFromEntryRow(dynamicObject,entryData.getGradeEntities());
                        SalaryStdDataEntity entity = new SalaryStdDataEntity(entryData.getStdBaseEntity().getId(), param.getItemId(), gradeEntity.getGradeIdentity(), param.getRankId(), salaryCountNum, valValue,
                                BigDecimal.ZERO , BigDecimal.ZERO);
                        stdDataList.add(entity);
                        // If a paired value field exists, the derived amount is written into it on
                        // the same row. Otherwise the amount is only checked against this field's
                        // DecimalProp size, which throws when it is too large.
                        if (valueProp !=null){
                            getModel().setValue(valueProp,dynamicObject,valValue);
                        }else {
                            checkPrecision(valValue,dp,salaryCountNum);
                        }
                    }
                }else {
                    // A plain value field carries the amount directly, so the record's count slot
                    // is null.
                    for (Tuple<Integer, Object> changeData : entry.getValue()) {
                        int rowIndex = changeData.item1;
                        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                        BigDecimal valValue = getBigDecimal(changeData.item2);
                        SalaryGradeEntity gradeEntity = SalaryStandardViewHelper.fetchGradeFromEntryRow(dynamicObject,entryData.getGradeEntities());
                        SalaryStdDataEntity entity = new SalaryStdDataEntity(entryData.getStdBaseEntity().getId(), param.getItemId(), gradeEntity.getGradeIdentity(), param.getRankId(), null, valValue,
                                BigDecimal.ZERO, BigDecimal.ZERO);
                        stdDataList.add(entity);
                    }
                }
            }
            // stdDataList is created once before the loop. Each push therefore passes every record
            // gathered so far, including those from earlier map entries.
            pushStdData(stdDataList, mainPage);
        }

    }

    /**
     * A BigDecimal passes through unchanged. A numeric string goes through double, so "0.1"
     * becomes BigDecimal.valueOf(0.1), which is 0.1 by way of Double.toString. Any other input,
     * including null or a non-numeric string, yields null.
     */
    private BigDecimal getBigDecimal(Object val) {
        if (val instanceof BigDecimal){
            return (BigDecimal)val;
        }
        if (val instanceof String && NumberUtils.isNumber((String)val)){
            return BigDecimal.valueOf(NumberUtils.toDouble((String)val));
        }
        return null;
    }

    /**
     * A single edit on a dgdf field is packed as one map entry of (row index, new value) tuples
     * and processed like a batch row write. For example, setting row 2 to 150 becomes {name: [(2,
     * 150)]}. Other fields are ignored here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        if (property.getName().startsWith("dgdf")){
            List<Tuple<Integer, Object>> collect = Lists.newArrayListWithCapacity(args.getChangeSet().length);
            for (ChangeData changeData : args.getChangeSet()) {
                collect.add(new Tuple(changeData.getRowIndex(),changeData.getNewValue()));
            }
            batchDoPropertyChange(Collections.singletonMap(property.getName(),collect));
        }

    }


    /**
     * The integer digit count is precision minus scale. For 12345.67, precision is 7 and scale is
     * 2, so it has 5 integer digits. A property with precision 10 and scale 2 allows 8 integer
     * digits, so 123456789.00, with 9 digits, throws a KDBizException naming the field and both
     * limits. A zero value never fails, a null value passes, and the method otherwise returns
     * true.
     */
    protected boolean checkPrecision(BigDecimal decimal, DecimalProp decimalProp,BigDecimal salaryCountNum) {
        if (null == decimal){
            return true;
        }
        // 校验精度
        int intLen = decimal.precision() - decimal.scale();
        // decimalProp.getPrecision() - decimalProp.getScale(); 属性的整数位长度
        // decimalProp.getScale(); 属性的小数位长度
        if (intLen > decimalProp.getPrecision() - decimalProp.getScale() && decimal.compareTo(BigDecimal.valueOf(0)) != 0) {
            LocaleString displayName = decimalProp.getDisplayName();
            String err = String.format(
                    ResManager.loadKDString(
                            "字段“%1$s” × “薪点” 的结果值过大。整数部分不能超过%2$s位，小数部分不能超过%3$s位。",
                            "SalaryStandardGridView_1",
                            "swc-hcdm-formplugin",
                            new Object[0]
                    ),
                    displayName != null ? displayName.toString() : decimalProp.getName(),
                    String.valueOf(decimalProp.getPrecision() - decimalProp.getScale()),
                    String.valueOf(decimalProp.getScale()));
            throw new KDBizException(err);
        }
        return true;
    }

    private void pushStdData(List<SalaryStdDataEntity> stdDataList,IFormView mainPage) {
        SalaryStandardPageInteractionHelper.updateSalaryStdDataEnt(mainPage, stdDataList);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Field editors are re-added after every operation. The true argument also sets the grid's
        // dataIndex field to null through reflection.
        completeFieldEdit(true);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only donothing_calcandsave triggers calculation and save. Every other operation gets
        // just the field-editor refresh above.
        if (StringUtils.equals(operateKey, "donothing_calcandsave")){
            IFormView mainPage = getView().getView(getMainPage(getView().getFormShowParameter()));
            // calcLockPage stays in the edit page's cache for the whole calculate-and-save run.
            // The finally block removes it and hides the loading mask even when a step throws.
            mainPage.getPageCache().put("calcLockPage","true");
            this.getView().showLoading(ResManager.getLocaleString("保存中", "SalaryStandardGridView_2", "swc-hcdm-formplugin"));
            try {
                // The steps run in this order: calculate on the edit page, cache its entries,
                // rebuild this grid's rows through setEntryContent, then invoke save with the
                // ignoreCalc variable set to true.
                doCalc(mainPage);
                cacheEntryData(mainPage);
                setEntryContent(getModel().getEntryEntity("entryentity"));
                OperateOption option = OperateOption.create();
                option.setVariableValue("ignoreCalc","true");
                mainPage.invokeOperation("save",option);
                // Any exception in calculate or save is shown as an error on this page.
                mainPage.getModel().updateCache();
            } catch (Exception e){
                //计算保存过程中的异常提示给用户
                this.getView().showErrorNotification(e.getMessage());
            }finally {
                mainPage.getPageCache().remove("calcLockPage");
                this.getView().hideLoading();
            }

            // The view is refreshed whether or not the save succeeded.
            this.getView().updateView();
        }
    }



    /**
     * Clears the cached parameters keyed by this grid page's id when the page closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        //清空页面的缓存的参数数据
        SalaryStandardCacheHelper.clearCache(this.getView().getPageId());

    }

    @Override
    public void initialize() {
        // The amount precision check is switched on as a JVM-wide system property, not just for
        // this page.
        super.initialize();
        //记录主页面对应的表格视图页面id，使得可以在主页面中调用方法去更新页面数据
        SalaryStandardCacheHelper.putStdGridPageId(getMainPage(getView().getFormShowParameter()),this.getView().getPageId());
        //开启金额精度校验
        System.setProperty("checkamountprecision","true");
        //初始化精度
        Object currencyFixed = this.getModel().getContextVariable("currencyfixed");
        // Rows are fixed to amount precision at most once per model, and only after data is
        // loaded. The currencyfixed context variable is set only after a pass finishes. An
        // exception leaves it unset, so a later initialize tries again.
        if (this.getModel().isDataLoaded() && currencyFixed == null){
            SalaryStandardEntryData standardEntryData = this.getStdTabFromCache(getView().getFormShowParameter());
            if (standardEntryData != null){
                SalaryStandardBaseEntity baseEntity = standardEntryData.getStdBaseEntity();
                try {
                    DynamicObjectCollection rows = getModel().getDataEntity(true).getDynamicObjectCollection(
                            "entryentity");
                    for (DynamicObject row : rows) {
                        SalaryStandardViewHelper.fixAmtPrecision(row,baseEntity.getCurrencyEntity().getAmtPrecision());
                    }
                    this.getModel().putContextVariable("currencyfixed", Boolean.TRUE);
                } catch (Exception e){
                    //精度初始化失败时忽略
                }
            }
        }
    }

    /**
     * Builds the runtime entry container from the hcdm_salarystdgridview metadata and the cached
     * standard, binds each field edit to this view, and appends it to the grid's items. It also
     * registers this plugin as a listener. It is called from registerListener, beforeBindData and
     * afterDoOperation, so editors and listeners are added on each of those calls. A true argument
     * clears the grid's dataIndex field through reflection.
     */
    private void completeFieldEdit(boolean resetDataIndexNull) {
        SalaryStandardEntryData stdData = getStdTabFromCache(this.getView().getFormShowParameter());
        if (stdData==null){
            return ;
        }
        EntityMetadata entityMetadata= (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hcdm_salarystdgridview", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = SalaryStandardViewHelper.createEntryAp(entityMetadata,stdData);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
        final Container containerTemp = (Container) entryAp.buildRuntimeControl();
        List<Control> controlList = MetaUtils.fetchFieldEdit(containerTemp.getItems());
        for ( Control fieldEdit : controlList) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add( fieldEdit);
        }
        if (resetDataIndexNull){
            ReflectUtils.setFieldValue("dataIndex",entryGrid,null);
        }
    }



}
