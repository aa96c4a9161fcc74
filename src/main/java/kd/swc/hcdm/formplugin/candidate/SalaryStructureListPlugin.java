/*
 * Presets fast-filter default values on this list from the caller's "filterColumnParam" custom
 * parameter, a map from field name to a list of string values.
 */
package kd.swc.hcdm.formplugin.candidate;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.util.SWCBaseUtils;

/**
 *
 * @Description 定调薪项目列表
 *
 */
public class SalaryStructureListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<Object, Object> paramMap = (Map)getView().getFormShowParameter().getCustomParam("filterColumnParam");
        if (!SWCBaseUtils.isEmpty(paramMap)) {
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            for (FilterColumn filterColumn : fastFilterColumns) {
                // When the map is non-empty, only columns whose field name is a key in it receive
                // defaults, and the other columns keep their own.
                if (paramMap.containsKey(filterColumn.getFieldName())) {
                    List<String> valueList = (List<String>)paramMap.get(filterColumn.getFieldName());
                    filterColumn.setDefaultValues(valueList.toArray());
                }
            }
        }
    }
}
