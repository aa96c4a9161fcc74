/*
 * Drives an embedded query page for comparing salary standards: it builds a query panel and
 * display-mode checkboxes from the salary standard entry data cached under the parent page id, and
 * registers matching dynamic properties on a cloned entity type. Field changes and clicks rebuild
 * a ContrastDataQueryParam from the "dqpdf" query fields and reopen one of three child forms (two
 * grids or a graph) inside a container. The page cache key CACHEKEY_VIEWFLAG records which child
 * form is showing, so later changes refresh the same one. Display-mode edits update the cached
 * DisplayParamNew, rewrite the parent view's "displayset" entry and cache the result again.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.PreviewStyleEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.salarystandard.ContrastGridQueryViewHelper;
import kd.swc.hcdm.business.salarystandard.ContrastGridViewHelper;
import kd.swc.hcdm.business.salarystandard.DisplayModePaintHelper;
import kd.swc.hcdm.business.salarystandard.DisplayParamHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.FieldGenerator;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.StdTabValSetHelper;
import kd.swc.hcdm.business.salarystandard.grid.EntryParamContainerHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataQueryParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.PreviewStyleEntity;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 薪酬标准横向比较的查询页：根据查询条件和展示模式刷新比较表格或预览图表
 * </p>
 **/
public class ContrastGridQueryView extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 预览区域的查询条件控件标识
     */
    private static final String KEY_QUERYPANEL = "querypanel";

    /**
     * 仅采纳薪酬标准成员开关控件标识
     */
    private static final String KEY_DISPLAY_ONLYSALARYCOUNT = "show_salary_count";

    /**
     * 显示过滤条件的面板
     */
    private static final String KEY_FILTER_CONDITION_PANEL = "filter_condition_panel";

    /**
     * Key of the display-mode panel painted with the flag true; FLEX_PANEL_AP_SHOW1 is painted
     * with false and also carries the only-salary-count checkbox box entity.
     */
    private static final String FLEX_PANEL_AP_SHOW = "flexpanelap_show";

    private static final String FLEX_PANEL_AP_SHOW1 = "flexpanelap_show1";

    /**
     * Page cache key holding the PreviewStyleEnum value of the child form now shown.
     * refreshContrastGrid, refreshContrastGrid2 and openSalaryStdGraph write it, and
     * propertyChanged and refreshContrastGridByChangeDisplayMode read it. Until one of them has
     * run it is unset, and no refresh branch matches.
     */
    private static final String CACHEKEY_VIEWFLAG = "contrast_view_flag";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // In click, the six keys map pairwise onto three preview styles: list, graph and second
        // list.
        addClickListeners(new String[] { "vectorap", "vectorapclick", "previewap", "previewapclick", "vectorap2",
                "vectorapclick2" });
        // Needs the entry data cached under the parent page id, because the query field keys come
        // from its contrast properties.
        addBeforeF7SelectListener();

        IFormView mainView = this.getView().getParentView();
        // The check runs against the parent (main) view, since this page is opened inside it.
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }

    /**
     * 在这个事件里面自定义用户控件
     *
     * @param evt
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);
        // The view is not built yet, so the parent page id is taken from the event source's show
        // parameter.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(((FormShowParameter)evt.getSource()).getParentPageId());
        // The runtime metadata of the graph entity is what the helper builds the query panel
        // fields from.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao
                .getIdByNumber("hcdm_salarystdgraph", MetaCategory.Entity), MetaCategory.Entity);

        FlexPanelAp panelAp = ContrastGridViewHelper.createQueryPanel(entityMetadata, stdData);
        // Only the generated items are attached, under the existing "querypanel" id, so the
        // designed panel itself is kept and filled.
        Map<String, Object> mappanel = new HashMap<>();
        mappanel.put("id", KEY_QUERYPANEL);
        mappanel.put("items", panelAp.createControl().get("items"));
        evt.getItems().add(mappanel);

        // The two display-mode panels get the same standard type; only the second one receives the
        // only-salary-count checkbox.
        DisplayModePaintHelper
                .toLoadCustomControlMetas(evt, FLEX_PANEL_AP_SHOW, true, stdData.getStdBaseEntity().getType());
        DisplayModePaintHelper.toLoadCustomControlMetas(evt, FLEX_PANEL_AP_SHOW1, false,
                stdData.getStdBaseEntity().getType(),
                DisplayModePaintHelper.getSalaryCountBoxEntity(SalaryStandardConstants.ONLY_SALARYCOUNT()));
    }

    /**
     * 数据绑定前 初始化展示模式控件并回写展示参数
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // 显示 仅采纳薪酬标准成员
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(parentPageId);
        // A single code derived from the standard's use-salary-count setting and type decides both
        // whether the switch is visible and its initial value.
        int defaultCode = DisplayParamHelper.getDefaultCodeOfOnlyScByUseSc(
                stdData.getStdBaseEntity().getIsUseSalaryCount(), getSalaryStandardType());
        this.getView().setVisible(DisplayParamHelper.checkVisibleByCode(defaultCode),
                new String[] { KEY_DISPLAY_ONLYSALARYCOUNT });
        this.getModel().setValue(KEY_DISPLAY_ONLYSALARYCOUNT, DisplayParamHelper.getValueForBooleanAp(defaultCode));

        // 设置展示模式分组控件数据
        DisplayModePaintHelper.toBindData(this.getView(), FLEX_PANEL_AP_SHOW, true,
                stdData.getStdBaseEntity().getType());
        DisplayModePaintHelper.toBindData(this.getView(), FLEX_PANEL_AP_SHOW1, false,
                stdData.getStdBaseEntity().getType());

        DisplayModePaintHelper.trySetFromSecondOrFourthModel(this.getView(), stdData.getDisplayParam(), parentPageId,
                stdData, true);

        // 将前面的参数回写
        writeBackDisplayParamPropEntity(stdData.getDisplayParam(), stdData);
    }

    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);
        String key = evt.getKey();
        // A blank key cannot match any dynamic prefix.
        if (StringUtils.isBlank(key)) {
            return;
        }
        // 将表格中的字段改为多选基础资料
        if (key.startsWith("dqpdf")) {
            FieldEdit mulBaseDataEdit = FieldGenerator
                    .createMulBaseDataEdit(new FieldEditGenerationParam(key, "hcdm_contrastqueryview", getView()));
            evt.setControl(mulBaseDataEdit);
        }

        // 展示模式控件生成
        if (key.startsWith("rank_") || key.startsWith("item_") || key.equals(KEY_DISPLAY_ONLYSALARYCOUNT)) {
            // Covers the per-level display-mode checkboxes and the only-salary-count switch alike.
            DisplayModePaintHelper.createCheckBoxControl(evt, key, getView());
        }
    }

    /**
     * 对动态实体newData赋予默认值
     *
     * @param evt
     */
    @Override
    public void createNewData(BizDataEventArgs evt) {
        // The standard type may be null when no entry data is cached; that value is passed on
        // unchanged.
        DisplayModePaintHelper.toCreateNewData(evt, this.getModel(), getSalaryStandardType());
    }

    /**
     * 为当前实例克隆实体类型并注册动态属性
     *
     * @param evt
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        // The original entity type is shared, so it is cloned and dynamic properties are added
        // only to this page's copy.
        MainEntityType oldMainType = evt.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // 思路是为每个实例，克隆一份元数据
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // The checked clone exception is wrapped so the event can fail with a platform
            // exception.
            throw new KDException(e1, new ErrorCode("LoadCustomControlMetasSample", e1.getMessage()));
        }
        // 加载动态实体类型
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId());
        // Without cached entry data, setNewEntityType is never called and the page keeps the
        // original type with no dynamic fields.
        if (stdData == null) {
            return;
        }
        // 为预览区域的查询字段 动态添加动态属性
        ContrastGridViewHelper.registerPropertyQueryPanel(stdData, newMainType);

        // 注册展示模式的动态属性
        DisplayModePaintHelper.registerDynamicProps(newMainType, true, stdData.getStdBaseEntity().getType());
        // Both display-mode panels need their properties registered, matching the two
        // toLoadCustomControlMetas and toBindData calls.
        DisplayModePaintHelper.registerDynamicProps(newMainType, false, stdData.getStdBaseEntity().getType());

        evt.setNewEntityType(newMainType);
    }

    /**
     * 点击F7 弹出窗口，提供的交互行为
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast assumes the F7 popup is a list form; the filters added below go into its
        // existing filter list.
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicCommonFieldIdGenerationParam fieldIdGenerationParam =
                new DynamicCommonFieldIdGenerationParam();

        // 查询字段只加载比较数据中出现过的基础资料
        if (name.startsWith("dqpdf")) {
            SalaryStandardEntryData entryData = SalaryStandardCacheHelper
                    .getEntryData(this.getView().getParentView().getPageId());
            List<ContrastRowDataEntity> contrastDataEntities = entryData.getContrastRowEntities();
            fieldIdGenerationParam.parse(name);

            // The parsed field name must be numeric: it is the contrast property id used as the
            // key into each row's value map.
            Long propId = Long.parseLong(fieldIdGenerationParam.getName());
            // Ids from all rows are merged without duplicates; rows with values [1, 2] and [2, 3]
            // give the filter id in {1, 2, 3}.
            Set<Long> propValues = Sets.newHashSetWithExpectedSize(16);
            for (ContrastRowDataEntity row : contrastDataEntities) {
                List<Long> longs = (List<Long>)row.getStdPropValueMap().get(propId);
                if (CollectionUtils.isNotEmpty(longs)) {
                    propValues.addAll(longs);
                }
            }
            qFilters.add(new QFilter("id", "in", propValues));
            // 在原有基础上 加上数据过滤
            Map<Long, List<QFilter>> previewQFilterWithExt = ContrastGridViewHelper
                    .getPreviewQFilterWithExt(entryData.getContrastPropEntities().stream()
                            .map(ContrastPropEntity::getPropConfigEntity).collect(Collectors.toList()),
                            this.getView().getParentView());
            // Extended preview filters are looked up for this property only and added to the same
            // filter list after the id filter.
            List<QFilter> previewQFilters = previewQFilterWithExt.get(propId);
            if (CollectionUtils.isNotEmpty(previewQFilters)) {
                qFilters.addAll(previewQFilters);
            }
        }
    }

    /**
     * 修改查询条件或展示模式后，按当前预览方式刷新比较区域
     *
     * @param evt
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();

        // The query param is rebuilt from every query field, not just the changed one, so each
        // refresh reflects the full current selection.
        Map<Long, List<Long>> propDataMap = fetchAllQueryPropValue();
        ContrastDataQueryParam param = new ContrastDataQueryParam();
        param.setPropValues(propDataMap);

        String pagePattern = this.getPageCache().get(CACHEKEY_VIEWFLAG);
        // 修改查询条件时触发
        if (name.startsWith("dqpdf")) {
            // In preview mode a query change only reopens the graph; in either list mode the grid
            // is redrawn with the display parameters repainted.
            if (PreviewStyleEnum.PREVIEW.getValue().equals(pagePattern)) {
                openSalaryStdGraph(param);
            } else if (PreviewStyleEnum.LIST.getValue().equals(pagePattern)) {
                // For a "dqpdf" key, updateDisplayParam matches none of its key branches, so the
                // converted value is not stored; the write-back, cache update and repaint still
                // run.
                refreshContrastGrid(param, true, name, getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
            } else if (PreviewStyleEnum.LISTSECOND.getValue().equals(pagePattern)) {
                refreshContrastGrid2(param, true, name, getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
            }
            // Returning here keeps query-field changes away from the display-mode and switch
            // handling below.
            return;
        }

        // 修改展示模式的时候会触发
        // 展示模式
        if (name.startsWith("rank_") || name.startsWith("item_")) {
            // Only list modes reopen a grid after this call; in preview mode the display parameter
            // is updated and repainted but the graph is not reopened.
            refreshContrastGridByChangeDisplayMode(param, name, getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
        }

        // 使用开关控制是否仅采纳薪酬标准成员
        switch (name) {
            // Only the two list modes react; in preview mode a switch change neither updates the
            // display parameter nor refreshes anything.
            case KEY_DISPLAY_ONLYSALARYCOUNT:
                if (PreviewStyleEnum.LIST.getValue().equals(pagePattern)) {
                    refreshContrastGrid(param, true, name, getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
                }
                if (PreviewStyleEnum.LISTSECOND.getValue().equals(pagePattern)) {
                    refreshContrastGrid2(param, true, name, getBooleanValueToInt(evt.getChangeSet()[0].getNewValue()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The value goes through its string form, so Boolean.valueOf gives true only for "true" in any
     * case, and false for anything else.
     */
    private int getBooleanValueToInt(Object newValue) {
        return DisplayParamHelper.displayParamBooleanValueToInt(Boolean.valueOf(newValue.toString()));
    }

    /**
     * 刷新横向比较表格区域
     * @param param
     * @param isPropChange 是否是更改了比较属性
     * @param key 修改控件的Key
     * @param value 修改控件显示模式
     */
    private void refreshContrastGrid(ContrastDataQueryParam param, boolean isPropChange, String key, int value) {
        // 根据当前界面的配置数据， 将这个配置数据传递给横向比较表格界面
        updateDisplayParam(isPropChange, key, value);
        // The grid form is opened before the flag is recorded, so CACHEKEY_VIEWFLAG becomes LIST
        // even when the previous style was something else.
        openGridPage(param, "contrastgridflex", "hcdm_contrastgrid");
        this.getPageCache().put(CACHEKEY_VIEWFLAG, PreviewStyleEnum.LIST.getValue());
    }

    /**
     * 刷新横向比较表格区域
     * @param param
     * @param isPropChange 是否是更改了比较属性
     * @param key 修改控件的Key
     * @param value 修改控件显示模式
     */
    private void refreshContrastGrid2(ContrastDataQueryParam param, boolean isPropChange, String key, int value) {
        // 根据当前界面的配置数据， 将这个配置数据传递给横向比较表格界面
        updateDisplayParam(isPropChange, key, value);
        // Same as refreshContrastGrid, but opens the second grid form and records LISTSECOND.
        openGridPage(param, "contrastgridflex", "hcdm_salstdcontrastview");
        this.getPageCache().put(CACHEKEY_VIEWFLAG, PreviewStyleEnum.LISTSECOND.getValue());
    }

    /**
     * The cached parameter object is changed in place only when isPropChange is true; the
     * checkboxes are repainted in both cases.
     */
    private void updateDisplayParam(boolean isPropChange, String key, int value) {
        // 关注 是否仅采纳、展示模式的变化
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(parentPageId);
        DisplayParamNew displayParam = entryData.getDisplayParam();
        // 修改比较信息
        if (isPropChange) {
            if (KEY_DISPLAY_ONLYSALARYCOUNT.equals(key)) {
                displayParam.setDisplayOnlySalaryCount(value);
            } else if (key.startsWith("item_")) {
                // Both prefixes are five characters long, so "item_123" yields substring "123" and
                // the id 123L; a non-numeric suffix would throw NumberFormatException.
                displayParam.setItemLevelValueById(Long.valueOf(key.substring(5)), value);
            } else if (key.startsWith("rank_")) {
                displayParam.setRankLevelValueById(Long.valueOf(key.substring(5)), value);
            }
            // 重新计入到displayParam VO 序列化成json，并缓存起来
            writeBackDisplayParamPropEntity(displayParam, entryData);
            // Records this query page's id under the parent page id, next to the display parameter
            // just cached.
            SalaryStandardCacheHelper.putFourthPageId(parentPageId, this.getView().getPageId());
        }
        // 重新绘制控件
        paintDisplaySettingFlex(displayParam);
    }

    /**
     * A null parameter leaves the parent entry and the cache untouched.
     */
    private void writeBackDisplayParamPropEntity(DisplayParamNew displayParam, SalaryStandardEntryData entryData) {
        String parentPageId = this.getView().getParentView().getPageId();
        if (displayParam != null) {
            TableValueSetter setter = StdTabValSetHelper.getDisplayParamTableValueSetter(displayParam, "temp");
            AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getParentView().getModel();
            // The "displayset" entry is cleared and rebuilt from the parameter, so no stale rows
            // remain.
            model.deleteEntryData("displayset");
            model.batchCreateNewEntryRow("displayset", setter);
            // Rebuilding the entry is not a user edit, so the parent form is reset to unchanged.
            model.setDataChanged(false);

            // 重新计入到displayParam VO 序列化成json， 并存入缓存，用于带回计算预览数据
            List<DisplayParamPropEntity> displayParamPropEntities =
                    EntityConverter.dynamicObjToDisplayParamPropEntity(model.getEntityEntity("displayset"));
            SalaryStandardCacheHelper.putEntryData(parentPageId,
                    entryData.buildDisplayParamProp(displayParamPropEntities));
        }
    }

    /**
     * 根据不同展示模式刷新比较区域
     *
     * @param param
     */
    private void refreshContrastGridByChangeDisplayMode(ContrastDataQueryParam param, String fieldKey, int value) {
        // The display parameter is updated first, so the cached entry data already holds the new
        // value when the grid form is reopened.
        updateDisplayParam(true, fieldKey, value);

        // 根据不同页面的缓存采取不同的动作
        String pagePattern = this.getPageCache().get(CACHEKEY_VIEWFLAG);
        if (PreviewStyleEnum.LISTSECOND.getValue().equals(pagePattern)) {
            openGridPage(param, "contrastgridflex", "hcdm_salstdcontrastview");
        } else if (PreviewStyleEnum.LIST.getValue().equals(pagePattern)) {
            openGridPage(param, "contrastgridflex", "hcdm_contrastgrid");
        }
    }

    /**
     * 获取所有普通数据类型的比较属性带有的属性值 key:比较属性id value:属性值List
     *
     * @return
     */
    public Map<Long, List<Long>> fetchAllQueryPropValue() {
        // Each "dqpdf" field contributes one entry keyed by the parsed property id. A field parsed
        // to id 100 with rows 7 and 9 selected gives {100: [7, 9]}.
        Map<Long, List<Long>> propDataMap = new HashMap<>();
        DynamicCommonFieldIdGenerationParam fieldIdGenerationParam =
                new DynamicCommonFieldIdGenerationParam();

        for (IDataEntityProperty tempProperty : this.getModel().getDataEntityType().getProperties()) {
            if (tempProperty.getName().startsWith("dqpdf")) {
                fieldIdGenerationParam.parse(tempProperty.getName());
                Long propId = Long.parseLong(fieldIdGenerationParam.getName());
                List<Long> pkIds = EntityConverter
                        .getPkIdFromMulBaseData((DynamicObjectCollection)this.getModel().getValue(tempProperty.getName()));
                propDataMap.put(propId, pkIds);
            }
        }
        return propDataMap;
    }

    /**
     * Every grid opens in the same container, so it replaces whatever that container showed
     * before.
     */
    private void openGridPage(ContrastDataQueryParam param, String targetKey, String formId) {
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey(targetKey);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId(formId);

        // The query param is passed as JSON; afterBindData passes null here when it opens the
        // first view.
        formShow.setCustomParam("contrastFilterParam", SalaryStandardSerializationUtils
                .toJsonString(param));
        formShow.setCustomParam("main_page", this.getView().getParentView().getPageId());
        // The child receives the same parent page id, so it reads the same cached entry data as
        // this page.
        formShow.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(formShow);
    }

    /**
     * 数据绑定完成之后打开预览界面
     *
     * @param evt
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // The helper decides the default preview style; the three checks are independent, so at
        // most one of them opens a form.
        PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper
                .initPrivewPage(getView(), "4");
        PreviewStyleEnum defaultPrivewStyle = privewStyleWithExt.getDefaultPrivewStyle();
        if (defaultPrivewStyle == PreviewStyleEnum.LIST) {
            // The first grid opens without query values, and with isPropChange false the cached
            // display parameter is not changed.
            refreshContrastGrid(null, false, StringUtils.EMPTY, 0);
        }
        if (defaultPrivewStyle == PreviewStyleEnum.LISTSECOND) {
            refreshContrastGrid2(null, false, StringUtils.EMPTY, 0);
        }
        if (defaultPrivewStyle == PreviewStyleEnum.PREVIEW) {
            openSalaryStdGraph(null);
        }
        // The filter panel is collapsed only after the default view has opened.
        setFilterConditionPanel();
    }

    /**
     * 改变预览组件的展示方式
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Query values are collected before switching, so the newly chosen view shows the current
        // selection.
        Map<Long, List<Long>> propDataMap = fetchAllQueryPropValue();
        ContrastDataQueryParam param = new ContrastDataQueryParam();
        param.setPropValues(propDataMap);

        PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper
                .getPreviewStyleWithExt(getView(), "4");
        // Flex panels hidden by the extended preview style stay hidden when the visibility for the
        // chosen style is set.
        Set<String> hiddenFlexsSet = ContrastGridQueryViewHelper.getHiddenFlexs(privewStyleWithExt);

        switch (key) {
            case "vectorap":
            case "vectorapclick":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(getView(), hiddenFlexsSet, PreviewStyleEnum.LIST);
                // With isPropChange false, switching views only repaints the display checkboxes
                // from the cached parameter.
                refreshContrastGrid(param, false, StringUtils.EMPTY, 0);
                break;
            case "previewap":
            case "previewapclick":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(getView(), hiddenFlexsSet, PreviewStyleEnum.PREVIEW);
                openSalaryStdGraph(param);
                break;
            case "vectorap2":
            case "vectorapclick2":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(getView(), hiddenFlexsSet,
                        PreviewStyleEnum.LISTSECOND);
                refreshContrastGrid2(param, false, StringUtils.EMPTY, 0);
                break;
            default:
                break;
        }
    }

    private void openSalaryStdGraph(ContrastDataQueryParam param) {
        // The flag is written before the form is shown, unlike the two grid refresh methods, which
        // write it afterwards.
        this.getPageCache().put(CACHEKEY_VIEWFLAG, PreviewStyleEnum.PREVIEW.getValue());
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("previewchartflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_salarystdgraph");

        formShow.setCustomParam("contrastFilterParam", SalaryStandardSerializationUtils
                .toJsonString(param));
        // The graph gets only the filter and the parent page id; unlike the grids, it receives no
        // "main_page" parameter.
        formShow.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(formShow);
    }

    /**
     * 将过滤条件折叠栏默认设置为折叠
     */
    private void setFilterConditionPanel() {
        Container flexPanel = this.getView().getControl(KEY_FILTER_CONDITION_PANEL);
        // The control is assumed to exist on the form; it is cast to a Container without a check.
        flexPanel.setCollapse(true);
    }

    /**
     * 为查询面板的多选基础资料字段添加F7选择监听
     */
    private void addBeforeF7SelectListener() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId());
        // The same query field keys as the panel are rebuilt here, so every query F7 field gets
        // this plugin as its listener.
        List<EntryParamContainer> containers = EntryParamContainerHelper.createMulBaseParamForQueryPanel(null, stdData.getContrastPropEntities());
        for (EntryParamContainer container : containers) {
            BasedataEdit control = this.getView().getControl(container.getFieldIdGenerationParam().generateKey());
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Returns null when nothing is cached under the parent page id or the cached data has no base
     * entity.
     */
    private SalaryStandardTypeEnum getSalaryStandardType() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return null;
        }
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        if (stdBaseEntity != null) {
            return stdBaseEntity.getType();
        }
        return null;
    }

    /**
     * Values are set for all checkboxes in a first pass, then each control is refreshed in a
     * second pass so the client shows the new values.
     */
    private void paintDisplaySettingFlex(DisplayParamNew displayParam) {
        if (displayParam == null) {
            return;
        }
        initCheckBox(displayParam.getDisplayOnlySalaryCount(), KEY_DISPLAY_ONLYSALARYCOUNT);
        // These are LinkedHashMaps, so the checkboxes are set and refreshed in the parameter's
        // insertion order.
        LinkedHashMap<Long, Integer> itemLevelParam = displayParam.getItemLevelParam();
        LinkedHashMap<Long, Integer> rankLevelParam = displayParam.getRankLevelParam();

        for (Map.Entry<Long, Integer> itemLevel : itemLevelParam.entrySet()) {
            initCheckBox(itemLevel.getValue(), "item_" + itemLevel.getKey());
        }

        for (Map.Entry<Long, Integer> rankLevel : rankLevelParam.entrySet()) {
            initCheckBox(rankLevel.getValue(), "rank_" + rankLevel.getKey());
        }
        this.getView().updateView(KEY_DISPLAY_ONLYSALARYCOUNT);

        for (Map.Entry<Long, Integer> itemLevel : itemLevelParam.entrySet()) {
            this.getView().updateView("item_" + itemLevel.getKey());
        }

        for (Map.Entry<Long, Integer> rankLevel : rankLevelParam.entrySet()) {
            this.getView().updateView("rank_" + rankLevel.getKey());
        }
    }

    private void initCheckBox(int code, String position) {
        // Keys without a registered model property, such as a level with no dynamic field, are
        // skipped quietly.
        if (this.getModel().getProperty(position) == null) {
            return;
        }
        // A visible code sets the box's boolean value. Any other code only hides the box, and
        // nothing here makes a box visible again.
        if (DisplayParamHelper.checkVisibleByCode(code)) {
            this.getModel().setValue(position, DisplayParamHelper.getValueForBooleanAp(code));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { position });
        }
    }
}
