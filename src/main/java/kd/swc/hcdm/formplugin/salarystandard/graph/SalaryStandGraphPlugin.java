/*
 * Draws the data of one salary standard as a chart on a child form, reading the standard from a
 * cache keyed by the parent page's id. Before binding, the standard's type chooses the path: a
 * SALARYCOUNT standard gets a single-select item combo and a line chart, and a BROADBAND standard
 * gets a multi-select combo and stacked range bars. Both combos offer only items labelled
 * STANDARD, and on first draw the first such item is selected. A later change to either combo
 * arrives through propertyChanged and rebuilds the chart from the cached data. Each build replaces
 * the Chart's private chartData by reflection, then adds axes, series, legend and tooltip, where
 * tooltip, legend and label formatters are JavaScript source strings registered through
 * addFuncPath.
 */
package kd.swc.hcdm.formplugin.salarystandard.graph;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.HCDMColorHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.enums.SalaryStdGridFieldSeqEnum;
import kd.swc.hcdm.common.utils.FieldDataUtils;
import kd.swc.hcdm.formplugin.salarystandard.SalaryStandardBaseEdit;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * hcdm薪酬标准图形特征
 * 
 */
public class SalaryStandGraphPlugin extends SalaryStandardBaseEdit {
    /**
     * Page-cache key under which getColorByItemId keeps a Base64-serialized map from item identity
     * to its assigned color.
     */
    private static final String PAGEKEY_CACHE_COLOR = "pagekey_cache_color";
    /**
     * Key of the chart control; it is passed both to getControl and to updateView.
     */
    private static final String GRAPH = "customchartap";
    /**
     * Single-select combo of the SALARYCOUNT view; its property name is also matched in
     * propertyChanged.
     */
    private static final String PROJECT_TYPE = "project_type";
    /**
     * Multi-select combo of the BROADBAND view; its value arrives as a comma-separated list of
     * item identities.
     */
    private static final String MULPROJECT_TYPE = "mulproject_type";
    private static final String[] COLORS_SIXTEEN = new String[] {"#1890FF", "#40A9FF", "#26C9C3",
        "#45DAD1", "#73D13D", "#95DE64", "#BAE637", "#FBE139", "#FFD666", "#FFA940", "#F88D48",
        "#FF762A", "#E65E67", "#F273B5", "#9F69E2", "#6682F5"};
    /**
     * Palette for line series: the series for the i-th sorted rank takes COLORS_NINE[i % 9], so a
     * tenth rank reuses the first color.
     */
    private static final String[] COLORS_NINE = new String[] {"#40A9FF", "#45DAD1", "#73D13D",
        "#FFC53D", "#FFA940", "#F57582", "#9F69E2", "#6682F5", "#F273B5"};
    private static final String DEFAULT_WIDTH = "1000";
    private static final int INCREMENTAL_VALUE = 500;
    private static final String SUFFIX = "px";
    
    @Override
    public void beforeBindData(EventObject eventObject) {
        // The base class runs first; only then is the cached standard read.
        super.beforeBindData(eventObject);
        // No cached data under the parent page id means there is nothing to draw, and the chart
        // stays empty.
        SalaryStandardEntryData stdData = this.getSalaryStandardEntryData();
        if (null == stdData) {
            return;
        }
        // Any type other than SALARYCOUNT and BROADBAND falls to the default branch and leaves
        // both combos and the chart untouched.
        SalaryStandardTypeEnum type = stdData.getStdBaseEntity().getType();
        // 图形布局项目和标准表类型设置
        this.setProjectVisible(type);
        switch (type) {
            case SALARYCOUNT:
                // The combo lists only STANDARD-labelled items, in the order of the item list.
                this.initCombo(stdData.getItemEntities(), PROJECT_TYPE);
                // 默认选择第一个薪酬标准项目
                this.initSalaryCountChart(stdData, null);
                break;
            case BROADBAND:
                // The null item list makes initBroadBandChart select and draw the first STANDARD
                // item.
                this.initMultiCombo(stdData.getItemEntities());
                this.initBroadBandChart(stdData, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // The changed property's name picks the view to redraw; any other property is ignored.
        String key = args.getProperty().getName();
        switch (key) {
            case PROJECT_TYPE:
                // Only the first entry of the change set is read.
                updateSalaryCountViewByType(args.getChangeSet()[0].getNewValue());
                break;
            case MULPROJECT_TYPE:
                updateBroadViewByType(args.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * 根据类型判断薪酬项目的可见性
     */
    private void setProjectVisible(SalaryStandardTypeEnum type) {
        // The label "labelap" shows the standard type's localized name; for a type other than the
        // two below, neither the label nor the combos change.
        Label label = (Label)this.getView().getControl("labelap");
        // Each type hides the combo of the other type, so only one selector is ever visible.
        if (SalaryStandardTypeEnum.SALARYCOUNT == type) {
            this.getView().setVisible(Boolean.FALSE, MULPROJECT_TYPE);
            label.setText(SalaryStandardTypeEnum.SALARYCOUNT.getI18nName().loadKDString());
        } else if (SalaryStandardTypeEnum.BROADBAND == type) {
            this.getView().setVisible(Boolean.FALSE, PROJECT_TYPE);
            label.setText(SalaryStandardTypeEnum.BROADBAND.getI18nName().loadKDString());
        }
    }

    /**
     * 初始化下拉选项，只构建薪酬标准项目
     */
    private void initCombo(List<SalaryStdItemEntity> stdItemEntities, String stdType) {
        // The identity-to-name map is turned into combo items, keeping the item order.
        Map<Long, String> nameByIdentity = this.getStandardItems(stdItemEntities);
        this.setComboItems(FieldDataUtils.buildComboItem(nameByIdentity), stdType);
    }

    /**
     * 初始化多选下拉选项，只构建薪酬标准项目
     */
    private void initMultiCombo(List<SalaryStdItemEntity> stdItemEntities) {
        // Fills the multi-select field through setComboItems, the same routine used for the
        // single-select combo.
        Map<Long, String> nameByIdentity = this.getStandardItems(stdItemEntities);
        this.setComboItems(FieldDataUtils.buildComboItem(nameByIdentity), MULPROJECT_TYPE);
    }

    /**
     * 查找项目中的薪酬标准项目
     */
    private Map<Long, String> getStandardItems(List<SalaryStdItemEntity> stdItemEntities) {
        // A LinkedHashMap keeps combo options in item-list order; a repeated identity keeps its
        // first position and takes the later name.
        Map<Long, String> map = new LinkedHashMap<>(16);
        for (SalaryStdItemEntity stdItemEntity : stdItemEntities) {
            // Items with any other label are left out of the selectors.
            if (SalaryItemLabelEnum.STANDARD == stdItemEntity.getItemLabel()) {
                map.put(stdItemEntity.getItemIdentity(), stdItemEntity.getItemName());
            }
        }
        return map;
    }

    /**
     * 薪酬计数项目onchanged事件
     */
    private void updateSalaryCountViewByType(Object newValue) {
        // A null value redraws nothing, and the chart keeps its last contents.
        if (null == newValue) {
            return;
        }
        String newStr = newValue.toString();
        Long itemIdentity;
        // An empty selection becomes identity 0, which draws nothing unless some item has identity
        // 0; a non-numeric string makes Long.valueOf throw.
        if (SWCStringUtils.isEmpty(newStr)) {
            itemIdentity = 0L;
        } else {
            itemIdentity = Long.valueOf(newStr);
        }
        this.initSalaryCountChart(this.getSalaryStandardEntryData(), itemIdentity);
        // Refreshes the chart even when initSalaryCountChart returned early without drawing.
        this.getView().updateView(GRAPH);
    }

    /**
     * 宽带薪酬项目onchanged事件
     */
    private void updateBroadViewByType(Object newValue) {
        // A cleared multi-select only refreshes the chart control and rebuilds no series.
        if (null == newValue) {
            this.getView().updateView(GRAPH);
            return;
        }
        String ids = newValue.toString();
        // StringUtils.split treats runs of commas as one separator and yields no empty tokens, so
        // ",12,,34" gives [12, 34]; a token that is not a number makes parseLong throw.
        List<Long> paramIds = Arrays.asList(StringUtils.split(ids, ",")).stream()
            .map(str -> Long.parseLong(str.trim())).collect(Collectors.toList());
        SalaryStandardEntryData stdData = this.getSalaryStandardEntryData();
        // Ids are kept in item-list order, not selection order, and ids that match no item are
        // dropped; with items ordered 12, 34 a selection "34,12" becomes [12, 34]. This order
        // decides each item's series index.
        List<Long> itemIds = stdData.getItemEntities().stream()
            .filter(entity -> paramIds.contains(entity.getItemIdentity()))
            .map(SalaryStdItemEntity::getItemIdentity).collect(Collectors.toList());
        // The list is never null here, so no default is chosen, and an empty list draws only the
        // axes and legend settings.
        this.initBroadBandChart(stdData, itemIds);
    }

    /**
     * 初始化薪酬计数envchart图形
     */
    private void initSalaryCountChart(SalaryStandardEntryData stdData, Long itemIdentity) {
        // Null marks the first draw: the first STANDARD item is taken and written into the combo
        // so the selector matches the chart.
        if (null == itemIdentity) {
            SalaryStdItemEntity salaryStdItemEntity = stdData.getItemEntities().stream()
                .filter(itemEntity -> SalaryItemLabelEnum.STANDARD == itemEntity.getItemLabel())
                .findFirst().orElse(null);
            // A standard with no STANDARD item returns before the chart is touched.
            if (null == salaryStdItemEntity) {
                return;
            }
            itemIdentity = salaryStdItemEntity.getItemIdentity();
            this.getModel().setValue(PROJECT_TYPE, itemIdentity);
        }
        // An effectively final copy is needed because the lambda below captures it.
        Long itemId = itemIdentity;
        // The lookup covers all items, not just STANDARD ones; an unknown identity returns without
        // drawing.
        SalaryStdItemEntity salaryStdItemEntity =
            stdData.getItemEntities().stream().filter(itemEntity -> itemId.equals(itemEntity.getItemIdentity()))
                .findFirst().orElse(null);
        if (null == salaryStdItemEntity) {
            return;
        }
        // The chart is rebuilt in the same order on every call: fresh data object, x axis, y axis,
        // line series with tooltip, then legend.
        Chart chart = this.getControl(GRAPH);
        // Sets the Chart class's private chartData field to a new CustomChartData before any axis
        // or series is added. Any failure to load the class, find the field or write it is
        // rethrown as a KDException with the code SalaryStandGraphCustomChartData.
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class clazz = loader.loadClass("kd.bos.form.chart.Chart");
            Field colorFld = clazz.getDeclaredField("chartData");
            ReflectionUtils.makeAccessible(colorFld);
            colorFld.set(chart, new CustomChartData());
        } catch (Exception exp) {
            throw new KDException(exp,
                new ErrorCode("SalaryStandGraphCustomChartData", exp.getMessage()));
        }
        this.setChartXaxisTick(chart, stdData.getGradeEntities());
        this.setChartYaxisTick(chart, stdData);
        this.setPointLineChartData(chart, stdData, salaryStdItemEntity);
        this.setPointLineLegend(chart, stdData, salaryStdItemEntity);

        // Merging of the new chart options is switched off.
        chart.setMerge(false);
        this.getView().updateView(GRAPH);
        // The combo is refreshed as well, so that a default written at first draw becomes visible.
        this.getView().updateView(PROJECT_TYPE);
    }

    /**
     * 薪酬计数项目图例的设置
     */
    private void setPointLineLegend(Chart chart, SalaryStandardEntryData stdData,
        SalaryStdItemEntity salaryStdItemEntity) {
        // With exactly one rank that is system preset (flag 1), the legend text is replaced by the
        // item name.
        List<SalaryRankEntity> rankEntities = stdData.getRankEntities();
        if ((rankEntities.size() == 1) && rankEntities.get(0).getRankIsSysPreSet() == 1) {
            // The %s is filled in below, giving JavaScript source for a function that returns a
            // constant string.
            String formatter = "function (params) {return  '%s';}";
            // The item name is escaped for a single-quoted JS string before it is put inside the
            // function.
            String format = String.format(Locale.ROOT, formatter,
                StringEscapeUtils.escapeEcmaScript(salaryStdItemEntity.getItemName()));
            // Registering the path legend.formatter marks that property as a function to evaluate
            // rather than plain text.
            List<Object> toolTipFuncPath = new ArrayList();
            chart.setLegendPropValue("formatter", format);
            toolTipFuncPath.add("legend");
            toolTipFuncPath.add("formatter");
            chart.addFuncPath(toolTipFuncPath);
        }
        // These legend settings apply in both cases; selectedMode false means clicking the legend
        // does not hide series.
        chart.setLegendAlign(XAlign.center, YAlign.top);
        chart.setShowLegend(true);
        chart.setLegendPropValue("itemWidth", 12);
        chart.setLegendPropValue("itemHeight", 3);
        chart.setLegendPropValue("itemGap", 16);
        chart.setLegendPropValue("selectedMode", Boolean.FALSE);
    }

    /**
     * 初始化宽带envchart图形
     */
    private void initBroadBandChart(SalaryStandardEntryData stdData, List<Long> itemIds) {
        // Null marks the first draw: only the first STANDARD item is shown, and its identity is
        // written into the multi-select.
        if (null == itemIds) {
            SalaryStdItemEntity salaryStdItemEntity =
                stdData.getItemEntities().stream().filter(
                    itemEntity -> SalaryItemLabelEnum.STANDARD == itemEntity.getItemLabel())
                    .findFirst().orElse(null);
            if (null == salaryStdItemEntity) {
                return;
            }
            itemIds = new ArrayList<>(10);
            itemIds.add(salaryStdItemEntity.getItemIdentity());
            // The same identity is added to itemIds just above, so the combo and the drawn items
            // agree.
            this.getModel().setValue(MULPROJECT_TYPE, salaryStdItemEntity.getItemIdentity());
        }
        // Replaces the chart's data object by reflection, in the same way and with the same error
        // code as initSalaryCountChart.
        Chart chart = this.getControl(GRAPH);
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class clazz = loader.loadClass("kd.bos.form.chart.Chart");
            Field colorFld = clazz.getDeclaredField("chartData");
            ReflectionUtils.makeAccessible(colorFld);
            colorFld.set(chart, new CustomChartData());
        } catch (Exception exp) {
            throw new KDException(exp,
                new ErrorCode("SalaryStandGraphCustomChartData", exp.getMessage()));
        }

        // Axes come first; each selected item then adds its own set of series.
        this.setChartXaxisTick(chart, stdData.getGradeEntities());
        this.setChartYaxisTick(chart, stdData);

        // The palette holds only BLUE, so buildItemColorMap maps every item to BLUE (i % 1 is
        // always 0).
        List<HCDMColorHelper.Color> colorList =
            new ArrayList<>(Collections.singletonList(HCDMColorHelper.Color.BLUE));
        // Colors are assigned over all STANDARD items, not only the selected ones, so an item's
        // color follows its position among all items.
        List<Long> standardItemIds = stdData.getItemEntities().stream().filter(
            itemEntity -> SalaryItemLabelEnum.STANDARD == itemEntity.getItemLabel())
            .map(SalaryStdItemEntity::getItemIdentity).collect(Collectors.toList());
        Map<Long, HCDMColorHelper.Color> itemColorMap = this.buildItemColorMap(colorList, standardItemIds);
        // The loop position j is passed as seriesIndex; setBarChartData uses it to find the index
        // of this item's last bar among all series.
        for (int j = 0; j < itemIds.size(); j++) {
            Long itemId = itemIds.get(j);
            SalaryStdItemEntity salaryStdItemEntity = stdData.getItemEntities().stream()
                .filter(itemEntity -> itemId.equals(itemEntity.getItemIdentity())).findFirst()
                .orElse(null);
            // An id with no item leaves the whole method, skipping the legend, refresh and view
            // updates for items already drawn.
            if (null == salaryStdItemEntity) {
                return;
            }
            this.setBarChartData(chart, stdData, salaryStdItemEntity, itemColorMap.get(itemId), j);
        }

        // The legend is set up once after all items, with the legend itself hidden.
        this.setBarChartLegend(stdData, itemIds, chart);
        // The chart is refreshed before merging is switched off and the views are updated.
        chart.refresh();
        chart.setMerge(false);
        this.getView().updateView(GRAPH);
        this.getView().updateView(MULPROJECT_TYPE);
    }

    /**
     * 构建项目与颜色Map
     */
    private Map<Long, HCDMColorHelper.Color> buildItemColorMap(List<HCDMColorHelper.Color> colorList,
        List<Long> standardItemIds) {
        // Color for position i is colorList[i % size]: with colors [A, B] and items [1, 2, 3] the
        // map is 1→A, 2→B, 3→A; an empty color list makes the modulo throw ArithmeticException.
        Map<Long, HCDMColorHelper.Color> colorMap = Maps.newHashMapWithExpectedSize(standardItemIds.size());
        int size = standardItemIds.size();
        for (int i = 0; i < size; i++) {
            colorMap.put(standardItemIds.get(i), colorList.get(i % colorList.size()));
        }
        return colorMap;
    }

    /**
     * 获取项目对应的颜色，有则取缓存中的，没有则取list中的
     */
    private HCDMColorHelper.Color getColorByItemId(Long itemId, List<HCDMColorHelper.Color> colorList,
        int colorIndex) {
        // The map persists in the page cache between requests; when nothing is cached yet an empty
        // map is used.
        String pagekey_cache_color = this.getPageCache().get(PAGEKEY_CACHE_COLOR);
        Map<Long, HCDMColorHelper.Color> itemColorMap = new HashMap<>(16);
        if (pagekey_cache_color != null) {
            itemColorMap = SerializationUtils.deSerializeFromBase64(pagekey_cache_color);
        }
        HCDMColorHelper.Color color = itemColorMap.get(itemId);
        // The first request for an item takes a color out of the caller's list and saves the whole
        // map again, so later requests on the same page get the same color.
        if (null == color) {
            color = popColor(colorList, colorIndex);
            itemColorMap.put(itemId, color);
            this.getPageCache().put(PAGEKEY_CACHE_COLOR, SerializationUtils.serializeToBase64(itemColorMap));
        }
        return color;
    }

    /**
     * 宽带图例的设置
     */
    private void setBarChartLegend(SalaryStandardEntryData stdData, List<Long> itemIds,
        Chart chart) {
        // The legend is hidden, but its size, spacing, position and click behaviour are still
        // configured.
        chart.setShowLegend(Boolean.FALSE);
        chart.setLegendPropValue("itemWidth", 8);
        chart.setLegendPropValue("itemHeight", 8);
        chart.setLegendPropValue("itemGap", 16);
        chart.setLegendAlign(XAlign.center, YAlign.top);
        chart.setLegendPropValue("selectedMode", Boolean.FALSE);
    }

    /**
     * 从list中拿出一个color
     */
    private HCDMColorHelper.Color popColor(List<HCDMColorHelper.Color> colorList, int colorIndex) {
        int size = colorList.size();
        // The index wraps around the list: with 3 colors, index 4 takes position 1. The chosen
        // color is removed from the list, so each call shrinks it, and an empty list makes the
        // modulo throw.
        int index = colorIndex % size;
        HCDMColorHelper.Color popColor = colorList.get(index);
        colorList.remove(index);
        return popColor;
    }

    /**
     * 薪酬计数和宽带的x轴
     */
    private Axis setChartXaxisTick(Chart chart,
        List<SalaryGradeEntity> gradeEntities) {
        // Category axis named by the grade field; the categories are grade names.
        Axis xAxis =
            chart.createXAxis(SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(), AxisType.category);
        Map<String, Object> xAxisTick = new HashMap<>();
        // Axis ticks are hidden.
        xAxisTick.put("show", Boolean.FALSE);
        xAxisTick.put("interval", 0);
        xAxis.setPropValue("axisTick", xAxisTick);
        chart.setMargin(Position.right, "60px");
        Map map = new HashMap<>();
        map.put("color", "#212121");
        map.put("fontSize", "14px");
        xAxis.setPropValue("nameTextStyle", map);

        // Grades are ordered by gradeIndex; both chart builders order their data points by the
        // same key, so category i and data point i refer to the same grade.
        List<SalaryGradeEntity> sortedGradeEntities =
            gradeEntities.stream().sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex))
                .collect(Collectors.toList());
        // The returned axis is not used by either caller.
        xAxis.setCategorys(sortedGradeEntities.stream().map(SalaryGradeEntity::getGradeName)
            .toArray(String[]::new));
        return xAxis;
    }

    /**
     * 薪酬计数和宽带的y轴
     */
    private void setChartYaxisTick(Chart chart, SalaryStandardEntryData stdData) {
        // Value axis whose name carries the standard table label and the money unit, built by
        // getYaxisName.
        Axis yAxis = chart.createYAxis(this.getYaxisName(stdData), AxisType.value);
        Map<String, Boolean> yAxisLine = new HashMap<>();
        // The axis line and ticks are hidden; only dotted light-grey split lines remain.
        yAxisLine.put("show", Boolean.FALSE);
        Map<String, Boolean> yAxisTick = new HashMap<>();
        yAxisTick.put("show", Boolean.FALSE);
        yAxis.setPropValue("axisLine", yAxisLine);
        yAxis.setPropValue("axisTick", yAxisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);

        Map map = new HashMap<>();
        // The bottom padding of 20 keeps the axis name clear of the top of the axis; the name is
        // left-aligned.
        map.put("padding", new int[] {0, 0, 20, 0});
        map.put("color", "#999999");
        map.put("fontSize", "12px");
        map.put("align", "left");
        yAxis.setPropValue("nameTextStyle", map);
    }

    /**
     * 设置宽带数据
     */
    private void setBarChartData(Chart chart, SalaryStandardEntryData stdData,
        SalaryStdItemEntity salaryStdItemEntity, HCDMColorHelper.Color color, int seriesIndex) {
        // Each early return below leaves this item without series while other items may still
        // draw.
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        List<SalaryRankEntity> rankEntities = stdData.getRankEntities();
        if (CollectionUtils.isEmpty(gradeEntities) || CollectionUtils.isEmpty(rankEntities)) {
            return;
        }
        // A single rank of any label returns here, so the rankSize == 1 branch further down is
        // reached only when there are several ranks of which exactly one is STANDARD.
        if (rankEntities.size() == 1) {
            return;
        }
        List<SalaryGradeEntity> sortedGradeEntities =
            gradeEntities.stream().sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex))
                .collect(Collectors.toList());
        // Only STANDARD ranks, ordered by rankIndex, make bars; the gear-difference and median
        // ranks are fetched separately from the full list.
        List<SalaryRankEntity> sortedRankEntities =
            rankEntities.stream().filter(rankEntity1 -> SalaryRankLabelEnum.STANDARD == rankEntity1.getRankLabel())
                .sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex)).collect(Collectors.toList());
        if (sortedRankEntities.size() == 0) {
            return;
        }
        // Amount precision of the standard's currency, used to round the assist-bar values.
        int scale = stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        List<Long> sortedGradeIds = sortedGradeEntities.stream().map(SalaryGradeEntity::getGradeIdentity)
            .collect(Collectors.toList());
        List<Long> sortedRankIds = sortedRankEntities.stream().map(SalaryRankEntity::getRankIdentity)
            .collect(Collectors.toList());

        //档差
        SalaryRankEntity gearEntity = GradeRankHelper
            .fetchSpecialRankByIdentity(rankEntities, Collections.singletonList(SalaryStandardConstants.S_RANK_GEARDIFFERENCE)).get(0);
        //中位值
        SalaryRankEntity medianEntity = GradeRankHelper
            .fetchSpecialRankByIdentity(rankEntities, Collections.singletonList(SalaryStandardConstants.S_RANK_MEDIANVALUE)).get(0);

        List<SalaryStdDataEntity> gearEntities = stdData.getStdDataEntities().stream()
            .filter(entity -> salaryStdItemEntity.getItemIdentity().equals(entity.getItemIdentity())
                && entity.getRankIdentity().equals(gearEntity.getRankIdentity()) && sortedGradeIds.contains(
                entity.getGradeIdentity()))
            .sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeIdentity())))
            .collect(Collectors.toList());
        List<BigDecimal> gearData = gearEntities.stream().map(SalaryStdDataEntity::getMin).collect(Collectors.toList());

        // One median record per grade that has one, in grade order; since the points are placed by
        // position, a grade without a record moves later medians one category to the left.
        List<SalaryStdDataEntity> medianEntities = stdData.getStdDataEntities().stream()
            .filter(entity -> salaryStdItemEntity.getItemIdentity().equals(entity.getItemIdentity())
                && entity.getRankIdentity().equals(medianEntity.getRankIdentity()) && sortedGradeIds.contains(
                entity.getGradeIdentity()))
            .sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeIdentity())))
            .collect(Collectors.toList());

        // Records of this item on STANDARD ranks, in grade order, so grouping them by rank gives
        // each rank a list indexed like the x axis.
        List<SalaryStdDataEntity> stdDataEntities = stdData.getStdDataEntities().stream()
            .filter(entity -> salaryStdItemEntity.getItemIdentity().equals(entity.getItemIdentity())
                && sortedGradeIds.contains(entity.getGradeIdentity()) && sortedRankIds.contains(entity.getRankIdentity()))
            .sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeIdentity()))).collect(
                Collectors.toList());
        // 按职级排序
        List<SalaryStdDataEntity> stdDataEntities1 = stdData.getStdDataEntities().stream()
            .filter(entity -> salaryStdItemEntity.getItemIdentity().equals(entity.getItemIdentity())
                && sortedGradeIds.contains(entity.getGradeIdentity()) && sortedRankIds.contains(entity.getRankIdentity()))
            .sorted(Comparator.comparingInt(entity -> sortedRankIds.indexOf(entity.getRankIdentity())))
            .collect(Collectors.toList());
        // No data for this item stops before any series is added.
        if (CollectionUtils.isEmpty(stdDataEntities)) {
            return;
        }
        // 按职级聚合
        Map<Long, List<SalaryStdDataEntity>> dataEntityByRankIdentity =
            stdDataEntities.stream().collect(Collectors.groupingBy(SalaryStdDataEntity::getRankIdentity));
        // 按职等聚合
        Map<Long, List<SalaryStdDataEntity>> dataEntityByGradeIdentity =
            stdDataEntities1.stream().collect(Collectors.groupingBy(SalaryStdDataEntity::getGradeIdentity));
        // 取标准分类排序后的职等数据,即每一等级的所有职级数据
        List<List<SalaryStdDataEntity>> gradeRankDataList =
            Lists.newArrayListWithExpectedSize(dataEntityByGradeIdentity.size());
        // Builds a list indexed by grade position; each entry holds that grade's records in rank
        // order, or null for a grade with no records.
        for (Long gradeId : sortedGradeIds) {
            gradeRankDataList.add(dataEntityByGradeIdentity.get(gradeId));
        }

        // One slot per grade; a slot left null becomes an empty data point in the assist bar.
        BigDecimal[] dataArray = new BigDecimal[sortedGradeIds.size()];

        // 辅助bar数据
        this.getAssistBarData(dataEntityByRankIdentity, sortedRankIds, dataArray, gradeRankDataList);
        // The transparent assist series shares the stack name of the visible bars, so each visible
        // band starts at the grade's lowest non-null minimum instead of at zero.
        BarSeries assistBarSeries =
            this.creatAssistBarSeries(salaryStdItemEntity.getItemName(), chart, dataArray, scale);
        // The assist bar has a visible grey label at its top edge, set at distance -13.
        kd.bos.form.chart.Label label = this.getLabelByPosition(Position.top, "-13");
        assistBarSeries.setLabel(label);

        // Band colors are produced from the item name, the number of STANDARD ranks and the item's
        // base color; index i of this list colors the bar for rank i.
        int rankSize = sortedRankEntities.size();
        // 图例数据：职级
        List<String> colors = HCDMColorHelper
            .getColors(new HCDMColorHelper.ColorParam(salaryStdItemEntity.getItemName(), rankSize, color, "#"));
        //币种
        SalaryStandardBaseEntity salaryStandardBaseEntity = stdData.getStdBaseEntity();
        String sign = salaryStandardBaseEntity.getCurrencyEntity().getSign();
        //金额精度
        int amountScale = salaryStandardBaseEntity.getCurrencyEntity()==null?2:salaryStandardBaseEntity.getCurrencyEntity().getAmtPrecision();
        // A single STANDARD rank has no upper rank to span to, so each grade gets one thin bar of
        // fixed height in place of a range.
        if (rankSize == 1) {
            //只有一个标准职级时直接绘制一条bar
            SalaryRankEntity rankEntity =sortedRankEntities.get(0);
                // This rank's minimums in grade order, one per grade that has a record for it.
                BigDecimal[] rankData =
                        dataEntityByRankIdentity.get(rankEntity.getRankIdentity()).stream().map(SalaryStdDataEntity::getMin)
                                .toArray(BigDecimal[]::new);
                // 各等级当前职级
                BigDecimal[] chartValueData = new BigDecimal[rankData.length];
                // hover的展示数据: 格式:min~Max;
                String[] hoverChartData = new String[rankData.length];
                // hover的等级职级显示数据:格式:一等gearNameA~二等gearNameB
                String[] hoverGradeRankData = new String[rankData.length];
                // 标签数据
                String[] labelData = new String[rankData.length];
                // 获取宽带的相关参数以便于后面拼接
                this.getOneBarChartData(rankData, gradeRankDataList, chartValueData, hoverChartData, hoverGradeRankData,
                        labelData, sortedRankEntities, sortedGradeEntities, sign, amountScale);
                List<Object> datas =
                        this.assembleChartData(Arrays.asList(chartValueData), Arrays.asList(hoverChartData),
                                Arrays.asList(labelData), Arrays.asList(hoverGradeRankData),
                                salaryStdItemEntity.getItemName(), SalaryStandardConstants.SALARY_STD_RANGE(), null,
                                amountScale);
                // The bar is named after the rank, is 32px wide, and is stacked on the item name
                // above the assist bar.
                BarSeries barSeries = chart.createBarSeries(rankEntity.getRankName());
                barSeries.setBarWidth("32px");
                barSeries.setPropValue("stack", salaryStdItemEntity.getItemName());
                barSeries.setPropValue("data", datas);

                // The hover highlight keeps the same color as the bar.
                barSeries.setItemColor(colors.get(0));
                setEmphasisItemStyle(barSeries, colors.get(0));
                // The label is hidden here and replaced below by the label built from labelVal.
                barSeries.setLabel(this.setLabelVisible(false));

                // 最后一条线上增加展示此项目中最后一个职级的标签
                kd.bos.form.chart.Label label1 = this.getLabelByPosition(Position.top, "3");
                // 获取提示的内容
                String formatter = "function(param){return param.data.labelVal}";
                // The label text comes from the labelVal field of each data point, which
                // getOneBarChartData sets to a single space.
                label1.setFormatter(formatter);
                // 通过FuncPath定制标签提示
                List<Object> seriesLabelFuncPath = new ArrayList();
                // The path series.<index>.label.normal.formatter marks the formatter string as a
                // function for the series at that index.
                seriesLabelFuncPath.add("series");
                //定制标签提示,index（0,1,2,3）偶数项是辅助项，奇数项是图表
                int index = 0;
                // rankSize is always 1 in this branch, so index is set to 1.
                if (rankSize != 1) {
                    index = (rankSize + 1) * seriesIndex + rankSize - 1;
                } else {
                    index = 1;
                }
                seriesLabelFuncPath.add(String.valueOf(index));
                seriesLabelFuncPath.add("label");
                seriesLabelFuncPath.add("normal");
                seriesLabelFuncPath.add("formatter");
                chart.addFuncPath(seriesLabelFuncPath);
                barSeries.setLabel(label1);
        } else {
            // A band is drawn from each rank up to the next rank that has a value, so the top rank
            // gets no bar of its own; its amount appears as the label on the bar for rank rankSize
            // - 2.
            for (int i = 0; i < rankSize - 1; i++) {
                SalaryRankEntity rankEntity = sortedRankEntities.get(i);
                // This rank's minimums in grade order; getBarChartData turns them into band
                // heights.
                BigDecimal[] rankData =
                        dataEntityByRankIdentity.get(rankEntity.getRankIdentity()).stream().map(SalaryStdDataEntity::getMin)
                                .toArray(BigDecimal[]::new);
                // 各等级当前职级
                BigDecimal[] chartValueData = new BigDecimal[rankData.length];
                // hover的展示数据: 格式:min~Max;
                String[] hoverChartData = new String[rankData.length];
                // hover的等级职级显示数据:格式:一等gearNameA~二等gearNameB
                String[] hoverGradeRankData = new String[rankData.length];
                // 标签数据
                String[] labelData = new String[rankData.length];
                // 获取宽带的相关参数以便于后面拼接
                this.getBarChartData(i, rankData, gradeRankDataList, chartValueData, hoverChartData, hoverGradeRankData,
                        labelData, sortedRankEntities, sortedGradeEntities, sign, amountScale);
                // Heights, hover ranges, labels and grade-rank texts become data maps that the
                // tooltip function reads by field name.
                List<Object> datas =
                        this.assembleChartData(Arrays.asList(chartValueData), Arrays.asList(hoverChartData),
                                Arrays.asList(labelData), Arrays.asList(hoverGradeRankData),
                                salaryStdItemEntity.getItemName(), SalaryStandardConstants.SALARY_STD_RANGE(), null,
                                amountScale);
                // Each band is named after its lower rank and stacked on the item name, so bands
                // of one grade sit on top of each other above the assist bar.
                BarSeries barSeries = chart.createBarSeries(rankEntity.getRankName());
                barSeries.setBarWidth("32px");
                barSeries.setPropValue("stack", salaryStdItemEntity.getItemName());
                barSeries.setPropValue("data", datas);
                // Bar for rank i takes color i of the generated list.
                barSeries.setItemColor(colors.get(i));
                setEmphasisItemStyle(barSeries, colors.get(i));
                barSeries.setLabel(this.setLabelVisible(false));
                // 最后一条线上增加展示此项目中最后一个职级的标签
                if (i == rankSize - 2) {
                    kd.bos.form.chart.Label label1 = this.getLabelByPosition(Position.top, "3");
                    // 获取提示的内容
                    String formatter = "function(param){return param.data.labelVal}";
                    label1.setFormatter(formatter);
                    // 通过FuncPath定制标签提示
                    List<Object> seriesLabelFuncPath = new ArrayList();
                    seriesLabelFuncPath.add("series");
                    //定制标签提示,index（0,1,2,3）偶数项是辅助项，奇数项是图表
                    int index = (rankSize + 1) * seriesIndex + rankSize - 1;
                    seriesLabelFuncPath.add(String.valueOf(index));
                    seriesLabelFuncPath.add("label");
                    seriesLabelFuncPath.add("normal");
                    seriesLabelFuncPath.add("formatter");
                    chart.addFuncPath(seriesLabelFuncPath);
                    barSeries.setLabel(label1);
                }
            }
            // The median dots are created after the bands, as the last series of the item,
            // matching the count used in the index above.
            this.creatMedianBar(chart, salaryStdItemEntity, medianEntities,
                    stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
        }
        // The tooltip shows one data point at a time.
        chart.addTooltip("trigger", "item");
        chart.setShowTooltip(true);
        // The tooltip function has two branches: points with a title and no isScatter flag show
        // item, grade-rank range and range amount, while points with isScatter "1" show item and
        // median amount; "1" == 1 holds under JavaScript loose equality. Assist-bar points carry
        // no title, so their tooltip is empty.
        String formatter =
            "function (params){var html ='';if(params.data.title != undefined && params.data.isScatter == null){html ='<div style=\"clear: both\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">'+params.data.title+'</p></div><div style=\"clear: both;border-bottom:1px solid White;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-bottom:4px;margin-top:4px;\">'+params.data.gradeRankVal+'</p></div><div style=\"clear: both;border-bottom:1px solid White;\"><p style=\"float:left;margin-top:4px;\">'+params.data.displayName+'：</p><p style=\"float:right;margin-top:4px;\">'+params.data.hoverVal+'</p></div>';}else if(params.data.title != undefined && params.data.isScatter == 1){html ='<div style=\"clear: both\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">'+params.data.title+'</p></div><div style=\"clear: both;border-bottom:1px solid White;\"><p style=\"float:left;margin-top:4px;\">'+params.data.displayName+'：</p><p style=\"float:right;margin-top:4px;\">%s'+params.data.hoverVal+'</p></div>';} return html;}";
        // The four %s are filled in order with the item label, the grade-rank label, the item
        // label again and the currency sign.
        String format = String.format(formatter, SalaryStandardConstants.SALARY_STD_ITEM(),
            SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME(), SalaryStandardConstants.SALARY_STD_ITEM(), sign);
        // Registering tooltip.formatter marks the string as a function to evaluate; each item
        // rewrites the same tooltip settings.
        List<Object> toolTipFuncPath = new ArrayList();
        chart.addTooltip("formatter", format);
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        chart.addFuncPath(toolTipFuncPath);
    }

    /**
     * 创建宽带中位值散点series
     */
    private void creatMedianBar(Chart chart, SalaryStdItemEntity salaryStdItemEntity, List<SalaryStdDataEntity> medianEntities,
        int scale) {
        // A bar series is created and its type is then switched to scatter, so the medians show as
        // small white dots.
        BarSeries medianSeries = chart.createBarSeries(null);
        medianSeries.setPropValue("type", "scatter");
        medianSeries.setPropValue("symbolSize",6);
        medianSeries.setItemColor("#ffffff");
        medianSeries.setLabel(this.setLabelVisible(false));
        List<BigDecimal> medianDecimals = medianEntities.stream().map(SalaryStdDataEntity::getMin).collect(Collectors.toList());
        List<String> medainStringList = new ArrayList<>();
        medianDecimals.forEach(bigDecimal -> {
            // A null median stays null as hover text, while assembleChartData plots its value as
            // 0.
            String string = (null == bigDecimal ? null : bigDecimal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            medainStringList.add(string);
        });
        // Label and grade-rank lists are all nulls of the same length, which satisfies the index
        // lookups in assembleChartData; the flag "1" sends these points to the scatter branch of
        // the tooltip.
        List<Object> objects = assembleChartData(medianDecimals, medainStringList, Arrays.asList(new String[medianDecimals.size()]), Arrays.asList(new String[medianDecimals.size()]),
                salaryStdItemEntity.getItemName(), SalaryStdGridFieldSeqEnum.MIDDLE_SEQ.getI18nName().loadKDString(), "1", scale);
        medianSeries.setPropValue("data", objects);
    }

    /**
     * 获取辅助bar数据
     * 
     * @param dataEntityByRankIdentity 职级
     * @param sortedRankIds 按职级id排序
     * @param result 存储最终数据
     * @param gradeRankDataList 项目数据按职等
     */
    private void getAssistBarData(Map<Long, List<SalaryStdDataEntity>> dataEntityByRankIdentity,
        List<Long> sortedRankIds, BigDecimal[] result,
        List<List<SalaryStdDataEntity>> gradeRankDataList) {
        // The lowest STANDARD rank's records drive the loop, and position k is also taken as grade
        // position k in gradeRankDataList, so this rank is expected to have one record per grade
        // in grade order.
        List<SalaryStdDataEntity> salaryStdDataEntities =
            dataEntityByRankIdentity.get(sortedRankIds.get(0));
        // The label lets the inner search move on to the next grade as soon as it finds a value.
        l1: for (int k = 0; k < salaryStdDataEntities.size(); k++) {
            BigDecimal min = salaryStdDataEntities.get(k).getMin();
            List<SalaryStdDataEntity> rankDataList = gradeRankDataList.get(k);
            // A grade whose ranks are all null keeps a null slot, so no assist bar is drawn there.
            if (this.judgeHasEffectiveData(rankDataList)) {
                if (null == min) {
                    // Scans higher ranks from position 1 for the first non-null minimum: with
                    // minimums [null, 5000, 6000] the assist height is 5000.
                    for (int i = 1; i < rankDataList.size(); i++) {
                        BigDecimal minVal = rankDataList.get(i).getMin();
                        if (minVal != null) {
                            result[k] = minVal;
                            continue l1;
                        }
                    }
                } else {
                    result[k] = min;
                }
            }
        }
    }

    /**
     * 判断当前等级对应的职级数据中是否存在非空值
     * 
     * @param gradeDataEntityes 传入的职级均数据集
     */
    private boolean judgeHasEffectiveData(List<SalaryStdDataEntity> gradeDataEntityes) {
        // Returns true at the first non-null minimum, so an empty list or an all-null list gives
        // false.
        int temp = 0;
        for (SalaryStdDataEntity dataEntity : gradeDataEntityes) {
            if (null != dataEntity.getMin()) {
                temp = temp + 1;
            }
            if (temp >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置emphasis中各项目的颜色
     * 
     * @param series 图类型
     * @param color 颜色
     */
    private void setEmphasisItemStyle(Series series, String color) {
        // The emphasis (hover) item style takes the given color, so highlighting does not change
        // the series color.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> itemStyleMap = Maps.newHashMapWithExpectedSize(1);
        map.put("color", color);
        itemStyleMap.put("itemStyle", map);
        series.setPropValue("emphasis", itemStyleMap);
    }

    /**
     * 获取宽带bar的hover值
     * 
     * @param rankData 本职级中各等级的最小值
     * @param nextRankData 下一个职级中各等级的最小值
     */
    private List<String> getHoverChartData(List<BigDecimal> rankData,
        List<BigDecimal> nextRankData) {
        if (null == rankData || null == nextRankData || rankData.size() != nextRankData.size()) {
            return Lists.newArrayList();
        }
        ArrayList<String> hoverData = Lists.newArrayListWithExpectedSize(rankData.size());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rankData.size(); i++) {
            builder.append("hha").append('~');
            hoverData.add(builder.toString());
            builder.setLength(0);
        }
        return hoverData;
    }

    /**
     * 拼接chart所需的数据
     * 
     * @param valueList chart图中的数据
     * @param hoverValList hover展示的数据
     * @param labelData label标签中的数据
     * @param displayName 标题
     */
    private List<Object> assembleChartData(List<BigDecimal> valueList,
        List<String> hoverValList, List<String> labelData, List<String> hoverGradeRankList,
        String itemName, String displayName, String isScatter, int scale) {
        // Returns an empty list when the value and hover lists are missing or differ in length;
        // the label and grade-rank lists must be at least as long as the value list, or get(i)
        // throws.
        if (null == valueList || null == hoverValList || valueList.size() != hoverValList.size()) {
            return Lists.newArrayList();
        }
        List<Object> datas = new ArrayList<>(valueList.size());
        for (int i = 0; i < valueList.size(); i++) {
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(3);
            // A null value is written as "0"; otherwise it is rounded HALF_UP, so 1234.565 at
            // scale 2 becomes "1234.57".
            String value =
                (valueList.get(i) == null ? BigDecimal.ZERO.toPlainString() : valueList.get(i).setScale(scale, RoundingMode.HALF_UP).toPlainString());
            dataMap.put("value", value);
            dataMap.put("hoverVal", hoverValList.get(i));
            // The title is HTML-escaped because the tooltip function pastes it into HTML markup.
            dataMap.put("title", StringEscapeUtils.escapeHtml4(itemName));
            dataMap.put("displayName", displayName);
            // A null isScatter marks a bar point for the tooltip; "1" marks a median point.
            dataMap.put("isScatter", isScatter);
            dataMap.put("labelVal", labelData.get(i));
            dataMap.put("gradeRankVal", hoverGradeRankList.get(i));
            datas.add(dataMap);
        }
        return datas;
    }

    /**
     * 根据bar中的数据和档差组装辅助bar所需要的值
     * 
     * @param rankData 职级
     * @param gearData 辅助数据
     */
    private List<Object> assembleChartDataByGear(List<BigDecimal> rankData,
        List<BigDecimal> gearData, String itemName, String displayName) {
        if (null == rankData || null == gearData || rankData.size() != gearData.size()) {
            return Lists.newArrayList();
        }
        List<Object> datas = new ArrayList<>(rankData.size());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rankData.size(); i++) {
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
            if (rankData.get(i).compareTo(BigDecimal.ZERO) == 0) {
                datas.add(dataMap);
            } else {
                dataMap.put("value", gearData.get(i));
                sb.setLength(0);
                dataMap.put("hoverVal", "hoverVal");
                dataMap.put("title", itemName);
                dataMap.put("labelVal", "500");
                dataMap.put("displayName", displayName);
                datas.add(dataMap);
            }
        }
        return datas;
    }

    /**
     * 设置折点图数据
     */
    private void setPointLineChartData(Chart chart, SalaryStandardEntryData stdData,
        SalaryStdItemEntity salaryStdItemEntity) {
        List<SalaryGradeEntity> gradeEntities = stdData.getGradeEntities();
        // Only STANDARD ranks, as returned by GradeRankHelper.fetchStandardRank, become lines.
        List<SalaryRankEntity> rankEntities =
            GradeRankHelper.fetchStandardRank(stdData.getRankEntities());
        // Returning here also skips the tooltip setup below.
        if (CollectionUtils.isEmpty(gradeEntities) || CollectionUtils.isEmpty(rankEntities)) {
            return;
        }
        List<SalaryGradeEntity> sortedGradeEntities =
            gradeEntities.stream().sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex))
                .collect(Collectors.toList());
        List<SalaryRankEntity> sortedRankEntities =
            rankEntities.stream().sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex))
                .collect(Collectors.toList());
        List<Long> sortedGradeIds = sortedGradeEntities.stream().map(SalaryGradeEntity::getGradeIdentity)
            .collect(Collectors.toList());
        List<Long> sortedRankIds = sortedRankEntities.stream().map(SalaryRankEntity::getRankIdentity)
            .collect(Collectors.toList());
        //币种
        SalaryStandardBaseEntity salaryStandardBaseEntity = stdData.getStdBaseEntity();
        String sign = salaryStandardBaseEntity.getCurrencyEntity().getSign();
        //金额精度
        int scale = salaryStandardBaseEntity.getCurrencyEntity().getAmtPrecision();
        // 项目是否启用职级
        if (salaryStdItemEntity.getItemIsUseSalaryRank() == 1) {
            // With ranks in use, each rank becomes one line whose points follow grade order.
            List<SalaryStdDataEntity> stdDataEntities = stdData.getStdDataEntities().stream()
                .filter(entity -> salaryStdItemEntity.getItemIdentity().equals(entity.getItemIdentity())
                    && sortedGradeIds.contains(entity.getGradeIdentity())
                    && sortedRankIds.contains(entity.getRankIdentity()))
                .sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeIdentity())))
                .collect(Collectors.toList());
            // No records for this item returns before any series or tooltip is added.
            if (CollectionUtils.isEmpty(stdDataEntities)) {
                return;
            }
            // 按职级聚合
            Map<Long, List<SalaryStdDataEntity>> dataEntityByRankIdentity =
                stdDataEntities.stream().collect(Collectors.groupingBy(SalaryStdDataEntity::getRankIdentity));
            // Color is chosen by position in the sorted rank list, so a rank skipped for lack of
            // data still uses up a color.
            for (int i = 0; i < sortedRankEntities.size(); i++) {
                SalaryRankEntity rankEntity = sortedRankEntities.get(i);
                List<SalaryStdDataEntity> dataEntities =
                    dataEntityByRankIdentity.get(rankEntity.getRankIdentity());
                if (!CollectionUtils.isEmpty(dataEntities)) {
                    LineSeries series = chart.createLineSeries(rankEntity.getRankName());
                    series.setItemColor(COLORS_NINE[i % COLORS_NINE.length]);
                    series.setPropValue("symbol", "emptyCircle");
                    // Points are placed by position, so a grade with no record for this rank moves
                    // later points one category to the left; a null minimum stays null.
                    List<String> datas = this.getChartDataString(dataEntities, scale);
                    series.setPropValue("data", datas);
                    // With focus "series", hovering a point highlights its whole line.
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
                    map.put("focus", "series");
                    series.setPropValue("emphasis", map);
                }
            }
            // 不启用薪酬职级
        } else if (salaryStdItemEntity.getItemIsUseSalaryRank() == 0) {
            // Without ranks, only the first STANDARD rank's records are drawn, as a single line
            // named after the item. A flag that is neither 0 nor 1 draws no line but still sets
            // the tooltip.
            List<SalaryStdDataEntity> dataEntities =
                stdData.getStdDataEntities().stream()
                    .filter(entity -> salaryStdItemEntity.getItemIdentity().equals(entity.getItemIdentity())
                        && sortedGradeIds.contains(entity.getGradeIdentity())
                        && sortedRankIds.get(0).equals(entity.getRankIdentity()))
                    .sorted(Comparator.comparingInt(entity -> sortedGradeIds.indexOf(entity.getGradeIdentity())))
                    .collect(Collectors.toList());
            LineSeries series = chart.createLineSeries(salaryStdItemEntity.getItemName());
            series.setItemColor(COLORS_NINE[0]);
            series.setPropValue("symbol", "emptyCircle");
            List<String> datas = this.getChartDataString(dataEntities, scale);
            series.setPropValue("data", datas);
        }
        // The tooltip shows one data point at a time.
        chart.addTooltip("trigger", "item");
        String format;
        // Without ranks the tooltip's second row shows the grade name only; with ranks it shows
        // grade name followed by series (rank) name.
        if (salaryStdItemEntity.getItemIsUseSalaryRank() == 0) {
            String formatter = "function (params) {return '<div style=\"clear: both\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">%s</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-bottom:4px;margin-top:4px;\">'+params.name+'</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-top:4px;\">%s'+params.value+'</p></div>';}";
            // The five %s are filled with the item label, the escaped item name, the grade label,
            // the amount label and the currency sign.
            format = String.format(formatter, SalaryStandardConstants.SALARY_STD_ITEM(),
                escapeJsHtml(salaryStdItemEntity.getItemName()), SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(),
                SalaryStandardConstants.SALARY_STD_AMOUNT(), sign);
        } else {
            String formatter = "function (params) {return '<div style=\"clear: both;\"> <p style=\"float:left;\">%s：</p><p style=\"float:right;margin-bottom:4px;\">%s</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-bottom:4px;margin-top:4px;\">'+params.name+params.seriesName+'</p></div><div style=\"clear: both;border-bottom:1px solid #FFFFFF;\"><p style=\"float:left;margin-top:4px;\">%s：</p><p style=\"float:right;margin-top:4px;\">%s'+params.value+'</p></div>';}";
            format = String.format(formatter, SalaryStandardConstants.SALARY_STD_ITEM(),
                escapeJsHtml(salaryStdItemEntity.getItemName()), SalaryStandardConstants.FORM_STATIC_GRADE_RANK_FIELD_NAME(),
                SalaryStandardConstants.SALARY_STD_AMOUNT(), sign);
        }
        List<Object> toolTipFuncPath = new ArrayList();
        chart.addTooltip("formatter", format);
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        chart.addFuncPath(toolTipFuncPath);
        chart.setShowTooltip(true);

    }

    /**
     * 转义用于函数字符串内HTML的文本
     */
    private static String escapeJsHtml(String text) {
        // The text is HTML-escaped first and then JavaScript-escaped, since it sits inside a
        // single-quoted JavaScript string that builds HTML: "A<B" becomes "A&lt;B", and a quote
        // becomes \'.
        return StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(text));
    }

    /**
     * 根据小数精度获取字符串的图表数据
     * 
     * @param dataEntities 数据实体
     */
    private List<String> getChartDataString(List<SalaryStdDataEntity> dataEntities, int scale) {
        // Minimums are kept in record order; nulls stay null and the rest are rounded HALF_UP to
        // the given scale.
        List<BigDecimal> bigDecimals =
            dataEntities.stream().map(SalaryStdDataEntity::getMin).collect(Collectors.toList());
        List<String> datas = Lists.newArrayListWithExpectedSize(bigDecimals.size());
        bigDecimals.stream().forEach(bigDecimal -> {
            String string = (null == bigDecimal ? null : bigDecimal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            datas.add(string);
        });
        return datas;
    }

    /**
     * 获取整个布局的数据
     */
    private SalaryStandardEntryData getSalaryStandardEntryData() {
        // The data is read afresh on each call from the cache entry of the parent page, so this
        // form only shows data when opened from that page.
        return SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
    }

    /**
     * 构建下拉选项设置
     */
    private void setComboItems(List<ComboItem> gradeComboItems, String... keys) {
        // A key with no matching control on the view is skipped.
        for (String key : keys) {
            ComboEdit comboEdit = this.getControl(key);
            if (comboEdit != null) {
                comboEdit.setComboItems(gradeComboItems);
            }
        }
    }

    /**
     * 构建多选下拉选项设置
     */
    private void setMulComboItems(List<ComboItem> gradeComboItems, String... keys) {
        // Same as setComboItems, for multi-select controls.
        for (String key : keys) {
            MulComboEdit mulComboEdit = this.getControl(key);
            if (mulComboEdit != null) {
                mulComboEdit.setComboItems(gradeComboItems);
            }
        }
    }


    /**
     * 创建辅助stacked bar series
     *
     * @param barName series名称
     * @param chart 图表对象
     * @param data 数据列表
     */
    private BarSeries creatAssistBarSeries(String barName, Chart chart, BigDecimal[] data, int scale) {
        // The series name is the item name plus "Assist", and it is as wide as the visible bars so
        // they line up.
        BarSeries barSeries = chart.createBarSeries(barName + "Assist");
        barSeries.setBarWidth("32px");
        List<Object> datas = Lists.newArrayListWithExpectedSize(data.length);
        for (int i = 0; i < data.length; i++) {
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(1);
            // A null value gives an empty data point, so no assist bar is drawn for that grade.
            if (null == data[i]) {
                datas.add(dataMap);
            } else {
                dataMap.put("value", data[i].setScale(scale, RoundingMode.HALF_UP).toPlainString());
                datas.add(dataMap);
            }
        }
        barSeries.setPropValue("data", datas);
        // Fully transparent, so only the bands stacked above it are visible.
        barSeries.setItemColor("rgba(0,0,0,0)");
        // The stack key is the item name, the same key the visible bands use, which puts the bands
        // on top of this offset.
        barSeries.setPropValue("stack", barName);
        return barSeries;
    }

    /**
     * 创建用于图例的bar series
     *
     * @param chart 图表对象
     * @param color 柱子颜色
     * @param itemName 薪酬项目名称
     */
    private void createBarSeriesForLengend(Chart chart, String color, String itemName) {
        BarSeries barSeries = chart.createBarSeries(itemName);
        barSeries.setItemColor(color);
        barSeries.setPropValue("barCategoryGap", "50%");
        barSeries.setPropValue("stack", itemName);
    }

    /**
     * 只有一个职级时获取宽带bar的图表值、hover值和标签值
     */
    private void getOneBarChartData(BigDecimal[] rankData, List<List<SalaryStdDataEntity>> gradeRankDataList,
        BigDecimal[] chartData, String[] hoverChartData, String[] hoverGradeRankData, String[] labelData,
        List<SalaryRankEntity> sortedRankEntities, List<SalaryGradeEntity> sortedGradeEntities, String sign,
        int amountScale) {
        if (null == rankData || null == gradeRankDataList) {
            return;
        }
        // Only the first sorted STANDARD rank is used, as this runs when it is the only one.
        String curRankName = sortedRankEntities.get(0).getRankName();
        StringBuilder builder = new StringBuilder();
        // Position i is taken as grade position i, so rankData is expected to have one value per
        // grade in grade order.
        for (int i = 0; i < rankData.length; i++) {
            builder.setLength(0);
            String gradeName = sortedGradeEntities.get(i).getGradeName();
            BigDecimal curMin = rankData[i];
            // A single space keeps the top label empty for these thin bars.
            labelData[i] = " ";
            // A grade without a minimum gets an empty hover amount.
            if (null != curMin) {
                builder.append(sign).append(curMin.setScale(amountScale, RoundingMode.HALF_UP).toPlainString());
            }
            hoverChartData[i] = builder.toString();
            builder.setLength(0);
            // Hover row text is grade name followed by rank name.
            builder.append(gradeName).append(curRankName);
            // The fixed height 0.03 is rounded to the currency precision: scale 2 keeps 0.03,
            // while scale 0 rounds it to 0, giving zero-height bars.
            hoverGradeRankData[i] = builder.toString();
            // 固定的细条高度
            chartData[i] = BigDecimal.valueOf(0.03).setScale(amountScale, RoundingMode.HALF_UP);
        }
    }

    /**
     * 获取宽带bar的图表值（到下一个有值职级的差）、hover值和标签值
     */
    private void getBarChartData(int rankIndex, BigDecimal[] rankData,
        List<List<SalaryStdDataEntity>> gradeRankDataList, BigDecimal[] chartData, String[] hoverChartData,
        String[] hoverGradeRankData, String[] labelData, List<SalaryRankEntity> sortedRankEntities,
        List<SalaryGradeEntity> sortedGradeEntities, String sign, int amountScale) {
        if (null == rankData || null == gradeRankDataList) {
            return;
        }
        // Name of this band's lower rank; the upper rank's name is taken from the same sorted
        // list.
        String curRankName = sortedRankEntities.get(rankIndex).getRankName();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rankData.length; i++) {
            builder.setLength(0);
            String gradeName = sortedGradeEntities.get(i).getGradeName();
            // The grade's records in rank order; index j is used both here and in
            // sortedRankEntities, so each grade is expected to hold one record per STANDARD rank.
            List<SalaryStdDataEntity> rankStdDatas = gradeRankDataList.get(i);
            BigDecimal curMin = rankData[i];
            if (null != curMin) {
                // Looks for the next rank with a value: with current 5000, rank i+1 null and rank
                // i+2 6500, the band height is 1500, the hover text is sign5000.00~sign6500.00,
                // and the label is 6500.00.
                for (int j = rankIndex + 1; j < rankStdDatas.size(); j++) {
                    BigDecimal nextMin = rankStdDatas.get(j).getMin();
                    String nextRankName = sortedRankEntities.get(j).getRankName();
                    if (null != nextMin) {
                        BigDecimal nextMinBigDecimal = nextMin.setScale(amountScale, RoundingMode.HALF_UP);
                        // The height uses the unrounded amounts; rounding is applied only in
                        // assembleChartData.
                        chartData[i] = nextMin.subtract(curMin);
                        builder.append(sign).append(curMin.setScale(amountScale, RoundingMode.HALF_UP).toPlainString())
                            .append('~').append(sign).append(nextMinBigDecimal.toPlainString());
                        hoverChartData[i] = builder.toString();
                        labelData[i] = nextMinBigDecimal.toPlainString();
                        builder.setLength(0);
                        builder.append(gradeName).append(curRankName).append('~').append(gradeName)
                            .append(nextRankName);
                        hoverGradeRankData[i] = builder.toString();
                        break;
                    }
                    // For the second-to-last rank, an empty top rank makes the label show the
                    // current minimum in place of the upper amount.
                    if (null == nextMin && rankIndex == rankStdDatas.size() - 2
                        && this.judgeHasEffectiveData(rankStdDatas)) {
                        labelData[i] = curMin.setScale(amountScale, RoundingMode.HALF_UP).toPlainString();
                    }
                }
            } else if (rankIndex == rankStdDatas.size() - 2 && this.judgeHasEffectiveData(rankStdDatas)) {
                // 当前职级无值时，标签取最后一个有值的职级
                for (int j = rankStdDatas.size() - 1; j > 0; j--) {
                    // Scans downward from the top rank but stops before position 0. A null current
                    // minimum that is not the second-to-last rank leaves the height null, which
                    // assembleChartData writes as "0".
                    BigDecimal min = rankStdDatas.get(j).getMin();
                    if (null != min) {
                        labelData[i] = min.setScale(amountScale, RoundingMode.HALF_UP).toPlainString();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 职级数据与档差逐项相加
     */
    private static BigDecimal[] getBarChartDataByGear(BigDecimal[] rankData, BigDecimal[] gearData) {
        // Mismatched or missing arrays give null; a null element in either array makes add throw.
        if (null == rankData || null == gearData || rankData.length != gearData.length) {
            return null;
        }
        BigDecimal[] data = new BigDecimal[rankData.length];
        for (int i = 0; i < rankData.length; i++) {
            data[i] = rankData[i].add(gearData[i]);
        }
        return data;
    }

    /**
     * 设置标签位置
     *
     * @param position 位置
     * @param distance 距离
     * @return Label
     */
    private kd.bos.form.chart.Label getLabelByPosition(Position position, String distance) {
        // Builds a visible grey label at the given position; the distance is passed on as a
        // string.
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(Boolean.TRUE);
        label.setPosition(position);
        label.setColor("#999999");
        label.setDistance(distance);
        return label;
    }

    /**
     * 返回显示或隐藏的标签
     * 
     * @return Label
     */
    private kd.bos.form.chart.Label setLabelVisible(Boolean flag) {
        // Builds a new label whose only setting is the show flag.
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(flag);
        return label;
    }

    private String getYaxisName(SalaryStandardEntryData stdData) {
        StringBuilder sb = new StringBuilder();
        // The unit text comes from EntityConverter; the name reads as the table label, a space,
        // the unit label, a full-width colon, then the unit.
        String moneyaryUnitStr = EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity());
        sb.append(SalaryStandardConstants.SALARY_STD_TABLE()).append(' ').append(
            SalaryStandardConstants.UNIT()).append('：').append(moneyaryUnitStr);
        return sb.toString();
    }

}
