/*
 * Extends the base chart data map with a horizontal slider data zoom and a grid with a 50-pixel
 * bottom margin. The slider runs from index 0 to the number of points in the first series, so the
 * initial window covers all the data. With no series, or no data in the first series, the end
 * value stays zero.
 */
package kd.swc.hcdm.formplugin.salarystandard.graph;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.ChartData;
import kd.bos.orm.util.CollectionUtils;

public class CustomChartData extends ChartData {

    @Override
    protected Map<String, Object> toCharData() {
        // 自定义配置信息
        Map<String, Object> charData = super.toCharData();
        // 根据数据条数动态设置滚动条
        List<Map<String,Object>> dataZoom= Lists.newArrayListWithExpectedSize(10);
        BigDecimal dataSize = BigDecimal.ZERO;
        Object series = charData.get("series");
        // Each level is checked before use: series present, non-empty, first element non-null and
        // holding a data list. Only then is the size taken; a first series with 12 points gives an
        // endValue of 12.
        if (series != null && !CollectionUtils.isEmpty((List<Map<String, Object>>)series) &&
                ((List)series).get(0) != null &&
                ((Map<String, Object>)((List)series).get(0)).get("data") != null) {
            dataSize = new BigDecimal(String.valueOf(((List)((Map<String, Object>)
                    ((List)charData.get("series")).get(0)).get("data")).size()));
        }
        Map<String,Object> map= Maps.newHashMapWithExpectedSize(16);
        map.put("type", "slider");
        map.put("show", "true");
        map.put("startValue", 0);
        map.put("endValue",dataSize);
        // 设置样式
        Map<String, Object> dataBackGround = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> areaStyle = Maps.newHashMapWithExpectedSize(16);
        String whiteColor = "#FFFFFF";
        areaStyle.put("color", whiteColor);
        Map<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(16);
        lineStyle.put("color", whiteColor);
        dataBackGround.put("areaStyle", areaStyle);
        dataBackGround.put("lineStyle", lineStyle);

        map.put("dataBackground", dataBackGround);
        map.put("backgroundColor", whiteColor);
        map.put("fillerColor", "#F0F8FF");
        dataZoom.add(map);
        charData.put("dataZoom", dataZoom);
        Map<String, Object> gridMap = new HashMap<>(16);
        gridMap.put("bottom", 50);
        charData.put("grid", gridMap);
        return charData;
    }
}
