/*
 * List plugin for the business item list of adjustment bill data analysis. On export, it rewrites
 * each entry row's stored value into display text, using the row's data type code and interval
 * flag. The filter container's F7 lookup and the column filter on the item category name share
 * setBizItemCategoryFilter. That method appends an organization permission filter to whatever list
 * the caller passes, so both entry points restrict category choices the same way.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemEntryHelper;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 申请单数据分析业务项目列表
 **/
public class BizItemListPlugin extends AbstractListPlugin {

    @Override
    public void afterQueryOfExport(final AfterQueryOfExportEvent args) {
        DynamicObject[] queryValues = args.getQueryValues();
        // Each exported object is handled on its own, and the conversion only reads that object's
        // own datatype and isinterval fields.
        for (DynamicObject queryValue : queryValues) {
            int dataType = queryValue.getInt("datatype");
            boolean isInterval = queryValue.getBoolean("isinterval");
            DataTypeEnum dataTypeEnum = DataTypeEnum.getByCode(dataType);
            // When the data type code maps to no DataTypeEnum, the row's entry values are exported
            // exactly as stored.
            if (dataTypeEnum != null) {
                DynamicObjectCollection entryRows = queryValue.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entryRows) {
                    String dbValue = entryRow.getString("value");
                    String displayValue = BizItemEntryHelper.dbValueToDisplayValue(dataTypeEnum, isInterval, dbValue);
                    // This overwrites the value on the export query object itself, so the exported
                    // file carries the display text rather than the stored form.
                    entryRow.set("value", displayValue);
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Calling the base first keeps any filters it adds, and the category filter is then added
        // on top of them.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "bizitemcategory.name":
                List<QFilter> qFilters = new ArrayList<>();
                setBizItemCategoryFilter(qFilters);
                // The filter is built into a fresh list and then added to the event's custom
                // filters, so only the category name lookup is narrowed.
                args.getCustomQFilters().addAll(qFilters);
                break;
            default:
                break;
        }
    }

    /**
     * This appends to the caller's list rather than returning one. It adds nothing when the
     * permission result is null or grants all organizations, which leaves the categories
     * unrestricted.
     */
    private void setBizItemCategoryFilter(List<QFilter> qFilters) {
        // 业务调整类别级权限
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "hcdm",
                ((ListView) this.getView()).getBillFormId(), "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_bizitemcategory", hasPermOrgs, true);
            // A null base data filter means nothing is appended, not that every row is excluded.
            if (baseDataFilter != null) {
                qFilters.add(baseDataFilter);
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, "bizitemcategory.name")) {
            // The event's own filter list is passed, so the permission filter lands directly in
            // the column filter.
            setBizItemCategoryFilter(args.getQFilters());
        }
    }
}
