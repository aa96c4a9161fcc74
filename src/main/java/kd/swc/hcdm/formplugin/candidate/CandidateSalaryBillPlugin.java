/*
 * A form plugin for the estimated salary bill that fills and filters its entryentity rows.
 * Choosing a salary structure replaces the rows with one row per standard item of that structure,
 * and each row takes the header currency. The F7 pickers on standarditem and frequency are limited
 * to records of the structure's country or with areatype "1". standarditem also requires a biztype
 * containing "1" and leaves out items already on the rows.
 */
package kd.swc.hcdm.formplugin.candidate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 预估工资表
 */
public class CandidateSalaryBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log log = LogFactory.getLog(CandidateSalaryBillPlugin.class);
    private static final String STANDARDITEM = "standarditem";
    private static final String FREQUENCY = "frequency";
    private static final String SALARYSTRUCTURE = "salarystructure";
    private static final String CURRENCYENT = "currencyent";
    private static final String CURRENCY = "currency";
    private static final String BIZTYPE = "biztype";
    private static final String AREATYPE = "areatype";
    private static final String COUNTRY = "country";
    // 国家id字段
    private static final String COUNTRY_ID = "country.id";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // The same listener serves both base-data controls; beforeF7Select tells them apart by
        // field name.
        super.registerListener(eventObject);
        // 添加标准薪酬项、工资项目频率字段的过滤监听
        addBeforeF7SelectListener(STANDARDITEM, FREQUENCY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // rows is the model's entry collection. It is read before the switch and used only by the
        // salarystructure case.
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        switch (propertyName) {
            // The rows are cleared before anything else. A cleared structure (null new value) or a
            // structure without items therefore leaves the entry empty.
            case SALARYSTRUCTURE:
                // 更新所选薪酬架构时，复制架构下的标准工资项目到分录
                rows.clear();
                // 变更数据
                ChangeData changeData = args.getChangeSet()[0];
                // 更新的薪酬架构
                DynamicObject structureEntObj = (DynamicObject) changeData.getNewValue();
                if (structureEntObj == null) {
                    break;
                }
                // 薪酬架构中的工资项目
                DynamicObjectCollection officeSlyItems = structureEntObj.getDynamicObjectCollection("entryentity");
                // 分录上工资项目币种取单据头的币种
                DynamicObject currencyObj = (DynamicObject) getModel().getDataEntity().get(CURRENCY);
                if (SWCListUtils.isEmpty(officeSlyItems)) {
                    break;
                }
                // Each new row copies only the standard item and the header currency. Example: a
                // structure with three items gives exactly three rows, whatever rows were there
                // before.
                for (int i = 0; i < officeSlyItems.size(); i++) {
                    DynamicObject item = new DynamicObject(rows.getDynamicObjectType());
                    item.set(CURRENCYENT, currencyObj);
                    item.set(STANDARDITEM, officeSlyItems.get(i).get(STANDARDITEM));
                    rows.add(item);
                }
                // The model's entry data is deleted and its cache reloaded from rows, and then the
                // grid is refreshed so it shows the rebuilt list.
                getModel().deleteEntryData("entryentity");
                getModel().updateEntryCache(rows);
                getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.equals(fieldKey, STANDARDITEM)) {
            // The country id is read from the header's salarystructure.country.id.
            addCountryFilter(filters, SALARYSTRUCTURE + "." + COUNTRY_ID);
            // like "%1%" accepts any biztype value that contains the character 1 anywhere.
            filters.add(new QFilter(BIZTYPE, "like", "%1%"));
            addRepeatFilter(filters,STANDARDITEM + ".id");
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
        // The frequency picker gets only the country filter, without the biztype or repeat
        // filters.
        if (StringUtils.equals(fieldKey, FREQUENCY)) {
            addCountryFilter(filters, SALARYSTRUCTURE + "." + COUNTRY_ID);
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
    }

    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            BasedataEdit control = getView().getControl(filed);
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 添加国家过滤
     */
    private void addCountryFilter(List<QFilter> filters, String country) {
        // 获取国家
        Long countryId = getModel().getDataEntity().getLong(country);
        // The country match is ORed with areatype "1", so records with that area type pass for any
        // selected country.
        QFilter countryFilter = new QFilter(COUNTRY, "=", countryId);
        // 或区域类型为1
        countryFilter.or(new QFilter(AREATYPE, "=", "1"));
        filters.add(countryFilter);
    }

    /**
     * 已选择的数据不能重复选择
     */
    private void addRepeatFilter(List<QFilter> filters, String itemId) {
        DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
        // The standarditem.id of every current row is collected. An empty entry returns before any
        // filter is added, so the picker then offers every matching item.
        List<Long> itemIds = collection.stream().map(o -> o.getLong(itemId)).collect(Collectors.toList());
        if (itemIds.size() == 0) {
            return;
        }
        QFilter idFilter = new QFilter("id", "not in", itemIds);
        filters.add(idFilter);
    }
}
