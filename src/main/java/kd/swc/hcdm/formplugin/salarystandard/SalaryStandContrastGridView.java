/*
 * Shows a salary standard's contrast data in a grid whose columns are built at runtime from two
 * sources: the standard cached for the parent page and the entity metadata
 * hcdm_salstdcontrastview. The static entryentity control is replaced by a paged
 * ContrastDataPreviewEntryGrid, once in the view tree during initialize and again whenever
 * onGetControl is asked for that key. loadCustomControlMetas supplies the same columns as custom
 * control metas. getEntityType clones the form's entity type and registers the grid's properties
 * on the clone's entry. Every path reads the same cached SalaryStandardEntryData and sets its
 * canEdit flag to 0 before building columns. When nothing is cached, the original grid and entity
 * type stay in place.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandContrastGridViewHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.utils.MetaUtils;
import kd.swc.hcdm.formplugin.salarystandard.view.ContrastDataPreviewEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang.StringUtils;

public class SalaryStandContrastGridView extends AbstractFormPlugin {
    /**
     * This is the entry's key in both the data model and the control tree; the replacement grid
     * reuses it, so lookups by this key find the new control.
     */
    private static final String GRID_ENTRY_KEY = "entryentity";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 按币别精度校准分录金额

        Object currencyFixed = this.getModel().getContextVariable("currencyfixed");
        // Amounts are adjusted only once the model has data and only if no earlier pass set
        // currencyfixed, so a repeated initialize on the same model does not redo the pass.
        if (this.getModel().isDataLoaded() && currencyFixed == null) {
            SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
            // Any exception, for example when no standard is cached and there is at least one row,
            // leaves currencyfixed unset, so the pass is tried again on the next initialize.
            try {
                DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject row : rows) {
                    // Each row is handed to fixAmtPrecision with the amount precision of the
                    // standard's currency.
                    SalaryStandardViewHelper.fixAmtPrecision(row, stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
                }
                this.getModel().putContextVariable("currencyfixed", true);
            } catch (Exception e) {
            }
        }
        // Marks entryentity as a custom control, whose column metas this plugin supplies, then
        // swaps the grid in the control tree.
        this.getView().addCustomControls(new String[]{"entryentity"});
        createAndReplaceEntryControl();
    }


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        IFormView mainView = getView().getParentView();
        // Rights are checked against the parent view, not this embedded page.
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }

    /**
     * 加载自定义分录控件的列元数据
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The source is this form's show parameter, so its parent page id is the key under which
        // the standard was cached.
        FormShowParameter parameter = (FormShowParameter) args.getSource();
        String pageId = parameter.getParentPageId();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(pageId);
        if (stdData == null) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salstdcontrastview", MetaCategory.Entity), MetaCategory.Entity);
        // canEdit is set to 0 on the shared cached object before the columns are generated, so the
        // column build sees editing turned off.
        stdData.getViewControlParam().setCanEdit(0);
        EntryAp entryAp = SalaryStandContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
        // Only the columns of the generated control are passed on, under the id entryentity, so
        // the client grid keeps its key but takes these columns.
        Map<String, Object> mapEntry = new HashMap();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", (entryAp.createControl()).get("columns"));

        args.getItems().add(mapEntry);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 金额单位
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getParentView().getPageId());
        if (stdData == null) {
            return;
        }
        // Fills currencyamountstr with the money-unit text built from the standard's base entity.
        this.getModel().setValue("currencyamountstr", EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity()));

        // 替换分录控件
        OnGetControlArgs ea = new OnGetControlArgs(this, "entryentity");
        this.onGetControl(ea);

    }

    /**
     * 用动态生成的分录控件替换原分录控件
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        if (StringUtils.equals(GRID_ENTRY_KEY, key)) {
            Control rootControl = this.getView().getRootControl();
            // The original grid is found by a search from the root control and is returned as is
            // when no standard is cached.
            EntryGrid oldGrid = (EntryGrid) MetaUtils.findControl(Collections.singletonList(rootControl), GRID_ENTRY_KEY);
            SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
            if (stdData == null) {
                args.setControl(oldGrid);
                return;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salstdcontrastview", MetaCategory.Entity), MetaCategory.Entity);
            stdData.getViewControlParam().setCanEdit(0);
            // createEntryControl already fills the new grid's items; the lines below replace them
            // with a second build from the same metadata and set the view on each child.
            EntryGrid entryGrid = createEntryControl(entityMetadata, stdData);
            args.setControl(entryGrid);
            EntryAp entryAp = SalaryStandContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
            // Clearing first keeps the grid from holding two sets of columns when its items are
            // refilled.
            entryGrid.getItems().clear();
            entryGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
            // View属性初始化
            MetaUtils.setControlView(entryGrid.getItems(), this.getView());
            // endInit runs only after the items and their view have been set.
            entryGrid.endInit();
            args.setControl(entryGrid);
        }
    }

    /**
     * Gives the form a copy of its original entity type with the grid's properties registered on
     * the copy's entryentity entry, leaving the original untouched. If no standard is cached or
     * cloning is not supported, no new type is set.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        EntryType newEntryType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            return;
        }
        // The entry is taken from the clone, so properties are added to the copy and not to the
        // shared original type.
        newEntryType = (EntryType) newMainType.getAllEntities().get(GRID_ENTRY_KEY);
        SalaryStandContrastGridViewHelper.registerPropertyForGrid(stdData, newEntryType);
        args.setNewEntityType(newMainType);
    }

    /**
     * Replaces entryentity among the direct children of flexpanelap1 and indexes the new grid's
     * columns. If entryentity is not a direct child there, the tree is unchanged but the columns
     * are still indexed.
     */
    private void createAndReplaceEntryControl() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salstdcontrastview", MetaCategory.Entity), MetaCategory.Entity);
        EntryGrid grid = createEntryControl(entityMetadata, stdData);
        // 回写Grid控件
        Container entryParentAp = (Container) findControl(((Container) this.getView().getRootControl()).getItems(), "flexpanelap1");
        List<Control> subItems = entryParentAp.getItems();
        int index = findControlIndex(subItems, GRID_ENTRY_KEY);
        if (index >= 0) {
            subItems.set(index, grid);
        }
        this.getView().createControlIndex(grid.getItems());

    }

    /**
     * Returns the position of the first direct child with the given key, or -1 if there is none;
     * it does not look inside containers.
     */
    private int findControlIndex(List<Control> controls, String key) {
        int index = -1;
        String target = null;
        for (int i = 0; i < controls.size(); i++) {
            target = controls.get(i).getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * 获取控件
     */
    public Control findControl(List<Control> controls, String key) {
        String target = null;
        for (Control control : controls) {
            target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            }
            // Containers are searched recursively and depth first, with each control's own key
            // checked before its children, so the first match in tree order wins; null means no
            // control in the subtree has the key.
            if (control instanceof Container) {
                Control subResult = findControl(((Container) control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }

    /**
     * Builds a paged ContrastDataPreviewEntryGrid for the standard's id and ties it to this page
     * and to the page id passed in the custom parameter main_page. It then fills the grid with the
     * runtime columns of the generated entry metadata.
     */
    private EntryGrid createEntryControl(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        EntryAp entryAp = SalaryStandContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
        ContrastDataPreviewEntryGrid grid = new ContrastDataPreviewEntryGrid();
        grid.setStdId(stdData.getStdBaseEntity().getId());
        grid.setGridType("hcdm_salstdcontrastview");
        grid.setMainPageId((String) this.getView().getFormShowParameter().getCustomParam("main_page"));
        grid.setGridViewPageId(this.getView().getPageId());
        grid.setEntryKey(GRID_ENTRY_KEY);
        grid.setKey(GRID_ENTRY_KEY);
        grid.setSplitPage(true);
        // With split paging on, each page holds up to 5000 rows.
        grid.setPageRow(5000);
        grid.getItems().clear(); // 避免出现双份的情况
        grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        // The grid itself is indexed in the view before endInit; its columns are indexed
        // separately by createAndReplaceEntryControl.
        this.getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));
        grid.endInit();
        return grid;
    }
}
