/*
 * Report extension that appends extra query conditions to the adjustment detail report. It reads
 * two named filter items from the query parameters. For each item that is present with a non-empty
 * value, it adds one QFilter to the event's filter list.
 */
package kd.swc.hcdm.formplugin.report;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.report.IAdjDetailRptExtService;
import kd.sdk.swc.hcdm.business.extpoint.report.event.AdjDetailQueryParamEvent;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 追加过滤条件的扩展点 - 例子
 */
public class AdjDetailAddExtFilterDemoPlugin implements IAdjDetailRptExtService {

    /**
     * 自定义实现类，追加过滤条件信息
     *
     * @param args 事件参数
     */
    @Override
    public void addExtFilter(AdjDetailQueryParamEvent args) {
        // Conditions are added to this list in place, and the method returns nothing.
        List<QFilter> filters = args.getFilters();
        // 例子：过滤-文本字段模糊匹配
        FilterItemInfo kdtest_textfield = args.getQueryParam().getFilter().getFilterItem("kdtest_textfield");
        // Both the item and its value must be non-empty. ObjectUtils treats null and an empty
        // string as empty, so a blank text entry adds no condition.
        if (ObjectUtils.isNotEmpty(kdtest_textfield) && ObjectUtils.isNotEmpty(kdtest_textfield.getValue())) {
            // Wraps the value in % on both sides for a contains match, so the input ab yields like
            // %ab%.
            filters.add(new QFilter(kdtest_textfield.getPropName(), "like", "%" + kdtest_textfield.getValue() + "%"));
        }

        // 例子：过滤-数值字段相等匹配
        FilterItemInfo kdtest_extpredyearsal = args.getQueryParam().getFilter().getFilterItem("kdtest_extpredyearsal");
        if (ObjectUtils.isNotEmpty(kdtest_extpredyearsal) && ObjectUtils.isNotEmpty(kdtest_extpredyearsal.getValue())) {
            Object extPreDYearSalValue = kdtest_extpredyearsal.getValue();
            // A value of any other type is skipped without an error, so only a BigDecimal adds the
            // equality condition.
            if (extPreDYearSalValue instanceof BigDecimal) {
                BigDecimal extPreDYearSalBigDecimal = (BigDecimal) extPreDYearSalValue;
                // The full value is compared, fraction included, so 12345.67 compares as 12345.67.
                filters.add(new QFilter(kdtest_extpredyearsal.getPropName(), "=", extPreDYearSalBigDecimal));
            }
        }
    }
}
