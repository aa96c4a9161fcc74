/*
 * Builds a read-only grid of salary standard contrast data in a child page, using the
 * SalaryStandardEntryData that the parent page cached under its page id. getEntityType adds
 * dynamic entry properties to a cloned entity type, and loadCustomControlMetas sends the column
 * metadata to the client. beforeBindData attaches runtime column controls to the entryentity grid,
 * and createNewData fills the rows. Each step looks up the cache and returns quietly when nothing
 * is cached. Columns, properties and rows are all derived from the same contrast property
 * entities, with the layout taken from hcdm_salarystdgraph metadata.
 */
package kd.swc.hcdm.formplugin.salarystandard.graph;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.salarystandard.SalaryStandGraphGridHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataQueryParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 查看薪酬标准列表数据
 */
public class SalaryStandGraphGridPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {
    private static final String KEY_APPLIEDRANGEPANEL = "appliedrangepanel";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The parent page id comes from the show parameter passed as the event source; the parent
        // cached the entry data under that id.
        FormShowParameter source = (FormShowParameter) args.getSource();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(source.getParentPageId());
        if (stdData == null) {
            return;
        }
        // A1.读取表格控件 EntityMetadata
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hcdm_salarystdgraph", MetaCategory.Entity), MetaCategory.Entity);

        // 不可编辑
        stdData.getViewControlParam().setCanEdit(0);

        // A2.生成赋值后的表格控件
        EntryAp entryAp =
                SalaryStandGraphGridHelper.createEntryApForConstrastForm(entityMetadata, stdData.getContrastPropEntities());

        // 将表格控件信息传输到前端
        Map<String, Object> mapEntry = new HashMap<>();
        // Only the generated column list is sent, under the grid key entryentity, so the client
        // grid receives its columns at load time.
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getParentView().getPageId());
        if (stdData == null) {
            return;
        }
        // C1.读取表格控件 EntityMetadata
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hcdm_salarystdgraph", MetaCategory.Entity), MetaCategory.Entity);

        // C2.生成赋值后的表格控件
        EntryAp entryAp =
                SalaryStandGraphGridHelper.createEntryApForConstrastForm(entityMetadata, stdData.getContrastPropEntities());

        // 创建表格
        EntryGrid entryGrid = getView().getControl("entryentity");
        // The children of the built runtime container become the grid's column controls; each is
        // bound to the current view before it is added.
        Container container = (Container) entryAp.buildRuntimeControl();
        List<Control> controlList = container.getItems();
        // 将表格控件渲染到前端页面
        for (Control fieldEdit : controlList) {
            fieldEdit.setView(getView());
            entryGrid.getItems().add(fieldEdit);
        }

        entryGrid.addDataBindListener(this);
        // The flexpanelap2 panel is hidden when the standard has no applied range entities;
        // commons-collections treats a null list as empty here too.
        if(CollectionUtils.isEmpty(stdData.getAppliedRangeEntities())){
            getView().setVisible(Boolean.FALSE,"flexpanelap2");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }
        // 创建表格内容
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        // Rows are written into the entryentity collection of a fresh data entity created from the
        // model's entity type, and that entity is then handed back as the new data.
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");

        // contrastFilterParam holds JSON for ContrastDataQueryParam. When it deserialises to null,
        // the helper receives null property values instead of a filter.
        String filterParam = (String) getView().getFormShowParameter().getCustomParam("contrastFilterParam");
        // 按传入的筛选条件取数
        ContrastDataQueryParam queryParam = (ContrastDataQueryParam) SalaryStandardSerializationUtils.fromJsonString(filterParam,
                ContrastDataQueryParam.class);

        SalaryStandGraphGridHelper.setFormDataForConstrastForm(rows, stdData.getGradeEntities(), stdData.getRankEntities(),
                stdData.getContrastPropEntities(), stdData.getContrastRowEntities(), queryParam == null ? null : queryParam.getPropValues(), stdData.getStdBaseEntity());

        args.setDataEntity(dataEntity);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Cloning leaves the original entity type untouched, and only the clone receives the
            // dynamic entry properties. A failed clone is rethrown wrapped in a KDException. When
            // nothing is cached, the method returns without setting a new type, so the original
            // type stays in use.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDException(e, new ErrorCode("LoadCustomControlMetasSample", e.getMessage()));
        }
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView()
                .getFormShowParameter().getParentPageId());
        if (stdData == null) {
            return;
        }
        // 将表格实体属性添加到动态属性
        SalaryStandGraphGridHelper.registerPropertyForConstrastForm(stdData, (EntryType) newMainType.getAllEntities()
                .get("entryentity"));
        args.setNewEntityType(newMainType);
    }

    private String generateRangeText(String rangeTitle, String rangeNames) {
        StringBuilder sb = new StringBuilder();
        sb.append(rangeTitle).append('：').append(rangeNames);
        return sb.toString();
    }

}
