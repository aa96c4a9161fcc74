/*
 * Edit form for a coefficient row tied to a coefficient table. A new record takes its table from
 * the "coefficientTabId" show parameter. Before binding, the table's dimension picks which admin
 * field is shown and required: "1" keeps administrative division, "2" keeps admin org. History
 * pages lock both fields, and the division picker is limited to permanent workplaces.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * Implements BeforeF7SelectListener so lookup fields registered in initialize call beforeF7Select
 * before their selection list opens.
 */
public class CoefficientEdit extends SWCHisBaseDataSummaryEdit implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();

        // Only admindivision is registered; adminorg lookups get no custom filter.
        this.addBeforeF7SelectListener("admindivision");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String coefficienttab = (String)formShowParameter.getCustomParam("coefficientTabId");
        // Without the parameter the coefficient table field stays empty on a new record.
        if (coefficienttab != null) {
            this.getModel().setValue("coefficienttab", coefficienttab);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The dimension comes from the referenced coefficient table; an empty value leaves both
        // fields visible and optional.
        String dimension = dataEntity.getString("coefficienttab.dimension");
        // 进入页面默认只能有一个必录，另一个不可见
        if (SWCStringUtils.isNotEmpty(dimension)){
            switch (dimension){
                case "1":
                    setFieldVisible(Boolean.FALSE,"adminorg","adminorg_code");
                    setFieldMustInput(Boolean.TRUE,"admindivision","admindivision_code");
                    break;
                case "2":
                    setFieldVisible(Boolean.FALSE,"admindivision","admindivision_code");
                    setFieldMustInput(Boolean.TRUE,"adminorg","adminorg_code");
                    break;
                default:
                    // 其他维度时，字段均可见且不必录
                    break;
            }
        }
    }

    /**
     * 设置字段是否可见
     * @param tag 布尔值
     * @param keys 字段标识
     */
    private void setFieldVisible (Boolean tag, String... keys){
        // Each key must name a FieldEdit control, because getControl's result is used as one.
        for (String key : keys) {
            FieldEdit fieldEdit = this.getControl(key);
            fieldEdit.setVisible(key,tag);
        }
    }

    /**
     * 设置字段是否必填
     * @param tag 布尔值
     * @param keys 字段标识
     */
    private void setFieldMustInput (Boolean tag, String... keys){
        // Required marking is applied to each key given, both the base-data field and its _code
        // companion.
        for (String key : keys) {
            FieldEdit fieldEdit = this.getControl(key);
            fieldEdit.setMustInput(tag);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Both admin fields are disabled on history pages; visibility and required flags from
        // beforeBindData stay as they were.
        if(BaseDataHisHelper.isHisPage(this.getView())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"admindivision", "adminorg"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> filters = new ArrayList<>();
        // 行政区划只选择常驻地
        if (StringUtils.equals(fieldKey, "admindivision")) {
            // The filter replaces the lookup's custom filters for admindivision, so only records
            // with ispermanworkplace equal to "1" can be chosen.
            filters.add(new QFilter("ispermanworkplace", "=", "1"));
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
    }

    /**
     * Lookup fields get the F7 listener and text fields get a click listener; a key matching
     * neither control type is skipped.
     */
    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            Control control = this.getView().getControl(filed);
            if (control instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) control;
                basedataEdit.addBeforeF7SelectListener(this);
            }
            if (control instanceof TextEdit) {
                TextEdit textEdit = this.getView().getControl(filed);
                textEdit.addClickListener(this);
            }
        }
    }
}
