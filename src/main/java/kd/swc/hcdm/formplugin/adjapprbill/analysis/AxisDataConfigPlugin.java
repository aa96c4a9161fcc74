/*
 * Drives a dialog that configures one axis: a business item category, a business item, and an
 * entry of exactly three rows, each with a name, several chosen values of that item and a display
 * text built from them. On binding it takes the axis from the show parameters and uses it for the
 * name column header. It then rebuilds the rows if needed, fills the derived columns and drops a
 * business item whose country no longer matches the parent bill. It locks editing when the parent
 * status is C or B. Field changes keep category, item, values and display text consistent. F7
 * lookups are narrowed by country, category, organization, the chosen item and values already
 * used. A check operation refuses empty input.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemEntryHelper;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.common.constants.NineGridConstants;
import kd.swc.hcdm.common.enums.AdjDecisionAxisDataTypeEnum;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class AxisDataConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log log = LogFactory.getLog(AxisDataConfigPlugin.class);

    /**
     * Indexed by each row's index field (0, 1, 2) when default rows are built, so the order here
     * is the row order.
     */
    private String[] names = {
            NineGridConstants.GRID_STATIC_HIGH(),
            NineGridConstants.GRID_STATIC_MIDDLE(),
            NineGridConstants.GRID_STATIC_LOW()};

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit bd = (BasedataEdit) getControl("bizitem");
        MulBasedataEdit valueBd = (MulBasedataEdit) getControl("value");
        bd.addBeforeF7SelectListener(this);
        valueBd.addBeforeF7SelectListener(this);
        TextEdit edit = (TextEdit) getControl("displayvalue");
        // The display text field has a button; click forwards it to the value field's selector, so
        // values are picked through the text column.
        edit.addButtonClickListener(this);
        BasedataEdit bizItemCategory = (BasedataEdit) getControl("bizitemcategory");
        bizItemCategory.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        if ("displayvalue".equals(ctrl.getKey())) {
            MulBasedataEdit edit = (MulBasedataEdit) getControl("value");
            edit.click();
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Must run before setEntryNameField, which reads this value and calls equals on it, so the
        // axis_id parameter has to be present.
        this.getModel().setValue("axis", customParams.get("axis_id"));
        setEntryNameField();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // Rows may be replaced here, so display text and category name are filled only afterwards;
        // the direct row writes are then pushed to the entry cache and the grid refreshed.
        resetNameByCategory(rows);
        resetDisplayValue(rows);
        resetBizItemCategoryEnt(rows);
        this.getModel().updateEntryCache(rows);
        this.getView().updateView("entryentity");

        updateDataByCountry();
        String status = this.getView().getParentView().getModel().getDataEntity().getString("status");
        // Either status C or B disables the category, the item and the whole entry.
        boolean lock = status.equals("C") || status.equals("B");
        this.getView().setEnable(!lock, "bizitemcategory", "bizitem", "entryentity");
    }

    private void setEntryNameField(){
        String axisId = (String) this.getModel().getValue("axis");
        String name = "";
        // An axis value matching neither X nor Y leaves the header as an empty string.
        if(axisId.equals(AdjDecisionAxisDataTypeEnum.X_AXIS.getValue())){
            name = ResManager.loadKDString("X轴各区间名称", "AxisDataConfigPlugin_1", "swc-hcdm-formplugin", new Object[0]);
        }else if(axisId.equals(AdjDecisionAxisDataTypeEnum.Y_AXIS.getValue())){
            name = ResManager.loadKDString("Y轴各区间名称", "AxisDataConfigPlugin_2", "swc-hcdm-formplugin", new Object[0]);
        }
        EntryGrid grid = this.getControl("entryentity");
        grid.setColumnProperty("name","header",name);
    }

    private void createDefaultEntry(DynamicObjectCollection rows) {
        // Three rows with index 0, 1, 2 and nothing else set; the caller fills the names.
        for (int i = 0; i < 3; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("index", i);
            rows.add(row);
        }
    }

    private void resetDisplayValue(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            String displayValue = getDisplayValue(row.getDynamicObjectCollection("value"));
            row.set("displayvalue", displayValue);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            // Only these two operation keys are handled; any other passes through untouched.
            case "donothing_checkdata":
                checkDataMustInput(args);
                break;
            case "donothing_clear_biz_item": {
                updateDataByCountry();
            }
            break;
            default:
                break;
        }
    }

    private void checkDataMustInput(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // An entry with no rows fails at once; otherwise the first row lacking values or a name
        // stops the scan.
        boolean isEmpty = rows.isEmpty();
        for (DynamicObject row : rows) {
            DynamicObjectCollection value = row.getDynamicObjectCollection("value");
            if (value.isEmpty()) {
                isEmpty = true;
                break;
            }
            String name = row.getString("name");
            if (StringUtils.isBlank(name)) {
                isEmpty = true;
                break;
            }
        }

        if (isEmpty) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("不能为空！", "AxisDataConfigPlugin_0", "swc-hcdm-formplugin", new Object[0]));
            return;
        }

    }

    private void resetBizItemCategoryEnt(DynamicObjectCollection rows) {
        DynamicObject bizitemcategory = (DynamicObject) this.getModel().getValue("bizitemcategory");
        // With no category chosen the rows keep whatever bizitemcategoryent they already have.
        if (bizitemcategory != null) {
            String bizItemCategoryName = bizitemcategory.getString("name");
            for (DynamicObject row : rows) {
                row.set("bizitemcategoryent", bizItemCategoryName);
            }
        }
    }

    private void resetNameByCategory(DynamicObjectCollection rows) {
        // Only a row count other than three resets the entry: e.g. two saved rows are dropped and
        // three new rows are named names[0], names[1], names[2]. Three existing rows keep their
        // own names.
        if (rows.size() != 3) {
            rows.clear();
            createDefaultEntry(rows);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                row.set("name", names[row.getInt("index")]);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first change in the change set is used, both for the new value and for the row
        // index.
        Object newValue = args.getChangeSet()[0].getNewValue();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        switch (name) {
            case "bizitemcategory": {
                // Clears the item if it no longer fits the new category, then copies the category
                // name onto every row.
                checkBizItemByCategory((DynamicObject) newValue);
                resetBizItemCategoryEnt(rows);
                this.getModel().updateEntryCache(rows);
                this.getView().updateView("entryentity");
                break;
            }
            case "bizitem": {
                // An item chosen first fills an empty category from the item itself; row values
                // are cleared because they were picked for the previous item.
                setCategoryByBizItem((DynamicObject) newValue);
                clearEntryValue();
                this.getView().updateView("entryentity");
                break;
            }
            case "value": {
                String displayValue = getDisplayValue((DynamicObjectCollection) newValue);
                // The rebuilt text goes to the same row whose values changed.
                this.getModel().setValue("displayvalue", displayValue, args.getChangeSet()[0].getRowIndex());
                break;
            }
            case "displayvalue": {
                // Non-empty text is left alone; blanking the display text clears that row's
                // values.
                if (newValue != null && !newValue.equals("")) {
                    break;
                }
                this.getModel().setValue("value", null, args.getChangeSet()[0].getRowIndex());
            }
            break;
            default:
        }
    }

    private String getDisplayValue(DynamicObjectCollection newValue) {
        List<String> displayValueList = Lists.newArrayListWithCapacity(newValue.size());
        // The item's data type and interval flag decide how each value's stored name is turned
        // into display text; e.g. two chosen values give two converted strings joined by "；".
        int dataType = this.getModel().getDataEntity().getInt("bizitem.datatype");
        boolean isInterval = this.getModel().getDataEntity().getBoolean("bizitem.isinterval");
        DataTypeEnum dataTypeEnum = DataTypeEnum.getByCode(dataType);
        for (DynamicObject object : newValue) {
            DynamicObject valueObj = object.getDynamicObject("fbasedataid");
            String singleValueStr = valueObj.getString("name");
            String displayValue = BizItemEntryHelper.dbValueToDisplayValue(dataTypeEnum, isInterval, singleValueStr);
            displayValueList.add(displayValue);
        }
        return StringUtils.join(displayValueList.toArray(new String[0]), "；");
    }

    private void clearEntryValue() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            row.set("value", null);
            row.set("displayvalue", null);
        }
        this.getModel().updateEntryCache(rows);
    }

    private void setCategoryByBizItem(DynamicObject bizItem) {
        long categoryId = this.getModel().getDataEntity().getLong("bizitemcategory.id");
        // A category id of 0 means none is set; an existing category is never overwritten here.
        if (categoryId == 0 && bizItem != null) {
            this.getModel().setValue("bizitemcategory", bizItem.getDynamicObject("bizitemcategory"));
        }
    }

    private void checkBizItemByCategory(DynamicObject category) {
        DynamicObject bizItem = this.getModel().getDataEntity().getDynamicObject("bizitem");
        // The item is cleared when the category is removed, or when the item's own category id
        // differs from the new category's key, e.g. category 10 against an item in category 12.
        if (category == null || (bizItem != null && !category.getPkValue().equals(bizItem.getLong("bizitemcategory.id")))) {
            this.getModel().setValue("bizitem", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The createOrgId custom parameter must hold a numeric string; it drives the organization
        // filters below.
        Long createOrgId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("createOrgId"));
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            case "bizitem":
                // 业务项目拓展国家过滤后，需要判断国家是否存在
                if (CountryHelper.checkInvalidAndSetFilter(this.getView().getParentView().getModel().getDataEntity(true),
                        null, "hcdm_bizitem", beforeF7SelectEvent.getCustomQFilters())) {
                    // 影响国家字段取值错误提示
                    this.getView().showTipNotification(HCDMErrInfoEnum.COMMON_COUNTRY_NOT_EXISTS.getMsg());
                    // When the country check reports the parent bill's country as invalid, a tip
                    // is shown and the lookup is not opened.
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                long categoryId = this.getModel().getDataEntity().getLong("bizitemcategory.id");
                // The category filter applies only once a category is chosen; without one, items
                // from every category the organization filter allows are offered.
                if (categoryId > 0) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("bizitemcategory.id", "=", categoryId));
                }
                // 使用组织过滤
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_bizitem", createOrgId);
                beforeF7SelectEvent.addCustomQFilter(useOrgFilter);
                break;
            case "value":
                long bizItemId = this.getModel().getDataEntity().getLong("bizitem.id");
                // Values already chosen in any row, this one included, are excluded, so each item
                // entry can sit in only one row.
                List<Long> selectedEntryIds = fetchBizItemEntryIds();
                beforeF7SelectEvent.addCustomQFilter(new QFilter("bizitemid", "=", bizItemId));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", selectedEntryIds));
                break;
            case "bizitemcategory":
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_bizitemcategory", createOrgId);
                // Unlike the item lookup, the category lookup adds the organization filter only
                // when one is returned.
                if (orgFilter != null) {
                    beforeF7SelectEvent.addCustomQFilter(orgFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the base data id of every value in every row, in row order and without removing
     * duplicates.
     */
    private List<Long> fetchBizItemEntryIds() {
        List<Long> ids = Lists.newArrayList();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            DynamicObjectCollection objects = row.getDynamicObjectCollection("value");
            for (DynamicObject object : objects) {
                ids.add(object.getLong("fbasedataid_id"));
            }
        }
        return ids;
    }

    /**
     * 业务项目所属国家与单据国家不一致时清空业务项目
     */
    private void updateDataByCountry() {
        // Compares the item's country with the parent bill's country; on a change the item is
        // cleared and its field redrawn, while row values are left as they are.
        DynamicObject bizItemDy = this.getModel().getDataEntity(true).getDynamicObject("bizitem");
        long countryId = this.getView().getParentView().getModel().getDataEntity(true).getLong("country.id");
        if (CountryHelper.isCountryChanged(bizItemDy, countryId, false)) {
            // 清空业务项目
            this.getModel().setValue("bizitem", null);
            this.getView().updateView("bizitem");
        }
    }


}
