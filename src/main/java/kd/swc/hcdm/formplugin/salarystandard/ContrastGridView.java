/*
 * Shows a read-only contrast grid whose columns are generated at runtime from the salary-standard
 * entry data cached under the parent page id. During initialize it rounds each row's amounts to
 * the currency precision, then swaps the designed "entryentity" grid inside "flexpanelap" for a
 * ContrastDataPreviewEntryGrid. loadCustomControlMetas sends the generated column metadata to the
 * client, and getEntityType adds matching properties to a cloned entity type. onGetControl
 * rebuilds the grid whenever that key is requested. Each step builds its columns from the
 * "hcdm_contrastgrid" runtime metadata with editing switched off, and skips its work when no
 * cached data exists.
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
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.ContrastGridViewHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.utils.MetaUtils;
import kd.swc.hcdm.formplugin.salarystandard.view.ContrastDataPreviewEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ContrastGridView extends AbstractFormPlugin implements EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(ContrastGridView.class);

    /**
     * 初始化：修正金额精度并替换分录表格控件
     */
    @Override
    public void initialize() {

        super.initialize();

        // The "currencyfixed" context variable marks that the amounts were already rounded, so a
        // later initialize on the same model skips the loop and does not round a second time.
        Object currencyFixed = this.getModel().getContextVariable("currencyfixed");
        if (this.getModel().isDataLoaded() && currencyFixed == null) {
            SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
            try {
                DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject row: rows) {
                    SalaryStandardViewHelper.fixAmtPrecision(row, stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
                }
                // The flag is set only after every row was processed; if any step throws, the rows
                // keep their values and the flag stays unset, so the next initialize tries again.
                getModel().putContextVariable("currencyfixed",Boolean.TRUE);
            } catch (Exception ex) {
                // 精度修正失败时保持原数据
            }
        }
        // Registers "entryentity" as a custom control, which lets loadCustomControlMetas supply
        // its generated column metadata.
        this.getView().addCustomControls(new String[]{"entryentity"});
        this.createAndReplaceEntryControl();
    }

    /**
     * 注册监听并校验权限
     *

     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        IFormView mainView = this.getView().getParentView();
        // Rights are checked against the parent view, because this grid page is opened inside it.
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }

    /**
     * 根据控件标识获取到控件数据并加载动态控件
     *

     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(((FormShowParameter)evt.getSource()).getParentPageId());
        if (stdData== null) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastgrid",MetaCategory.Entity),MetaCategory.Entity);

        // Editing is switched off before the column layout is generated, so the columns are built
        // as non-editable.
        stdData.getViewControlParam().setCanEdit(0);
        EntryAp entryAp = ContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
        // Only the "columns" part of the generated control is sent, under the id "entryentity", so
        // the client replaces the designed columns of that grid.
        Map<String, Object> mapEntry = new HashMap<String, Object>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        evt.getItems().add(mapEntry);
    }

    /**
     * 控件绑定数据
     *

     */
    @Override
    public void beforeBindData(EventObject evt) {
        // The cache key here is the parent view's page id, while the other methods use the parent
        // page id from the show parameter.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getParentView().getPageId());
        if (stdData == null) {
            return;
        }
        this.getModel().setValue("currencyamountstr", EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity()));
        // Invokes onGetControl for "entryentity" so the replacement grid is built before data is
        // bound.
        OnGetControlArgs ea = new OnGetControlArgs(this, "entryentity");
        onGetControl(ea);
    }

    /**
     * 动态替换分录表格控件
     *

     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        String key = evt.getKey();
        if(StringUtils.equals("entryentity",key)){
            Control rootControl = this.getView().getRootControl();
            // The designed grid is found by a recursive search from the root control and is kept
            // as the fallback when no cached data exists.
            EntryGrid oldGrid =(EntryGrid) MetaUtils.findControl(Collections.singletonList(rootControl),"entryentity");
            SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
            if (stdData== null) {
                evt.setControl(oldGrid);
                return;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastgrid",MetaCategory.Entity),MetaCategory.Entity);

            stdData.getViewControlParam().setCanEdit(0);
            EntryGrid entryGrid = createEntryControl(entityMetadata, stdData);
            evt.setControl(entryGrid);
            // The grid's items are replaced with a fresh runtime build and attached to this view
            // before endInit, so the returned control carries the current columns.
            EntryAp entryAp = ContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
            entryGrid.getItems().clear();
            entryGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
            MetaUtils.setControlView(entryGrid.getItems(), this.getView());
            entryGrid.endInit();
            evt.setControl(entryGrid);
        }
    }

    /**
     * 分录绑定数据，无需处理
     *

     */
    public void entryGridBindData(EntryGridBindDataEvent evt) {}

    /**
     * 获取实体类型前触发，可以通过参数获取原实体类型及动态添加属性等
     *

     */
    public void getEntityType(GetEntityTypeEventArgs evt) {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
            .getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }

        MainEntityType oldMainType = evt.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Works on a clone so the original entity type is not changed; if cloning fails, the
            // original type stays in use.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            return;
        }
        // Adds to the cloned "entryentity" entry type the dynamic properties that the generated
        // columns bind to.
        ContrastGridViewHelper.registerPropertyForGrid(stdData,(EntryType) newMainType.getAllEntities().get("entryentity"));
        evt.setNewEntityType(newMainType);
    }

    private void createAndReplaceEntryControl() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (stdData== null) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber("hcdm_contrastgrid", MetaCategory.Entity), MetaCategory.Entity);

        EntryGrid grid = createEntryControl(entityMetadata, stdData);

        // Searches the whole control tree for the "flexpanelap" container that holds the designed
        // grid.
        Container entryParentAp = (Container)findControl(((Container)getView().getRootControl()).getItems(),
            "flexpanelap");
        List<Control> subItems = entryParentAp.getItems();
        // The new grid takes the old grid's position, so the panel's order is kept; if
        // "entryentity" is not found, nothing is replaced.
        int index = findControlIndex(subItems, "entryentity");
        if (index >= 0) {
            subItems.set(index, grid);
        }



        // Indexes the new grid's column controls so the view can look them up by key.
        this.getView().createControlIndex(grid.getItems());
    }

    /**
     * Returns the position of the first control whose key equals the key, or -1 when none does;
     * for keys [a, entryentity, b] it returns 1.
     */
    private int findControlIndex(List<Control> controls,String key){
        int index = -1;
        for (int i = 0; i < controls.size(); i++) {
            String target = controls.get(i).getKey();
            if (StringUtils.equals(target,key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Depth-first search that tests each control before its children and returns the first match,
     * or null when the key is absent.
     */
    public Control findControl(List<Control> controls,String key){
        for (Control control : controls) {
            String target = control.getKey();
            if (StringUtils.equals(target,key)) {
                return control;
            }
            if (control instanceof Container) {
                Control subResult = findControl(((Container)control).getItems(),key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }

    private EntryGrid createEntryControl(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        EntryAp entryAp = ContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);

        ContrastDataPreviewEntryGrid grid = new ContrastDataPreviewEntryGrid();

        // The grid is told the standard id, grid type, main page id, this page id and entry key.
        grid.setStdId(stdData.getStdBaseEntity().getId());
        grid.setGridType("hcdm_contrastgrid");
        grid.setMainPageId((String)this.getView().getFormShowParameter().getCustomParam("main_page"));
        grid.setGridViewPageId(this.getView().getPageId());
        grid.setEntryKey("entryentity");

        grid.setKey("entryentity");
        // Split paging is on, with at most 5000 rows per page.
        grid.setSplitPage(true);
        //单页最大记录数
        grid.setPageRow(5000);
        grid.getItems().clear();
        grid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());
        // The grid itself is indexed in the view before endInit completes its setup.
        this.getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));

        grid.endInit();
        return grid;
    }

}
