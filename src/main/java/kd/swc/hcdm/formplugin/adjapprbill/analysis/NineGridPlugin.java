package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.adjapplication.domain.adjfile.service.AdjFileDomainService;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.AxisDataConfigHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.NineGridCacheHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.NineGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.NineGridCompareEntity;
import kd.swc.hcdm.business.adjapprbill.entity.RankingListEntity;
import kd.swc.hcdm.business.adjapprbill.enums.AxisTypeEnum;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.converter.DecimalConverter;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hcdm.common.constants.NineGridConstants;
import kd.swc.hcdm.common.enums.AdjDecisionAxisDataTypeEnum;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hcdm.common.utils.FieldDataUtils;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Acts as both the before-F7 and after-F7 listener for the decision configuration field;
 * registerListener wires both, so the F7 handlers switch on the field key.
 */
public class NineGridPlugin extends AbstractBasePlugIn implements AfterF7SelectListener, BeforeF7SelectListener {

    private Log log = LogFactory.getLog(NineGridPlugin.class);

    /**
     * Combo fields for the x and y axis type; their items come from the adjustment scheme's axis
     * mapping, and in propertyChanged a choice on one narrows the items of the other.
     */
    private static final String KEY_YAXIS = "yaxis_name";

    private static final String KEY_XAXIS = "xaxis_name";

    private static final String KEY_STANDARDITEM = "standarditem";

    private static final String KEY_DECISION_CONFIG = "decisionconfig";

    /**
     * 全选复选框
     */
    private static final String KEY_SEL_ALL = "selall";

    /**
     * Label controls that show the axis category names beside the grid; they are separate from the
     * two axis combo fields above.
     */
    private static final String KEY_NINE_YAXIS = "yaxisname";

    private static final String KEY_NINE_XAXIS = "xaixsname";

    /**
     * 九宫格标签
     */
    private static final String LBL_PERSONNUM = "personnum";

    /**
     * 平均调薪比例/调薪金额标签
     */
    private static final String LBL_PERCENTVALUE = "percentvalue";

    /**
     * 调薪总占比标签
     */
    private static final String LBL_ADJTOTALPROPORTION = "adjtotalproportion";

    private static final int KEY_NINE = 9;

    /**
     * Page cache key for the ranking row colors, written as a JSON map from row index to color by
     * setRankingEntryEntityValue and read back by refreshEntryEntityColor.
     */
    private static final String KEY_COLORMAP = "entryentityColorMap";

    /**
     * Page cache key that records which axis combo, yaxis_name or xaxis_name, last rebuilt the
     * other's items, so the value set on the driven combo does not rebuild the driver in turn.
     */
    private static final String AXIS_SIGN = "axis_sign";

    /**
     * 横坐标名称标签
     */
    private String[] xAxisSeriesNames = {"labelap62", "labelap61", "labelap6"};

    /**
     * 纵坐标名称标签
     */
    private String[] yAxisSeriesNames = {"labelap1", "labelap2", "labelap3"};

    /**
     * 九宫格各格子复选框及标签key的尾缀
     */
    private List<String> suffixList = Lists.newArrayList("02", "01", "00", "12", "11", "10",
            "22", "21", "20");

    /**
     * 高于平均绿色
     */
    private static final String HIGH_COLOR = "#26B175";

    /**
     * 低于平均红色
     */
    private static final String LOW_COLOR = "#FD6C6A";

    /**
     * 标准项id索引
     */
    private static final int INDEX_ITEMID = 1;

    /**
     * 方案id索引
     */
    private static final int INDEX_CFGID = 0;

    /**
     * 九宫格索引
     */
    private static final int INDEX_NINEGRID = 1;

    /**
     * 轴类型索引
     */
    private static final int INDEX_AXIS = 0;

    /**
     * 业务项索引
     */
    private static final int INDEX_BIZITEMID = 1;

    /**
     * 调薪档案领域服务
     */
    private AdjFileDomainService adjFileDomainService =
            DomainFactory.getInstance(AdjFileDomainService.class);

    /**
     * On each request the compare-column colors are pushed again from the cached map; nothing is
     * done when the parent bill page is gone, because checkParentView has already shown an error.
     */
    @Override
    public void initialize() {
        // 引用上页无数据，则取消事件
        if (checkParentView()) {
            return;
        }
        // 数值颜色
        refreshEntryEntityColor();
    }

    /**
     * 给表格数值着色
     */
    private void refreshEntryEntityColor() {
        // 使用缓存的行号与颜色映射重新着色
        String colorMapjson = getView().getPageCache().get(KEY_COLORMAP);
        // No ranking has been built in this page yet, so there are no colors to apply.
        if (colorMapjson == null) {
            return;
        }
        // Keys are row indexes as strings, for example "0" maps to the color of the first ranking
        // row.
        Map<String, String> colorMap =
                (Map<String, String>) SerializationUtils.fromJsonString(colorMapjson, Map.class);
        IClientViewProxy clientService = getView().getService(IClientViewProxy.class);
        DynamicObjectCollection entryEntity = new DynamicObjectCollection();
        // The loop bound comes from the parent's detail rows, using the same non-null dy_amount
        // filter as getAdjDetailEntDynamicObjectCollection; row indexes with no entry in the color
        // map get a null color, which leaves that cell uncolored.
        DynamicObject[] entryEntities = AdjBillEntryImpHelper
                .getDynamicEntryData(getView().getParentView());
        entryEntities = Arrays.stream(entryEntities)
                .filter(dyObj -> dyObj.getBigDecimal("dy_amount") != null)
                .collect(Collectors.toList()).toArray(new DynamicObject[0]);
        entryEntity.addAll(Arrays.asList(entryEntities));
        for (int i = 0; i < entryEntity.size(); i++) {
            SWCGridUtils.setGridStyle(clientService, "entryentity", i, "compare",
                    colorMap.get(String.valueOf(i)));
        }

    }

    /**
     * Registers the after-F7 handler for the configuration field, click listeners for the nine
     * cell checkboxes and the before-F7 filter that restricts which configurations can be picked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addAfterF7SelectListener(KEY_DECISION_CONFIG);

        // generateKey yields the nine keys checkbox02, checkbox01, checkbox00, checkbox12 and so
        // on, one per grid cell.
        List<String> checkboxKeyList = generateKey("checkbox");
        for (String checkbox : checkboxKeyList) {
            this.addClickListeners(checkbox);
        }
        BasedataEdit decisionCfg = getControl("decisionconfig");
        decisionCfg.addBeforeF7SelectListener(this);
    }

    /**
     * The source custom parameter picks one of two modes: a preview of a decision configuration,
     * which only needs labels from the axis pages, or the full analysis of an approval bill.
     */
    @Override
    public void beforeBindData(EventObject args) {
        // 根据来源初始化：辅助决策方案预览或定调薪申请
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object source = formShowParameter.getCustomParam("source");
        // Preview mode hides the cell checkboxes, select-all and other panels, and fills the axis
        // and cell names from the axis views passed in through custom parameters.
        if (source.equals(AdjNineGridSourceEnum.ADJDECISIONCONFIG.getCode())) {
            // 隐藏不必要的控件
            getView().setVisible(Boolean.FALSE, "flexpanelap1", "flexpanelap4", "selall",
                    "checkbox02", "flexpanelap58", "checkbox01", "checkbox00", "checkbox12",
                    "checkbox11", "checkbox10", "checkbox22", "checkbox21", "checkbox20");
            updateViewByAdjDecisionConfig();
            getView().setFormTitle(
                    new LocaleString(ResManager.loadKDString("预览", "NineGridPlugin_8", "swc-hcdm-formplugin")));
        } else if (source.equals(AdjNineGridSourceEnum.ADJAPPROVEBILL.getCode())) {
            // 引用上页无数据，则取消事件
            if (checkParentView()) {
                return;
            }
            // 标准项
            initStandardItemCombo(NineGridHelper.collectStandardItemData(getAdjDetailEntDynamicObjectCollection()));
            // 获取缓存的方案id和标准项id
            String cfgIdAndStdItemId = NineGridCacheHelper.getCfgIdAndStdItemId(getAdjApprovalBillNo());
            // 存在调薪方案时初始化轴下拉选
            DynamicObject salaryadjscm = (DynamicObject) getParentView().getModel().getValue("salaryadjscm");
            // Axis combos are filled only when the parent bill has an adjustment scheme; without
            // one the axis combo items are left unset.
            if (Objects.nonNull(salaryadjscm)) {
                initAxisNameCombo(NineGridHelper.collectAxisTypeData(salaryadjscm));
            }
            // 存在缓存，并且启用辅助决策
            if (null != cfgIdAndStdItemId && null != salaryadjscm && salaryadjscm.getBoolean("isadjdecision")) {
                // The cached key holds the configuration id first and the item id second, matching
                // the order used in cacheCfgIdAndStdItemId; an id cached from a null Long arrives
                // as the text "null" and is turned back into null here, for example "null" and "5"
                // give configuration null and item 5.
                String[] parseKey = NineGridCacheHelper.parseKey(cfgIdAndStdItemId);
                String itemId = parseKey[1];
                String cfgId = parseKey[0];
                Long itemIdentity = SWCStringUtils.equals("null", itemId) ? null : Long.valueOf(itemId);
                Long cfgIdentity = SWCStringUtils.equals("null", cfgId) ? null : Long.valueOf(cfgId);
                initNineGridChart(itemIdentity, cfgIdentity);
            } else {
                // Without a cached pair, or when the scheme does not enable decision support, the
                // chart picks the first standard item and, where possible, the scheme's first
                // configuration.
                initNineGridChart(null, null);

            }
        }

    }

    /**
     * Reads the complete data entities of the x and y axis pages whose page ids were passed as
     * custom parameters, then lets setAxisCategoryName fill the labels from them.
     */
    private void updateViewByAdjDecisionConfig() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String xaxisPageId = (String) customParams.get("xaxisPageId");
        String yaxisPageId = (String) customParams.get("yaxisPageId");
        IFormView xaxisView = getView().getView(xaxisPageId);
        IFormView yaxisView = getView().getView(yaxisPageId);
        DynamicObject xaxisDataEntity = xaxisView.getModel().getDataEntity(true);
        DynamicObject yaxisDataEntity = yaxisView.getModel().getDataEntity(true);
        setAxisCategoryName(xaxisDataEntity, yaxisDataEntity);
    }

    /**
     * Accepts any number of axis data objects, skipping nulls; for each one it stores the axis's
     * interval names in the page cache, sets the axis label to the category name and writes the
     * interval names into the three interval labels of that axis.
     */
    private void setAxisCategoryName(DynamicObject... dyObjs) {
        for (DynamicObject dyObj : dyObjs) {
            if (dyObj != null) {
                String axisId = dyObj.getString("axis");
                IFormView gridView = getView();
                String aixsname = dyObj.getString("bizitemcategory.name");
                DynamicObjectCollection rows = dyObj.getDynamicObjectCollection("entryentity");
                // Must run before the label updates below, since it writes the cached name list
                // for this axis that the nine cell names are later built from.
                setNineGridAxisNameByCategory(rows, aixsname, axisId);
                // Axis values other than the x and y enum values still update the cache but set no
                // labels.
                if (axisId.equals(AdjDecisionAxisDataTypeEnum.X_AXIS.getValue())) {
                    Label label = (Label) (gridView.getControl(KEY_NINE_XAXIS));
                    label.setText(aixsname);
                    // 设置节点区间名称
                    setNameByAxisName(rows, xAxisSeriesNames);
                } else if (axisId.equals(AdjDecisionAxisDataTypeEnum.Y_AXIS.getValue())) {
                    Label label = (Label) (gridView.getControl(KEY_NINE_YAXIS));
                    label.setText(aixsname);
                    setNameByAxisName(rows, yAxisSeriesNames);
                }
            }
        }
    }

    /**
     * 设置坐标轴区间名称
     *
     * @param rows
     * @param axisSeriesNames
     */
    private void setNameByAxisName(DynamicObjectCollection rows, String[] axisSeriesNames) {
        // Row i is written to the i-th label in the given array, so the axis rows are expected to
        // number at most three, one per label.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
            String axisName = axisSeriesNames[i];
            Label label = (Label) getView().getControl(axisName);
            label.setText(row.getString("name"));
        }
    }

    /**
     * 以bizitemcategoryName 作为九宫格坐标轴名
     *
     * @param rows
     */
    private void setNineGridAxisNameByCategory(DynamicObjectCollection rows,
                                               String categoryName,
                                               String axisId) {
        // Only the category name of the axis being handled is set; the other stays empty, so each
        // call fills the interval names of one axis only.
        String xbizitemcategoryName = "";
        String ybizitemcategoryName = "";
        if (axisId.equals(AdjDecisionAxisDataTypeEnum.X_AXIS.getValue())) {
            xbizitemcategoryName = categoryName;
        } else if (axisId.equals(AdjDecisionAxisDataTypeEnum.Y_AXIS.getValue())) {
            ybizitemcategoryName = categoryName;
        }
        // 设置X/Y轴节点名称
        List<String> yaxisCategoryName = Lists.newArrayListWithExpectedSize(10);
        List<String> xaxisCategoryName = Lists.newArrayListWithExpectedSize(10);

        List<String> yaxisNames = Lists.newArrayListWithExpectedSize(3);
        List<String> xaxisNames = Lists.newArrayListWithExpectedSize(3);
        // Collects the interval names in row order; each will later have the category name
        // appended, for example interval "High" with category "Performance" gives
        // "HighPerformance".
        for (DynamicObject row : rows) {
            if (axisId.equals(AdjDecisionAxisDataTypeEnum.X_AXIS.getValue())) {
                xaxisNames.add(row.getString("name"));
            } else if (axisId.equals(AdjDecisionAxisDataTypeEnum.Y_AXIS.getValue())) {
                yaxisNames.add(row.getString("name"));
            }
        }
        //给垂直轴设置大类名称
        IPageCache pageCache = getView().getPageCache();
        String finalYbizitemcategoryName = ybizitemcategoryName == null ? "" : ybizitemcategoryName;
        yaxisNames.forEach(o1 -> yaxisCategoryName.add(o1 + finalYbizitemcategoryName));

        //给水平轴设置大类名称
        String finalXbizitemcategoryName = xbizitemcategoryName == null ? "" : xbizitemcategoryName;
        xaxisNames.forEach(o1 -> xaxisCategoryName.add(o1 + finalXbizitemcategoryName));

        // Empty lists are not written, so the list cached for the other axis by an earlier call
        // survives, and the nine cell names can be built once both axes have been handled,
        // whichever order they arrive in.
        if (CollectionUtil.isNotEmpty(yaxisCategoryName)) {
            pageCache.put("ybizitemcategoryName", JSONObject.toJSONString(yaxisCategoryName));
        }
        if (CollectionUtil.isNotEmpty(xaxisCategoryName)) {
            pageCache.put("xbizitemcategoryName", JSONObject.toJSONString(xaxisCategoryName));
        }
        // Reads both lists back from the cache, so the current axis's fresh list is combined with
        // whatever the other axis stored earlier.
        List<String> xbizitemcategoryNameCache = JSON
                .parseArray(pageCache.get("xbizitemcategoryName"), String.class);
        List<String> ybizitemcategoryNameCache = JSON
                .parseArray(pageCache.get("ybizitemcategoryName"), String.class);

        // Cell names are only written once both axes have names; each map key is a cell suffix
        // such as "02", which addresses the label bizname02.
        if (CollectionUtil.isNotEmpty(xbizitemcategoryNameCache) && CollectionUtil
                .isNotEmpty(ybizitemcategoryNameCache)) {
            //生成九宫格各格子的名称
            Map<String, String> nineGridNameMap = NineGridHelper
                    .createAxisNames(ybizitemcategoryNameCache, xbizitemcategoryNameCache);
            log.info("九宫格[nineGridNameMap] = {}", JSON.toJSONString(nineGridNameMap));
            for (Map.Entry<String, String> entry : nineGridNameMap.entrySet()) {
                Label label = (Label) (getView().getControl("bizname" + entry.getKey()));
                label.setText(entry.getValue());
            }
        }
    }


    /**
     * Sets the window caption from a localized resource before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCaption(
                ResManager.loadKDString("调薪辅助决策信息", "NineGridPlugin_7", "swc-hcdm-formplugin"));
    }


    /**
     * Handles changes from the standard item, select-all, ranking sort, the two axis combos and
     * the nine cell checkboxes; most branches end by rebuilding the grid and ranking through
     * initNineGridChart.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 引用上页无数据，则取消事件
        if (checkParentView()) {
            return;
        }
        // A standard item change rebuilds the chart at once; the rest of the method still runs,
        // but none of the later branches match that key.
        String key = args.getProperty().getName();
        // 标准项
        if (SWCStringUtils.equals(KEY_STANDARDITEM, key)) {
            updateNineGridByItem(args.getChangeSet()[0].getNewValue());
        }
        // The axis mapping and combo data are loaded only when the parent bill has an adjustment
        // scheme; the two axis branches below check for this before they use them.
        DynamicObject salaryadjscm = (DynamicObject) getParentView().getModel().getValue("salaryadjscm");

        // 获取轴映射关系
        Map<String, Multimap<String, String>> axisTypeMapping = null;
        // 获取轴下拉数据
        Map<String, Map<String, String>> axisTypeData = null;
        if (salaryadjscm != null) {
            axisTypeMapping = NineGridHelper.getAxisTypeMapping(salaryadjscm);
            axisTypeData = NineGridHelper.collectAxisTypeData(salaryadjscm);
        }
        // The same nine checkbox keys are used by the select-all, partial selection and view
        // refresh steps below.
        List<String> checkboxKeyList = generateKey("checkbox");
        // 全选
        if (SWCStringUtils.equals(KEY_SEL_ALL, key)) {
            // 开启初始化，期间赋值不触发值更新事件
            getModel().beginInit();
            // 勾选所有复选框(除全选复选框)
            checkboxKeyList.forEach(
                    checkbox -> getModel().setValue(checkbox, getModel().getValue(KEY_SEL_ALL)));
            // 重新计算结果
            updateNineGridRankingList();
            // For select-all, every cell checkbox was set to the select-all value while in init
            // mode, so those setValue calls raise no change events, and the ranking was rebuilt
            // once for the whole selection.
            getModel().endInit();
        } else if (SWCStringUtils.equals("rankinglistsort", key)) {
            getModel().beginInit();
            updateNineGridRankingList();
            getModel().endInit();
        } else if (SWCStringUtils.equals(KEY_YAXIS, key) && salaryadjscm!=null) {
            // A blank y value does nothing, so clearing the combo neither filters the x items nor
            // rebuilds the grid.
            String yAxisTypeValue = (String) getModel().getValue(KEY_YAXIS);
            if (StringUtils.isBlank(yAxisTypeValue)) {
                return;
            }
            // 获取纵轴选值对应的横轴映射
            Multimap<String, String> XTypeMultimap = axisTypeMapping.get("xtype");
            // The x mapping is keyed by y value, so its values are the x types that may be paired
            // with the chosen y type; only those entries of the x combo data are kept.
            Collection<String> xTypeIds = XTypeMultimap.get(yAxisTypeValue);
            Map<String, String> xAxisTypeData = axisTypeData.get("xtype");
            Map<String, String> itemMap = Maps.filterKeys(xAxisTypeData, xTypeIds::contains);
            String axisSign = getView().getPageCache().get(AXIS_SIGN);
            // The x items are rebuilt only when y drove the last change or nothing has driven one
            // yet; then the first remaining x type is set, which raises an x change event that
            // finds the sign set to y and so leaves the y items untouched.
            if (KEY_YAXIS.equals(axisSign) || StringUtils.isBlank(axisSign)) {
                setComboItems(FieldDataUtils.buildComboItem(itemMap), KEY_XAXIS);
                getView().getPageCache().put(AXIS_SIGN, KEY_YAXIS);
                if (!CollectionUtils.isEmpty(itemMap)) {
                    // Tells initNineGridChart that the axes were chosen by the user, so it does
                    // not reset them from the configuration's category ids.
                    getView().getPageCache().put("isPropertyChanged", "true");
                    getModel().setValue(KEY_XAXIS, itemMap.keySet().stream().findFirst().get());
                }
            }

            // X或者Y值改变，则更新九宫格
            updateNineGridByDecisionCfgId(salaryadjscm);
        } else if (SWCStringUtils.equals(KEY_XAXIS, key) && axisTypeMapping != null && axisTypeData != null) {
            // Mirrors the y branch: it narrows the y combo to the types mapped to the chosen x
            // value and then rebuilds the grid from the configuration that matches the pair.
            String xAxisTypeValue = (String) getModel().getValue(KEY_XAXIS);
            if (StringUtils.isBlank(xAxisTypeValue)) {
                return;
            }
            Multimap<String, String> yTypeMultimap = axisTypeMapping.get("ytype");
            Collection<String> yTypeIds = yTypeMultimap.get(xAxisTypeValue);
            Map<String, String> yAxisTypeData = axisTypeData.get("ytype");
            Map<String, String> itemMap = Maps.filterKeys(yAxisTypeData, yTypeIds::contains);
            // When y drove the change, the sign is yaxis_name and this branch only refreshes the
            // grid, which stops the two combos from resetting each other.
            String axisSign = getView().getPageCache().get(AXIS_SIGN);
            if (KEY_XAXIS.equals(axisSign) || StringUtils.isBlank(axisSign)) {
                setComboItems(FieldDataUtils.buildComboItem(itemMap), KEY_YAXIS);
                getView().getPageCache().put(AXIS_SIGN, KEY_XAXIS);
                if (!CollectionUtils.isEmpty(itemMap)) {
                    getView().getPageCache().put("isPropertyChanged", "true");
                    getModel().setValue(KEY_YAXIS, itemMap.keySet().stream().findFirst().get());
                }
            }
            // X或者Y值改变，则更新九宫格
            updateNineGridByDecisionCfgId(salaryadjscm);
        }
        //部分选择复选框
        if (checkboxKeyList.contains(key)) {
            // Counts the checked cells so select-all mirrors them: it is true only when all nine
            // are checked and false for none or some, for example five checked gives false.
            getModel().beginInit();
            int num = 0;
            for (String checkboxKey : checkboxKeyList) {
                Boolean checkboxValue = (Boolean) getModel().getValue(checkboxKey);
                if (checkboxValue) {
                    num = num + 1;
                }
            }
            // Writing select-all here happens in init mode, so it does not re-enter the select-all
            // branch and recheck every cell.
            if (num == 0) {
                //全不选
                getModel().setValue(KEY_SEL_ALL, false);
            } else if (num == checkboxKeyList.size()) {
                //全选
                getModel().setValue(KEY_SEL_ALL, true);
            } else {
                getModel().setValue(KEY_SEL_ALL, false);
            }
            // 重新计算结果
            updateNineGridRankingList();
            getModel().endInit();
        }
        // Values set while in init mode are sent to the client only through these explicit view
        // updates.
        for (String checkboxKey : checkboxKeyList) {
            getView().updateView(checkboxKey);
        }
        getView().updateView(KEY_SEL_ALL);
    }

    /**
     * Rebuilds the whole chart with the current configuration and standard item; this also
     * re-reads the checkboxes and the sort choice, so the ranking reflects them.
     */
    private void updateNineGridRankingList() {
        DynamicObject decisionConfig = (DynamicObject) getModel().getValue(KEY_DECISION_CONFIG);
        String itemIdentity = (String) getModel().getValue(KEY_STANDARDITEM);
        Long itemId = itemIdentity == null ? null : Long.valueOf(itemIdentity);
        Long decisionCfgId = decisionConfig == null ? null
                : Long.valueOf(decisionConfig.getLong("id"));
        initNineGridChart(itemId, decisionCfgId);
    }

    /**
     * When a decision configuration is picked, the axis combos are set from its categories and the
     * grid is rebuilt with the current standard item.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            // 辅助决策方案
            case KEY_DECISION_CONFIG:
                // 引用上页无数据，则取消事件
                if (checkParentView()) {
                    break;
                }
                // The picked value arrives as the primary key text and is parsed to a Long for
                // both the axis lookup and the chart.
                String pkId = (String) evt.getInputValue();
                setAxisName(Long.valueOf(pkId));
                String itemIdentity = (String) getModel().getValue(KEY_STANDARDITEM);
                Long itemId = itemIdentity == null ? null : Long.valueOf(itemIdentity);
                initNineGridChart(itemId, Long.valueOf(pkId));
                break;
            default:break;
        }
    }

    /**
     * A new form starts with every cell checked, so the first ranking includes all employees
     * placed in the grid.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        //初始化
        getModel().setValue(KEY_SEL_ALL, true);
        List<String> checkboxKeyList = generateKey("checkbox");
        for (String checkbox : checkboxKeyList) {
            getModel().setValue(checkbox, true);
        }
    }

    /**
     * Handles two custom operations; when the parent bill is gone the operation is cancelled
     * rather than run against missing data.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前操作
        FormOperate source = (FormOperate) args.getSource();
        // The refresh operation repeats the bill branch of beforeBindData except for filling the
        // axis combos, which keep the items they already have.
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            //刷新九宫格
            case "donothing_refreshninegrid":

                // 引用上页无数据，则取消事件
                if (checkParentView()) {
                    args.setCancel(true);
                    break;
                }
                // 标准项
                initStandardItemCombo(NineGridHelper.collectStandardItemData(getAdjDetailEntDynamicObjectCollection()));
                // Same key format as in beforeBindData: configuration id, then item id, where
                // "null" stands for a missing id.
                String cfgIdAndStdItemId = NineGridCacheHelper.getCfgIdAndStdItemId(getAdjApprovalBillNo());
                DynamicObject salaryadjscm = (DynamicObject) getParentView().getModel().getValue("salaryadjscm");
                // 存在缓存，并且启用辅助决策
                if (null != cfgIdAndStdItemId && null != salaryadjscm && salaryadjscm.getBoolean("isadjdecision")) {
                    String[] parseKey = NineGridCacheHelper.parseKey(cfgIdAndStdItemId);
                    String itemId = parseKey[1];
                    String cfgId = parseKey[0];
                    Long itemIdentity = SWCStringUtils.equals("null", itemId) ? null : Long.valueOf(itemId);
                    Long cfgIdentity = SWCStringUtils.equals("null", cfgId) ? null : Long.valueOf(cfgId);
                    initNineGridChart(itemIdentity, cfgIdentity);
                } else {
                    initNineGridChart(null, null);
                }
                break;
            // Opens the little K analysis for the parent bill with this view as its source.
            case "donothing_refreshlittlek":
                // 引用上页无数据，则取消事件
                if (checkParentView()) {
                    args.setCancel(true);
                    break;
                }
                // 打开小K分析
                AdjApprovalGridHelper.openLittleKAnalyze(getView().getParentView(), getView(),
                        AdjNineGridSourceEnum.ADJDECISIONCONFIG);
                break;
            default:break;
        }

    }

    /**
     * Limits the configuration F7 to those listed in the parent scheme's nine-grid entries; when
     * the scheme has no entries the filter uses an empty id list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case KEY_DECISION_CONFIG:
                // 引用上页无数据，则取消事件
                if (checkParentView()) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // 只能选择调薪方案九宫格明细中的辅助决策方案
                DynamicObjectCollection nineGridEnts = getParentView()
                        .getModel().getDataEntity()
                        .getDynamicObjectCollection("salaryadjscm.ninegrid");
                // Starts as an empty list so the filter can still be built when the scheme's
                // nine-grid collection is null.
                List<Long> cfgIds = new ArrayList<>(10);
                if (null != nineGridEnts) {
                    cfgIds = nineGridEnts.stream().map(dy -> dy.getLong("adjdecisioncfg.id")).collect(Collectors.toList());
                }
                beforeF7SelectEvent.addCustomQFilter((new QFilter("id", "in", cfgIds)));
                break;
            default:break;
        }

    }

    /**
     * A null new value leaves the chart unchanged, and an empty value is treated as item id 0, so
     * a cleared item is not replaced by the default first item in initNineGridChart.
     */
    private void updateNineGridByItem(Object newValue) {
        if (null == newValue) {
            return;
        }
        String newStr = newValue.toString();
        Long itemIdentity;
        if (SWCStringUtils.isEmpty(newStr)) {
            //清空标准项时按0处理
            itemIdentity = 0L;
        } else {
            // The combo values are item ids held as text, so they are parsed back to Long here.
            itemIdentity = Long.valueOf(newStr);
        }
        DynamicObject decisionConfig = (DynamicObject) getModel().getValue(KEY_DECISION_CONFIG);
        Long decisionCfgId = decisionConfig == null ? null
                : Long.valueOf(decisionConfig.getLong("id"));
        initNineGridChart(itemIdentity, decisionCfgId);
    }

    /**
     * 根据横纵轴选值对应的辅助决策方案更新九宫格
     * @param salaryadjscm 调薪方案
     */
    private void updateNineGridByDecisionCfgId(DynamicObject salaryadjscm) {
        // Finds the decision configuration registered for the current x and y pair and rebuilds
        // the chart with it; nothing happens without a scheme or when no configuration matches the
        // pair.
        if (null == salaryadjscm) {
            return;
        }
        String itemIdentity = (String) getModel().getValue(KEY_STANDARDITEM);
        String xaxisName = (String) getModel().getValue(KEY_XAXIS);
        String yaxisName = (String) getModel().getValue(KEY_YAXIS);
        Multimap<String, Long> mapping = NineGridHelper.getDecisionCfgIdAxisTypeMapping(salaryadjscm);
        // The mapping is keyed by x value and y value joined with an underscore, for example x "A"
        // and y "B" give "A_B".
        String key = xaxisName + "_" + yaxisName;
        Collection<Long> decisionCfgIds = mapping.get(key);
        if (decisionCfgIds.isEmpty()) {
            return;
        }
        // Several configurations may share a pair; the first one in the collection's iteration
        // order is used.
        Long decisionCfgId = null;
        Iterator<Long> iterator = decisionCfgIds.iterator();
        if (iterator.hasNext()) {
            decisionCfgId = iterator.next();
        }
        initNineGridChart(StringUtils.isEmpty(itemIdentity) ? 0L : Long.valueOf(itemIdentity), decisionCfgId);
    }


    /**
     *
     * @param cfgId 不在调薪方案的辅助决策方案中时取第一个方案
     */
    private void initNineGridChart(Long itemIdentity, Long cfgId) {
        //1. 查询定调薪相关信息
        DynamicObjectCollection detailEnt = getAdjDetailEntDynamicObjectCollection();
        // Reads the parent bill's total amount and currency once, for the total share labels of
        // every cell.
        DynamicObject dataEntity = getParentView().getModel().getDataEntity();
        long totalamount = dataEntity.getLong("totalamount");
        BigDecimal adjTotalAmount = new BigDecimal(totalamount);
        DynamicObject currencyDyObj = dataEntity.getDynamicObject("currency");

        // 没有标准项时默认取第一个标准项
        if (null == itemIdentity) {
            // With no item given, the first key of the helper's map becomes the item and is
            // written to the combo; when the map is empty the item stays null.
            Map<Long, String> itemNameMap = NineGridHelper.collectStandardItemData(detailEnt);
            itemIdentity = itemNameMap.keySet().stream().findFirst().orElse(null);
            getModel().setValue(KEY_STANDARDITEM, itemIdentity);
        }
        Date beginDate = null;
        Date endDate = null;
        DynamicObject adjscm = (DynamicObject) getParentView().getModel().getValue("salaryadjscm");
        // The business data date range and the configuration fallback apply only when the scheme
        // enables decision support; otherwise both dates stay null and the given configuration id
        // is used as is.
        if (null != adjscm && adjscm.getBoolean("isadjdecision")) {
            beginDate = adjscm.getDate("bizdatadatebegin");
            endDate = adjscm.getDate("bizdatadateend");
            DynamicObjectCollection nineGridEnts = adjscm.getDynamicObjectCollection("ninegrid");
            List<Long> collect = nineGridEnts.stream().map(object -> object.getLong("adjdecisioncfg.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                //匹配不到ID，则取第一个
                if (null == cfgId || !collect.contains(cfgId)) {
                    // A configuration id that is missing or not in the scheme's list is replaced
                    // by the first listed one, for example ids 101 and 102 with a request for 999
                    // give 101.
                    cfgId = collect.get(0);
                }
            }
        }
        // 标准项id
        Long itemId = itemIdentity;
        // 定调薪辅助决策方案
        Long decisionCfgId = cfgId;
        // Written early so later reads of the configuration field in this rebuild already see the
        // id in use.
        getModel().setValue(KEY_DECISION_CONFIG, cfgId);
        // 查询坐标轴相关信息
        DynamicObject[] axisData = AxisDataConfigHelper
                .queryAxisDataByCfgId(decisionCfgId);
        // 存放业务项id
        Set<Long> bizitemIds = new HashSet<>(axisData.length);
        // 横纵坐标轴业务项区间map
        Map<String, List<List<DynamicObject>>> bizItemValueMap = Maps
                .newHashMapWithExpectedSize(axisData.length);
        // 横/纵坐标轴与业务项key
        Map<String, DynamicObject> bizitemAxis = Maps.newHashMapWithExpectedSize(2);

        Map<String, String> axisBizitemCategoryNameMap = Maps.newHashMapWithExpectedSize(2);
        Map<String, List<String>> axisSeriesNameMap = Maps.newHashMapWithExpectedSize(2);

        // Fills the four maps and the business item id set from the configuration's axis rows, and
        // everything below depends on them.
        handleAxisData(axisData, bizItemValueMap, bizitemAxis, bizitemIds,
                axisBizitemCategoryNameMap, axisSeriesNameMap);
        // Keys are employee ids and values that employee's detail rows for the chosen item; these
        // keys define whose business data is queried.
        Map<Long, List<DynamicObject>> employeeIdEntMap = NineGridHelper
                .groupByEmployeeId(detailEnt, itemId);

        // Business data is fetched only for these employees and the axis business items, within
        // the scheme's date range when one was set.
        DynamicObject[] bizdatas = BizDataEntryHelper
                .queryBizdatasByEmployee(employeeIdEntMap.keySet(), bizitemIds,
                        beginDate, endDate);
        //去重后进行分组
        List<DynamicObject> bizdataList = NineGridHelper.removeRepeatDynamicObject(bizdatas);


        // Adds one sort option per axis named after its business item, with values matching the
        // xaxis_bizitem and yaxis_bizitem cases in sortRankingList.
        List<ComboItem> items = new ArrayList<>(2);
        DynamicObject xaxisDyObj = bizitemAxis.get(AxisTypeEnum.XAXIS.getCode());
        if (xaxisDyObj != null) {
            LocaleString xaxisName = LocaleString.fromMap(xaxisDyObj.getLocaleString("bizitem.name"));
            items.add(new ComboItem(xaxisName, "xaxis_bizitem"));
        }
        DynamicObject yaxisDyObj = bizitemAxis.get(AxisTypeEnum.YAXIS.getCode());
        if (yaxisDyObj != null) {
            LocaleString yaxisName = LocaleString.fromMap(yaxisDyObj.getLocaleString("bizitem.name"));
            items.add(new ComboItem(yaxisName, "yaxis_bizitem"));
        }
        // key: 员工id，value: 业务数据
        Map<Long, List<DynamicObject>> employeeBizdatas = bizdataList.stream()
                .collect(Collectors.groupingBy(object -> object.getLong("employee.id")));
        // key: 点位，value: 员工id（对应detailEnt）
        Map<String, List<Long>> nineGridMap = getNineGridDataMap(bizItemValueMap, employeeBizdatas);
        // 获取大类
        String xbizitemcategoryName = "";
        // Category entries were stored as id and name joined by "&_#"; splitting gives the id for
        // matching the axis combos below and the name for the labels.
        String ybizitemcategoryName = "";
        Long xbizitemcategoryId = null;
        Long ybizitemcategoryId = null;
        String xAxisBizitemCategory = axisBizitemCategoryNameMap.get(AxisTypeEnum.XAXIS.getCode());
        String yAxisBizitemCategory = axisBizitemCategoryNameMap.get(AxisTypeEnum.YAXIS.getCode());

        List<String> xAxisNameList = axisSeriesNameMap.get(AxisTypeEnum.XAXIS.getCode());
        List<String> yAxisNameList = axisSeriesNameMap.get(AxisTypeEnum.YAXIS.getCode());

        if (xAxisBizitemCategory != null) {
            String[] split = xAxisBizitemCategory.split("&_#");
            xbizitemcategoryId = Long.valueOf(split[0]);
            xbizitemcategoryName = split[1];
        }
        if (yAxisBizitemCategory != null) {
            String[] split = yAxisBizitemCategory.split("&_#");
            ybizitemcategoryId = Long.valueOf(split[0]);
            ybizitemcategoryName = split[1];
        }
        // Each interval name gets the category name appended, matching the names built in
        // setNineGridAxisNameByCategory, so that createAxisNames can produce a name per cell
        // suffix.
        List<String> yaxisCategoryName = Lists.newArrayListWithExpectedSize(10);
        List<String> xaxisCategoryName = Lists.newArrayListWithExpectedSize(10);

        String finalYbizitemcategoryName = ybizitemcategoryName;
        String finalXbizitemcategoryName = xbizitemcategoryName;

        if (xAxisNameList != null) {
            //水平轴区间名称拼接大类名称
            xAxisNameList.forEach(o1 -> xaxisCategoryName.add(o1 + finalXbizitemcategoryName));

        }
        if (yAxisNameList != null) {
            //垂直轴区间名称拼接大类名称
            yAxisNameList.forEach(o1 -> yaxisCategoryName.add(o1 + finalYbizitemcategoryName));

        }

        // key: 点位，value: 业务项名称（对应nineGridMap）
        Map<String, String> nineGridNameMap = NineGridHelper
                .createAxisNames(yaxisCategoryName, xaxisCategoryName);

        // Writes the interval labels first and then the cached names and cell labels through the
        // same path the preview uses.
        setAxisSeriesName(axisSeriesNameMap);
        setAxisCategoryName(axisData);

        // 纵轴类型名称
        setLabelValue(KEY_NINE_YAXIS, ybizitemcategoryName);
        // 横轴类型名称
        setLabelValue(KEY_NINE_XAXIS, xbizitemcategoryName);
        //调薪方式
        String calcCode = getCalcCodeFromAdjDetailEnt(itemId);
        //排行榜下拉选赋值
        initRankingListSort(items, calcCode);

        //设置九宫格人数，平均调薪比例/调薪金额,调薪总占比
        Map<Long, String[]> avgValGridMap = setNineGridValue(nineGridMap, employeeIdEntMap,
                nineGridNameMap, calcCode, adjTotalAmount, currencyDyObj);
        // 获取已勾选的复选框名称
        List<String> selectedCheckboxs = getSelectedCheckbox();
        // 获取排行榜范围数据
        List<String> rangeData = getRankingRangeDataByCheckbox(selectedCheckboxs, nineGridNameMap);

        //刷新排行榜范围
        refreshRankingRange(rangeData);

        // 获取选中的勾选框中所有员工id
        List<Long> selectedEmployees = getSelectedEmployeeIds(selectedCheckboxs, nineGridMap);
        // 获取落入九宫格的所有员工id，只有这些员工才显示在排行榜
        Collection<List<Long>> nineGridEmployeeIdList = nineGridMap.values();
        // Collects every employee placed in any cell; only these appear in the ranking, whatever
        // the checkbox state.
        List<Long> nineGridEmployeeIds = Lists
                .newArrayListWithExpectedSize(detailEnt.size());
        for (List<Long> nineGridEmployeeId : nineGridEmployeeIdList) {
            nineGridEmployeeIds.addAll(nineGridEmployeeId);
        }


        // 获取排行榜前三的员工id
        List<Long> firstThree = calcFirstThree(employeeIdEntMap, bizdataList,
                bizitemAxis, axisData, nineGridEmployeeIds);
        //设置排行榜人员基本信息
        setRankingEntryEntityValue(selectedEmployees, employeeIdEntMap, calcCode,
                bizdataList, bizitemAxis, avgValGridMap, firstThree, axisData,
                nineGridEmployeeIds);
        //缓存标准项id和方案id
        cacheCfgIdAndStdItemId(decisionCfgId, itemId);

        //缓存需要比较的定调薪明细数据
        cacheCompareEntity(detailEnt, bizitemIds, bizdatas);

        //设置轴的选值
        getModel().beginInit();
        // The flag is only set by propertyChanged when an axis combo drove this rebuild; otherwise
        // it is read as false.
        String isPropertyChanged = getView().getPageCache().get("isPropertyChanged");
        if (StringUtils.isBlank(isPropertyChanged)) {
            isPropertyChanged = "false";
        }
        // Both axis combo maps were cached by initAxisNameCombo; when either is missing the axes
        // are not set here.
        String xTypeCache = getView().getPageCache().get("xTypeCache");
        Map<String, String> xTypeMap = JSON.parseObject(xTypeCache, Map.class);

        String yTypeCache = getView().getPageCache().get("yTypeCache");
        Map<String, String> yTypeMap = JSON.parseObject(yTypeCache, Map.class);
        // The axis combos are set from the configuration's categories only for a real item (not
        // null, not 0) and when the rebuild was not started by a user axis change.
        if (itemIdentity != null && !itemIdentity.equals(0L) && !Boolean.parseBoolean(isPropertyChanged)
                && xTypeMap != null && yTypeMap != null) {
            // Picks the first combo key whose text contains the category id, for example id 12
            // would match any key containing "12"; the order follows the parsed map.
            for (String xTypeKey : xTypeMap.keySet()) {
                if (xTypeKey.contains(String.valueOf(xbizitemcategoryId))) {
                    getModel().setValue(KEY_XAXIS, xTypeKey);
                    break;
                }
            }
            for (String yTypeKey : yTypeMap.keySet()) {
                if (yTypeKey.contains(String.valueOf(ybizitemcategoryId))) {
                    getModel().setValue(KEY_YAXIS, yTypeKey);
                    break;
                }
            }
        }
        getModel().endInit();
        // These two values are written again after init mode ends, and the view updates below make
        // them show on the client.
        getModel().setValue(KEY_STANDARDITEM, itemIdentity);
        getModel().setValue(KEY_DECISION_CONFIG, cfgId);

        // 更新视图，不然标准项/轴选择值不刷新
        getView().updateView(KEY_STANDARDITEM);
        getView().updateView(KEY_XAXIS);
        getView().updateView(KEY_YAXIS);
        getView().updateView(KEY_DECISION_CONFIG);
        // 根据小K页面是否已加载完成，选择打开小K分析的方式
        IFormView parentView = getView().getParentView().getParentView();
        // The grandparent view's cache tells whether the little K page has finished loading, which
        // decides whether to open it from the approval page or open it fresh.
        if (parentView != null) {
            String littleKPageFinish = parentView.getPageCache().get("littleKPageFinish");
            if ("true".equals(littleKPageFinish)) {
                AdjApprovalGridHelper.openLittleKFromApprovePage(getView().getParentView().getParentView(),
                        getView().getParentView(), getView(), AdjNineGridSourceEnum.ADJDECISIONCONFIG);
            } else {
                AdjApprovalGridHelper.openLittleKAnalyze(getView().getParentView(), getView(),
                        AdjNineGridSourceEnum.ADJDECISIONCONFIG);
            }
        }

    }

    /**
     * 设置坐标轴名称
     * @param axisSeriesNameMap
     */
    private void setAxisSeriesName(Map<String, List<String>> axisSeriesNameMap) {
        // Writes each axis's interval names into its three labels by position; the list for either
        // axis is taken from the configuration's entry rows in order.
        List<String> xAxisSeriesNameList = Lists.newArrayList(xAxisSeriesNames);
        List<String> yAxisSeriesNameList = Lists.newArrayList(yAxisSeriesNames);
        for (Map.Entry<String, List<String>> axisSeriesName : axisSeriesNameMap.entrySet()) {
            String axis = axisSeriesName.getKey();
            List<String> valueList = axisSeriesName.getValue();
            for (int i = 0; i < valueList.size(); i++) {
                String xAxisSeriesValue = valueList.get(i);
                if (axis.equals(AxisTypeEnum.XAXIS.getCode())) {
                    setLabelValue(xAxisSeriesNameList.get(i), xAxisSeriesValue);
                }else if (axis.equals(AxisTypeEnum.YAXIS.getCode())) {
                    setLabelValue(yAxisSeriesNameList.get(i), xAxisSeriesValue);
                }

            }
        }
    }

    /**
     * 计算排行榜前三
     *
     * @param employeeIdEntMap
     * @param bizdatas
     * @param bizitemAxis
     * @param axisData
     * @return
     */
    private List<Long> calcFirstThree(Map<Long, List<DynamicObject>> employeeIdEntMap,
                                      List<DynamicObject> bizdatas,
                                      Map<String, DynamicObject> bizitemAxis,
                                      DynamicObject[] axisData,
                                      List<Long> nineGridEmployeeIds) {
        // 根据fileId 降序
        List<RankingListEntity> rankingList = getRankingListEntityData(employeeIdEntMap, bizdatas,
                bizitemAxis, axisData, nineGridEmployeeIds);

        // Rows are first ordered by file id descending; the chosen sort is stable, so rows that
        // tie keep this order.
        Collections.sort(rankingList,
                (a1, b1) -> b1.getFileId().compareTo(a1.getFileId()));

        // 进行计算排序
        sortRankingList(rankingList, bizitemAxis);

        // 获取前三的员工id
        List<Long> rankKeys = Lists.newArrayListWithCapacity(3);
        // The first three rows after sorting give the employee ids that receive the A, B and C
        // rank markers; fewer rows give fewer markers.
        for (int i = 0; i < rankingList.size(); i++) {
            RankingListEntity entity = rankingList.get(i);
            if (i <= 2) {
                rankKeys.add(entity.getEmployeeId());
            }
        }
        return rankKeys;
    }

    /**
     * 获取轴业务值在坐标轴分录值中的序号
     * @param axisDatas
     * @param aixsBizDataVal
     * @param axisTypeEnum
     * @return
     */
    private int getAxisDataValueIndex(DynamicObject[] axisDatas, String aixsBizDataVal, AxisTypeEnum axisTypeEnum) {
        // Turns an employee's axis value into an ordinal that orders by entry row and then by
        // position within the row; it returns 0 when nothing matches, and that 0 sorts before any
        // match.
        int seq;
        for (DynamicObject axisData : axisDatas) {
            String axis = axisData.getString("axis");
            if (axis.equals(axisTypeEnum.getCode())) {
                DynamicObjectCollection entryentity = axisData.getDynamicObjectCollection("entryentity");
                String scale = axisData.getString("bizitem.scale");
                DataTypeEnum datatype = DataTypeEnum.getByCode(axisData.getInt("bizitem.datatype"));
                boolean isInterval = axisData.getBoolean("bizitem.isinterval");
                // Multiplying the widest row by the row count leaves room for every value, for
                // example three rows with at most two values give 6, so the second value of the
                // row with seq 1 gets 1 * 6 + 2 = 8.
                int maxEntCol = getMaxEntCol(entryentity) * entryentity.size();
                seq = 0;
                for (DynamicObject ent : entryentity) {
                    // Resets the ordinal to the start of this row's band before counting its
                    // values.
                    seq = ent.getInt("seq") * maxEntCol;
                    DynamicObjectCollection valueCol = ent.getDynamicObjectCollection("value");
                    List<DynamicObject> displayValues = getDisplayValue(valueCol);
                    for (DynamicObject displayVal : displayValues) {
                        String dbValue = displayVal.getString("name");
                        seq++;
                        // Interval items test the value against each stored range; other items
                        // compare the stored name with the value text exactly.
                        if (isInterval) {
                            // 区间业务项，解析区间最小值和最大值
                            Map<String, BigDecimal> entryValue = convertBizItemEntryValueMinMax(datatype, dbValue);
                            BigDecimal minValue = entryValue.get(BizDataEntryHelper.MIN_VALUE_KEY);
                            BigDecimal maxValue = entryValue.get(BizDataEntryHelper.MAX_VALUE_KEY);
                            String minValueStr = minValue == null ? "" : minValue.toString();
                            String maxValueStr = maxValue == null ? "" : maxValue.toString();

                            // 往数据集校验器中塞数据集范围
                            String fmt = "[%s,%s]";
                            // A missing bound becomes an empty text, for example a lower bound of
                            // 10 with no upper bound gives "[10,]"; the converter uses precision
                            // 23 and the business item's scale, with 0 when that is blank.
                            String dataScope = String.format(fmt, minValueStr, maxValueStr);
                            DecimalConverter decimalConverter = new DecimalConverter(dataScope, 23,
                                    StringUtils.isBlank(scale) ? 0 : Integer.parseInt(scale));
                            ValidateResults validateResults = decimalConverter.checkVal(aixsBizDataVal);
                            if (validateResults.isSuccess()) {
                                return seq;
                            }
                        } else {
                            // Non-interval business data carries the entry name from
                            // getBizDataValue, so a name match identifies the value.
                            if (dbValue.equals(aixsBizDataVal)) {
                                return seq;
                            }
                        }
                    }
                }
            }
        }
        // Zero covers an axis missing from the data, a value outside every range, and a blank
        // value.
        return 0;
    }

    /**
     * 求每行最大的column
     * @return
     */
    private int getMaxEntCol(DynamicObjectCollection entryentity) {
        // Returns the largest number of values in any entry row, or 0 for no rows.
        int max = 0;
        for (DynamicObject ent : entryentity) {
            DynamicObjectCollection valueCol = ent.getDynamicObjectCollection("value");
            int valueMax = valueCol.size();
            if (max < valueMax) {
                max = valueMax;
            }
        }
        return max;
    }

    /**
     * Number and percent values give decimal bounds, and dates give epoch milliseconds; any other
     * data type leaves both bounds absent, so the range passed to the converter becomes "[,]".
     */
    private Map<String, BigDecimal> convertBizItemEntryValueMinMax(DataTypeEnum datatype, String dbValue) {
        Map<String, BigDecimal> minMax = new HashMap<>(2);

        switch (datatype) {
            case NUMBER:
            case PERCENT:
                BigDecimal startBD = BizItemEntryHelper.stringToDecimalRange(dbValue, true);
                BigDecimal endBD = BizItemEntryHelper.stringToDecimalRange(dbValue, false);
                minMax.put(BizDataEntryHelper.MIN_VALUE_KEY, startBD);
                minMax.put(BizDataEntryHelper.MAX_VALUE_KEY, endBD);
                break;
            case DATE:
                Date startDate = BizItemEntryHelper.stringToDateRange(dbValue, true);
                Date endDate = BizItemEntryHelper.stringToDateRange(dbValue, false);
                minMax.put(BizDataEntryHelper.MIN_VALUE_KEY, startDate == null ? null : BigDecimal.valueOf(startDate.getTime()));
                minMax.put(BizDataEntryHelper.MAX_VALUE_KEY, endDate == null ? null : BigDecimal.valueOf(endDate.getTime()));
                break;
            default:break;
        }
        return minMax;
    }

    /**
     * 刷新排行榜范围
     *
     * @param rangeData
     */
    private void refreshRankingRange(List<String> rangeData) {
        // The range panel's items are generated from the range texts and pushed to the client as
        // new control metadata for the existing panel.
        FlexPanelAp listRangePanel = NineGridHelper
                .createDynamicRankingListRangePanel(rangeData);
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", "rankinglistrangepanel");
        // 动态获取排行榜范围面板items
        map.put("items", listRangePanel.createControl().get("items"));
        getView().updateControlMetadata("rankinglistrangepanel", map);
    }

    /**
     * 将处理过后需要比较的定调薪明细和业务数据缓存起来
     *
     * @param detailEnt
     * @param bizitemIds
     * @param bizdatas
     */
    private void cacheCompareEntity(DynamicObjectCollection detailEnt,
                                    Set<Long> bizitemIds,
                                    DynamicObject[] bizdatas) {
        // Only the employee ids that have any business data are used, so the compare map covers
        // just those employees; both values go to the parent page's cache where other pages can
        // read them.
        Map<Long, List<DynamicObject>> employeeBizdatas = Arrays.stream(bizdatas).
                collect(Collectors.groupingBy(object -> object.getLong("employee.id")));
        Set<Long> bizDataEmployeeIds = employeeBizdatas.keySet();
        Map<String, NineGridCompareEntity> beComparedMap = NineGridHelper.getNineGridCompareEntityMap(detailEnt, bizDataEmployeeIds);
        // 将定调薪明细缓存
        String beComparedData = SerializationUtils.serializeToBase64(beComparedMap);
        // 将业务项id集合缓存
        String bizitemIdsString = SalaryStandardSerializationUtils.toJsonString(bizitemIds);
        IFormView currentView = getView();
        String parentPageId = currentView.getFormShowParameter().getParentPageId();
        IFormView pView= currentView.getView(parentPageId);
        // The compare map is stored as Base64 serialization and the business item ids as JSON,
        // under fixed cache keys on the parent page.
        pView.getPageCache().put("cachekey_hcdm_ninegrid_compare", beComparedData);
        pView.getPageCache().put("cachekey_hcdm_ninegrid_bieitemids", bizitemIdsString);
    }

    /**
     * 缓存标准项id和方案id，后续如果打开直接使用缓存中的标准项id和方案id
     *
     * @param decisionCfgId
     * @param itemId
     */
    private void cacheCfgIdAndStdItemId(Long decisionCfgId, Long itemId) {
        // The order is configuration id then item id; a null Long becomes the text "null", which
        // beforeBindData and the refresh operation parse back to null.
        String combinationId = NineGridCacheHelper
                .generateKey(String.valueOf(decisionCfgId), String.valueOf(itemId));
        NineGridCacheHelper.putCfgIdAndStdItemId(getAdjApprovalBillNo(),combinationId);
    }

    /**
     * 根据已选中的复选框获取其选中的员工id集合
     *
     * @param selectedCheckboxs
     * @param nineGridMap
     * @return
     */
    private List<Long> getSelectedEmployeeIds(List<String> selectedCheckboxs,
                                              Map<String, List<Long>> nineGridMap) {
        // Returns the employees in the checked cells, one cell after another in checkbox order;
        // cells without employees add nothing.
        if (nineGridMap.size() == 0 || selectedCheckboxs.size() == 0) {
            return Lists.newArrayList();
        }
        List<Long> result = Lists.newArrayListWithExpectedSize(selectedCheckboxs.size());
        for (String checkbox : selectedCheckboxs) {
            List<Long> longs = nineGridMap.get(checkbox);
            if (null != longs) {
                result.addAll(longs);
            }
        }
        return result;
    }


    /**
     * 获取已选中的复选框
     *
     * @return
     */
    private List<String> getSelectedCheckbox() {
        List<String> checkboxKeyList = generateKey("checkbox");
        List<String> trueList = Lists.newArrayListWithExpectedSize(checkboxKeyList.size());
        for (String checkboxKey : checkboxKeyList) {
            Boolean checkboxValue = (Boolean) getModel().getValue(checkboxKey);
            // Strips the eight-character prefix "checkbox", leaving the cell suffix, for example
            // checkbox21 gives "21", the same form as the grid map keys.
            if (checkboxValue) {
                // 去掉checkbox前缀，保留格子尾缀
                trueList.add(checkboxKey.substring(8));
            }
        }
        return trueList;
    }

    /**
     * 通过复选框获取排行榜范围数据源
     *
     * @param selectedCheckboxs
     * @param nineGridNameMap
     * @return
     */
    private List<String> getRankingRangeDataByCheckbox(List<String> selectedCheckboxs,
                                                       Map<String, String> nineGridNameMap) {
        // With nothing checked the range is empty; with as many checked cells as cell names, a
        // single select-all text replaces the nine names.
        if (selectedCheckboxs.size() == 0) {
            return Lists.newArrayList();
        }
        List<String> dynamicRangList = new ArrayList<>();
        if (selectedCheckboxs.size() == nineGridNameMap.size()) {
            dynamicRangList.add(NineGridConstants.GRID_STATIC_SELL_ALL());
        } else {
            for (String suffix : selectedCheckboxs) {
                dynamicRangList.add(nineGridNameMap.get(suffix));
            }
        }
        return dynamicRangList;
    }

    /**
     * 设置排行榜数据
     *
     * @param totalEmployeeIds
     * @param employeeIdEntMap
     * @param calcCode
     * @param bizdatas
     * @param bizitemAxis
     * @param avgValGridMap
     * @param firstThree
     * @param axisData
     * @param nineGridEmployeeIds
     */
    private void setRankingEntryEntityValue(List<Long> totalEmployeeIds,
                                            Map<Long, List<DynamicObject>> employeeIdEntMap,
                                            String calcCode,
                                            List<DynamicObject> bizdatas,
                                            Map<String, DynamicObject> bizitemAxis,
                                            Map<Long, String[]> avgValGridMap,
                                            List<Long> firstThree,
                                            DynamicObject[] axisData,
                                            List<Long> nineGridEmployeeIds) {
        // 重新设置数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 获取模板数据结构
        TableValueSetter setter = getRankEntryTableValueSetter(calcCode);
        //前端显示内容
        setVisibleByCalcCode(calcCode);
        // 设置横纵轴业务项字段名称
        changeFieldName(bizitemAxis);
        //着色服务
        IClientViewProxy clientService = getView().getService(IClientViewProxy.class);
        // 取总集的id查询对应的定调薪明细
        List<RankingListEntity> row = sortDetailEntByCalcCode(totalEmployeeIds,
                employeeIdEntMap, calcCode, bizdatas, bizitemAxis, axisData, nineGridEmployeeIds);
        // 收集调薪币种id
        List<Long> adjCurrencyIds = row.stream().map(RankingListEntity::getAdjCurrencyId).collect(
                Collectors.toList());
        //查询币种 id->币种
        Map<Long, DynamicObject> adjCurrencyDyMap = NineGridHelper
                .queryAdjCurrency(adjCurrencyIds);
        // 根据fileId 先对所有进行降序排序
        Collections.sort(row, (entity, entity1) -> entity1.getFileId().compareTo(entity.getFileId()));
        // 进行计算排序
        sortRankingList(row, bizitemAxis);
        // key:行号   value:颜色
        Map<String, String> colorMap = new HashMap<>(16);
        // Builds ranking rows for the checked employees, sorts them by file id and then by the
        // chosen sort, and adds one table row per employee with its rank marker and colors; the
        // entry is then replaced in one batch and the colors are cached for initialize.
        for (int i = 0; i < row.size(); i++) {
            RankingListEntity rankRow = row.get(i);
            String personNumber = rankRow.getPersonNumber();
            String personName = rankRow.getPersonName();
            Long employeeId = rankRow.getEmployeeId();
            String xaixsBizDataVal = rankRow.getXaixsBizDataVal();
            String yaixsBizDataVal = rankRow.getYaixsBizDataVal();
            String standardItem = rankRow.getStandardItemName();
            String departmentName = rankRow.getDepartmentName();
            String jobName = rankRow.getJobName();
            String joblevelName = rankRow.getJoblevelName();
            String jobgradeName = rankRow.getJobgradeName();
            BigDecimal finalamount = rankRow.getFinalamount();
            Long adjcurrencyId = rankRow.getAdjCurrencyId();
            Long stdItemId = rankRow.getStandardItemId();
            // 含小数点和%
            BigDecimal aftersalaryseeprate = rankRow.getAftersalaryseeprate();
            String seeprate = AdjApprovalGridHelper
                    .formatPercent(true, aftersalaryseeprate);
            // 含小数点和%
            BigDecimal aftersalarypercent = rankRow.getAftersalarypercent();
            String percent = AdjApprovalGridHelper
                    .formatPercent(true, aftersalarypercent);
            // 获取平均调薪比例/调薪金额和所在格子，0：avgVal, 1:nineGrid
            String[] strings = avgValGridMap.get(employeeId);
            // Every ranked employee comes from a grid cell, so the map has an entry whose first
            // element is the cell average as plain text and whose second is the cell name.
            String avgVal = strings[0];

            // The cell average is shown as a percent for ratio mode and as a formatted amount in
            // the bill currency otherwise.
            String formatValue = foramtValueByCalcCode(calcCode, new BigDecimal(avgVal));
            // The employee's actual range and amount are compared with the cell average to choose
            // the compare flag, for example an average of 5.00 and a range of 5.004 round to the
            // same value and count as level.
            BigDecimal adjRatio = rankRow.getActualRange();
            String formatPercentRatio = AdjApprovalGridHelper
                    .formatPercent(true, adjRatio);
            BigDecimal actualAmount = rankRow.getActualAmount();
            String formatActualAmount = AdjApprovalGridHelper
                    .formatAmountValue(actualAmount, adjCurrencyDyMap.get(rankRow.getAdjCurrencyId()));
            // 与平均值的比较结果标识(1:高于平均值; 0:持平; -1:低于平均值)
            int calResultFlag = getCalResultFlag(calcCode, avgVal,
                    adjRatio, actualAmount);
            // 是否持平，高于平均调薪， 低于平均调薪
            String compareVal = getDispalyValueByFlag(calResultFlag);
            // 字体颜色: 高于平均 26B175，低于平均 FD6C6A，持平不着色
            String color = getCompareColValueColor(calResultFlag);
            // The cell name shown in the position column for this employee.
            String position = strings[1];
            // The index in the top three decides the marker, A for first, B for second and C for
            // third; -1 gives no marker.
            int rankIndex = firstThree.indexOf(employeeId);
            // 排名图标：前三名分别为 A、B、C，其余为空
            if (rankIndex == 0) {
                setter.addRow("A", personNumber, personName, xaixsBizDataVal,
                        yaixsBizDataVal, standardItem, formatValue,
                        formatPercentRatio, formatActualAmount, compareVal,
                        position, departmentName, jobName, joblevelName,
                        jobgradeName, finalamount, adjcurrencyId, seeprate,
                        percent, employeeId, stdItemId);
            } else if (rankIndex == 1) {
                setter.addRow("B", personNumber, personName, xaixsBizDataVal,
                        yaixsBizDataVal, standardItem, formatValue,
                        formatPercentRatio, formatActualAmount, compareVal,
                        position, departmentName, jobName, joblevelName,
                        jobgradeName, finalamount, adjcurrencyId, seeprate,
                        percent, employeeId, stdItemId);
            } else if (rankIndex == 2) {
                setter.addRow("C", personNumber, personName, xaixsBizDataVal,
                        yaixsBizDataVal, standardItem, formatValue,
                        formatPercentRatio, formatActualAmount, compareVal,
                        position, departmentName, jobName, joblevelName,
                        jobgradeName, finalamount, adjcurrencyId, seeprate,
                        percent, employeeId, stdItemId);
            } else {
                setter.addRow("", personNumber, personName, xaixsBizDataVal,
                        yaixsBizDataVal, standardItem, formatValue,
                        formatPercentRatio, formatActualAmount, compareVal,
                        position, departmentName, jobName, joblevelName,
                        jobgradeName, finalamount, adjcurrencyId, seeprate,
                        percent, employeeId, stdItemId);
            }
            // The style is set by row index i, the same index the row gets in the entry, and the
            // color is also recorded so initialize can apply it again later.
            SWCGridUtils.setGridStyle(clientService, "entryentity", i, "compare", color);
            colorMap.put(String.valueOf(i), color);

        }
        // The old rows are deleted and the new ones added in init mode, so the batch raises no
        // per-field change events.
        model.beginInit();
        model.deleteEntryData("entryentity");
        // 按模板数据结构批量添加
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // 刷新单据体
        getView().updateView("entryentity");
        // 缓存颜色
        getView().getPageCache().put(KEY_COLORMAP, SerializationUtils.toJsonString(colorMap));

    }

    /**
     * 排行榜数据进行排序
     *
     * @param rows
     * @param bizitemAxis
     */
    private void sortRankingList(List<RankingListEntity> rows,
                                 Map<String, DynamicObject> bizitemAxis) {
        // Sorts in place by the ranking sort field; after sorting, each row's axis values are
        // turned from stored values into display text, so a list must pass through this method
        // only once.
        log.info("排行榜数据 排序 :{}", JSONObject.toJSONString(rows));
        String value = (String) getModel().getValue("rankinglistsort");
        DynamicObject xaxisDyObj = bizitemAxis.get(AxisTypeEnum.XAXIS.getCode());
        DynamicObject yaxisDyObj = bizitemAxis.get(AxisTypeEnum.YAXIS.getCode());
        // Amount, ratio, job level, job grade and final amount sort descending with null values
        // placed last.
        switch (value) {
            case "adjratio":
                // 根据实际幅度降序，空值后置
                Collections.sort(rows, new Comparator<RankingListEntity>() {
                    @Override
                    public int compare(RankingListEntity o1, RankingListEntity o2) {
                        // When either value is null the null one sorts after the other, for
                        // example null against 3 puts 3 first.
                        if (o2.getActualRange() == null || o1.getActualRange() == null) {
                            return o1.getActualRange() == null ? 1 : -1;
                        }
                        return o2.getActualRange().compareTo(o1.getActualRange());
                    }
                });
                break;
            case "adjamount":
                // 根据实际金额降序，空值后置
                Collections.sort(rows, new Comparator<RankingListEntity>() {
                    @Override
                    public int compare(RankingListEntity o1, RankingListEntity o2) {
                        if (o2.getActualAmount() == null || o1.getActualAmount() == null) {
                            return o1.getActualAmount() == null ? 1 : -1;
                        }
                        return o2.getActualAmount().compareTo(o1.getActualAmount());
                    }
                });
                break;
            case "joblevel":
                // 根据职级序号排序, 降序
                Collections.sort(rows, new Comparator<RankingListEntity>() {
                    @Override
                    public int compare(RankingListEntity o1, RankingListEntity o2) {
                        if (o2.getJoblevelSeq() == null || o1.getJoblevelSeq() == null) {
                            // 按降序排列，无则后置
                            return o1.getJoblevelSeq() == null ? 1 : -1;
                        }
                        return o2.getJoblevelSeq().compareTo(o1.getJoblevelSeq());
                    }
                });
                break;
            case "jobgrade":
                // 根据职等序号排序
                Collections.sort(rows, new Comparator<RankingListEntity>() {
                    @Override
                    public int compare(RankingListEntity o1, RankingListEntity o2) {
                        if (o2.getJobgradeSeq() == null || o1.getJobgradeSeq() == null) {
                            // 按降序排列，无则后置
                            return o1.getJobgradeSeq() == null ? 1 : -1;
                        }
                        return o2.getJobgradeSeq().compareTo(o1.getJobgradeSeq());
                    }
                });
                break;
            case "finalamount":
                // 根据最终薪酬排序
                Collections.sort(rows, new Comparator<RankingListEntity>() {
                    @Override
                    public int compare(RankingListEntity o1, RankingListEntity o2) {
                        if (o2.getFinalamount() == null || o1.getFinalamount() == null) {
                            // 按降序排列，无则后置
                            return o1.getFinalamount() == null ? 1 : -1;
                        }
                        return o2.getFinalamount().compareTo(o1.getFinalamount());
                    }
                });
                break;
            // nullsFirst followed by reversed gives descending order with nulls at the end, like
            // the cases above.
            case "aftersalaryseeprate":
                // 根据薪酬渗透率降序
                rows.sort(Comparator.comparing(RankingListEntity::getAftersalaryseeprate,
                        Comparator.nullsFirst(BigDecimal::compareTo)).reversed());
                break;
            case "aftersalarypercent":
                // 根据薪酬比率降序
                rows.sort(Comparator.comparing(RankingListEntity::getAftersalarypercent,
                        Comparator.nullsFirst(BigDecimal::compareTo)).reversed());
                break;
            case "xaxis_bizitem":
                sortRankingListByBizItem(rows, xaxisDyObj, AxisTypeEnum.XAXIS);
                break;
            case "yaxis_bizitem":
                sortRankingListByBizItem(rows, yaxisDyObj, AxisTypeEnum.YAXIS);
                break;
            default:
                break;
        }
        // 排序使用数据库值，排序后再将横纵轴业务数据转换为页面显示值
        for (RankingListEntity row : rows) {
            // The conversion uses each axis's business item data type and runs after the business
            // item sorts, which rely on stored values such as numeric text.
            int xDataType = xaxisDyObj.getInt("bizitem.datatype");
            DataTypeEnum xDataTypeEnum = DataTypeEnum.getByCode(xDataType);
            String xBizDataVal = row.getXaixsBizDataVal();
            row.setXaixsBizDataVal(BizItemEntryHelper.dbValueToDisplayValue(xDataTypeEnum, false, xBizDataVal));

            int yDataType = yaxisDyObj.getInt("bizitem.datatype");
            DataTypeEnum yDataTypeEnum = DataTypeEnum.getByCode(yDataType);
            String yBizDataVal = row.getYaixsBizDataVal();
            row.setYaixsBizDataVal(BizItemEntryHelper.dbValueToDisplayValue(yDataTypeEnum, false, yBizDataVal));
        }

    }

    /**
     * Sorts by the ordinal from getAxisDataValueIndex and breaks ties by data type: numbers and
     * percents by value descending, with blank taken as zero; dates by text descending; text items
     * by person number.
     */
    private void sortRankingListByBizItem(List<RankingListEntity> rows,
                                          DynamicObject axisData,
                                          AxisTypeEnum axisTypeEnum) {
        // 按业务项数据类型选择排序方式
        int dataType = axisData.getInt("bizitem.datatype");
        DataTypeEnum dataTypeEnum = DataTypeEnum.getByCode(dataType);

        switch (dataTypeEnum) {
            case NUMBER:
            case PERCENT:
                // 按分录序号升序、业务项值降序
                if (axisTypeEnum == AxisTypeEnum.XAXIS) {
                    // Rows in the same entry row and value position compare by numeric value, for
                    // example 8 sorts before 3.
                    rows.sort(Comparator
                            .comparingInt(RankingListEntity::getXaixsBizDataValSeq)
                            .thenComparing(entity -> StringUtils.isBlank(entity.getXaixsBizDataVal()) ? BigDecimal.ZERO
                                    : new BigDecimal(entity.getXaixsBizDataVal()), Comparator.reverseOrder()));
                } else if (axisTypeEnum == AxisTypeEnum.YAXIS) {
                    rows.sort(Comparator
                            .comparingInt(RankingListEntity::getYaixsBizDataValSeq)
                            .thenComparing(entity -> StringUtils.isBlank(entity.getYaixsBizDataVal()) ? BigDecimal.ZERO
                                    : new BigDecimal(entity.getYaixsBizDataVal()), Comparator.reverseOrder()));
                }
                break;
            case DATE:
                // 按分录序号升序、业务项值降序
                if (axisTypeEnum == AxisTypeEnum.XAXIS) {
                    // Date values are compared as their stored text in reverse order.
                    rows.sort(Comparator
                            .comparingInt(RankingListEntity::getXaixsBizDataValSeq)
                            .thenComparing(RankingListEntity::getXaixsBizDataVal, Comparator.reverseOrder()));
                } else if (axisTypeEnum == AxisTypeEnum.YAXIS) {
                    rows.sort(Comparator
                            .comparingInt(RankingListEntity::getYaixsBizDataValSeq)
                            .thenComparing(RankingListEntity::getYaixsBizDataVal, Comparator.reverseOrder()));
                }
                break;
            case TEXT:
               // 按分录序号、员工编号排序
                if (axisTypeEnum == AxisTypeEnum.XAXIS) {
                    // Text business items have no numeric order, so the person number breaks ties.
                    rows.sort(Comparator
                            .comparing(RankingListEntity::getXaixsBizDataValSeq)
                            .thenComparing(RankingListEntity::getPersonNumber));
                } else if (axisTypeEnum == AxisTypeEnum.YAXIS) {
                    rows.sort(Comparator
                            .comparing(RankingListEntity::getYaixsBizDataValSeq)
                            .thenComparing(RankingListEntity::getPersonNumber));
                }
                break;
            default:
                break;
        }
        log.info("轴类型：{} ；轴数据排序后 ： {}", axisTypeEnum.name(), JSON.toJSONString(rows));
    }

    /**
     * 根据对比获取比较结果颜色值，如果为持平则为空，不为空则高于还是低于
     *
     * @param calResultFlag
     * @return
     */
    private String getCompareColValueColor(int calResultFlag) {
        // Flag 1 gives green, -1 gives red and 0 gives null, which leaves the cell unstyled.
        if (calResultFlag == 1) {
            return HIGH_COLOR;
        } else if (calResultFlag == -1) {
            return LOW_COLOR;
        }
        return null;
    }

    /**
     * 根据对比获取比较结果值
     *
     * @param calResultFlag
     * @return
     */
    private String getDispalyValueByFlag(int calResultFlag) {
        return null;
    }

    /**
     * @param calcCode
     * @param avgVal
     * @param adjRatioVal 调薪比例
     * @param actualBigDecimal
     * @return
     */
    private int getCalResultFlag(String calcCode,
                                 String avgVal,
                                 BigDecimal adjRatioVal,
                                 BigDecimal actualBigDecimal) {
        // BigDecimal compareTo returns only -1, 0 or 1, so the result is used directly as the
        // flag; ratio mode rounds to two places and amount mode to the currency's precision before
        // comparing.
        BigDecimal avg = new BigDecimal(avgVal);
        return CalcType.RATIO.getCode().equals(calcCode) ?
                adjRatioVal.setScale(2, BigDecimal.ROUND_HALF_DOWN).compareTo(avg) :
                actualBigDecimal.setScale(getAdjCurrencyScale(), BigDecimal.ROUND_HALF_DOWN).compareTo(avg);
    }

    /**
     * 修改排行榜横纵轴业务项字段名称
     *
     * @param bizitemAxis
     */
    private void changeFieldName(Map<String, DynamicObject> bizitemAxis) {
        // With no axis rows there is nothing to rename; otherwise the two ranking column captions
        // become the axis business item names.
        if (CollectionUtils.isEmpty(bizitemAxis)) {
            return;
        }
        TextEdit xaxisField = getControl("xaxis_bizitem");
        TextEdit yaxisField = getControl("yaxis_bizitem");
        xaxisField.setCaption(LocaleString
                .fromMap(bizitemAxis.get(AxisTypeEnum.XAXIS.getCode()).getLocaleString("bizitem.name")));
        yaxisField.setCaption(LocaleString
                .fromMap(bizitemAxis.get(AxisTypeEnum.YAXIS.getCode()).getLocaleString("bizitem.name")));
    }

    /**
     * 获取业务项值
     *
     * @param bizdatas
     * @param employeeId
     * @param aixsBizData
     * @return
     */
    private String getBizDataValue(List<DynamicObject> bizdatas,
                                   Long employeeId,
                                   DynamicObject aixsBizData) {

        // Returns the first business data row for this employee and the axis's business item: the
        // raw value for interval items or the entry name otherwise, and an empty text when the
        // axis is missing or no row matches.
        Long bizitemId = aixsBizData == null ? null : aixsBizData.getLong("bizitem.id");
        for (DynamicObject object : bizdatas) {
            if (employeeId.equals(object.getLong("employee.id"))
                    && bizitemId != null
                    && bizitemId.equals(object.getLong("bizitem.id"))) {
                String datatype = aixsBizData.getDynamicObject("bizitem").getString("datatype");
                DataTypeEnum.getByCode(Integer.parseInt(datatype));
                String value = null;
                if (object.getBoolean("bizitem.isinterval")) {
                    value = object.getString("value");
                } else {
                    value = object.getString("bizitement.name");
                }
                return value;
            }
        }
        // The empty text later gives ordinal 0 in getAxisDataValueIndex and is blank in the
        // ranking.
        return "";
    }

    /**
     * 获取单据体模板数据
     *
     * @return
     */
    private TableValueSetter getRankEntryTableValueSetter(String calcCode) {
        // The field order here must match the argument order of every addRow call in
        // setRankingEntryEntityValue; only the seventh column changes, between ratio and amount
        // averages.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("rankpicture");
        setter.addField("person_number");
        setter.addField("person_name");
        setter.addField("xaxis_bizitem");
        setter.addField("yaxis_bizitem");
        setter.addField("standard_item");
        if (CalcType.RATIO.getCode().equals(calcCode)) {
            setter.addField("avg_ratio");
        } else {
            setter.addField("avg_amount");
        }
        setter.addField("adjratio");
        setter.addField("adjamount");
        setter.addField("compare");
        setter.addField("position");
        setter.addField("department");
        setter.addField("job");
        setter.addField("joblevel");
        setter.addField("jobgrade");
        setter.addField("finalamount");
        setter.addField("adjcurrency");
        setter.addField("aftersalaryseeprate");
        setter.addField("aftersalarypercent");
        setter.addField("employee");
        setter.addField("stditem");
        return setter;
    }

    /**
     * 根据调薪方式设置平均值字段是否展示
     *
     * @param calcCode
     */
    private void setVisibleByCalcCode(String calcCode) {
        // Shows only the average column that the table setter fills for the current calculation
        // mode.
        if (CalcType.RATIO.getCode().equals(calcCode)) {
            // 只显示调薪比例平均值
            getView().setVisible(Boolean.FALSE, "avg_amount");
            getView().setVisible(Boolean.TRUE, "avg_ratio");
        } else {
            // 只显示调薪金额平均值
            getView().setVisible(Boolean.FALSE, "avg_ratio");
            getView().setVisible(Boolean.TRUE, "avg_amount");
        }
    }

    /**
     * 根据调薪方式进行排序
     *
     * @param totalEmployeeIds
     * @param employIdEntMaps
     * @param calcCode
     * @param bizdatas
     * @param bizitemAxis
     * @param axisData
     * @param nineGridEmployeeIds
     * @return
     */
    private List<RankingListEntity> sortDetailEntByCalcCode(List<Long> totalEmployeeIds,
                                                            Map<Long, List<DynamicObject>> employIdEntMaps,
                                                            String calcCode,
                                                            List<DynamicObject> bizdatas,
                                                            Map<String, DynamicObject> bizitemAxis,
                                                            DynamicObject[] axisData,
                                                            List<Long> nineGridEmployeeIds) {
        // Keeps only the checked employees and orders them by actual range in ratio mode or actual
        // amount otherwise, highest first; the caller then sorts the result again.
        List<RankingListEntity> rankingListEntities = getRankingListEntityData(employIdEntMaps, bizdatas, bizitemAxis, axisData, nineGridEmployeeIds);
        if (CalcType.RATIO.getCode().equals(calcCode)) {
            // 过滤并按调薪比例排序
            return rankingListEntities.stream()
                    .filter(entity -> totalEmployeeIds.contains(entity.getEmployeeId()))
                    .sorted(Comparator.comparing(RankingListEntity::getActualRange).reversed())
                    .collect(Collectors.toList());
        }
        // 过滤并按调薪金额排序
        return rankingListEntities.stream()
                .filter(entity -> totalEmployeeIds.contains(entity.getEmployeeId()))
                .sorted(Comparator.comparing(RankingListEntity::getActualAmount).reversed())
                .collect(Collectors.toList());
    }

    /**
     * 获取排行榜数据
     *
     * @param employeeIdEntMap
     * @param bizdatas
     * @param bizitemAxis
     * @param axisData
     * @param nineGridEmployeeIds
     * @return
     */
    private List<RankingListEntity> getRankingListEntityData(Map<Long, List<DynamicObject>> employeeIdEntMap,
                                                             List<DynamicObject> bizdatas,
                                                             Map<String, DynamicObject> bizitemAxis,
                                                             DynamicObject[] axisData,
                                                             List<Long> nineGridEmployeeIds) {
        // Builds one ranking row per employee from the sums of that employee's detail rows, then
        // fills job, department, level and grade in batch lookups, and returns only employees
        // placed in the grid.
        List<RankingListEntity> rankingListEntities = Lists
                .newArrayListWithExpectedSize(employeeIdEntMap.size());
        // 所有人员对应的任职及岗位id
        Set<Long> depempIds = new HashSet<>(employeeIdEntMap.size());
        Set<Long> jobIds = new HashSet<>(employeeIdEntMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : employeeIdEntMap.entrySet()) {
            Long employeeId = entry.getKey();
            List<DynamicObject> value = entry.getValue();

            // Final amount and actual amount are plain sums; the interval min, max and middle are
            // summed after conversion to the adjustment currency and applying the coefficient.
            BigDecimal sumFinalAmount = sum(DecAdjApprCreateGridHelper.buildKey("amount"), value);
            // 实际调薪金额之和
            BigDecimal sumActualAmount = sum(DecAdjApprCreateGridHelper.buildKey("actualamount"),
                    value);
            // 按汇率换算后的标准区间值之和
            BigDecimal sumAfterStdIntervalMin = sumByExrate(DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_INTERVALMIN),
                    value);
            BigDecimal sumAfterStdIntervalMax = sumByExrate(DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_INTERVALMAX),
                    value);
            BigDecimal sumAfterStdIntervalMiddle = sumByExrate(DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_INTERVALMIDDLE),
                    value);
            // Identity fields (file, number, name, item, currency) come from the employee's first
            // detail row.
            DynamicObject valueObj = value.get(0);
            Long fileId = valueObj.getLong(DecAdjApprCreateGridHelper.buildKey("adjfile") + "." + "id");
            // The adjustment file is looked up one employee at a time through the domain service
            // to get the department assignment id.
            Map<Long, DynamicObject> adjFileData =
                    adjFileDomainService.getAdjFileInfoData(Sets.newHashSet(fileId));
            DynamicObject adjFileObject = adjFileData.get(fileId);
            String personNumber = valueObj.getString(DecAdjApprCreateGridHelper.buildKey("number"));
            String personName = valueObj.getString(DecAdjApprCreateGridHelper.buildKey("name"));
            Long standardItemId =
                    valueObj.getLong(DecAdjApprCreateGridHelper.buildKey("standarditem") + "." + "id");
            String standardItemName = valueObj.getString(
                    DecAdjApprCreateGridHelper.buildKey("standarditem") + "." + "name");
            // The job id is read only when the dy_job field exists on the row, through
            // DynamicObjectValueHelper.
            Long depempId = adjFileObject.getLong("empposorgrel.depemp.id");
            Long jobId = (Long) DynamicObjectValueHelper
                    .dyObjGetValueIfExist(valueObj, "dy_job.id", "dy_job");

            // 实际调薪幅度
            BigDecimal actualrange =
                    SalaryStdCalculateHelper.calcSalaryActualRange(sumActualAmount, sumFinalAmount);
            // 调薪币种信息
            Long adjcurrencyId = valueObj
                    .getLong(DecAdjApprCreateGridHelper.buildKey("currency") + "." + "id");
            // 薪酬渗透率
            BigDecimal aftersalaryseeprate =
                    SalaryStdCalculateHelper
                            .calcSalaryPermeability(sumFinalAmount, sumAfterStdIntervalMin,
                                    sumAfterStdIntervalMax);
            // 薪酬比率,需要显示到百分比
            BigDecimal aftersalarypercent = SalaryStdCalculateHelper
                    .calcSalaryRatioNew(sumFinalAmount, sumAfterStdIntervalMiddle, BigDecimal.ONE);
            // The ratio is scaled by 100 so it can be shown as a percentage, for example 0.95
            // becomes 95.
            aftersalarypercent = aftersalarypercent.multiply(BigDecimal.valueOf(100L));
            // 通过员工及业务项找到横纵轴对应的业务数据值
            DynamicObject xaixsBizData = bizitemAxis.get(AxisTypeEnum.XAXIS.getCode());
            String xaixsBizDataVal = getBizDataValue(bizdatas, employeeId, xaixsBizData);

            DynamicObject yaixsBizData = bizitemAxis.get(AxisTypeEnum.YAXIS.getCode());
            String yaixsBizDataVal = getBizDataValue(bizdatas, employeeId, yaixsBizData);

            //获取轴数据在坐标轴分录值中的序号
            Integer xaixsBizDataValSeq = getAxisDataValueIndex(axisData, xaixsBizDataVal, AxisTypeEnum.XAXIS);
            // The ordinals feed the business item sorts, and the raw values are turned into
            // display text after sorting.
            Integer yaixsBizDataValSeq = getAxisDataValueIndex(axisData, yaixsBizDataVal, AxisTypeEnum.YAXIS);
            RankingListEntity entity = new RankingListEntity(0L, employeeId, fileId,
                    personNumber, personName, standardItemId, standardItemName,
                    actualrange, sumActualAmount, depempId, jobId, sumFinalAmount,
                    adjcurrencyId, aftersalaryseeprate, aftersalarypercent, xaixsBizDataVal,
                    yaixsBizDataVal,xaixsBizDataValSeq,yaixsBizDataValSeq);
            depempIds.add(depempId);
            jobIds.add(jobId);
            rankingListEntities.add(entity);
        }

        // Job and assignment data are fetched once for all collected ids instead of once per
        // employee.
        Map<Long, DynamicObject> jobData = AdjApprovalGridHelper.getJobData(jobIds);
        Map<Long, DynamicObject> depempData = AdjApprovalGridHelper.getDepempData(depempIds);

        // 根据任职id获取员工id数据
        Map<Long, Long> employeeIdMap = Maps.newHashMapWithExpectedSize(depempData.size());
        // Maps each assignment id to its employee id, which the job relation lookup needs.
        depempData.entrySet().forEach(
                entry -> employeeIdMap.put(entry.getKey(), entry.getValue().getLong("employee.id")));

        Map<Long, DynamicObject> empjobrelData = AdjApprovalGridHelper
                .getEmpJobRel(employeeIdMap);
        // Missing lookups give empty names and a sequence of 0, so rows without job data sort
        // alongside level or grade 0.
        for (RankingListEntity entity : rankingListEntities) {
            Long depempId = entity.getDepempId();
            Long jobId = entity.getJobId();
            DynamicObject jobObject = jobData.get(jobId);
            DynamicObject empjobrelObject = empjobrelData.get(depempId);
            DynamicObject depempObject = depempData.get(depempId);


            // 岗位
            String jobName = Optional.ofNullable(jobObject).map(object -> object.getString("name"))
                    .orElse("");
            // 部门
            String departmentName = Optional.ofNullable(depempObject)
                    .map(object -> object.getString("adminorg.name")).orElse("");
            // 职级
            String joblevelName = Optional.ofNullable(empjobrelObject)
                    .map(object -> object.getString("joblevel.name")).orElse("");
            // 职等
            String jobgradeName = Optional.ofNullable(empjobrelObject)
                    .map(object -> object.getString("jobgrade.name")).orElse("");
            Integer joblevelseq = Optional.ofNullable(empjobrelObject)
                    .map(object -> object.getInt("joblevel.joblevelseq")).orElse(0);
            Integer jobgradeseq = Optional.ofNullable(empjobrelObject)
                    .map(object -> object.getInt("jobgrade.jobgradeseq")).orElse(0);

            entity.setJobName(jobName);
            entity.setDepartmentName(departmentName);
            entity.setJoblevelName(joblevelName);
            entity.setJobgradeName(jobgradeName);
            entity.setJoblevelSeq(joblevelseq);
            entity.setJobgradeSeq(jobgradeseq);
        }

        // 只返回落入九宫格的员工信息
        return rankingListEntities.stream()
                .filter(entity -> nineGridEmployeeIds.contains(entity.getEmployeeId())).
                        collect(Collectors.toList());
    }


    /**
     * 获取坐标轴与业务项区间value
     *
     * @param axisData       定调薪辅助决策坐标轴数据
     * @param bizItemValueMap key:坐标轴与业务项id value: 区间值
     * @param bizitemAxis    坐标轴与业务项对应关系
     * @param bizitemIds     业务项id集合
     */
    private void handleAxisData(DynamicObject[] axisData,
                                Map<String, List<List<DynamicObject>>> bizItemValueMap,
                                Map<String, DynamicObject> bizitemAxis,
                                Set<Long> bizitemIds,
                                Map<String, String> axisBizitemCategoryNameMap,
                                Map<String, List<String>> axisSeriesNameMap) {
        // For each axis row, records its business item id, the row itself keyed by axis, the
        // category id and name joined by "&_#", the interval names, and the value lists per
        // interval.
        for (DynamicObject axisObj : axisData) {
            String axis = axisObj.getString("axis");
            Long bizitemId = axisObj.getLong("bizitem.id");
            bizitemIds.add(bizitemId);
            // Keyed by the axis value, so a second row for the same axis would replace the first.
            bizitemAxis.put(axis, axisObj);
            // 大类id与大类名称
            axisBizitemCategoryNameMap.put(axis, axisObj.getLong("bizitemcategory.id") + "&_#" + axisObj.getString("bizitemcategory.name"));
            DynamicObjectCollection entryentity = axisObj.getDynamicObjectCollection("entryentity");
            // 存放三个区间
            List<List<DynamicObject>> valueList = Lists.newArrayListWithExpectedSize(3);
            List<String> axisNameList = Lists.newArrayListWithExpectedSize(3);
            for (DynamicObject ent : entryentity) {
                // 获取坐标轴对应区间
                DynamicObjectCollection value = ent.getDynamicObjectCollection("value");
                List<DynamicObject> displayValue = getDisplayValue(value);
                valueList.add(displayValue);
                // axis name list
                axisNameList.add(ent.getString("name"));
            }
            axisSeriesNameMap.put(axis, axisNameList);
            // The key joins the axis and the business item id so that getNineGridDataMap can match
            // business data by item id and learn which axis it belongs to.
            bizItemValueMap.put(NineGridCacheHelper.generateKey(new String[]{axis, String.valueOf(bizitemId)}), valueList);
        }
    }

    /**
     * 获取九宫格数据map，key:点位 value:员工id
     *
     * @param bizItemValueMap
     * @param employeeBizdatas
     * @return
     */
    private Map<String, List<Long>> getNineGridDataMap(Map<String, List<List<DynamicObject>>> bizItemValueMap,
                                                       Map<Long,
                                                               List<DynamicObject>> employeeBizdatas) {
        // Places each employee at most once: the employee's business data is matched against every
        // axis that uses the same business item, and the cell is known only when both an x and a y
        // index were found.
        Map<String, List<Long>> nineGridMap = Maps.newHashMapWithExpectedSize(9);
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = employeeBizdatas.entrySet().iterator();
        Map<String, String> temp = new HashMap<>(16);
        while (iterator.hasNext()) {
            // The axis-to-index map is reused per employee and cleared so that indexes from the
            // previous employee do not carry over.
            temp.clear();
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            // 业务数据对应员工id
            Long employeeId = next.getKey();
            // 业务数据明细
            List<DynamicObject> bizDyObj = next.getValue();
            for (DynamicObject bizdata : bizDyObj) {
                String intervalValue = bizdata.getString("value");
                Long bizitemId = bizdata.getLong("bizitem.id");
                DynamicObject bizitemEnt = bizdata.getDynamicObject("bizitement");
                boolean isinterval = bizdata.getBoolean("bizitem.isinterval");
                int dataType = bizdata.getInt("bizitem.datatype");
                DataTypeEnum dataTypeEnum = DataTypeEnum.getByCode(dataType);

                for (Map.Entry<String, List<List<DynamicObject>>> map : bizItemValueMap.entrySet()) {
                    String axisAndItemId = map.getKey();
                    String[] parseKey = NineGridCacheHelper.parseKey(axisAndItemId);
                    // 判断业务项是否属于同一个
                    if (bizitemId.equals(Long.valueOf(parseKey[1]))) {
                        List<List<DynamicObject>> axisDataLists = map.getValue();
                        // Non-interval data matches the entry id; interval data goes to
                        // NineGridHelper.findIndex; a negative index means no interval matched and
                        // the axis stays unset.
                        int index = getAxisPosition(intervalValue, bizitemEnt, axisDataLists, isinterval, dataTypeEnum);
                        if (index >= 0) {
                            temp.put(parseKey[0], String.valueOf(index));
                        }
                    }
                }
            }
            // 凑齐x,y的位置时加入到nineGridMap中
            String xaxis = temp.get(AxisTypeEnum.XAXIS.getCode());
            String yaxis = temp.get(AxisTypeEnum.YAXIS.getCode());
            // Employees with data for only one axis, or with values outside every interval, are
            // left out of the grid.
            if (temp.size() == 2 && SWCStringUtils.isNotEmpty(xaxis) && SWCStringUtils.isNotEmpty(yaxis)) {
                // The key is y index then x index, for example y 0 and x 2 give "02", the same
                // suffix as checkbox02 and the cell labels.
                String uniqueKey = generateKey(yaxis, xaxis);
                List<Long> list = nineGridMap.get(uniqueKey);
                if (null != list && !list.isEmpty()) {
                    list.add(employeeId);
                    nineGridMap.put(uniqueKey, list);
                } else {
                    list = new ArrayList<>();
                    list.add(employeeId);
                    nineGridMap.put(uniqueKey, list);
                }
            }
        }
        return nineGridMap;
    }

    /**
     * 根据业务项id获取坐标轴
     *
     * @param bizitemAxis
     * @param bizitemId
     * @return
     */
    private String getAxisByBizItemId(Map<String, DynamicObject> bizitemAxis, Long bizitemId) {
        for (Map.Entry<String, DynamicObject> map : bizitemAxis.entrySet()) {
            DynamicObject value = map.getValue();
            if (bizitemId.equals(value.getLong("bizitem.id"))) {
                return map.getKey();
            }
        }
        return null;
    }

    /**
     * 设置九宫格人数，平均调薪比例/调薪金额
     *
     * @param nineGridMap
     * @param employeeIdEntMap
     */
    private Map<Long, String[]> setNineGridValue(Map<String, List<Long>> nineGridMap,
                                                 Map<Long, List<DynamicObject>> employeeIdEntMap,
                                                 Map<String, String> nineGridNameMap,
                                                 String calcCode,
                                                 BigDecimal adjTotalAmount,
                                                 DynamicObject currencyDyObj) {

        // 初始化置0
        // 人数置0
        resetData(LBL_PERSONNUM, calcCode);
        // 调薪比例置0
        resetData(LBL_PERCENTVALUE, calcCode);
        // 调薪总占比置0
        resetData(LBL_ADJTOTALPROPORTION, calcCode);
        // Resets all nine cells first, so cells without employees show zeros rather than values
        // from the previous rebuild.
        Map<Long, String[]> employeeGridMap = Maps.newHashMap();
        for (Map.Entry<String, List<Long>> entry : nineGridMap.entrySet()) {
            String uniqueKey = entry.getKey();
            List<Long> employeeIds = entry.getValue();
            // 设置人数
            setLabelValue(LBL_PERSONNUM + uniqueKey, String.valueOf(employeeIds.size()));

            // 如果是调薪比例，则是当前人员的平均调薪比例；如果是调薪金额，则是平均调薪金额
            BigDecimal avgValue = calAvgValue(employeeIds, calcCode, employeeIdEntMap);
            String formatValue = foramtValueByCalcCode(calcCode, avgValue);
            setLabelValue(LBL_PERCENTVALUE + uniqueKey, formatValue);

            // 调薪总占比 = 当前人员的实际调薪金额之和 / 总调薪金额
            setAdjTotalProportion(LBL_ADJTOTALPROPORTION + uniqueKey, adjTotalAmount, employeeIds, employeeIdEntMap, currencyDyObj);

            // Each employee in the cell gets the cell average as plain text and the cell name;
            // setRankingEntryEntityValue reads these back.
            for (Long employeeId : employeeIds) {
                String[] array = new String[2];
                array[0] = avgValue.toPlainString();
                array[1] = nineGridNameMap.get(uniqueKey);
                employeeGridMap.put(employeeId, array);
            }
        }
        return employeeGridMap;
    }

    /**
     * 设置调薪总占比
     *
     * @param labelKey
     * @param adjTotalAmount
     * @param employeeIds
     * @param employeeIdEntMap
     */
    private void setAdjTotalProportion(String labelKey,
                                       BigDecimal adjTotalAmount,
                                       List<Long> employeeIds,
                                       Map<Long, List<DynamicObject>> employeeIdEntMap,
                                       DynamicObject currencyDyObj) {
        // 当前人员的调薪金额之和
        BigDecimal employeeActualAmount = BigDecimal.ZERO;
        // Each employee in the list has an entry in the map, since the cells are built from the
        // employees the map was grouped from; null actual amounts count as zero.
        for (Long employeeId : employeeIds) {
            // 获取总金额
            List<DynamicObject> entList = employeeIdEntMap.get(employeeId);
            for (DynamicObject dyobj : entList) {
                BigDecimal actualamount = dyobj
                        .getBigDecimal(DecAdjApprCreateGridHelper.buildKey("actualamount"));
                if (actualamount == null) {
                    actualamount = BigDecimal.ZERO;
                }
                employeeActualAmount = employeeActualAmount.add(actualamount);
            }
        }
        // 调薪总占比 = 当前人员实际调薪金额之和 / 总调薪金额 * 100
        BigDecimal adjTotalProportion =
                adjTotalAmount.compareTo(BigDecimal.ZERO)
                        == 0 ? BigDecimal.ZERO : employeeActualAmount.divide(adjTotalAmount,
                        4, BigDecimal.ROUND_HALF_UP)
                        .multiply(BigDecimal.valueOf(100L));

        // A zero bill total gives 0 instead of dividing; otherwise the share is rounded half up to
        // four places and times 100, for example 2500 of 10000 gives 25.0000, which is passed to
        // the helper with 2 and "%".
        String adjTotalProportionStr = AdjApprovalGridHelper
                .getFormatNumberStr(adjTotalProportion,
                2, "%");
        setLabelValue(labelKey, adjTotalProportionStr);
    }

    /**
     * Ratio averages are already percentages, so only a percent sign is added; amounts are
     * formatted with the bill currency.
     */
    private String foramtValueByCalcCode(String calcCode, BigDecimal avgValue) {
        if (CalcType.RATIO.getCode().equals(calcCode)) {
            return avgValue.toPlainString() + "%";
        } else {
            return AdjApprovalGridHelper.formatAmountValue(avgValue, getAdjCurrencyDyObj());
        }
    }

    /**
     * Head count labels reset to "0", share labels to "0.00%", and average labels to "0.00%" in
     * ratio mode or to the currency sign followed by zero at the currency precision, for example
     * sign plus "0.00" for precision 2.
     */
    private void resetData(String labeKeyPrefix, String calcCode) {
        List<String> list = generateKey(labeKeyPrefix);
        String value = "0";
        if (LBL_PERCENTVALUE.equals(labeKeyPrefix)) {
            if (CalcType.RATIO.getCode().equals(calcCode)) {
                value = "0.00%";
            } else {
                DynamicObject currencyObj = getAdjCurrencyDyObj();
                String sign = currencyObj.getString("sign");
                int adjCurrencyScale = getAdjCurrencyScale();
                value = sign + new BigDecimal("0").setScale(adjCurrencyScale).toPlainString();
            }
        } else if (LBL_ADJTOTALPROPORTION.equals(labeKeyPrefix)) {
            value = "0.00%";
        }
        for (String labelKey : list) {
            setLabelValue(labelKey, value);
        }
    }

    private BigDecimal calAvgValue(List<Long> employeeIds,
                                   String calcCode,
                                   Map<Long, List<DynamicObject>> employeeIdEntMap) {
        BigDecimal result = new BigDecimal("0");

        CalcType calctype = CalcType.getByCode(calcCode);
        if (CalcType.RATIO == calctype) {
            result = sum(DecAdjApprCreateGridHelper.buildKey("actualrange"), employeeIds,
                    employeeIdEntMap, result);
            // The cell list is never empty, since a cell is created with its first employee, so
            // the divisor is at least 1; for example ranges 5, 6 and 8 give 19 / 3 = 6.33.
            return result.divide(new BigDecimal(String.valueOf(employeeIds.size())), 2,
                    BigDecimal.ROUND_HALF_DOWN);
        }
        result = sum(DecAdjApprCreateGridHelper.buildKey("actualamount"),
                employeeIds, employeeIdEntMap, result);
        return result.divide(new BigDecimal(String.valueOf(employeeIds.size())),
                getAdjCurrencyScale(), BigDecimal.ROUND_HALF_DOWN);
    }

    /**
     * Adds the given field over every detail row of each employee to the running total passed in,
     * skipping null values.
     */
    private BigDecimal sum(String param, List<Long> employeeIds,
                           Map<Long, List<DynamicObject>> employeeIdEntMap,
                           BigDecimal result) {
        for (Long employeeId : employeeIds) {
            // 获取总金额
            List<DynamicObject> entDyObjs = employeeIdEntMap.get(employeeId);
            BigDecimal reduce = entDyObjs.stream()
                    .filter(dy -> dy.getBigDecimal(param) != null)
                    .map(object -> object.getBigDecimal(param))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            result = result.add(reduce);
        }
        return result;
    }

    /**
     * 求和
     */
    private BigDecimal sum(String param, List<DynamicObject> entDyObj) {
        // Sums the field over one employee's rows, ignoring null values; an empty list gives zero.
        return entDyObj.stream()
                .filter(dy -> dy.getBigDecimal(param) != null)
                .map(object -> object.getBigDecimal(param))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Converts each non-null value from the salary standard's currency to the adjustment currency,
     * using the bill's exchange table and rate date, multiplies it by the row's coefficient and
     * adds it up; rows whose conversion yields null are skipped.
     */
    private BigDecimal sumByExrate(String param, List<DynamicObject> entDyObj) {
        BigDecimal sumBigDecimal = BigDecimal.ZERO;
        //汇率管理
        BillExRateManager rateManager = new BillExRateManager();
        for (DynamicObject dy : entDyObj) {
            BigDecimal bigDecimal = dy.getBigDecimal(param);
            if (bigDecimal == null) {
                continue;
            }
            long adjCurrency = dy
                    .getLong(DecAdjApprCreateGridHelper.buildKey("currency") + "."
                            + "id");
            long stdcurrency = dy
                    .getLong(DecAdjApprCreateGridHelper.buildKey("salarystd") + "."
                            + "currency" + "." + "id");

            // The exchange table and rate date come from the parent bill, so all rows use the same
            // table and date.
            DynamicObject billEntity = getView().getParentView().getModel().getDataEntity();
            long exctableId = billEntity.getLong("exctable.id");
            Date rateDate = billEntity.getDate("exchangeratedate");

            // 系数
            DynamicObject coefficientDyobj = dy.getDynamicObject("dy_coefficient");
            // Rows without a coefficient object use a factor of 1, so the converted amount is
            // added unchanged.
            BigDecimal coefficientvalue = BigDecimal.ONE;
            if (!SWCBaseUtils.isEmpty(coefficientDyobj)) {
                coefficientvalue = coefficientDyobj.getBigDecimal("coefficientvalue");
            }
            //将标准币种金额换算为调薪币种金额
            ExchangeRateInfo exrate = DecAdjApprGridHelper.getExchangeRate(rateManager, stdcurrency, adjCurrency, exctableId, rateDate);
            BigDecimal convertBigDecimal = DecAdjApprGridHelper.convertAmountByExrate(exrate, bigDecimal, stdcurrency, adjCurrency);
            if (convertBigDecimal != null) {
                convertBigDecimal = convertBigDecimal.multiply(coefficientvalue);
                sumBigDecimal = sumBigDecimal.add(convertBigDecimal);
            }
        }
        return sumBigDecimal;
    }

    /**
     * 获取调薪币种的金额精度
     *
     * @return
     */
    private int getAdjCurrencyScale() {
        // Uses the bill currency's amount precision, or 0 when the bill has no currency.
        DynamicObject currencyObj = getAdjCurrencyDyObj();
        return null == currencyObj ? 0 : currencyObj.getInt("amtprecision");
    }

    /**
     * 查找坐标轴位置
     *
     * @param intervalValue 区间取值
     * @param bizitemEnt    坐标轴业务项信息
     * @param axisValues    设定的坐标轴值
     * @return 索引
     */
    private int getAxisPosition(String intervalValue,
                                DynamicObject bizitemEnt,
                                List<List<DynamicObject>> axisValues,
                                Boolean isinterval,
                                DataTypeEnum dataTypeEnum) {
        // For non-interval data the returned index is the interval whose value list contains the
        // entry id; the first match wins, and -1 means the entry is not on this axis.
        if (!isinterval) {
            Long id = bizitemEnt.getLong("id");
            for (int i = 0; i < axisValues.size(); i++) {
                List<DynamicObject> list = axisValues.get(i);
                for (DynamicObject dynamicObject : list) {
                    if (id.equals(dynamicObject.getLong("id"))) {
                        return i;
                    }
                }
            }
            return -1;
        } else {
            return NineGridHelper.findIndex(intervalValue, axisValues, dataTypeEnum);
        }
    }

    /**
     * Orders the multi-value entries by pkid before taking their base data, so value positions
     * stay stable for both the grid placement and the ordinal in getAxisDataValueIndex.
     */
    private List<DynamicObject> getDisplayValue(DynamicObjectCollection newValue) {
        List<DynamicObject> sortNewValue = newValue.stream().sorted(Comparator.comparing(object -> object.getLong("pkid")))
                .collect(Collectors.toList());
        return sortNewValue.stream().map(object -> object.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());
    }

    /**
     * 获取调薪方式
     *
     * @param standardItemId
     * @return
     */
    private String getCalcCodeFromAdjDetailEnt(Long standardItemId) {
        // Chooses the calculation mode for the standard item from the calctype of its detail rows,
        // taking null as ratio; with no item it is ratio.
        String ratioCode = CalcType.RATIO.getCode();
        if (standardItemId == null) {
            return ratioCode;
        }
        DynamicObjectCollection adjDetailEnts = getAdjDetailEntDynamicObjectCollection();
        Map<String, List<DynamicObject>> calctypeMap = new HashMap<>(16);
        for (DynamicObject adjDetailEnt : adjDetailEnts) {
            if (standardItemId.equals(adjDetailEnt
                    .getLong(DecAdjApprCreateGridHelper.buildKey("standarditem") + "." + "id"))) {
                String calctype = adjDetailEnt.getString(DecAdjApprCreateGridHelper.buildKey("calctype"));
                calctype = calctype == null ? CalcType.RATIO.getCode() : calctype;
                List<DynamicObject> list = calctypeMap.get(calctype);
                if (null != list && !list.isEmpty()) {
                    list.add(adjDetailEnt);
                    calctypeMap.put(calctype, list);
                } else {
                    list = new ArrayList<>();
                    list.add(adjDetailEnt);
                    calctypeMap.put(calctype, list);
                }
            }
        }
        String calcCode = ratioCode;
        // 只有等级排名，按调薪比例计算
        boolean isCalcTypeAllGradeRank = calctypeMap.keySet().stream()
                .allMatch(item -> CalcType.GRADE_RANK.getCode().equals(item));
        // allMatch is true for an empty key set, so an item with no matching rows also ends up in
        // ratio mode, as does an item whose rows all use grade ranking.
        if (isCalcTypeAllGradeRank) {
            calcCode = CalcType.RATIO.getCode();

        } else {
            // 去除等级排名的调薪方式计算
            calctypeMap.remove(CalcType.GRADE_RANK.getCode());
            // After grade ranking is removed, a single remaining type is used as is; with two
            // types the one with more rows wins and ties go to ratio, for example three ratio rows
            // and two amount rows give ratio.
            if (calctypeMap.size() == 1) {
                calcCode = calctypeMap.keySet().stream().findFirst().orElse(null);
            } else if (calctypeMap.size() == 2) {
                String amountCode = CalcType.AMOUNT.getCode();
                calcCode = calctypeMap.get(ratioCode).size() >= calctypeMap.get(amountCode).size() ? ratioCode : amountCode;
            }
        }
        return calcCode;
    }

    /**
     * 获取定调薪单据体
     *
     * @return
     */
    private DynamicObjectCollection getAdjDetailEntDynamicObjectCollection() {
        // Reads the parent bill's detail rows and keeps only those with a non-null dy_amount;
        // every grid calculation works on this filtered set.
        IFormView parentView = getParentView();
        DynamicObject[] entryEntities = AdjBillEntryImpHelper.getDynamicEntryData(parentView);
        entryEntities = Arrays.stream(entryEntities)
                .filter(dyObj -> dyObj.getBigDecimal("dy_amount") != null)
                .collect(Collectors.toList()).toArray(new DynamicObject[0]);
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(entryEntities));
        return result;
    }

    /**
     * 返回定调薪申请单据编号
     *
     * @return String
     */
    private String getAdjApprovalBillNo() {
        // The bill number is the key under which NineGridCacheHelper stores the chosen
        // configuration and item.
        IFormView parentView = getParentView();
        return (String) parentView.getModel().getValue("billno");
    }

    /**
     * 返回定调薪调薪币种
     *
     * @return DynamicObject
     */
    private DynamicObject getAdjCurrencyDyObj() {
        // The adjustment currency is read from the parent bill each time, so formatting always
        // follows the bill's current currency.
        IFormView parentView = getParentView();
        return parentView.getModel().getDataEntity().getDynamicObject("currency");
    }

    /**
     * 返回定调薪申请页面，单据视图
     * @return
     */
    private IFormView getParentView() {
        // Resolves the parent bill's view from the parent page id; it is null once that page is
        // closed, which checkParentView reports.
        IFormView currentView = getView();
        String parentPageId = currentView.getFormShowParameter().getParentPageId();
        return currentView.getView(parentPageId);
    }

    /**
     * 初始化标准项下拉选
     * @param itemMap
     */
    private void initStandardItemCombo(Map<Long, String> itemMap) {
        // Item ids become combo values and item names become the captions.
        setComboItems(FieldDataUtils.buildComboItem(itemMap), KEY_STANDARDITEM);
    }


    /**
     * 初始化轴下拉选
     */
    private void initAxisNameCombo(Map<String, Map<String, String>> itemMap) {
        // Caches both axis maps as JSON so initNineGridChart can later set the combos from the
        // configuration's category ids; an empty map leaves the combos and the cache unchanged.
        log.info("轴下拉选内容：{}", JSONObject.toJSONString(itemMap));
        if (itemMap.isEmpty()) {
            return;
        }
        Map<String, String> xtypeItemMap = itemMap.get("xtype");
        Map<String, String> ytypeItemMap = itemMap.get("ytype");
        getView().getPageCache().put("xTypeCache", JSONObject.toJSONString(xtypeItemMap));
        getView().getPageCache().put("yTypeCache", JSONObject.toJSONString(ytypeItemMap));
        setComboItems(FieldDataUtils.buildComboItem(xtypeItemMap), KEY_XAXIS);
        setComboItems(FieldDataUtils.buildComboItem(ytypeItemMap), KEY_YAXIS);
    }

    /**
     * 设置排行榜下拉选
     * @param items
     * @param calcCode
     */
    private void initRankingListSort(List<ComboItem> items, String calcCode) {
        // The sort options are in a fixed order with the two axis business item options placed
        // between final amount and job level; the default follows the calculation mode.
        ComboEdit comboEdit = (ComboEdit) getControl("rankinglistsort");
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("调薪比例", "NineGridPlugin_0", "swc-hcdm-formplugin")), "adjratio"));
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("调薪金额", "NineGridPlugin_1", "swc-hcdm-formplugin")), "adjamount"));
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("薪酬比率", "NineGridPlugin_3", "swc-hcdm-formplugin")), "aftersalarypercent"));
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("薪酬渗透率", "NineGridPlugin_4", "swc-hcdm-formplugin")), "aftersalaryseeprate"));
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("最终薪酬", "NineGridPlugin_2", "swc-hcdm-formplugin")), "finalamount"));
        if (!items.isEmpty()) {
            comboItems.addAll(items);
        }
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("职级", "NineGridPlugin_5", "swc-hcdm-formplugin")), "joblevel"));
        comboItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("职等", "NineGridPlugin_6", "swc-hcdm-formplugin")), "jobgrade"));
        comboEdit.setComboItems(comboItems);
        // 设置排行榜对比值属性默认显示
        ComboProp comboProp = (ComboProp) getModel()
                .getProperty("rankinglistsort");
        if (CalcType.RATIO.getCode().equals(calcCode)) {
            comboProp.setDefaultValue("adjratio");
        } else {
            comboProp.setDefaultValue("adjamount");
        }
        getView().updateView("rankinglistsort");
    }


    /**
     * 下拉选赋值
     * @param gradeComboItems
     * @param keys
     */
    private void setComboItems(List<ComboItem> gradeComboItems, String... keys) {
        // Controls that are not found are skipped.
        for (String key : keys) {
            ComboEdit comboEdit = (ComboEdit) getControl(key);
            if (comboEdit != null) {
                comboEdit.setComboItems(gradeComboItems);
            }
        }
    }

    /**
     * 设置轴
     * @param pkId
     */
    private void setAxisName(Long pkId) {
        // Sets the axis combos from the configuration's category names, taking axis "1" for x and
        // axis "2" for y.
        DynamicObject[] axisData = AxisDataConfigHelper.queryAxisDataByCfgId(pkId);
        Map<String, String> categoryMap = getAxisBizitemCategoryMap(axisData);
        getModel().setValue(KEY_XAXIS, categoryMap.get("1"));
        getModel().setValue(KEY_YAXIS, categoryMap.get("2"));
    }

    /**
     * 设置标签的显示值
     * @param labelKey
     * @param labelValue
     */
    private void setLabelValue(String labelKey, String labelValue) {
        // Labels that are not found are skipped, so a key with no matching control has no effect.
        Label label = (Label) getView().getControl(labelKey);
        if (label != null) {
            label.setText(labelValue);
        }
    }

    /**
     * 获取大类
     * @param axisData 坐标轴数据
     * @return map
     */
    private Map<String, String> getAxisBizitemCategoryMap(DynamicObject[] axisData) {
        // Maps each axis value to its category name; Collectors.toMap throws if two axis rows
        // share an axis value.
        return Arrays.stream(axisData).collect(Collectors
                .toMap(object -> object.getString("axis"),
                        object -> object.getString("bizitemcategory.name")));
    }

    /**
     * 添加监听器
     * @param fields
     */
    private void addAfterF7SelectListener(String... fields) {
        // Each listed field must be a base data edit control, since the control is cast before the
        // listener is added.
        for (String filed : fields) {
            BasedataEdit control = (BasedataEdit) getView().getControl(filed);
            control.addAfterF7SelectListener(this);
        }
    }


    /**
     * 生成多个复选框名称
     *
     * @param prefix 前缀
     * @return
     */
    private List<String> generateKey(String prefix) {
        List<String> result = new ArrayList<>(10);
        StringBuilder stringBuilder = new StringBuilder();
        // 生成复选框名称：eg(checkbox02,checkbox01,checkbox00,...)
        for (int i = 0; i < suffixList.size(); i++) {
            // Produces the prefix followed by each suffix in suffixList order; the builder is
            // cleared after each key.
            stringBuilder.append(prefix).append(suffixList.get(i));
            result.add(stringBuilder.toString());
            stringBuilder.setLength(0);
        }
        return result;
    }

    /**
     * Joins the two texts with nothing between them, for example y index "1" and x index "0" give
     * "10".
     */
    private String generateKey(String axis, String index) {
        return String.format("%s%s", axis, index);
    }

    /**
     * 判断父单据是否关闭，如果关闭，则弹窗提示，
     * 返回值说明当前父视图是否为空，也说明父单据是否被关闭
     * @return boolean
     */
    private boolean checkParentView() {
        // Returns true and shows an error when the parent bill's page is gone; every caller stops,
        // cancels or skips its work when this is true.
        if (getParentView() == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("定调薪申请已关闭，无法操作调薪辅助决策信息，请重新打开定调薪申请单再操作辅助决策信息。",
                            "NineGridPlugin_9", "swc-hcdm-formplugin"));
            return true;
        }
        return false;
    }
}
