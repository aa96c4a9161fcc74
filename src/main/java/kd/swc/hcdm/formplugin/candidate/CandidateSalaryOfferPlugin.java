/*
 * Builds an offer-time salary setting form and keeps its header, item grid and amount label
 * consistent. When a new form is created, recruit, offer code and offer id are copied from the
 * page parameters into the model. A candidate salary bill matching that offer then fills the
 * header and two entry grids, or a default adjustment organisation is looked up instead. Choosing
 * a salary structure resolves its standard model version and rebuilds the item grid from that
 * model's enabled items, and any amount, frequency or currency edit recomputes a label that totals
 * amounts per currency and frequency. F7 pickers are narrowed by structure, rows already chosen,
 * country, status and data permission for the chosen adjustment organisation. Changing that
 * organisation asks for confirmation, and the callback either clears dependent fields or restores
 * the previous organisation from the page cache.
 */
package kd.swc.hcdm.formplugin.candidate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 录用时候综合到岗录用调薪审核单
 */
public class CandidateSalaryOfferPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(CandidateSalaryOfferPlugin.class);
    /**
     * Callback id shared by showOrgChangeConfirm, which opens the confirm box, and
     * confirmCallBack, which dispatches on it.
     */
    private static final String CHANGE_ORG = "changeOrg";
    private static final String BTN_OK = "btnok";
    private static final String STANDARDITEM = "standarditem";
    private static final String STANDARDITEM_OFFER = "standarditemoffer";
    private static final String FREQUENCY = "frequency";
    private static final String APPID = "appId";
    private static final String RECRUITID = "recruitid";
    private static final String OFFERCODE = "offerCode";
    /**
     * Key of the offer id in the page's custom parameters, whereas OFFER_ID below is the model
     * field it is written into.
     */
    private static final String OFFERCID_PARAMS = "offerId";
    private static final String OFFER_ID = "offerid";
    private static final String OFFER_CODE = "offercode";
    private static final String CURRENCYENT = "currencyent";
    private static final String CURRENCY = "currency";
    private static final String BIZTYPE = "biztype";
    private static final String AREATYPE = "areatype";
    private static final String COUNTRY = "country";
    private static final String SALARY_OK = "salaryOk";
    /**
     * Page-cache flag that is set after a successful submit or a confirmed close.
     */
    private static final String IS_CONTINUE_CLOSE = "is_continue_close";
    private static final String SALARY_STRUCTURE = "salarystructure";
    private static final String SALARY_TYPE_NEW = "salarytypenew";
    private static final String SALARY_TYPE = "salarytype";
    private static final String ENTRYENTITYOFFER = "entryentityoffer";
    private static final String STDSCM = "stdscm";
    private static final String AMOUN_TLAB = "amountlab";
    private static final String SALARY_ADJ_ORG = "salaryadjorg";
    private static final String CONFIRMED_AMOUNT = "confirmedamount";
    //定调薪申请权限业务对象
    private static final String SET_SALARY = "2W+L22GU4FRY";
    private static final String TSO_SOMK_WAITOFFERBASE = "tso_somk_waitofferbase";
    /**
     * Row fields that clearCurrentRow sets to null when a row's item is emptied; "currencyent" is
     * the same key as CURRENCYENT.
     */
    public static final List<String> ENTRYENTITY_LIST = Lists.newArrayList(FREQUENCY, "currencyent", STANDARDITEM, CONFIRMED_AMOUNT, "remark", "issend");

    /**
     * Before listeners are registered, the parent page is put through a data and function right
     * check; a form opened without a reachable parent view skips the check.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (null != parentView) {
            //校验父页面的数据及功能权限
            SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(parentView, true);
        }
    }

    /**
     * Hooks the OK button, item clicks on frequency and currency, and the F7 or click listeners
     * for the six fields handled in beforeF7Select.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(BTN_OK);
        // 增加子表选择事件监听
        addItemClickListeners(FREQUENCY, "currency");
        addBeforeF7SelectListener(STANDARDITEM, STANDARDITEM_OFFER, FREQUENCY, SALARY_ADJ_ORG, SALARY_STRUCTURE, SALARY_TYPE_NEW);
    }

    /**
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     * 标记单据已经执行 点击关闭✘号时不进行提示
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful "donothing_submit" sets the flag; the page cache keeps it across later
        // requests of the same view, and the "continue_closed" callback sets the same key.
        if (afterDoOperationEventArgs.getOperateKey().equals("donothing_submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(IS_CONTINUE_CLOSE, Boolean.TRUE);
        }
    }

    /**
     * @param args beforeDoOperation
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * @param args setTotalAmount
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        // 总金额
        setTotalAmount();
    }

    private void doNothingSubmit() {
    }

    /**
     * Copies appId, offerCode and offerId from the page parameters into recruitid, offercode and
     * offerid, skipping empty ones; ids go through String.valueOf and Long.valueOf, so both
     * numeric and numeric-string parameters are accepted.
     */
    private void InitOperationStatus() {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        formParam.getCustomParams();
        Map<String, Object> params = formParam.getCustomParams();
        if (!SWCObjectUtils.isEmpty(params.get(APPID))) {
            Long appId = Long.valueOf(String.valueOf(params.get(APPID)));
            getModel().setValue(RECRUITID, appId);
        }
        if (!SWCObjectUtils.isEmpty(params.get(OFFERCODE))) {
            String offerCode = String.valueOf(params.get(OFFERCODE));
            getModel().setValue("offercode", offerCode);
        }
        if (!SWCObjectUtils.isEmpty(params.get(OFFERCID_PARAMS))) {
            Long offerId = Long.valueOf(String.valueOf(params.get(OFFERCID_PARAMS)));
            getModel().setValue(OFFER_ID, offerId);
        }
        // When the form is embedded in a container (a bill detail view), the operation panel is
        // hidden.
        OpenStyle openStyle = formParam.getOpenStyle();
        ShowType showType = openStyle.getShowType();
        if (ShowType.InContainer.equals(showType)) {
            // 单据详情界面设置『操作』区域不显示
            this.getView().setVisible(Boolean.FALSE, "operatepanel");
        }
        LOGGER.info("params: {}", JSONObject.toJSONString(params));
    }

    /**
     * @param evt beforeBindData
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    /**
     * @param evt afterCreateNewData
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // The order matters: parameters reach the model first because initData reads offercode and
        // offerid from it, and the label is computed last so it reflects the rows initData added.
        super.afterCreateNewData(evt);
        // 根据页面参数初始化
        InitOperationStatus();
        // 调薪申请预设值
        initData();
        // 表头总金额
        setTotalAmount();
    }

    /**
     * 初始化时给调薪申请单页面预设值
     */
    private void initData() {
        // Everything below runs only when an offer code is present; the bill is matched on both
        // offer code and offer id, and the permitted structure and payroll sets are fetched for
        // getRight.
        String offerCode = getModel().getDataEntity(true).getString(OFFER_CODE);
        Long offerId = this.getModel().getDataEntity(true).getLong(OFFER_ID);
        Set<Long> salaryStructureIds = SWCPermissionServiceHelper.getSalayStructureSetByPermItem("tsrsc", "hcdm_candecidedpage", "47150e89000000ac");
        Set<Long> salaryPayrollCdmIds = SWCPermissionServiceHelper.getPayrollCdmSetByPermItem("tsrsc", "hcdm_candecidedpage", "47150e89000000ac");
        if (SWCStringUtils.isNotEmpty(offerCode)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_candidatebill");
            QFilter qFilter = new QFilter(OFFER_CODE, "=", offerCode);
            QFilter offerIdFilter = new QFilter(OFFER_ID, "=", offerId);
            DynamicObject dynamicObject = helper.queryOne("id,salarytype,stdscm,salaryadjorg,currency,salarystructure,offerid," +
                    "entryentity,entryentity.standarditem,entryentity.currencyent,entryentity.frequency,entryentity.confirmedamount," +
                    "entryentity.issend,entryentity.remark,entryentityoffer,entryentityoffer.standarditemoffer,entryentityoffer.confirmedamountoffer", new QFilter[]{qFilter, offerIdFilter});
            if (!SWCObjectUtils.isEmpty(dynamicObject)) {
                // When getRight returns true the form has already been switched to view status
                // with type and currency cleared, so nothing is copied from the bill.
                if (getRight(salaryStructureIds, salaryPayrollCdmIds, dynamicObject)) return;
                // The bill's salarytype value goes into this form's salarytypenew field.
                getModel().setValue(SALARY_TYPE_NEW, dynamicObject.get(SALARY_TYPE));
                getModel().setValue(STDSCM, dynamicObject.get(STDSCM));
                getModel().setValue(SALARY_ADJ_ORG, dynamicObject.get(SALARY_ADJ_ORG));
                getModel().setValue(CURRENCY, dynamicObject.get(CURRENCY));
                // The structure is set in init mode so the SALARY_STRUCTURE branch of
                // propertyChanged does not run setStdScm and rebuild the grid, which would
                // otherwise replace the rows copied from the bill below.
                getModel().beginInit();
                getModel().setValue(SALARY_STRUCTURE, dynamicObject.get("salarystructure.id"));
                getModel().endInit();
                // 明细表1
                DynamicObjectCollection entryEntityCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                // 明细表2
                DynamicObjectCollection entryEntityOfferCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITYOFFER);
                if (!SWCListUtils.isEmpty(entryEntityCollection)) {
                    // 明细表1数据保存
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    // Each bill row becomes a new grid row inserted at the same position with seq
                    // starting at 1, so a bill with three rows yields seq 1, 2 and 3.
                    for (int i = 0; i < entryEntityCollection.size(); i++) {
                        DynamicObject obj = new DynamicObject(entryEntity.getDynamicObjectType());
                        obj.set("seq", i + 1);
                        obj.set(STANDARDITEM, entryEntityCollection.get(i).get(STANDARDITEM));
                        obj.set(CURRENCYENT, entryEntityCollection.get(i).get(CURRENCYENT));
                        obj.set(FREQUENCY, entryEntityCollection.get(i).get(FREQUENCY));
                        obj.set(CONFIRMED_AMOUNT, entryEntityCollection.get(i).get(CONFIRMED_AMOUNT));
                        obj.set("issend", entryEntityCollection.get(i).get("issend"));
                        obj.set("remark", entryEntityCollection.get(i).get("remark"));
                        entryEntity.add(i, obj);
                    }
                }
                // The second grid is copied only when the first one also had rows; a bill with
                // offer rows but no item rows leaves both grids empty.
                if (!SWCListUtils.isEmpty(entryEntityOfferCollection) && !SWCListUtils.isEmpty(entryEntityCollection)) {
                    // 明细表2数据保存
                    DynamicObjectCollection entryEntityOffer = getModel().getEntryEntity(ENTRYENTITYOFFER);
                    for (int i = 0; i < entryEntityOfferCollection.size(); i++) {
                        DynamicObject obj = new DynamicObject(entryEntityOffer.getDynamicObjectType());
                        obj.set("seq", i + 1);
                        obj.set(STANDARDITEM_OFFER, entryEntityOfferCollection.get(i).get(STANDARDITEM_OFFER));
                        obj.set("confirmedamountoffer", entryEntityOfferCollection.get(i).get("confirmedamountoffer"));
                        entryEntityOffer.add(i, obj);
                    }
                }
            } else {
                // No bill found: a form opened for viewing gets its salary type and currency
                // emptied, while an editable form receives a default adjustment organisation.
                if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                    getModel().setValue(SALARY_TYPE_NEW, null);
                    getModel().setValue(CURRENCY, null);
                } else {
                    //设置默认处分调薪人力业务伙伴
                    setSalaryAdjOrgByPeAdminOrg();
                }
            }
            // Sets the top margin of the "advconap" control through nested metadata keys s, m and
            // t: -30px in view status and -8px otherwise; this runs whenever an offer code exists,
            // whether or not a bill was found.
            Map<String, Object> advConApCtrl = new HashMap<>(16);
            Map<String, Object> margin = new HashMap<>(16);
            if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                margin.put("t", "-30px");
            } else {
                margin.put("t", "-8px");
            }
            Map<String, Object> styleMargin = new HashMap<>(16);
            styleMargin.put("m", margin);
            advConApCtrl.put("s", styleMargin);
            this.getView().updateControlMetadata("advconap", advConApCtrl);
        }
    }

    /**
     * Takes the "peadminorg" page parameter, converts it to a Long and asks the hrcs strategy
     * service for an HR business unit, passing it with 0, 1050 and 0 as the remaining arguments.
     */
    private void setSalaryAdjOrgByPeAdminOrg() {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        Object peadminorg = params.get("peadminorg");
        if (Objects.nonNull(peadminorg)) {
            Long businesstypeId = 1050L;
            Long peadminorgId = (Long) ObjectConverter.convert(peadminorg, Long.class, true);
            LOGGER.info("SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy pram= {},{}", peadminorg, businesstypeId);
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSStrategyService", "getHrbuFromManageEmpStrategy", new Object[]{peadminorgId, 0L, businesstypeId, 0L});
            LOGGER.info("SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy result= {}", result);
            // The "hrbu" entry of a non-empty result becomes the adjustment organisation; when the
            // field was empty before, showOrgChangeConfirm sees a null old value and shows no
            // prompt.
            if (!CollectionUtils.isEmpty(result)) {
                DynamicObject createOrg = (DynamicObject) result.get("hrbu");
                getModel().setValue(SALARY_ADJ_ORG, createOrg);
            }
        }
    }

    /**
     * @param args 主数据项目值发生改变调机
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // The grid rows are read once and handed to the structure and currency handlers.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        switch (propertyName) {
            // 薪酬结构
            case SALARY_STRUCTURE:
                // Clearing the structure empties the grid and the standard model; picking the same
                // structure id again is ignored so the rows are kept.
                DynamicObject newDy = (DynamicObject) args.getChangeSet()[0].getNewValue();
                // 原先选择的薪酬结构。
                DynamicObject oldDy = (DynamicObject) args.getChangeSet()[0].getOldValue();
                if (null == newDy) {
                    clearEntity();
                    getModel().setValue(STDSCM, null);
                    return;
                }
                if (oldDy != null && oldDy.getLong("id") == newDy.getLong("id")) {
                    return;
                }
                // setStdScm must run before setStandardItem because the latter reads stdscm.id
                // back from the model; switching from structure A to B therefore sets B's model
                // version and then fills the grid with B's enabled items.
                setStdScm(newDy);
                rows.clear();
                setStandardItem(rows, newDy);
                setTotalAmount();
                break;
            // 币种发生改变
            case CURRENCY:
                currencyChanged(args, rows);
                break;
            // 处分调薪人力业务伙伴
            case SALARY_ADJ_ORG:
                showOrgChangeConfirm(args);
                break;
            // 金额
            case CONFIRMED_AMOUNT:
                // 频率
            case FREQUENCY:
                // 币种
            case CURRENCYENT:
                setTotalAmount();
                break;
            // 薪酬项目
            case STANDARDITEM:
                setStandardItemChange(rows, args);
                break;
            default:
                break;
        }
    }

    /**
     * 设置薪酬项目变更
     *
     * @param rows 分录实体行
     * @param args 属性变化参数
     */
    private void setStandardItemChange(DynamicObjectCollection rows, PropertyChangedArgs args) {
        // An emptied item clears that whole row; otherwise the item is matched against the
        // standard model to pick up its currency and frequency.
        DynamicObject newDy = (DynamicObject) args.getChangeSet()[0].getNewValue();
        if (null == newDy) {
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            // 清除当前行数据
            clearCurrentRow(newDy, rowIndex);
            return;
        }
        long stdscmId = getModel().getDataEntity().getLong("stdscm.id");
        // An id of 0 means no standard model is selected, so the whole grid is cleared rather than
        // just this row.
        if (0 == stdscmId) {
            clearEntity();
            return;
        }
        DynamicObject stdScmEntObj = getStdScm(stdscmId);
        // 岗位/职级定调薪
        DynamicObjectCollection officeSlyItems = stdScmEntObj.getDynamicObjectCollection("entryentity");
        DynamicObject currencyObj = (DynamicObject) getModel().getDataEntity().get(CURRENCY);
        // 改变的行
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        if (!SWCListUtils.isEmpty(officeSlyItems)) {
            for (DynamicObject officeSlyItem : officeSlyItems) {
                // The first model entry whose item is enabled ("1"), whose structure equals the
                // form's structure and whose item equals the chosen one supplies the defaults;
                // when nothing matches, the row keeps the chosen item without currency or
                // frequency.
                if (SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"), "1")
                        && officeSlyItem.getLong("salstructurent.id") == getModel().getDataEntity().getLong("salarystructure.id")
                        && officeSlyItem.getLong("standarditem.id") == newDy.getLong("id")) {
                    getModel().setValue(STANDARDITEM, officeSlyItem.get(STANDARDITEM), rowIndex);
                    // The standard's own currency takes precedence, and the header currency is
                    // used only when the standard has none.
                    if (null != officeSlyItem.get("salarystandard.currency")) {
                        getModel().setValue(CURRENCYENT, officeSlyItem.get("salarystandard.currency"), rowIndex);
                    } else {
                        getModel().setValue(CURRENCYENT, currencyObj, rowIndex);
                    }
                    getModel().setValue(FREQUENCY, officeSlyItem.get("salarystandard.frequency"), rowIndex);
                    break;
                }
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * @param beforeF7SelectEvent beforeF7Select
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each picked field gets its own filter list, built by the branches below; structure and
        // salary type set their filters inside their helpers.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.equals(fieldKey, STANDARDITEM)) {
            Object salarystructure = getModel().getDataEntity().get(SALARY_STRUCTURE);
            // Without a structure the item picker is cancelled and a tip is shown, since item
            // choices depend on it.
            if (null == salarystructure) {
                beforeF7SelectEvent.setCancel(true);
                String message = ResManager.loadKDString("请填写薪酬结构。", "CandidateSalaryOfferPlugin_0", "swc-hcdm-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            // 申请的定调薪项目必须在‘定调薪标准模型的岗位/职级定调薪页签下’
            addSelectFilter(filters, beforeF7SelectEvent);
            // 重复项过滤
            addRepeatFilter(filters, "standarditem.id", "entryentity");
            // Combined result: only enabled, permitted items from the standard model for this
            // structure that are not already in the grid.
            addStandardItemFilter(beforeF7SelectEvent, filters);
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
        // Offer items are restricted to records whose biztype contains the character 3, minus
        // items already in the offer grid, plus the status and permission filters.
        if (StringUtils.equals(fieldKey, STANDARDITEM_OFFER)) {
            // 业务类型过滤
            filters.add(new QFilter(BIZTYPE, "like", "%3%"));
            // 重复项过滤
            addRepeatFilter(filters, "standarditemoffer.id", ENTRYENTITYOFFER);
            addStandardItemFilter(beforeF7SelectEvent, filters);
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
        // Frequencies must belong to the structure's country or have areatype "1".
        if (StringUtils.equals(fieldKey, FREQUENCY)) {
            addCountryFilter(filters, "salarystructure.country.id");
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
        if (StringUtils.equals(fieldKey, SALARY_ADJ_ORG)) {
        }
        if (StringUtils.equals(fieldKey, SALARY_STRUCTURE)) {
            addStructtureFilter(beforeF7SelectEvent, filters);
        }
        if (StringUtils.equals(fieldKey, SALARY_TYPE_NEW)) {
            addSalaryAdjustrsnFilter(beforeF7SelectEvent, filters);
        }
    }

    /**
     * 提示框的点击事件
     *
     * @param messageBoxClosedEvent confirmCallBack
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The close prompt sets the close flag before invoking "close"; the organisation prompt
        // either clears dependent data (Yes) or restores the organisation cached under "oldorgdy".
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "continue_closed":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put(IS_CONTINUE_CLOSE, Boolean.TRUE);
                    this.getView().invokeOperation("close");
                }
                break;
            // 切换组织
            case CHANGE_ORG:
                if (MessageBoxResult.Yes.equals(result)) {
                    cleanSalaryStructureAndRelatedField();
                } else {
                    setOldValue("oldorgdy", "", SALARY_ADJ_ORG);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Turns off the unsaved-change check, so closing never asks about modified data.
        event.setCheckDataChange(false);
    }

    /**
     * 清空定调薪分录并刷新总金额
     */
    private void clearEntity() {
        // Removes every item row and resets the label, which becomes a single space because no
        // rows remain.
        getModel().deleteEntryData("entryentity");
        setTotalAmount();
    }

    /**
     * 币种改变时，同步分录中的币种
     *
     * @param args 当前参数
     * @param rows rows
     */
    private void currencyChanged(PropertyChangedArgs args, DynamicObjectCollection rows) {
        // The new header currency is written straight onto each row object rather than through
        // setValue, so no per-row change events fire; the entry cache and grid are then refreshed
        // explicitly. An empty grid is left as is.
        if (rows.size() > 0) {
            DynamicObject currency = (DynamicObject) args.getChangeSet()[0].getNewValue();
            for (DynamicObject row : rows) {
                row.set(CURRENCYENT, currency);
            }
            // 表头总金额
            setTotalAmount();
            getModel().updateEntryCache(rows);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 薪酬项目带出逻辑
     *
     * @param rows  行
     * @param newDy 薪酬结构
     */
    private void setStandardItem(DynamicObjectCollection rows, DynamicObject newDy) {
        // A zero standard model id clears the grid; otherwise all rows are deleted before being
        // rebuilt from the model.
        long stdscmId = getModel().getDataEntity().getLong("stdscm.id");
        if (0 == stdscmId) {
            clearEntity();
            return;
        }
        DynamicObject stdScmEntObj = getStdScm(stdscmId);
        // 岗位/职级定调薪
        DynamicObjectCollection officeSlyItems = stdScmEntObj.getDynamicObjectCollection("entryentity");
        DynamicObject currencyObj = (DynamicObject) getModel().getDataEntity().get(CURRENCY);
        getModel().deleteEntryData("entryentity");
        getModel().updateEntryCache(rows);
        if (!SWCListUtils.isEmpty(officeSlyItems)) {
            for (DynamicObject officeSlyItem : officeSlyItems) {
                // One row is added per enabled model entry that belongs to the new structure; for
                // example, a model with two enabled entries for this structure and one disabled
                // entry gives two rows. Rows are filled in init mode so the STANDARDITEM handler
                // does not fire for each value.
                if (SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"), "1")
                        && officeSlyItem.getLong("salstructurent.id") == newDy.getLong("id")) {
                    getModel().beginInit();
                    int rowIndex = getModel().createNewEntryRow("entryentity");
                    getModel().setValue(STANDARDITEM, officeSlyItem.get(STANDARDITEM), rowIndex);
                    if (null != officeSlyItem.get("salarystandard.currency")) {
                        getModel().setValue(CURRENCYENT, officeSlyItem.get("salarystandard.currency"), rowIndex);
                    } else {
                        getModel().setValue(CURRENCYENT, currencyObj, rowIndex);
                    }
                    getModel().setValue(FREQUENCY, officeSlyItem.get("salarystandard.frequency"), rowIndex);
                    getModel().endInit();
                }
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 根据薪酬结构带出定调薪标准。
     *
     * @param newDy 薪酬结构
     */
    private void setStdScm(DynamicObject newDy) {
        // The models are looked up by structure id; when none exist the grid is cleared and the
        // current stdscm value is left untouched.
        long id = newDy.getLong("id");
        Map<Long, List<DynamicObject>> listMap = SalaryStandardScmHelper.queryStdScmMapByStructureIds(Sets.newHashSet(id));
        if (CollectionUtils.isEmpty(listMap) || CollectionUtils.isEmpty(listMap.get(id))) {
            clearEntity();
            return;
        }
        List<DynamicObject> list = listMap.get(id);
        Long stdScmVid = getStdScmVid(list);
        // stdscm is written even when no version was resolved, so a null result empties the field
        // before the tip is shown.
        getModel().setValue(STDSCM, stdScmVid);
        if (null == stdScmVid) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择的薪酬结构在当前薪酬管理组织下没有匹配的定调薪项目，请重新选择薪酬管理组织或者薪酬结构。", "CandidateSalaryOfferPlugin_6", "swc-hcdm-formplugin", new Object[0]));
            return;
        }
        this.getView().updateView(STDSCM);
    }

    /**
     * 根据薪酬管理组织取定调薪标准的版本id
     *
     * @param list getStdScmVid
     * @return Long
     */
    private Long getStdScmVid(List<DynamicObject> list) {
        // A single model wins regardless of organisation; with several, the adjustment
        // organisation must match one model's createorg. For example, with models created by
        // organisations 10 and 20, a form organisation of 20 returns the second model's sourcevid,
        // while 30 or an empty organisation returns null.
        if (!CollectionUtils.isEmpty(list)) {
            if (list.size() == 1) {
                return list.get(0).getLong("sourcevid");
            } else {
                if (null == getModel().getDataEntity().get(SALARY_ADJ_ORG)) {
                    return null;
                }
                for (DynamicObject stdScmDy : list) {
                    if (stdScmDy.getLong("createorg.id") == getModel().getDataEntity().getLong("salaryadjorg.id")) {
                        return stdScmDy.getLong("sourcevid");
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * 定调薪项目的启用状态与基础资料权限过滤
     *
     * @param beforeF7SelectEvent byd7事件
     * @param filters             过滤条件
     */
    private void addStandardItemFilter(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> filters) {
        // Without an adjustment organisation the picker is cancelled and a tip is shown; the
        // filters are still appended afterwards.
        if (Objects.isNull(getModel().getDataEntity().getDynamicObject(SALARY_ADJ_ORG))) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "CandidateSalaryOfferPlugin_3", "swc-hcdm-formplugin", new Object[0]));
        }
        // 启用的状态
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        filters.add(qFilter);
        getBaseOrgFilters(filters, "hsbs_standarditem");
    }

    /**
     * 绑定薪酬结构表单中的过滤
     *
     * @param beforeF7SelectEvent byd7事件
     * @param filters             过滤条件
     */
    private void addStructtureFilter(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> filters) {
        // Works like addStandardItemFilter but applies to hcdm_salaystructure and sets the filter
        // list on the event itself.
        if (Objects.isNull(getModel().getDataEntity().getDynamicObject(SALARY_ADJ_ORG))) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "CandidateSalaryOfferPlugin_3", "swc-hcdm-formplugin", new Object[0]));
        }
        // 启用的状态
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        filters.add(qFilter);
        getBaseOrgFilters(filters, "hcdm_salaystructure");
        beforeF7SelectEvent.setCustomQFilters(filters);
    }

    /**
     * 定调薪类型的过滤
     *
     * @param beforeF7SelectEvent byd7事件
     * @param filters             过滤条件
     */
    private void addSalaryAdjustrsnFilter(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> filters) {
        // Unlike the other two filters, this one returns right after cancelling, and it also
        // requires the attribution type to equal the DECATTRTYPE code.
        if (Objects.isNull(getModel().getDataEntity().getDynamicObject(SALARY_ADJ_ORG))) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "CandidateSalaryOfferPlugin_3", "swc-hcdm-formplugin", new Object[0]));
            return;
        }
        // 启用的状态
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("attributiontype", "=", AdjAttributionType.DECATTRTYPE.getCode()));
        filters.add(qFilter);
        getBaseOrgFilters(filters, "hsbs_salaryadjustrsn");
        beforeF7SelectEvent.setCustomQFilters(filters);
    }

    /**
     * @param filters    过滤条件
     * @param entityName 实体名称
     *                   添加基础数据权限控制过滤器
     */
    private void getBaseOrgFilters(List<QFilter> filters, String entityName) {
        // The permission filter is scoped to the form's adjustment organisation id; when the
        // helper returns null no permission restriction is added.
        QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, this.getModel().getDataEntity().getLong("salaryadjorg.id"));
        if (null != baseDataFilter) {
            filters.add(baseDataFilter);
        }
    }

    /**
     * 申请的定调薪项目必须在‘定调薪标准模型的岗位/职级定调薪页签下’
     */
    private void addSelectFilter(List<QFilter> filters, BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a standard model the filter "1 != 1" matches nothing, so the picker shows an
        // empty list.
        Object stdScm = getModel().getDataEntity().get(STDSCM);
        if (null == stdScm) {
            filters.add(new QFilter("1", "!=", 1));
            return;
        }
        DynamicObject stdScmEntObj = getStdScm(getModel().getDataEntity().getLong("stdscm.id"));
        // 岗位/职级定调薪
        DynamicObjectCollection officeSlyItems = stdScmEntObj.getDynamicObjectCollection("entryentity");
        List<Long> standardItemId = Lists.newArrayListWithExpectedSize(officeSlyItems.size());
        // Collects the ids of enabled model items belonging to the form's current structure; the
        // picker is then limited to those ids.
        for (DynamicObject officeSlyItem : officeSlyItems) {
            if (SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"), "1")
                    && officeSlyItem.getLong("salstructurent.id") == getModel().getDataEntity().getLong("salarystructure.id")) {
                standardItemId.add(officeSlyItem.getLong("standarditem.id"));
            }
        }
        filters.add(new QFilter("id", "in", standardItemId));
    }

    /**
     * Basedata controls receive the F7 listener and text controls a click listener; controls of
     * other types or missing keys get neither.
     */
    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            Control control = this.getView().getControl(filed);
            if (control instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) control;
                basedataEdit.addBeforeF7SelectListener(this);
            }
            if (control instanceof TextEdit) {
                TextEdit textEdit = (TextEdit) this.getView().getControl(filed);
                textEdit.addClickListener(this);
            }
        }
    }

    private void addCountryFilter(List<QFilter> filters, String country) {
        // The country id comes from the structure's country path, so with no structure it is 0 and
        // only areatype "1" records can match.
        Long countryId = getModel().getDataEntity().getLong(country);
        QFilter countryFilter = new QFilter(COUNTRY, "=", countryId);
        countryFilter.or(new QFilter(AREATYPE, "=", "1"));
        filters.add(countryFilter);
    }

    /**
     * Excludes every id already held in the given grid's item field; for example, rows holding
     * items 5 and 8 hide 5 and 8 from the picker.
     */
    private void addRepeatFilter(List<QFilter> filters, String itemId, String entityName) {
        DynamicObjectCollection collection = getModel().getEntryEntity(entityName);
        if (collection.size() > 0) {
            List<Long> itemIds = collection.stream().map(o -> o.getLong(itemId)).collect(Collectors.toList());
            if (itemIds.size() != 0) {
                QFilter idFilter = new QFilter("id", "not in", itemIds);
                filters.add(idFilter);
            }
        }
    }

    /**
     * 清空薪酬结构及相关字段
     */
    private void cleanSalaryStructureAndRelatedField() {
        // Fields are cleared in init mode so clearing the structure does not run the
        // structure-change branch; both grids are emptied, and the whole view is refreshed at the
        // end to show the result.
        getModel().beginInit();
        // 薪酬结构
        getModel().setValue(SALARY_STRUCTURE, null);
        // 薪酬变动类型
        getModel().setValue(SALARY_TYPE_NEW, null);
        // 定调薪申请记录集合
        clearEntity();
        // 关联申请记录集合
        getModel().deleteEntryData(ENTRYENTITYOFFER);
        getModel().endInit();
        this.getView().updateView();
    }

    // 切换组织
    private void showOrgChangeConfirm(PropertyChangedArgs args) {
        // A re-selection of the same id is ignored, and a first selection (old value null) is
        // accepted without a prompt.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getLong("id") == newDy.getLong("id")) {
            return;
        }
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString("切换组织将清除单据信息，是否确认？", "CandidateSalaryOfferPlugin_4", "swc-hcdm-formplugin", new Object[0]);
            // The previous organisation is stored as base64 under "oldorgdy" so that a cancelled
            // confirmation can restore it in setOldValue.
            getPageCache().remove("oldorgdy");
            getPageCache().put("oldorgdy", SerializationUtils.serializeToBase64(oldDy));
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_ORG, this));
        }
    }

    /**
     * Groups are joined with "+", for example "sign1,000.00/Monthly+sign200.00/Yearly"; with no
     * complete rows a single space is used, since setCalConfirmAmount ignores an empty string.
     */
    private void setTotalAmount() {
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
        List<String> result = getDifferentTotalAmountStrList(entryEntities);
        if (result.size() > 0) {
            setCalConfirmAmount(String.join("+", result));
        } else {
            setCalConfirmAmount(" ");
            getView().updateView(AMOUN_TLAB);
        }
    }

    /**
     * Only a non-empty text updates the amount label.
     */
    private void setCalConfirmAmount(String str) {
        if (StringUtils.isNotEmpty(str)) {
            Label tab = (Label) this.getControl(AMOUN_TLAB);
            tab.setText(str);
            getView().updateView(AMOUN_TLAB);
        }
    }

    /**
     * Rows lacking frequency, currency or amount are skipped; the others are grouped by currency
     * id, then by frequency id, and each group becomes one "sign amount/frequency" entry. The
     * order follows HashMap iteration, not row order.
     */
    private List<String> getDifferentTotalAmountStrList(DynamicObjectCollection entryEntities) {
        if (CollectionUtils.isEmpty(entryEntities)) {
            return ImmutableList.of();
        }
        List<String> result = Lists.newArrayListWithExpectedSize(entryEntities.size());
        Map<Long, DynamicObject> currencyMap = Maps.newHashMapWithExpectedSize(entryEntities.size());
        Map<Long, DynamicObject> frequencyMap = Maps.newHashMapWithExpectedSize(entryEntities.size());
        Map<Long, Map<Long, List<DynamicObject>>> currencyGroupMap = Maps.newHashMapWithExpectedSize(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject frequencyDy = entryEntity.getDynamicObject(FREQUENCY);
            DynamicObject currencyDy = entryEntity.getDynamicObject(CURRENCYENT);
            BigDecimal amount = entryEntity.getBigDecimal(CONFIRMED_AMOUNT);
            if (Objects.isNull(frequencyDy) || Objects.isNull(currencyDy) || Objects.isNull(amount)) {
                continue;
            }
            currencyMap.put(currencyDy.getLong("id"), currencyDy);
            frequencyMap.put(frequencyDy.getLong("id"), frequencyDy);
            Map<Long, List<DynamicObject>> frequencyGroupMap = currencyGroupMap.computeIfAbsent(currencyDy.getLong("id"), o1 -> Maps.newHashMap());
            List<DynamicObject> dataList = frequencyGroupMap.computeIfAbsent(frequencyDy.getLong("id"), o1 -> Lists.newArrayList());
            dataList.add(entryEntity);
            frequencyGroupMap.put(frequencyDy.getLong("id"), dataList);
            currencyGroupMap.put(currencyDy.getLong("id"), frequencyGroupMap);
        }
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> currencyEntry : currencyGroupMap.entrySet()) {
            final Map<Long, List<DynamicObject>> currencyEntryValue = currencyEntry.getValue();
            for (Map.Entry<Long, List<DynamicObject>> frequencyEntry : currencyEntryValue.entrySet()) {
                StringBuilder temp = new StringBuilder();
                List<DynamicObject> frequencyEntryValue = frequencyEntry.getValue();
                // Each group's amounts are summed, then rounded to the currency's amtprecision
                // with rounding mode 5 (ROUND_HALF_DOWN); for example, 100 + 50.005 at precision 2
                // gives 150.005, which rounds to 150.00, before fmtMicrometer formats it.
                BigDecimal confirmAmount = frequencyEntryValue.stream().map(o -> o.getBigDecimal(CONFIRMED_AMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
                String sign = currencyMap.get(currencyEntry.getKey()).getString("sign");
                String pricePrecision = currencyMap.get(currencyEntry.getKey()).getString("amtprecision");
                String frequencyName = frequencyMap.get(frequencyEntry.getKey()).getString("name");
                temp.append(sign).append(CandidateSetSalApplyHelper.fmtMicrometer(confirmAmount.setScale(Integer.parseInt(pricePrecision), 5).toString())).append('/').append(frequencyName);
                result.add(temp.toString());
            }
        }
        return result;
    }

    /**
     * 查询已审核的定调薪标准
     *
     * @param stdscmId 定调薪项目方案id
     * @return DynamicObject
     */
    private DynamicObject getStdScm(long stdscmId) {
        // Loads only a standard model with status "C" and the given id, together with its entry
        // rows, item enable flag and standard frequency and currency; the callers read the entry
        // grid from the result directly.
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_stdscm");
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("id", "=", stdscmId));
        return service.queryOne("id, entryentity, entryentity.salstructurent, standarditem, "
                + "entryentity.standarditem.enable, salarystandard.frequency, salarystandard.currency", new QFilter[]{qFilter});
    }

    // 从页面缓存恢复字段旧值
    private void setOldValue(String oldValueCacheKey, String newValueCacheKey, String key) {
        // Nothing happens when no old value was cached; otherwise the organisation is restored in
        // init mode, so showOrgChangeConfirm is not run again, and both cache keys are removed.
        String oldDyStr = getPageCache().get(oldValueCacheKey);
        if (Strings.isNullOrEmpty(oldDyStr)) {
            return;
        }
        DynamicObject oldDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldDyStr);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getModel().setValue(key, oldDy);
        model.endInit();
        // 为避免影响其他控件，这里移除缓存的dy
        getPageCache().remove(oldValueCacheKey);
        // 为避免影响其他控件，这里移除缓存的dy
        getPageCache().remove(newValueCacheKey);
        this.getView().updateView(key);
    }

    /**
     * 清除当前行数据
     *
     * @param currentRow 当前行
     * @param rowIndex   行索引
     */
    private void clearCurrentRow(DynamicObject currentRow, int rowIndex) {
        // Each row field is set to null and refreshed while in init mode, so these edits do not
        // re-enter propertyChanged, and the label is then recomputed without the row.
        getModel().beginInit();
        for (String key : ENTRYENTITY_LIST) {
            this.getModel().setValue(key, null, rowIndex);
            this.getView().updateView(key, rowIndex);
        }
        setTotalAmount();
        getModel().endInit();
    }

    /**
     * 获取单据控制权限
     *
     *@return boolean
     */
    private boolean getRight(Set<Long> salaryStructureIds, Set<Long> salaryPayrollCdmIds, DynamicObject dynamicObject) {
        // A "hasRight" parameter equal to the string "1" skips both checks; a null permission set
        // also means that check is skipped.
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Object hasRight = formParam.getCustomParams().get("hasRight");
        if (null != hasRight && "1".equals(hasRight)) {
            return Boolean.FALSE;
        }

        // A bill whose structure or adjustment organisation is outside the permitted set has its
        // salary type and currency emptied and the form switched to view status; the true result
        // makes initData stop copying.
        if (null != salaryStructureIds && !salaryStructureIds.contains(dynamicObject.get("salarystructure.id"))) {
            getModel().setValue(SALARY_TYPE_NEW, null);
            getModel().setValue(CURRENCY, null);
            if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
            return Boolean.TRUE;
        }
        if (null != salaryPayrollCdmIds && !salaryPayrollCdmIds.contains(dynamicObject.get("salaryadjorg.id"))) {
            getModel().setValue(SALARY_TYPE_NEW, null);
            getModel().setValue(CURRENCY, null);
            if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
