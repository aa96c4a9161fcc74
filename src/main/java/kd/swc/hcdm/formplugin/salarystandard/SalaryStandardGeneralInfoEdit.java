/*
 * Drives the first wizard step of a salary standard: the basic-information panel with number,
 * country, frequency, currency and amount precision. Binding hides an unused panel, fixes the step
 * index, sizes the total amount field to the current amount precision and, on history pages, swaps
 * the toolbar for previous/next/exit buttons. A change of amount precision or currency rescales
 * the total amount and can rerun the standard calculation. A change of an already chosen country
 * first works out which step-two items, grades, ranks and step-three contrast values would be
 * lost. If anything would be lost, it shows a confirmation dialog and keeps the old country and
 * that delete result in the page cache. The dialog's closed callback then either restores the old
 * country or clears the dependent data and applies the new one.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sdk.swc.hcdm.common.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salarystandard.ContrastDataHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dynamic.control.SWCDecimalEdit;
import kd.swc.hsbp.common.enums.DataPrecisionEnum;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 调薪标准 第一步:基本信息面板
 */
public class SalaryStandardGeneralInfoEdit extends AbstractSalaryStandardEdit implements BeforeF7SelectListener{

    /**
     * Used only by deleteContrast, to record how many contrast summary rows are about to be
     * blanked.
     */
    private final Log log = LogFactory.getLog(SalaryStandardGeneralInfoEdit.class);
    /**
     * Key of the panel that beforeBindData always hides on this step.
     */
    private static final String AP_HIDDEN = "hiddenap";
    /**
     * Frequency base-data field key: it gets the F7 listener, its F7 list is filtered by the
     * chosen country, it is cleared whenever the country really changes and it is disabled on
     * history pages.
     */
    private static final String FREQUENCY = "frequency";
    /**
     * 是否修改了国家的confirm对话框回调keys
     */
    private static final String CONFIRM_CALLBACKID_ISCHANGECOUNTRY = "confirm_callbackid_ischangecountry";

    /**
     * Runs the parent registration first, then refuses to wire this page while the page cache flag
     * calcLockPage is the string "true", by throwing a business exception that asks the user to
     * retry. In that case the frequency F7 listener is never registered.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        String pageLock = getView().getPageCache().get("calcLockPage");
        if (StringUtils.equals(pageLock, "true")) {
            throw new KDBizException(
                    ResManager.loadKDString("保存并计算中，请稍后再试。", "SalaryStandardGeneralInfoEdit_14", "swc-hcdm-formplugin"));
        }
        // Routes the frequency field's F7 opening to beforeF7Select below.
        addBeforeF7SelectListener(FREQUENCY);
    }

    /**
     * 给基础资料字段设置F7选中监听器
     *
     * @param fields
     */
    private void addBeforeF7SelectListener(String... fields){
        // Each key is cast to BasedataEdit, so only base-data field keys may be passed here.
        for(String filed :fields){
            BasedataEdit control = this.getView().getControl(filed);
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Marks this page as wizard tab 1 (the same value getIndex returns), adjusts the wizard bar
     * and then resets the dirty flag. The reset comes after the setup calls so that they do not
     * count as user edits.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        setTab(1);
        // 此处隐藏不用的ap
        this.getView().setVisible(Boolean.FALSE, AP_HIDDEN);

        setWizardApEnable();
        // 去掉表单脏标识
        this.getModel().setDataChanged(false);
        // The basic-information container starts collapsed, and the country field's tip is hidden.
        Container baseInfoContainer = this.getView().getControl("flexpanelap23");
        baseInfoContainer.setCollapse(true);
        BasedataEdit countryEdit = this.getView().getControl("country");
        countryEdit.hideTips();
        updateBaseSummary();

        // 涉及到获取数据库精度，此处放入到beforeBindData中
        SWCDecimalEdit.updateScale(null, "salarycountamount", this.getAmountScale(), this.getView());
    }

    /**
     * Rebuilds the toolbar for history pages (see createBizBtn). On those pages it locks number,
     * country and frequency, so a history version cannot change them. The summary is refreshed
     * again now that data is bound, and the attachment panel is emptied when the user lacks the
     * permission.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        createBizBtn();
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.getView().setEnable(Boolean.FALSE, "number", "country", FREQUENCY);
        }
        updateBaseSummary();
        setAttachmentInfoVisible();
    }

    /**
     * Only the insertdata_his operation is checked: it is cancelled when the certificate count
     * check fails. Every other operation goes through after the parent handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作标识
        String key = formOperate.getOperateKey();
        if ("insertdata_his".equals(key)) {
            if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Save and confirmchange are handled here without calling the parent's afterDoOperation; every
     * other key is left to the parent. Attachment visibility is reapplied after every operation,
     * whatever its key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        switch (key) {
            case "save":
                saveIsShowMessage(args);
                break;
            case "confirmchange": // 变更&新版基础历史，变更使用此接口
                // Only a successful change resets the page buttons and hides save and exit, so the
                // change cannot be submitted twice.
                if (args.getOperationResult().isSuccess()) {
                    resetCurrentPageButton(0);
                    //隐藏保存及退出按钮，防止重复提交
                    this.getView().setVisible(Boolean.FALSE, "bar_save", "tblclosehis");
                }
                break;
            default:
                super.afterDoOperation(args);
                break;
        }
        setAttachmentInfoVisible();
    }

    /**
     * Supplies the form with an entity type whose salarycountamount decimal property uses the
     * current amount scale. The original type is cloned first, so the type handed in by the event
     * is left unmodified.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 重新设置列表精度(根据币别设置小数位数)
        final int scale = this.getAmountScale();

        final DecimalProp oldProp = (DecimalProp) args.getOriginalEntityType().getProperty("salarycountamount");

        // When the stored scale already matches, no new type is set and the original is used as
        // is.
        if (oldProp.getScale() != scale) {
            final MainEntityType oldMainType = (MainEntityType) args.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (final CloneNotSupportedException exp) {
                // Cloning failure is turned into an unchecked KDException carrying the clone
                // exception's message.
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }
            args.setNewEntityType(newMainType);

            final DecimalProp prop = (DecimalProp) args.getNewEntityType().getProperty("salarycountamount");
            // 修改精度
            prop.setScale(scale);
            // Clears the property's private scaleHandler field by reflection after the new scale
            // is set.
            ReflectUtils.setFieldValue("scaleHandler", prop, null);
        }
    }

    /**
     * Returns 2 unless the model exists and its data is loaded. Otherwise it starts from the
     * currency's amtprecision and lets the selected amtprecision record's scale override it.
     * Example: currency precision 2 with an amtprecision record of scale 4 gives 4; a currency
     * alone with precision 3 gives 3.
     */
    private int getAmountScale() {
        // 重新设置金额类精度(根据币别设置小数位数)
        int scale = 2;
        if (this.getModel() != null && this.getModel().isDataLoaded()) {
            DynamicObject amtPrecision = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("amtprecision");

            DynamicObject currency = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("currency");

            if (currency != null) {
                scale = currency.getInt("amtprecision");
            }
            if (amtPrecision != null) {
                scale = amtPrecision.getInt("scale");
            }

        }

        return scale;
    }

    /**
     * Reacts after a value is written, so getAmountScale already sees the new amount precision.
     * Only amtprecision and currency are handled; other fields go to the parent only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);
        IDataEntityProperty property = pca.getProperty();
        if (StringUtils.equals(property.getName(), "amtprecision")) {
            // 金额精度
            DynamicObject newValue = (DynamicObject) pca.getChangeSet()[0].getNewValue();
            // 重新设置金额类精度(根据币别设置小数位数)
            int amountScale = this.getAmountScale();

            DynamicObject oldValue = (DynamicObject) pca.getChangeSet()[0].getOldValue();
            // 薪酬项目
            int itemCount = this.getModel().getEntryRowCount("salarystditem");
            // 薪档
            int rankCount = this.getModel().getEntryRowCount("salaryrank");
            // 计算数据
            int dataCount = this.getModel().getEntryRowCount("salarystddata_a");
            // 发放薪酬总额
            BigDecimal salaryCountAmount = (BigDecimal) this.getModel().getDataEntity().getBigDecimal("salarycountamount");

            // Recalculation is needed only when a new precision is set, item, rank and data
            // entries all have rows, and the precision either had no previous value or went down.
            // Example: old scale 4 to new scale 2 recalculates; 2 to 4 does not.
            boolean needReCalculate = newValue != null && itemCount > 0 && rankCount > 0 && dataCount > 0
                    && (oldValue == null || oldValue.getInt("scale") > amountScale);

            // 发放薪酬总额的小数位多于新精度时，按新精度重设
            boolean needResetSalaryCountAmountScale = salaryCountAmount != null
                    && salaryCountAmount.compareTo(BigDecimal.ZERO) != 0 && amountScale < salaryCountAmount.scale();
            // Only a non-zero total that has more decimals than the new scale is rounded half up.
            // Example: 1234.5678 with scale 2 becomes 1234.57, while 0.000 is left alone.
            if (needResetSalaryCountAmountScale) {
                this.getModel().setValue("salarycountamount", salaryCountAmount.setScale(amountScale, RoundingMode.HALF_UP));
            }
            // The control's displayed scale is updated in every amtprecision change, rounded or
            // not.
            SWCDecimalEdit.updateScale(null, "salarycountamount", amountScale, this.getView());
            if (needReCalculate) {
                // 精度变低时重新进行计算
                SalaryStandardEntryData entryData = EntityConverter
                        .fetchEntityFromModel(this.getModel().getDataEntity(true));
                // The entry data is rebuilt from the full model, its precision reset, then
                // recalculated against the last calculated data cached for this page id. The
                // resulting standard data rows are written back to the page.
                SalaryStdCalculateHelper.resetPrecision(entryData);
                SalaryStandardEntryData lastCalcEntryData = SalaryStandardCacheHelper
                        .getLastCalcEntryData(this.getView().getPageId());
                SalaryStdCalculateHelper.calculate(this.getView(), entryData, lastCalcEntryData);
                SalaryStandardPageInteractionHelper.updateSalaryStdDataEnt(this.getView(), entryData.getStdDataEntities());
            }
        } else if(StringUtils.equals(property.getName(),"currency")){
            // A currency change maps the currency's precision to a precision record id and writes
            // it into amtprecision, which re-enters this method through the amtprecision branch.
            // When no id exists for that scale, or the currency is cleared, amtprecision keeps its
            // value.
            DynamicObject newValue = (DynamicObject) pca.getChangeSet()[0].getNewValue();
            if(newValue != null){
                int amtprecision = newValue.getInt("amtprecision");
                Long id = DataPrecisionEnum.getIdByScale(amtprecision);
                if(id != null){
                    getModel().setValue("amtprecision",id);
                }
            }
        }
    }


    /**
     * Intentionally empty on this step, although confirmIsChangeCountry calls it after a confirmed
     * country change.
     */
    @Override
    protected void initPage() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the country-change key, "&" and the new country id, as built in
        // getIsItemChange. Example: the key followed by "&0" yields "0", meaning the country was
        // cleared.
        String actionId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.startsWithIgnoreCase(actionId,CONFIRM_CALLBACKID_ISCHANGECOUNTRY)){
            String[] split = actionId.split("&");
            String newCountry = split[1];
            confirmIsChangeCountry(closedCallBackEvent, newCountry);
        }
    }

    /**
     * 是否修改了国家，并对相关数据进行清空，
     * @param closedCallBackEvent
     * @param newCountry 新国家id
     */
    private void confirmIsChangeCountry(ClosedCallBackEvent closedCallBackEvent, String newCountry) {
        // An empty or false return value means the dialog was not confirmed. The old country is
        // then deserialised from the JSON that doBeforeCountry cached and set straight on the data
        // entity, without going through setValue.
        if(SWCObjectUtils.isEmpty(closedCallBackEvent.getReturnData())||! (Boolean)closedCallBackEvent.getReturnData()){
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String oldCountryJson = pageCache.get("country_old_value",String.class);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
            Object[] deserialize = DynamicObjectSerializeUtil.deserialize(oldCountryJson,dataEntityType);
            DynamicObject oldCountry = (DynamicObject)deserialize[0];
            this.getModel().getDataEntity().set("country",oldCountry);
            this.getView().updateView("country");
        }else{
            // Frequency is cleared because its F7 filter depends on the country that is being
            // replaced.
            this.getModel().setValue("frequency",null);
            // 清空区域类型关联信息
            clearCountryTypeRelationInfo();
            this.initPage();
            // 设置新国家数据
            Long countryId = Long.parseLong(newCountry);
            // Setting the country inside beginInit/endInit keeps the country handlers here from
            // firing again for this write.
            this.getModel().beginInit();
            this.getModel().setValue("country",countryId == 0 ? null:countryId);
            this.getModel().endInit();
            this.getView().updateView("country");
            this.getView().updateView(FREQUENCY);
        }
    }

    /**
     * 国家和地区类型有关联的别的关联信息进行清空
     * 需要在修改国家的情况下操作
     */
    private void clearCountryTypeRelationInfo() {
        // The whole cleanup runs inside one beginInit/endInit pair, so that deletions and resets
        // do not each raise change events. It sorts every item row three ways. A standard item
        // whose salary item area type is not "1" is queued for deletion, and also remembered in
        // delSalaryStdItems when it uses salary ranks. A standard item with area type "1" sets
        // isSalaryStdItemsNull to false. Any non-standard row sets isAllNull to false.
        this.getModel().beginInit();
        DynamicObjectCollection salaryStdItems = this.getModel().getEntryEntity("salarystditem");
        Iterator<DynamicObject> it = salaryStdItems.iterator();
        // 薪酬项目标准，且地区为地区项但是勾选引用薪档的项目
        List<DynamicObject> delSalaryStdItems = new ArrayList<>(salaryStdItems.size());
        boolean isAllNull = true;
        boolean isSalaryStdItemsNull =  true;
        // 存放被删除行的下标
        List<Integer> salaryIndexList = new ArrayList<>(10);
        while(it.hasNext()){
            DynamicObject salaryStdItem = it.next();

            if(SalaryItemLabelEnum.STANDARD.name().equals(salaryStdItem.getString("itemlabel")) &&
                    !SWCStringUtils.equals(salaryStdItem.getString("salaryitem.areatype"), "1")){
                if(salaryStdItem.getBoolean("itemisusesalaryrank")){
                    delSalaryStdItems.add(salaryStdItem);
                }
                // seq is 1-based while deleteEntryRows takes 0-based indexes; seq 3 becomes index
                // 2.
                salaryIndexList.add(salaryStdItem.getInt("seq") - 1);
            }else if(SalaryItemLabelEnum.STANDARD.name().equals(salaryStdItem.getString("itemlabel")) &&
                    SWCStringUtils.equals(salaryStdItem.getString("salaryitem.areatype"), "1")){
                isSalaryStdItemsNull = false;
            }else{
                isAllNull=false;
            }

        }

        int[] dataIndexs = salaryIndexList.stream().mapToInt(v -> v).toArray();
        // All queued rows are deleted in one call, after the scan, so no index shifts while
        // iterating.
        this.getModel().deleteEntryRows("salarystditem",dataIndexs);

        // When at least one non-standard row exists, the page recalculates and then reconciles
        // grades, ranks and item flags. When every row was a standard item, the inherited
        // clearTypeRelationInfo is used instead.
        if(!isAllNull){
            doCalc(this.getView());
            //需还原其他处信息
            deleteContrastGridDate(delSalaryStdItems, isSalaryStdItemsNull, salaryStdItems);
        }else {
            // 清空个别地方
            this.clearTypeRelationInfo();
        }

        //清空对照属性对照值
        deleteContrast();

        SWCPageCache pageCache = new SWCPageCache(this.getView());

        // The delete result cached by getIsItemChange had its row props set to null before
        // caching. They are restored from the result's own props here before the step-three rows
        // are deleted. With no cached result, step three is left untouched.
        DeleteResult deleteResult = pageCache.get("deleteResultByUpdateCountry", DeleteResult.class);
        //处理第三步变更行景象
        if(deleteResult!=null){
            List<ContrastRowDataEntity> contrastData1 = deleteResult.getContrastData();
            for(ContrastRowDataEntity contrastDatum : contrastData1){
                contrastDatum.setProps(deleteResult.getProps());
            }
            doDeleteContrastData(deleteResult);
        }

        // The batch is ended before refreshing the views, so applied ranges and contrast summary
        // show the final state.
        this.getModel().endInit();

        this.getView().updateView("appliedrange");
        this.getView().updateView("contrastsumdata");

    }

    /**
     * Blanks the grade/rank range text on every contrast summary row; an empty collection is
     * skipped.
     */
    private void deleteContrast() {
        DynamicObjectCollection contrastDataCollection = getModel().getEntryEntity("contrastsumdata");
        log.info("contrastDataCollection:{}",JSONObject.toJSONString(contrastDataCollection.size()));
        if(!SWCListUtils.isEmpty(contrastDataCollection)){
            Iterator<DynamicObject> itc = contrastDataCollection.iterator();
            if(!SWCObjectUtils.isEmpty(itc)){
                while (itc.hasNext()){
                    DynamicObject contrastObject = itc.next();
                    contrastObject.set("graderankrange","");
                }
            }
        }
    }

    /**
     * Acts on rank-using items only when delSalaryStdItems has entries. If no standard item with
     * area type "1" exists, the standard-labelled ranks are deleted by their 0-based indexes.
     * Otherwise only the itemisusesalaryrank flag of the listed items is cleared. Independently,
     * when no area type "1" standard item exists, grades, ranks, calculated standard data and
     * graderankseqmap are wiped.
     */
    private void deleteContrastGridDate(List<DynamicObject> delSalaryStdItems, boolean isSalaryStdItemsNull, DynamicObjectCollection salaryStdItems) {
        if(!SWCListUtils.isEmpty(delSalaryStdItems)){
            if(isSalaryStdItemsNull){
                DynamicObjectCollection salaryRankCollection = getModel().getEntryEntity("salaryrank");
                List<DynamicObject> deleteList = salaryRankCollection.stream()
                        .filter(object -> SWCStringUtils.equals(object.getString("ranklabel"),
                                SalaryRankLabelEnum.STANDARD.toString())).collect(Collectors.toList());
                List<Integer> rankIndexList = deleteList.stream().map(object -> object.getInt("seq") - 1)
                        .collect(Collectors.toList());
                int[] dataIndexs = rankIndexList.stream().mapToInt(v -> v).toArray();
                getModel().deleteEntryRows("salaryrank", dataIndexs);
            }else{
                //需还原其他处信息
                Iterator<DynamicObject> it = salaryStdItems.iterator();
                while(it.hasNext()){
                    DynamicObject salaryStdItem = it.next();
                    if(delSalaryStdItems.contains(salaryStdItem)){
                        salaryStdItem.set("itemisusesalaryrank", false);
                    }
                }
            }
        }
        if(isSalaryStdItemsNull){
            getModel().deleteEntryData("salarygrade");
            getModel().deleteEntryData("salaryrank");
            getModel().deleteEntryData("salarystddata_a");
            getModel().setValue("graderankseqmap", null);
        }
    }

    /**
     * Only country is intercepted before the change is written; every other field only goes
     * through the parent.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs pca) {
        super.beforePropertyChanged(pca);
        String name = pca.getProperty().getName();
        switch (name) {
            case "country":
                doBeforeCountry(pca);
                break;
        }
    }

    /**
     * 国家或地区修改事件
     * 清空相关内容数据
     *
     */
    private void doBeforeCountry(PropertyChangedArgs pca) {
        // A country picked for the first time (no old value) needs no confirmation and returns at
        // once. The new id is read from either a DynamicObject or a Long value and stays 0 for
        // anything else, such as a cleared field. The old country is serialised into the page
        // cache so a cancelled dialog can restore it.
        DynamicObjectCollection salaryStdItems = this.getModel().getEntryEntity("salarystditem");
        ChangeData changeDataNew = pca.getChangeSet()[0];
        if (SWCObjectUtils.isEmpty(changeDataNew.getOldValue())) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        StringJoiner sj = new StringJoiner("、");
        List<String> remindList = new ArrayList<>();
        Object newValue = changeDataNew.getNewValue();
        Long newCountryId = 0L;
        if(newValue instanceof DynamicObject){
            DynamicObject newCountryDy = (DynamicObject) changeDataNew.getNewValue();
            //先保存,保存传到回调里面
            newCountryId = newCountryDy.getLong("id");
        }else if(newValue instanceof Long){
            newCountryId = (Long)changeDataNew.getNewValue();
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        DynamicObject oldCountryDy = (DynamicObject)changeDataNew.getOldValue();
        // The old value is known to be non-empty here, and is serialised with its own type so that
        // confirmIsChangeCountry can rebuild it as bd_country.
        pageCache.put("country_old_value",DynamicObjectSerializeUtil.serialize(new Object[]{oldCountryDy},oldCountryDy.getDynamicObjectType()));

        boolean isItemChange =  getIsItemChange(sb, sj, remindList, salaryStdItems, newCountryId);
        //如果前面的表不弹框则更新本页国家
        if(!isItemChange){
            this.getModel().beginInit();
            this.getModel().setValue("country",newCountryId);
            this.getModel().endInit();
            this.getView().updateView("country");
        }
    }

    /** 三四步显示是否
     * @param sb 第一步显示
     * @param sj 第二步显示
     * @param remindList 第三第四步显示
     * @param salaryStdItems 薪酬标准项目
     * @param newCountryId 修改后国家id
     * @return
     */
    private boolean getIsItemChange(StringBuilder sb, StringJoiner sj, List<String> remindList, DynamicObjectCollection salaryStdItems, Long newCountryId) {
        // Collects reminders for every step that a country change would clear, and shows the
        // confirmation dialog only when one exists. It returns true exactly when the dialog was
        // shown. The sb parameter is not written to.
        boolean isItem = false;
        //第三步修改 对照属性
        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
        // The constraint manager works out which step-three contrast values conflict with the new
        // country, from the current applied ranges, contrast props and rows.
        DeleteResult deleteResult = this.beforeDeleteByUpdateCountry(constrainManager, newCountryId);
        Map<Long, Set<Long>> contrastPropDelPkIds = deleteResult.getContrastPropDelPkIds();//选中删除的id
        List<ContrastRowDataEntity> contrastData = deleteResult.getContrastData();
        String contrastDataDetailMsg = "";
        // Any delete result left over from an earlier country change is dropped, so
        // clearCountryTypeRelationInfo can only apply the current one.
        new SWCPageCache(this.getView()).remove("deleteResultByUpdateCountry");
        if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // Pending changes are saved into each row and the props are set to null before the
            // result is cached. clearCountryTypeRelationInfo puts the props back.
            for (ContrastRowDataEntity contrastDatum : deleteResult.getContrastData()) {
                contrastDatum.saveChangeFromArr();
                contrastDatum.setProps(null);
            }
            pageCache.put("deleteResultByUpdateCountry", deleteResult);
            contrastDataDetailMsg = ContrastDataHelper.createRelationDetailMsg(constrainManager, deleteResult, this.getView(), true);

        }
        List<DynamicObject> delSalaryStdItems = new ArrayList<>(salaryStdItems.size());
        boolean isAllItemDelete = true;
        // Standard items whose area type is not "1" are named in the step-two reminder and set
        // isItem. Any standard item with area type "1" means not all standard items are removed.
        // Example: one standard item with area type "2" plus one with area type "1" gives isItem
        // true and isAllItemDelete false.
        for(int i = 0 ; i < salaryStdItems.size();i++){
            DynamicObject salaryStdItem = salaryStdItems.get(i);
            if(SalaryItemLabelEnum.STANDARD.name().equals(salaryStdItem.getString("itemlabel"))
                    && !SWCStringUtils.equals(salaryStdItem.getString("salaryitem.areatype"),"1")){
                sj.add(salaryStdItem.getString("salaryitem.name"));
                if(salaryStdItem.getBoolean("itemisusesalaryrank")){
                    delSalaryStdItems.add(salaryStdItem);
                }
                isItem= true ;
            }
            if(SalaryItemLabelEnum.STANDARD.name().equals(salaryStdItem.getString("itemlabel"))
                    && SWCStringUtils.equals(salaryStdItem.getString("salaryitem.areatype"),"1")){
                isAllItemDelete = false;
            }
        }

        List<String> threeResults =  getContrastData(contrastDataDetailMsg);
        List<String> results = getContrastpropconf(contrastData);
        // Grades and ranks are read for this standard's id through GradeRankHelper, not from the
        // form rows. A grade reminder is added only when every standard item goes.
        if (isItem) {
            String tip = ResManager.loadKDString("第二步设计标准表-薪酬标准项目：{0}", "SalaryStandardDesignEdit_14", "swc-hcdm-formplugin", sj.toString());
            remindList.add(tip);
            Set<Long> stdVIds = new HashSet<>(1);
            Long standardId = this.getModel().getDataEntity().getLong("id");
            stdVIds.add(standardId);
            //薪等
            Map<Long, List<SalaryGradeEntity>> stdGradeMap = GradeRankHelper.queryGradeEntities(stdVIds);
            List<SalaryGradeEntity> salaryGradeEntities = stdGradeMap.get(standardId);
            // 新薪档
            Map<Long, List<SalaryRankEntity>> stdRankMap = GradeRankHelper.querySalaryRankEntities(stdVIds, true);
            List<SalaryRankEntity> salaryRankEntities = stdRankMap.get(standardId);
            //全部国家/地区项，需要进行提醒
            if(isAllItemDelete && !SWCListUtils.isEmpty(salaryGradeEntities)){
                addsalaryRankGrade(remindList, salaryGradeEntities);
            }
            //将信息加入第二步提醒text中
            if(!SWCListUtils.isEmpty(salaryRankEntities) && delSalaryStdItems.size()>0 && this.getModel().getDataEntity().getBoolean("isusesalaryrank")
                    && SalaryStandardTypeEnum.SALARYCOUNT.getCode().equals(this.getModel().getDataEntity().getString("type"))){
                Iterator<DynamicObject> it = salaryStdItems.iterator();
                while(it.hasNext()){
                    DynamicObject salaryStdItem = it.next();
                    if(!delSalaryStdItems.contains(salaryStdItem) && salaryStdItem.getBoolean("itemisusesalaryrank")
                            && SalaryItemLabelEnum.STANDARD.name().equals(salaryStdItem.getString("itemlabel"))){
                        isAllItemDelete = false;
                    }
                }
            }
            if(isAllItemDelete && !SWCListUtils.isEmpty(salaryRankEntities)){
                addsalaryRankRemind(remindList, salaryRankEntities);
            }
        }

        if(!SWCListUtils.isEmpty(threeResults)){
            threeResults.stream().forEach(result1 -> remindList.add(result1));
        }
        if(!SWCListUtils.isEmpty(results)){
            results.stream().forEach(result1 -> remindList.add(result1));
        }
        boolean result = false;
        // The dialog appears when step-two items or step-three rows would be lost. The callback id
        // carries the new country id for closedCallBack, and the same text is used as title and
        // message.
        if(isItem || CollectionUtils.isNotEmpty(threeResults) || CollectionUtils.isNotEmpty(results)){
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this,CONFIRM_CALLBACKID_ISCHANGECOUNTRY + "&"+newCountryId),
                    ResManager.loadKDString("更改或删除国家/地区，相关数据将被清空。", "SalaryStandardDesignEdit_12", "swc-hcdm-formplugin"),
                    ResManager.loadKDString("更改或删除国家/地区，相关数据将被清空。", "SalaryStandardDesignEdit_12", "swc-hcdm-formplugin"), remindList);
            this.getView().showForm(operationResultParameter);
            result = true;
        }else {
            // Without a dialog nothing else needs clearing, so only frequency is reset before
            // doBeforeCountry writes the new country.
            this.getModel().setValue(FREQUENCY, null);
        }
        return result;
    }

    /**
     * Joins all grade names with "、" into one step-two reminder line.
     */
    private void addsalaryRankGrade(List<String> remindList, List<SalaryGradeEntity> salaryGradeEntities) {
        StringJoiner gradeSj = new StringJoiner("、");
        for(int i = 0 ; i < salaryGradeEntities.size();i++){
            gradeSj.add(salaryGradeEntities.get(i).getGradeName());
        }
        String tip = ResManager.loadKDString("第二步设计标准表-薪等:{0}", "SalaryStandardDesignEdit_13", "swc-hcdm-formplugin", gradeSj.toString());
        remindList.add(tip);
    }
    /**
     * Joins all rank names with "、" into one step-two reminder line.
     */
    private void addsalaryRankRemind(List<String> remindList, List<SalaryRankEntity> salaryRankEntities) {
        StringJoiner rankSj = new StringJoiner("、");
        for(int i = 0 ; i < salaryRankEntities.size();i++){
            rankSj.add(salaryRankEntities.get(i).getRankName());
        }
        String tip = ResManager.loadKDString("第二步设计标准表-薪档:{0}", "SalaryStandardDesignEdit_13_1", "swc-hcdm-formplugin", rankSj.toString());
        remindList.add(tip);
    }

    /**
     * 获取国家/地区被删除的对照对应至表格中的薪等和薪档，返回被删除的对照数值信息
     * @param contrastDataDetailMsg 被删除的对照数值信息
     * @return
     */
    private List<String> getContrastData(String contrastDataDetailMsg) {
        // Splits the detail message on CRLF into reminder lines; a blank message gives an empty
        // list. Example: "a\r\nb" gives ["a", "b"].
        String[] msg = contrastDataDetailMsg.split("\r\n");
        List<String> contrastDataList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(contrastDataDetailMsg)) {
            contrastDataList.addAll(Arrays.asList(msg));
        }
        return contrastDataList;
    }
    /**
     * 国家/地区变更时，生成对照属性级联提醒信息
     * @param deleteContrastData 被删除的对照数值信息
     * @return
     */
    private List<String> getContrastpropconf(List<ContrastRowDataEntity> deleteContrastData) {
        //获取属性对照值信息
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(this.getView().getPageId());
        // Prefers the entry data cached for this page id; otherwise it is built from the full
        // model and cached for later use.
        if (entryData == null) {
            // 从model数据实体中取出entity
            entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
            // 实体数据放入Cache
            SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
        }
        return getResultList(deleteContrastData, entryData.getContrastRowEntities());
    }

    /**
     * 获取国家/地区变更对照属性级联提醒信息
     * @param deleteContrastData 所有行中需要删除的薪等薪档数据信息
     * @param contrastData 每行扩展字段中获取到的属性对照值id数据实体
     * @return
     */
    private List<String> getResultList(List<ContrastRowDataEntity> deleteContrastData, List<ContrastRowDataEntity> contrastData) {
        // Pairs rows by position: a reminder for row n+1 is added when the delete result's row n
        // still holds some contrast id and the current row n has range codes. deleteContrastData
        // must have at least as many rows as contrastData.
        List<String> resultList = new ArrayList<>(10);
        for (int row = 0; row < contrastData.size(); row++) {
            ContrastRowDataEntity rowDataEntity = contrastData.get(row);
            ContrastRowDataEntity contrastRowDataEntity = deleteContrastData.get(row);
            //进行薪等等薪档数据的校验
            if (!isNullElement(contrastRowDataEntity)) {
                //获取每行的对照属性对照值
                List<GradeRankValue> rangeCode = rowDataEntity.getRangeCode();
                if (!CollectionUtils.isEmpty(rangeCode)) {
                    String tip = ResManager.loadKDString("第三步对照属性-第{0}行:对应的薪等薪档数据将被清空。", "SalaryStandardDesignEdit_15", "swc-hcdm-formplugin", row + 1);
                    resultList.add(tip);
                }
            }

        }
        return resultList;
    }

    /**
     * 前端需要展示的对照属性数据
     * @param map 每一行需要删除的对照数值数据
     * @param contrastPropConfIdMap 获取属性信息
     * @param contrastDataEntityMap 获取具体对照数值信息
     */
    private void getContrastPropConf(Map<Long, List<Long>> map, Map<Long, String> contrastPropConfIdMap, Map<Long, Map<Long, String>> contrastDataEntityMap) {
        // Loads the contrast property configurations whose ids are the map keys and stores one
        // entry per configuration in contrastPropConfIdMap. For each configuration it queries that
        // configuration's entity object for the listed value ids, giving one query per
        // configuration. The names found are stored as id to name in contrastDataEntityMap.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_contrastpropconf");
        QFilter queryFilter = new QFilter("id", "in", map.keySet());
        DynamicObject[] dynamicObjects = serviceHelper.query("id,number,entityobject", new QFilter[]{queryFilter});
        Arrays.asList(dynamicObjects).stream().forEach(object -> {
            Long contrastPropConfId = object.getLong("id");
            String name = object.getString("name");
            contrastPropConfIdMap.put(contrastPropConfId, name);
            String number = object.getString("entityobject.number");
            SWCDataServiceHelper entityServiceHelper = new SWCDataServiceHelper(number);
            List<Long> contrastPropValueIds = map.get(contrastPropConfId);
            QFilter entityQueryFilter = new QFilter("id", "in", contrastPropValueIds);
            DynamicObject[] entityDynamicObject = entityServiceHelper.query("id,name", new QFilter[]{entityQueryFilter});
            Map<Long, String> map1 = new HashMap<>();
            Arrays.asList(entityDynamicObject).forEach(object1 -> {
                map1.put(object1.getLong("id"), object1.getString("name"));
            });
            contrastDataEntityMap.put(contrastPropConfId, map1);
        });


    }

    /**
     * 处理需要删除行对应的属性-属性值list
     * @param contrastRowEntities 需要删除的idlist
     * @return
     */
    private Map<Long, List<Long>> dealRowPropMapValues(List<ContrastRowDataEntity> contrastRowEntities) {
        // Merges every row's property-to-values map into one map, appending value lists under the
        // same property id and keeping duplicates. Example: {5:[1,2]} and {5:[2,3]} give
        // {5:[1,2,2,3]}; a key with an empty list still appears with an empty list.
        Map<Long, List<Long>> map = new HashMap<>();
        for (ContrastRowDataEntity contrastRowEntity : contrastRowEntities) {
            // 获取stdPropValueMap属性实体数据
            Map<Long, List<Long>> stdPropValueMap = contrastRowEntity.getStdPropValueMap();
            // 遍历map进行key&vaule提取
            for (Map.Entry<Long, List<Long>> entry : stdPropValueMap.entrySet()) {
                Long key = entry.getKey();
                List<Long> values = entry.getValue();
                List<Long> propValueSet = map.computeIfAbsent(key, val -> Lists.newArrayList());
                if (CollectionUtils.isNotEmpty(values)) {
                    propValueSet.addAll(values);
                }
            }
        }
        return map;
    }


    /**
     * 修改或删除国家时获取相关数据的删除数据
     * @param constrainManager
     * @param newCountryId
     * @return
     */
    private DeleteResult beforeDeleteByUpdateCountry(StandardTabConstrainManager constrainManager, Long newCountryId) {

        // Reads the full data entity, so entries are included, and turns it into entry data and
        // applied-range entities for this standard id. A null new id is passed as 0.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SalaryStandardEntryData standardEntryData = EntityConverter.fetchEntityFromModel(dataEntity);
        List<ContrastRowDataEntity> rowDataMerge = standardEntryData.getContrastRowEntities();
        List<AppliedRangeEntity> appliedRangeEntities = EntityConverter.dynamicObjToAppliedRangeEntity(dataEntity.getDynamicObjectCollection("appliedrange"), dataEntity.getLong("id"), true);
        List<ContrastPropEntity> contrastPropEntities = standardEntryData.getContrastPropEntities();
        return constrainManager.calcDeleteByUpdateCountry(newCountryId == null ?0L :newCountryId, appliedRangeEntities, contrastPropEntities, rowDataMerge);
    }


    /**
     * 保存成功之后显示弹窗信息
     * @param args
     */
    private void saveIsShowMessage(AfterDoOperationEventArgs args) {
        // The save message is suppressed only when the save succeeded and the operation option
        // carries an isToPage variable; otherwise the default message is shown.
        OperationResult operationResult = args.getOperationResult();
        FormOperate source = (FormOperate) args.getSource();
        // 保存之后全屏不显示提示信息
        if (operationResult != null && operationResult.isSuccess()
            && source.getOption().tryGetVariableValue("isToPage", new RefObject<>())) {
            operationResult.setShowMessage(false);
        }
    }

    /**
     * Left empty, so this step adds no page-level validation before operations.
     */
    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {
    }

    @Override
    protected int getIndex() {
        // Same step index that beforeBindData passes to setTab.
        return 1;
    }

    /**
     * The custom parameter tempPageStatusView "1" enables the wizard bar, and this takes
     * precedence over status. Otherwise status "A" disables it; any other status leaves it as it
     * is.
     */
    private void setWizardApEnable() {
        String status = (String)getModel().getValue("status");
        String tempPageStatusView =(String) getView().getFormShowParameter().getCustomParam("tempPageStatusView");
        if ((null!= tempPageStatusView) && SWCStringUtils.equals(tempPageStatusView, "1")){
            getView().setEnable(Boolean.TRUE, "wizardap");
        }else if(SWCStringUtils.equals(status, "A")){
            getView().setEnable(Boolean.FALSE, "wizardap");
        }
    }

    /**
     * 有效性开启或修改生效时,添加按钮控制
     */
    private void createBizBtn() {
        // Only history pages are changed. The default paging, refresh, disable and exit buttons
        // are removed and then previous, next and a new exit button are added, and the old exit
        // key is hidden as well.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            Container toolBar = this.getView().getControl("tbmain");
            if (toolBar != null) {
                // 全屏下添加新增的按钮
                toolBar.deleteControls("bar_disable", "lastpage", "nextpage", "baritemap_refresh", "tblclosehisnew","tblclosehis");
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                genLastPageBtn(items);
                genNextPageBtn(items);
                genCloseBtn(items);
                toolBar.addControls(items);
                this.getView().setVisible(Boolean.FALSE, "tblclosehis");
            }
        }
    }

    /**
     * Builds the previous-step button; its donothing_lastpage operation key carries the step
     * navigation.
     */
    private void genLastPageBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("lastpage");
        insertDataBtn.setName(new LocaleString(
                ResManager.loadKDString("上一步", "SalaryStandardGeneralInfoEdit_0", "swc-hcdm-formplugin")));
        insertDataBtn.setOperationKey("donothing_lastpage");
        items.add(insertDataBtn.createControl());
    }

    /**
     * Builds the next-step button with the donothing_nextpage operation key.
     */
    private void genNextPageBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("nextpage");
        insertDataBtn.setName(new LocaleString(
                ResManager.loadKDString("下一步", "SalaryStandardGeneralInfoEdit_1", "swc-hcdm-formplugin")));
        insertDataBtn.setOperationKey("donothing_nextpage");
        items.add(insertDataBtn.createControl());
    }

    /**
     * Builds the exit button, bound to the standard close operation.
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "SalaryStandardGeneralInfoEdit_3", "swc-hcdm-formplugin")));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, FREQUENCY)) {
            //取出当前的国家/地区
            DynamicObject country = (DynamicObject) this.getModel().getValue("country");
            if(country != null){
                //设置基础资料过滤条件
                QFilter qFilter = new QFilter("country.id", "=", country.getLong("id"));
                qFilter.and(new QFilter("areatype", "=", "2"));
                QFilter qFilter1 = new QFilter("areatype", "=", "1");
                // The combined filter reads (country.id = current id AND areatype = "2") OR
                // areatype = "1".
                QFilter filter1 = qFilter.or(qFilter1);
                beforeF7SelectEvent.addCustomQFilter(filter1);
            } else {
                beforeF7SelectEvent.setCancel(true);
                String message = ResManager.loadKDString("请填写基本信息中的“国家/地区”。", "SalaryStandardGeneralInfoEdit_5",
                        "swc-hcdm-formplugin");
                this.getView().showTipNotification(message);
            }
        }
    }

    /**
     * 校验第三步对照属性薪等薪档数据存在性
     * @param contrastRowDataEntity  对照属性数据
     * @return
     */
    private boolean isNullElement(ContrastRowDataEntity contrastRowDataEntity) {
        // Returns true for a null row, a null or empty outer list, or inner lists that are all
        // empty; it returns false at the first non-empty inner list. Example: [[], [7]] gives
        // false.
        if (contrastRowDataEntity != null) {
            //获取每行对照属性key-value中的id数据
            List<List<Long>> stdContrastDataIds = contrastRowDataEntity.getStdContrastArrValue();
            if (CollectionUtils.isEmpty(stdContrastDataIds)) {
                return true;
            }
            for (List<Long> stdContrastDataId : stdContrastDataIds) {
                if (CollectionUtils.isNotEmpty(stdContrastDataId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 设置变更&历史版本标识
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // On closing, the listed total and step-two field keys are removed, with the DELETE
        // operation, from the changed-field set kept on the full data entity.
        super.beforeClosed(e);
        // 1-2 总计字段变成第二步设计薪酬标准表时，相关影响
        ArrayList<String> allNeedShowFieldBorderList =
            Lists.newArrayList("calcmethod", "salarygradecount", "salaryrankcount", "monetarycurunit",
                    "rangesum", "curpage", "basesum", "graderankseqmap");
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), allNeedShowFieldBorderList,
            BizChangedHelper.OperateEnum.DELETE);
    }

    private void setAttachmentInfoVisible() {
        AttachmentPanel attachmentpanel = this.getView().getControl("attachmentpanelap1");
        // Without this permission the panel is bound to an empty list, so no attachments are
        // shown; with it the panel is left as bound.
        if (!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_salarystandard", "2NJ6+I0X0CJ8")) {
            attachmentpanel.bindData(new ArrayList<>(0));
        }
    }

}
