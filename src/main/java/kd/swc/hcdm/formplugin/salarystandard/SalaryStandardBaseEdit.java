/*
 * Base form plugin for salary standard edit pages. It reads the salary item, rank, grade,
 * contrast-property and applied-range entries from the data model and converts them through
 * EntityConverter into domain entities. It then uses those entities to draw labels, toggle control
 * visibility and open child forms, either inside containers or as modal dialogs. Main and child
 * pages share state through SalaryStandardCacheHelper, keyed by page id: most methods rebuild
 * SalaryStandardEntryData from the model, set its canEdit flag from getChildStatus, and put it in
 * the cache before showing the child form. Methods that take an IFormView mainPage change the main
 * page's model while running in another page's plugin.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.stdtab.ViewControlParam;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.salarystandard.DisplayParamHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardDrawLabelHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStdDataHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStdItemHelper;
import kd.swc.hcdm.business.salarystandard.StdTabValSetHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.service.SalaryStdDomainService;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntityVO;
import kd.swc.hcdm.common.entity.salarystandard.StdLabelBuildParam;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * description: 定调薪薪酬设计 基础插件功能
 *
 */
public abstract class SalaryStandardBaseEdit extends AbstractBasePlugIn {

    /**
     * Control key of the line shown or hidden together with the salary-count areas in
     * setSalaryCountVisible.
     */
    protected static final String FLEX_LINE_COUNT = "countlineflex";

    /**
     * Control key of the line shown or hidden together with the salary-rank areas in
     * setSalaryRankVisible.
     */
    protected static final String FLEX_LINE_RANK = "ranklineflex";

    protected static final String TEXT_RANGEID = "rangeid";

    protected static final Integer MILLISECOND_NOTIFICATION = 10000;

    protected static final String KEY_ICON_SPECIAL = "icon_special";

    protected static final String KEY_ICON_LIST = "icon_list";

    protected static final String PROJECT_TAB_FLEX = "flexpanelap21";

    /**
     * Action id of the close callback for the rank dialog opened by showSetSalaryRankForm, so the
     * close handler can tell it apart from the grade dialog.
     */
    protected static final String CLOSECALLBACK_ACTIONID_SETSALARYRANK = "closecallback_actionid_setsalaryrank";

    /**
     * Action id of the close callback for the grade dialog opened by showSetSalaryGradeForm.
     */
    protected static final String CLOSECALLBACK_ACTIONID_SETSALARYGRADE = "closecallback_actionid_setsalarygrade";

    /**
     * Resource project name passed to ResManager.loadKDString when loading the localized dialog
     * captions.
     */
    protected static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    /**
     * The NOGRADEAP/SHOWGRADEAP pair is toggled by setGradeCountInfo, so exactly one of the two is
     * visible depending on whether any grade rows exist.
     */
    protected static final String NOGRADEAP = "nogradeap";

    protected static final String SHOWGRADEAP = "showgradeap";

    /**
     * The AP_NORANK/AP_SHOWRANK pair is toggled by setRankCountInfo in the same way, based on the
     * standard ranks.
     */
    protected static final String AP_NORANK = "norankap";

    protected static final String AP_SHOWRANK = "showrankap";

    protected static final String FLEXPANE_SALARYCOUNT_SET = "flexpanelap8";

    protected static final String FLEX_SALARY_RANK_INFO = "salaryrankinfoflex";

    /**
     * Boolean model field that drives isUseSalaryRank and, for the SALARYCOUNT type, the
     * visibility of FLEX_SALARY_RANK_INFO.
     */
    protected static final String IS_USE_SALARY_RANK = "isusesalaryrank";

    protected static final String AP_SALARY_COUNT = "pointap";

    /**
     * Controls made visible or hidden as a group by setVisibleInfoByType; all four are hidden when
     * the type is BROADBAND and shown otherwise.
     */
    protected static final String[] BROAD_BAND_HIDDEN = {"isusesalaryrank",
            "salaryrankinfoflex", "ranklineflex", "pointap"};


    /**
     * Static map shared by every instance of every subclass, filled once by the static block
     * below; keys are form ids and values are string codes.
     */
    protected static Map<String, String> appliedRangeIdMap = new HashMap<>(16);

    static {
        // Each entry pairs a form id with a fixed string code; the map has six entries.
        appliedRangeIdMap.put("hbjm_jobscmhr", "1310");
        appliedRangeIdMap.put("hbjm_jobseqhr", "1010");
        appliedRangeIdMap.put("hbjm_jobfamilyhr", "1020");
        appliedRangeIdMap.put("hbjm_jobclasshr", "1030");
        appliedRangeIdMap.put("hbjm_jobhr", "1040");
        appliedRangeIdMap.put("haos_adminorghr", "1070");
    }

    // region action

    /**
     * 调薪范围
     *
     * @return
     */
    protected List<AppliedRangeEntity> getAppiledRangeEntites() {
        // Converts the appliedrange collection of the full data entity, passing the header id so
        // each range entity carries it.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return EntityConverter.dynamicObjToAppliedRangeEntity(
                dataEntity.getDynamicObjectCollection(
                        "appliedrange"), dataEntity.getLong("id"));
    }

    /**
     * 模型比较器id
     *
     * @return
     */
    protected List<Long> getAllContrastpsIds() {
        // Returns the property config ids in the row order of the contrastps entry; an empty entry
        // gives an empty list.
        List<ContrastPropEntity> cols = getContrastpsEntryList();

        return cols.stream()
                .map(ContrastPropEntity::getPropConfigId)
                .collect(Collectors.toList());

    }

    /**
     * 比较器结构
     *
     * @return
     */
    protected List<ContrastPropEntity> getContrastpsEntryList() {
        // Reads the contrastps entry straight from the model each time, so the result reflects any
        // unsaved edits.
        return EntityConverter.dynamicObjToContrastPropEntity(
                this.getModel().getEntryEntity("contrastps"));
    }

    /**
     * 全量薪酬项
     *
     * @return
     */
    protected List<SalaryStdItemEntity> getAllItemEntityList() {

        // Converts every salarystditem row regardless of its label; the header id comes from the
        // data entity fetched without the full flag.
        return EntityConverter.dynamicObjToSalaryStdItemEntity(
                this.getModel().getEntryEntity("salarystditem"),
                this.getModel().getDataEntity().getLong("id")
        );
    }

    /**
     * 标准值
     *
     * @return
     */
    protected List<SalaryStdDataEntity> getStandardDataEntityList() {

        // Always returns a new empty list, so this base implementation supplies no standard data
        // values.
        return new ArrayList<>(10);
    }

    /**
     * 标准薪酬项
     *
     * @return
     */
    protected List<SalaryStdItemEntity> getStandardItemEntityList() {

        // Keeps only items labelled STANDARD; the label drawers and the item count in
        // updateBaseSummary all build on this filtered list.
        return getAllItemEntityList().stream()
                .filter(entity -> SalaryItemLabelEnum.STANDARD == entity.getItemLabel())
                .collect(Collectors.toList());
    }

    /**
     * 获取最小标准薪档的id
     *
     * @return
     */
    protected long getFirstRankId() {

        // Header id 0L is passed because only rank identities are needed; the type code comes from
        // the "type" field and selects the enum passed to the converter.
        List<SalaryRankEntity> rankEntities = EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("salaryrank"),
                0L, SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type")));

        SalaryRankEntity minStandardRank = GradeRankHelper.getMinStandardRank(rankEntities);

        // Returns 0 when GradeRankHelper finds no minimum standard rank, e.g. when the salaryrank
        // entry is empty; callers treat 0 as having no first rank.
        return minStandardRank == null ? 0 : minStandardRank.getRankIdentity();
    }

    /**
     * 从模型中获取所有薪档
     *
     * @return
     */
    protected List<SalaryRankEntity> getAllRankFromModel() {

        // Same conversion as getFirstRankId, but returns every rank instead of picking the minimum
        // standard one.
        return EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("salaryrank"),
                0L, SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type")));
    }

    /**
     * Builds the multi-select F7 list from getF7, then, when requested, narrows it by the
     * base-data filter of the document's main org.
     */
    protected ListShowParameter getBaseDataF7(String billFormId, Object[] pkIds, List<QFilter> filters, boolean isCheckPerm) {

        // Collects only the org filter; it stays empty when permission checking is off, the entity
        // has no main org property, or no org is chosen.
        List<QFilter> qFilters = new ArrayList<>(3);
        ListShowParameter showParameter = this.getF7(billFormId, pkIds, filters);

        showParameter.setHasRight(true);
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp) && isCheckPerm) {
            DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                // The primary key is cast to Long, so the main org's pk must be a Long value.
                long orgID = (Long) mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
                // The base-data service supplies the filter that limits billFormId records to
                // those visible to this org; an empty filter is not added.
                QFilter qFilter = baseDataService.getBaseDataFilter(billFormId, orgID);
                if (!SWCObjectUtils.isEmpty(qFilter)) {
                    qFilters.add(qFilter);
                }
            }
        }

        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // Appends to the filters getF7 already placed (caller filters plus enable and status), so
        // all of them apply together.
        listFilterParameter.getQFilters().addAll(qFilters);
        showParameter.setListFilterParameter(listFilterParameter);

        return showParameter;
    }


    /**
     * Opens billFormId as a lookup list with the given pk ids preselected and multi-select
     * enabled.
     */
    protected ListShowParameter getF7(String billFormId, Object[] pkIds, List<QFilter> filters) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(billFormId, true);
        showParameter.setSelectedRows(pkIds);
        // 设置可以多选
        showParameter.setMultiSelect(true);
        // The filter parameter's list is changed in place and then set back on the show parameter.
        final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        final List<QFilter> qFilters = listFilterParameter.getQFilters();
        // A null filter list is skipped, leaving only the two fixed filters below.
        if (filters != null) {
            qFilters.addAll(filters);
        }
        // Always restricts the list to rows with enable = "1" and status = "C", whatever filters
        // the caller passed.
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        showParameter.setListFilterParameter(listFilterParameter);
        return showParameter;
    }

    /**
     * 展示比较器配置至展开区域
     */
    protected void openContrastSetGrid() {
        // 打开比较器设置页面
        FormShowParameter formShow = new FormShowParameter();
        // Shows the contrast settings grid inside the contrastsetflex container of this page
        // rather than as a separate window.
        OpenStyle openStyle1 = new OpenStyle();
        openStyle1.setTargetKey("contrastsetflex");
        openStyle1.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle1);
        formShow.setFormId("hcdm_contrastsetgridview");
        formShow.setParentPageId(this.getView().getPageId());
        // The child receives this page's id as main_page; the entry data it needs is cached under
        // that same id just below.
        formShow.setCustomParam("main_page", getView().getPageId());
        // Rebuilds the entry data from the full model so the child sees current unsaved edits.
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
        // Grade display style is forced to 1 on the data cached for this child view; the model
        // itself is not changed.
        entryData.getDisplayParam().setDisplayGradeStyle(1);
        // canEdit is 0 when the page resolves to view status (see getChildStatus) and 1 otherwise.
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(this.getView())) ? 0 : 1);
        // The cache write happens before showForm so the child can read the data as soon as it
        // opens.
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
        this.getView().showForm(formShow);
        // Records the child page id in this page's cache under a fixed key, so later code can
        // locate the embedded settings grid.
        this.getView().getPageCache().put("contrastsetgridview_page_id",
                formShow.getPageId());
    }

    /**
     * 展示比较器查询至展开区域
     */
    protected void openContrastQueryGrid() {
        // 打开比较器查询页面
        FormShowParameter formShow = new FormShowParameter();
        // Same sequence as openContrastSetGrid, but targets the contrastgridflex container and the
        // query view, and does not record the child page id.
        OpenStyle openStyle2 = new OpenStyle();
        openStyle2.setTargetKey("contrastgridflex");
        openStyle2.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle2);
        formShow.setFormId("hcdm_contrastqueryview");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("main_page", getView().getPageId());
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true));
        entryData.getDisplayParam().setDisplayGradeStyle(1);
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(this.getView())) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
        this.getView().showForm(formShow);

    }

    /**
     * 刷新上方比较器的标签
     */

    protected void drawContrastRelationLabel() {
        // Builds one label parameter per contrastps row and redraws them inside the contrastpsflex
        // container.
        List<StdLabelBuildParam> labelParmList = SalaryStandardDrawLabelHelper
                .buildContrastpsLabelGenParm(this.getContrastpsEntryList());
        SalaryStandardDrawLabelHelper
                .drawLabel(this.getView(), "contrastpsflex",
                        labelParmList);

        OperationStatus status = getChildStatus(this.getView());
        // Disables labelap13 whenever the page is in view status, so labels cannot be edited while
        // viewing.
        getView().setEnable(!OperationStatus.VIEW.equals(status), "labelap13");
    }

    /**
     * 刷新薪酬项标签
     */

    protected void drawAllItemLabel() {
        // Redraws the salaryitemflex labels from the STANDARD items only.
        List<StdLabelBuildParam> labelParmList = SalaryStandardDrawLabelHelper
                .buildItemLabelGenParm(this.getStandardItemEntityList());
        SalaryStandardDrawLabelHelper
                .drawLabel(this.getView(), "salaryitemflex",
                        labelParmList);

    }

    /**
     * 设置比较器项
     */
    protected void setContrastItem() {
        // Works from the full data entity so the item string reflects every current salarystditem
        // row.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<SalaryStdItemEntity> salaryStdItemEntity = EntityConverter.dynamicObjToSalaryStdItemEntity(
                dataEntity.getDynamicObjectCollection("salarystditem"),
                dataEntity.getLong("id")
        );
        // With no item rows, contrastitem keeps its previous value instead of being cleared.
        if (!CollectionUtils.isEmpty(salaryStdItemEntity)) {

            String allSalaryItemStr = SalaryStdItemHelper.getAllSalaryItemStr(salaryStdItemEntity);
            this.getModel().setValue("contrastitem", allSalaryItemStr);
        }

    }

    /**
     * 刷新启用薪档区域的薪酬项标签
     */

    protected void drawRankItemLabel() {
        // Redraws the item labels of the enabled-rank area; called again after rank use is toggled
        // so the labels match the new state.
        List<StdLabelBuildParam> labelParmList = SalaryStandardDrawLabelHelper
                .buildUseRankItemLabelGenParm(this.getStandardItemEntityList());
        SalaryStandardDrawLabelHelper.drawLabel(this.getView(), "salaryrankitemflex", labelParmList);
    }

    /**
     * 刷新启用薪点区域的薪酬项标签
     */

    protected void drawSalaryCountItemLabel() {
        // Redraws the item labels of the enabled-salary-count area, using the same STANDARD item
        // list.
        List<StdLabelBuildParam> labelParmList = SalaryStandardDrawLabelHelper
                .buildUseCountItemLabelGenParm(this.getStandardItemEntityList());
        SalaryStandardDrawLabelHelper.drawLabel(this.getView(), "salarycountitemflex", labelParmList);
    }

    /**
     * 更新展示设置中对应属性的值，并刷新缓存
     *
     * @param propEntity
     */

    protected void doUpdateEntryEntityByPosition(DisplayParamPropEntity propEntity, IFormView mainPage) {
        // A null property is ignored and neither the model nor the cache is touched.
        if (null == propEntity) {
            return;
        }
        // Works on the main page's model, since this plugin may belong to a child page.
        IDataModel model = mainPage.getModel();

        // 修改对应的定值
        this.updateEntryEntityByPosition(propEntity.getPropertyName(), propEntity.getPropertyValue(), mainPage);

        // 更新缓存中的调薪标准数据
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), entryData);
        // Also records this page as the main page's second page, linking the two for later
        // lookups.
        SalaryStandardCacheHelper.putSecondPageId(mainPage.getPageId(), this.getView().getPageId());
    }

    /**
     * 更新展示设置Form
     *
     * @param displayParam
     */
    protected void updateSettingForm(DisplayParamNew displayParam, IFormView mainPage) {
        // 初始化调薪标准展示entity信息
        initEntityInfo(displayParam, mainPage);

        // 展示设置Form 标准表格的处理
        IDataModel model = mainPage.getModel();
        // After displayset is rebuilt from displayParam, the entry data is read back from the main
        // page's model.
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getDisplayParam().setDisplayGradeStyle(1);
        // A new ViewControlParam carrying only canEdit replaces the fetched one through
        // buildViewControlParam.
        ViewControlParam viewControlParam = new ViewControlParam();
        viewControlParam.setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        entryData.buildViewControlParam(viewControlParam);
        // Unlike doUpdateEntryEntityByPosition, this caches under this view's page id rather than
        // the main page's.
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
    }

    protected void initEntityInfo(DisplayParamNew displayParam, IFormView mainPage) {
        // Converts displayParam into row values for the displayset entry.
        TableValueSetter setter = StdTabValSetHelper.getDisplayParamTableValueSetter(displayParam, "temp");
        // The cast assumes the main page's model is an AbstractFormDataModel, which provides
        // deleteEntryData and batchCreateNewEntryRow.
        AbstractFormDataModel model = (AbstractFormDataModel) mainPage.getModel();
        // 删除entry
        model.deleteEntryData("displayset");
        // 填充实体
        model.batchCreateNewEntryRow("displayset", setter);
        // Clears the changed flag on this plugin's own model, not on mainPage's model whose
        // displayset was rebuilt, so the page is not reported as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置基础信息的货币币种
     */
    protected void setMonetaryCurUnit() {
        // Builds the display text for the monetary unit from the header entity and writes it to
        // monetarycurunit.
        SalaryStandardBaseEntity stdEntity = EntityConverter.dynamicObjToSalaryStdEntity(this.getModel().getDataEntity());
        // 调薪标准表格 金额单位显示逻辑处理（基础信息）
        String displayMoneyaryUnit = EntityConverter.generateMoneyaryUnitStr(stdEntity);
        this.getModel().setValue("monetarycurunit", displayMoneyaryUnit);
    }

    /**
     * 隐藏特定区域和label
     *
     * @param areaName
     */
    protected void hiddenAreaWithLab(String areaName) {
        // Hides both the area and its companion control named with the suffix "_lab"; for example
        // "itemarea" also hides "itemarea_lab".
        this.getView().setVisible(Boolean.FALSE, areaName);
        this.getView().setVisible(Boolean.FALSE, areaName + "_lab");
    }

    /**
     * Sets the value on the first displayset row whose displayproperty equals position, then
     * stops; if no row matches, nothing changes, and the view is not refreshed here.
     */
    protected void updateEntryEntityByPosition(String position, int newValue, IFormView mainPage) {
        IDataModel model = mainPage.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("displayset");

        for (DynamicObject object : entryEntity) {
            if (StringUtils.equals(position, object.getString("displayproperty"))) {
                object.set("displaypropertyvalue", newValue);
                break;
            }
        }
    }

    protected void updateCache() {
        // Unlike the other cache writes, this leaves the fetched canEdit flag as it is.
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), EntityConverter.fetchEntityFromModel(this.getModel().getDataEntity(true)));
    }

    /**
     * 标准表格
     */
    protected void openSalaryStandardSettingGrid() {
        // Embeds the standard settings form in the PROJECT_TAB_FLEX container of this page.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey(PROJECT_TAB_FLEX);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_standardsettingform");
        formShow.setParentPageId(this.getView().getPageId());
        // The cache is filled before showForm so the embedded form finds current data when it
        // opens.
        this.cacheEntryData(this.getView());
        this.getView().showForm(formShow);
        // Stores the child page id in the page cache under the form id itself as the key.
        this.getPageCache().put("hcdm_standardsettingform", formShow.getPageId());
    }

    protected void cacheEntryData(IFormView mainPage) {
        IDataModel model = mainPage.getModel();
        // Rebuilds entry data from the full model of mainPage and caches it under mainPage's id
        // with canEdit set from its status.
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), entryData);
    }

    /**
     * Runs a trial calculation for the main page and writes the resulting standard data back into
     * its model.
     */
    public void doCalc(IFormView mainPage) {

        AbstractFormDataModel model = (AbstractFormDataModel) mainPage.getModel();

        // Builds the calculation input from the main page's full model, including any unsaved
        // edits.
        SalaryStandardEntryData stdData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));

        // 页面上没有调薪项、薪档、薪等，应清空旧数据
        SalaryStdDataHelper.removeErrorData(stdData.getStdDataEntities(), stdData.getItemEntities(), stdData.getGradeEntities(), stdData.getRankEntities());
        stdData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        // The previous calculation result is fetched so the calculation helper can take it into
        // account.
        SalaryStandardEntryData lastCalcEntryData = SalaryStandardCacheHelper.getLastCalcEntryData(mainPage.getPageId());
        SalaryStdCalculateHelper.calculate(mainPage, stdData, lastCalcEntryData);
        // 更新上次试算到缓存
        SalaryStandardCacheHelper.putLastCalcEntryData(mainPage.getPageId(), stdData);
        List<SalaryStdDataEntity> stdDataEntities = stdData.getStdDataEntities();
        SalaryStdDomainService service = DomainFactory.getInstance(SalaryStdDomainService.class);
        // Builds one display string per item id from the calculated data, ordered by the
        // grade-rank sequence map parsed from the header's stored value.
        LinkedHashMap<Long, String> itemLevelStdDataStr = service.getItemLevelStdDataStr(stdDataEntities, service.parseGradeRankSeqMap(stdData.getStdBaseEntity().getGradeRankSeqMapEntity().getDbValue()));
        // 计算完毕后, 构建页面展示值
        stdData.buildStdDataStrs(itemLevelStdDataStr);
        // 计算完成，把数据更新到缓存中
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), stdData);

        // Replaces the standard data entry rows in the main page's model with the calculated
        // entities, using the model's graderankseqmap string.
        SalaryStandardPageInteractionHelper.deleteAndInsertSalaryStdDataEnt(mainPage, stdDataEntities, model.getDataEntity().getString("graderankseqmap"));
    }

    /**
     * 展示校验结果
     *
     * @param result
     */
    protected void showErrorResult(ValidateResult result) {
        // The level applies to every message in the result.
        ErrorLevel level = result.getLevel();
        List<String> errorList = result.getErrorList();
        for (String errorMsg : errorList) {
            // Each message gets its own notification: FatalError messages are shown as error
            // notifications and all other levels as tips; an empty list shows nothing.
            if (level.equals(ErrorLevel.FatalError)) {
                this.getView().showErrorNotification(errorMsg);
            } else {
                this.getView().showTipNotification(errorMsg);
            }
        }
    }


    /**
     * 设置薪档
     */

    protected void showSetSalaryRankForm() {
        // Caption is loaded as a localized resource under the SWC_HCDM_FORMPLUGIN project.
        final String caption = ResManager.loadKDString("设置薪档", "SalaryStandardDesignEdit_3", SWC_HCDM_FORMPLUGIN, new Object[0]);
        CloseCallBack rankBack = new CloseCallBack(this, CLOSECALLBACK_ACTIONID_SETSALARYRANK);
        DynamicObjectCollection rankObjs = this.getModel().getEntryEntity("salaryrank");
        SalaryStandardTypeEnum typeEnum = SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type"));
        // The rank rows are turned into a view object according to the standard type, and that
        // object is serialized into the dialog's data parameter by getSettingForm.
        SalaryStandardEntryEntityVO ranks = EntityConverter.getSalaryRankFromEnt(rankObjs, typeEnum);
        FormShowParameter parameter = getSettingForm(caption, rankBack, ranks);
        parameter.setCustomParam("salaryrank", "true");
        // Row counts are passed as decimal strings; for example three salarygrade rows give "3".
        parameter.setCustomParam("salarygradecount", String.valueOf(this.getModel().getEntryRowCount("salarygrade")));
        parameter.setCustomParam("salaryitemcount", String.valueOf(this.getModel().getEntryRowCount("salarystditem")));
        this.getView().showForm(parameter);
    }

    /**
     * 设置薪等
     */

    protected void showSetSalaryGradeForm() {
        // Grade dialog counterpart of showSetSalaryRankForm; grades are converted without the
        // type, and the rank and item counts are passed instead.
        final String caption = ResManager.loadKDString("设置薪等", "SalaryStandardDesignEdit_4", SWC_HCDM_FORMPLUGIN, new Object[0]);
        CloseCallBack gradeBack = new CloseCallBack(this, CLOSECALLBACK_ACTIONID_SETSALARYGRADE);
        SalaryStandardEntryEntityVO grades = EntityConverter.getSalaryGradeFromEnt(this.getModel().getEntryEntity("salarygrade"));
        FormShowParameter parameter = getSettingForm(caption, gradeBack, grades);
        parameter.setCustomParam("salarygrade", "true");
        parameter.setCustomParam("salaryrankcount", String.valueOf(this.getModel().getEntryRowCount("salaryrank")));
        parameter.setCustomParam("salaryitemcount", String.valueOf(this.getModel().getEntryRowCount("salarystditem")));
        this.getView().showForm(parameter);
    }

    /**
     * Every rank and grade dialog uses the same modal form, told apart by the custom flag and
     * close callback its caller sets.
     */
    protected FormShowParameter getSettingForm(String caption, CloseCallBack closeCallBack, SalaryStandardEntryEntityVO data) {
        String formId = "hcdm_standerdnamedes";
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(caption);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog opens in the status getChildStatus derives, so a view-status page also opens
        // it read-only.
        parameter.setStatus(getChildStatus(this.getView()));
        // The data is passed as a JSON string in the "data" custom parameter.
        parameter.setCustomParam("data", SalaryStandardSerializationUtils.toJsonString(data));
        return parameter;
    }


    /**
     * Resolves the status that child forms of mainView should use, mapping submitted or audited
     * documents to VIEW.
     */
    public static OperationStatus getChildStatus(IFormView mainView) {
        FormShowParameter formShowParameter = mainView.getFormShowParameter();
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseParameter = (BaseShowParameter) formShowParameter;
            OperationStatus status = baseParameter.getStatus();
            BillOperationStatus billStatus = baseParameter.getBillStatus();
            // VIEW is returned when the status is VIEW or the bill status is SUBMIT or AUDIT;
            // otherwise control falls through to the parameter's own status.
            if (OperationStatus.VIEW.equals(status) || BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus)) {
                return OperationStatus.VIEW;
            }
        } else if (formShowParameter instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter) formShowParameter;
            OperationStatus status = showParameter.getStatus();
            BillOperationStatus billStatus = showParameter.getBillStatus();
            // For bill parameters, the page cache value "view" under pageStatus also forces VIEW.
            String pageStatus = mainView.getPageCache().get("pageStatus");
            if (OperationStatus.VIEW.equals(status) || BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus) || "view".equals(pageStatus)) {
                return OperationStatus.VIEW;
            }
        }
        // When no rule forces VIEW, the parameter's own status is returned, e.g. EDIT or ADDNEW
        // stays as is.
        return formShowParameter.getStatus();
    }
    // endregion

    /**
     * 调薪标准，设置风格页初始化FormId
     */
    protected void initSettingFormByFormId() {
        // Meant to run in a child page: both the main_page parameter and the cache key use this
        // view's parent page id.
        FormShowParameter formShow = new FormShowParameter();
        // Changes the parameter's own open style in place rather than creating a new one as the
        // other open methods do.
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey(PROJECT_TAB_FLEX);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId("hcdm_salarystdgridview");
        formShow.setCustomParam("main_page", this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(formShow);
        // Registers the grid page id under the parent page id after showForm, once the new page id
        // exists.
        SalaryStandardCacheHelper.putStdGridPageId(this.getView().getFormShowParameter().getParentPageId(), formShow.getPageId());
    }

    /**
     * 打开图形展示界面
     */
    protected void openGraphPage() {
        // Embeds the chart form in contrastgridflex, the same container the contrast query view
        // uses, so opening one replaces the other there.
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_salarycountchar");
        formShow.setParentPageId(this.getView().getPageId());
        getView().showForm(formShow);
    }


    protected void openGridQueryPage() {
        // Makes contrastgridflex1 visible and loads the contrast query view into it;
        // openContrastGridQueryView reverses this.
        this.getView().setVisible(Boolean.TRUE, "contrastgridflex1");
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex1");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_contrastqueryview");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("main_page", getView().getPageId());
        getView().showForm(formShow);
    }

    protected void openContrastGridQueryView() {
        // Hides contrastgridflex1 and loads the query view into contrastgridflex instead.
        getView().setVisible(Boolean.FALSE, "contrastgridflex1");
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_contrastqueryview");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("main_page", getView().getPageId());
        getView().showForm(formShow);
    }

    /**
     * 获取行焦点
     *
     * @param entityName
     * @return
     */
    protected int getFocusRow(String entityName) {
        // Reads the entry grid's state from the client view proxy and returns its focused row
        // index.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState(entityName);
        return entryState.getFocusRow();
    }

    /**
     * 更新调薪标准模型中的试算方式
     *
     * @param calcType
     */
    public void updateCalcType(String calcType, IFormView mainPage) {
        IDataModel model = mainPage.getModel();
        // Writes the calculation method to the main page's model before the entry data is rebuilt,
        // so the cache includes it.
        model.setValue("calcmethod", calcType);

        // 计算方式变更，同步到本地缓存
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(model.getDataEntity(true));
        entryData.getViewControlParam().setCanEdit(OperationStatus.VIEW.equals(getChildStatus(mainPage)) ? 0 : 1);
        SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), entryData);
    }

    /**
     * 切换薪等数量的展示区域
     */

    protected void setGradeCountInfo() {
        // Counts grade rows and switches between the count area and the empty-state area.
        DynamicObjectCollection salaryGrade = this.getModel().getEntryEntity("salarygrade");
        int size = salaryGrade.size();
        // With zero rows only visibility changes; salarygradecount keeps whatever value it had
        // before.
        if (size > 0) {
            this.getModel().setValue("salarygradecount", size);
            this.getView().setVisible(Boolean.TRUE, SHOWGRADEAP);
            this.getView().setVisible(Boolean.FALSE, NOGRADEAP);
        } else {
            this.getView().setVisible(Boolean.FALSE, SHOWGRADEAP);
            this.getView().setVisible(Boolean.TRUE, NOGRADEAP);
        }

    }

    /**
     * 根据规则，更新基础信息汇总文本域
     */
    protected void updateBaseSummary() {
        // Both templates are localized; the rank template is used only when ranks are enabled.
        String format = ResManager.loadKDString("共%1$s个定调薪项目、%2$s薪等、%3$s薪档。", "SalaryStandardDesignEdit_10", "swc-hcdm-formplugin", new Object[0]);
        String noRankformat = ResManager.loadKDString("共%1$s个定调薪项目、%2$s薪等。", "SalaryStandardDesignEdit_11", "swc-hcdm-formplugin", new Object[0]);
        // These casts assume salarygradecount and salaryrankcount hold non-null integers.
        int gradeCount = (int) this.getModel().getValue("salarygradecount");
        int rankCount = (int) this.getModel().getValue("salaryrankcount");
        int itemCount = this.getStandardItemEntityList().size();
        Boolean isUseSalaryRank = (Boolean) this.getModel().getValue("isusesalaryrank");
        String sum = String.format(noRankformat, itemCount, gradeCount);
        // Example: 4 standard items, 5 grades, 3 ranks with ranks enabled gives
        // "共4个定调薪项目、5薪等、3薪档。"; with ranks disabled the rank count is dropped.
        if (isUseSalaryRank) {
            sum = String.format(format, itemCount, gradeCount, rankCount);
        }
        this.getModel().setValue("basesum", sum);
    }

    /**
     * 根据薪档的数据切换薪档的展示开关
     */

    protected void setRankCountInfo() {
        // Only standard ranks count toward the summary; GradeRankHelper decides from them whether
        // the user has set ranks.
        List<SalaryRankEntity> salaryRankEntities = EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("salaryrank"),
                0L, SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type")));
        List<SalaryRankEntity> standardRanks = GradeRankHelper.fetchStandardRank(salaryRankEntities);

        boolean userSetRank = GradeRankHelper.checkUserSetRank(standardRanks);

        // When ranks are set, the count is written and the count area shown; otherwise the
        // empty-state area is shown and the count field keeps its previous value.
        if (userSetRank) {
            int size = standardRanks.size();
            this.getModel().setValue("salaryrankcount", size);
            this.getView().setVisible(Boolean.TRUE, AP_SHOWRANK);
            this.getView().setVisible(Boolean.FALSE, AP_NORANK);
        } else {
            this.getView().setVisible(Boolean.FALSE, AP_SHOWRANK);
            this.getView().setVisible(Boolean.TRUE, AP_NORANK);
        }

    }

    /**
     * 根据类型设置特定区域的可见/不可见
     *
     * @param typeEnum
     */
    protected void setVisibleInfoByType(SalaryStandardTypeEnum typeEnum) {

        // BROADBAND hides all BROAD_BAND_HIDDEN controls; every other type shows them.
        Boolean visible = !(typeEnum == SalaryStandardTypeEnum.BROADBAND);

        this.getView().setVisible(visible, BROAD_BAND_HIDDEN);
        for (String view : BROAD_BAND_HIDDEN) {
            // Each control is refreshed individually after the visibility change.
            this.getView().updateView(view);
        }

        // For SALARYCOUNT, the rank info area then follows the isusesalaryrank flag instead of
        // staying visible.
        if (typeEnum == SalaryStandardTypeEnum.SALARYCOUNT) {
            this.getView().setVisible((Boolean) this.getModel().getValue(IS_USE_SALARY_RANK), FLEX_SALARY_RANK_INFO);
        }
    }

    /**
     * 是否启用薪档
     */

    protected void isUseSalaryRank(boolean isInit) {
        // A null flag is treated the same as false.
        Boolean isUseSalaryRank = (Boolean) this.getModel().getValue(IS_USE_SALARY_RANK);
        if (isUseSalaryRank != null && isUseSalaryRank) {
            // 启用薪档的场景
            setSalaryRankVisible(Boolean.TRUE);
            // During initialization the stored data is left alone; only a user toggle prunes or
            // rewrites rows through adjustOfUseRank.
            if (!isInit) {
                adjustOfUseRank(Boolean.TRUE);
            }
            // 更新薪档排序到展示参数中
            updateSalaryRankDisplayParam(DisplayParamHelper.getCodeByVisible(true));
        } else {
            setSalaryRankVisible(Boolean.FALSE);
            if (!isInit) {
                adjustOfUseRank(Boolean.FALSE);
            }
            updateSalaryRankDisplayParam(DisplayParamHelper.getCodeByVisible(false));
        }
        // 设置薪档的必填情况
        setRankMustInput();
        drawRankItemLabel();
    }

    private void setRankMustInput() {
        // Whether ranks are required depends only on the standard type read from the header
        // entity.
        SalaryStandardBaseEntity baseEntity = EntityConverter.dynamicObjToSalaryStdEntity(this.getModel().getDataEntity());
        boolean rankMustInput = GradeRankHelper.checkRankMustInputByType(
                baseEntity.getType());
        this.getView().setVisible(rankMustInput, "rankmustinput");
    }

    private void setSalaryRankVisible(Boolean isUseSalaryRank) {
        // Shows or hides the rank count area, rank info area and rank line together.
        this.getView().setVisible(isUseSalaryRank, "salaryrankcountflex",
                FLEX_SALARY_RANK_INFO, FLEX_LINE_RANK);
    }

    /**
     * 启用/禁用薪档时，对数据进行去与保留处理
     *
     * @param isUserRank
     */
    private void adjustOfUseRank(Boolean isUserRank) {
        // Collects the identity of every item row, so that rank-dependent data of all items is
        // considered when pruning.
        List<Long> delDataItemIds = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("salarystditem");
        String gradeRankSeqMapStr = this.getModel().getDataEntity().getString("graderankseqmap");
        entryEntity.forEach(object -> {
            // Every item row gets the new rank flag, then the item grid is refreshed.
            object.set("itemisusesalaryrank", isUserRank);
            // 收集当前薪酬项id ，方便后续再数据模型中删除
            delDataItemIds.add(object.getLong("itemidentity"));
        });
        // 重开启/关闭薪档时，更新视图
        this.getView().updateView("salarystditem");
        // 获取第一行的薪档id
        List<SalaryRankEntity> allRankEntity = getAllRankFromModel();
        SalaryRankEntity minStandardRank = GradeRankHelper.getMinStandardRank(allRankEntity);
        // 0 means no minimum standard rank exists; it is then not added to the retained set.
        long firstRankId = minStandardRank == null ? 0 : minStandardRank.getRankIdentity();
        // 如果是禁用薪档，那么除了要保留第一行和特殊薪档，其他数据都应该清除； 启用的话，就什么数据都不用处理。
        if (!isUserRank) {
            // 收集特殊薪档id，用来保留数据
            List<Long> specialRankIds = GradeRankHelper.fetchSpecialRank(allRankEntity).stream().map(SalaryRankEntity::getRankIdentity).collect(Collectors.toList());
            List<Long> retainRankIds = Lists.newArrayListWithExpectedSize(10);
            retainRankIds.addAll(specialRankIds);
            if (firstRankId != 0) {
                retainRankIds.add(firstRankId);
            }
            // 删除标准值中不属于第一行薪档和特殊薪档的数据
            DynamicObjectCollection salaryStdDatas = this.getModel().getDataEntity(true).getDynamicObjectCollection("salarystddata_a");
            // Standard data is pruned before rank rows are deleted, using the same retained id
            // list and the sequence map read at the start.
            SalaryStandardPageInteractionHelper.deleteStdUseRankData(salaryStdDatas, retainRankIds, delDataItemIds, gradeRankSeqMapStr);
            // 删除不需要保留的薪档数据
            DynamicObjectCollection salaryRanks = this.getModel().getDataEntity(true).getDynamicObjectCollection("salaryrank");
            SalaryStandardPageInteractionHelper.deleteRankEnt(salaryRanks, retainRankIds);
            // 保证第一行薪档永远是默认薪档
            SalaryStandardPageInteractionHelper.setFirstRankToDefault(salaryRanks, firstRankId);
        }
        // 比较器的数据重新生成
        int rankNum = EntityConverter.dynamicObjToSalaryRankEntity(this.getModel().getEntryEntity("salaryrank"), 0L, null, true).size();
        int gradeNum = this.getModel().getEntryRowCount("salarygrade");
        SalaryStandardPageInteractionHelper.resetContrastRangeData(this.getModel(), rankNum, gradeNum);

        // 启用关闭薪档需要更新到数据
        this.getView().updateView("salaryrank");
        this.getView().updateView("salarystddata_a");
        this.getView().updateView("contrastsumdata");

        // The grade-rank sequence map is rebuilt from the current salaryrank rows so it no longer
        // refers to deleted ranks.
        SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel) this.getModel(), "salaryrank", false);
        //重开启/关闭薪档之后，需要重新刷新上面薪酬项标签
        drawRankItemLabel();
        //重开启/关闭薪档之后，需要重新刷新汇总条
        setRankCountInfo();
    }

    /**
     * Only the displaySalaryRankSort row is touched, and only the first one found.
     */
    private void updateSalaryRankDisplayParam(int code) {
        DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("displayset");
        for (DynamicObject obj : coll) {
            String displayProperty = obj.getString("displayproperty");
            if (!SWCStringUtils.equals("displaySalaryRankSort", displayProperty)) {
                continue;
            }
            int oldDisplaySalaryRankSortVal = obj.getInt("displaypropertyvalue");
            int updateVal = oldDisplaySalaryRankSortVal;
            // 新值或旧值为 -1 时才以新值覆盖，否则保留原值
            if (code == -1 || oldDisplaySalaryRankSortVal == -1) {
                updateVal = code;
            }
            obj.set("displaypropertyvalue", updateVal);
            break;
        }
        this.getView().updateView("displayset");
    }


    /**
     * 是否启用薪点
     */

    protected void isUseSalaryCount(boolean isInit) {
        Boolean isUseSalaryCount = (Boolean) this.getModel().getValue("isusesalarycount");
        // The Boolean field is turned into a numeric code, from which, together with the type, the
        // default value for the only-salary-count display setting is derived.
        int isUseSalaryCountCode = EntityConverter.getCodeFromBooleanField(isUseSalaryCount);
        // 获取当前类型
        SalaryStandardTypeEnum typeEnum = SalaryStandardTypeEnum.getFromCode((String) this.getModel().getValue("type"));
        // 仅看薪点的参与度给一个默认值
        int defaultCode = DisplayParamHelper.getDefaultCodeOfOnlyScByUseSc(isUseSalaryCountCode, typeEnum);

        // Visibility is set on both init and toggle; item flags and the display value change only
        // on a user toggle.
        setSalaryCountVisible(isUseSalaryCount);
        if (!isInit) {
            adjustOfUseCount(isUseSalaryCount);
            updateSalaryCountDisplayParam(defaultCode);
        }
        // The count item labels are redrawn in every case.
        drawSalaryCountItemLabel();
    }

    private void updateSalaryCountDisplayParam(int code) {
        DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("displayset");
        for (DynamicObject obj : coll) {
            String displayProperty = obj.getString("displayproperty");
            // Unlike the rank version, the matching row is always overwritten with the given code.
            if (SWCStringUtils.equals("displayOnlySalaryCount", displayProperty)) {
                // 仅看薪点的参与度取默认值
                obj.set("displaypropertyvalue", code);
                break;
            }
        }
        this.getView().updateView("displayset");
    }

    private void adjustOfUseCount(Boolean isUserCount) {
        // Only the per-item salary count flag is rewritten; no standard data or rank rows are
        // removed, unlike adjustOfUseRank.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("salarystditem");
        entryEntity.forEach(object -> object.set("itemisusesalarycount", isUserCount));
        this.getView().updateView("salarystditem");
    }


    private void setSalaryCountVisible(Boolean isUseSalaryCount) {
        // Shows or hides the salary count setting area, count info area and count line together.
        this.getView().setVisible(isUseSalaryCount, "salarysetcountflex",
                "salarycountinfoflex", FLEX_LINE_COUNT);
    }

    /**
     * These overrides only delegate to the superclass.
     */
    @Override
    protected IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        return super.getView();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
