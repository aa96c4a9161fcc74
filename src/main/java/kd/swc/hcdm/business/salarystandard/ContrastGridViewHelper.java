package kd.swc.hcdm.business.salarystandard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEvent;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.matchprop.HcdmContrastPropPlugin;
import kd.swc.hcdm.business.salarystandard.grid.EntryParamContainerHelper;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;

/**
 * The contrast pages of a salary standard: the preview grid of its contrast data (hcdm_contrastgrid,
 * with the same columns as the contrast grid grouped by contrast row: the property values, grade, rank
 * and the item amounts), the query panel of the contrast query page (one multi-select field
 * "dqpdf_&lt;config id&gt;" per contrast property), the extension filters of the preview and the form
 * that compares a standard.
 */
public class ContrastGridViewHelper {

    private static final String PANEL_KEY = "querypanel";

    private static final String SCENE_PREVIEW = "preview";

    private static final String EXT_POINT =
        "kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin#onGetCustomerQFilter";

    private ContrastGridViewHelper() {
    }

    /**
     * The entry of the preview grid.
     */
    public static EntryAp createEntryApForGrid(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        return SalaryStandContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
    }

    /**
     * Adds the properties of the preview grid's columns to its entry.
     */
    public static void registerPropertyForGrid(SalaryStandardEntryData stdData, EntryType entryType) {
        SalaryStandContrastGridViewHelper.registerPropertyForGrid(stdData, entryType);
    }

    /**
     * The query panel with one multi-select field per contrast property.
     */
    public static FlexPanelAp createQueryPanel(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(PANEL_KEY);
        // Without standard data the panel is returned empty but still carries its key.
        if (stdData == null) {
            return panelAp;
        }
        for (EntryParamContainer container : queryParams(stdData)) {
            // The same generated key names both the FieldAp and its field, and it matches the
            // property that registerPropertyQueryPanel registers from the same params.
            String key = container.getFieldIdGenerationParam().generateKey();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(key);
            fieldAp.setName(container.getCaption());
            // Every change of selection in the field raises an update event.
            fieldAp.setFireUpdEvt(true);
            MulBasedataField field = new MulBasedataField();
            field.setKey(key);
            fieldAp.setField(field);
            panelAp.getItems().add(fieldAp);
        }
        return panelAp;
    }

    /**
     * Adds the properties of the query panel's fields to the page's entity type.
     */
    public static void registerPropertyQueryPanel(SalaryStandardEntryData stdData, MainEntityType mainEntityType) {
        // Unlike createQueryPanel, this method needs a non-null stdData, because queryParams reads
        // its contrast properties directly.
        EntryParamContainerBaseHelper.registProp(queryParams(stdData), mainEntityType);
    }

    private static List<EntryParamContainer> queryParams(SalaryStandardEntryData stdData) {
        return EntryParamContainerHelper.createMulBaseParamForQueryPanel(EntryParamContainerHelper.QUERY_PANEL_PREFIX,
            stdData.getContrastPropEntities());
    }

    /**
     * The filters extension plugins add to the values shown for contrast properties in the preview,
     * by property config id.
     */
    public static Map<Long, List<QFilter>> getPreviewQFilterWithExt(List<ContrastPropConfigEntity> propConfigs,
        IFormView view) {
        OnGetCustomerQFilterEvent event = new OnGetCustomerQFilterEvent(view);
        event.setPropCfgList(propConfigs);
        // The scene tells the plugins which page the filters are for.
        event.setScene(SCENE_PREVIEW);
        HRPluginProxy<IHcdmContrastPropExtPlugin> proxy = HRPlugInProxyFactory.create(new HcdmContrastPropPlugin(),
            IHcdmContrastPropExtPlugin.class, EXT_POINT, null);
        // Plugins put their filters on the shared event, and the result is read back from it once
        // they have run.
        proxy.callAfter(plugin -> {
            plugin.onGetCustomerQFilter(event);
            return null;
        });
        Map<Long, List<QFilter>> filters = event.getCustomerQFilter();
        // Callers always get a map, which is empty when no plugin sets filters.
        return filters == null ? new HashMap<>(0) : filters;
    }

    /**
     * The form that compares a standard: the standard's own form opened read-only in a new tab,
     * marked as opened for comparison.
     */
    public static BaseShowParameter getStandardCompareForm(String parentPageId, Object pkId, String formId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setParentPageId(parentPageId);
        // View status together with tempPageStatusView opens the standard read-only;
        // contrast_view_flag marks the form as opened for comparison, with custom params passed as
        // strings.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("contrast_view_flag", Boolean.TRUE.toString());
        parameter.setCustomParam("tempPageStatusView", "1");
        return parameter;
    }
}
