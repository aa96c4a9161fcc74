/*
 * Base plugin for the contrast-relation setting form, shared by its subclasses. setEntryContent
 * fills entry rows from the current data of the parent form's model. completeFieldEdit adds
 * generated field editors to the "entryentity" grid, using the entry data cached under the parent
 * page id and the "hcdm_contrastsetgridview" metadata.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;

/**
 * Description: 设置对标标准表格基础类
 *
 */
public class ContrastSetGridCommon extends AbstractFormPlugin {

    /**
     * 设置表格内容
     *
     * @param rows
     *            数据行集合
     * @param contrastDataList
     *            对标数据集合
     */
    protected void setEntryContent(DynamicObjectCollection rows, List<ContrastRowDataEntity> contrastDataList) {
        // Reads the parent form's model rather than the cache, converting only the "contrastps",
        // "salarygrade" and "salaryrank" entries.
        IDataModel dataModel = this.getView().getParentView().getModel();
        SalaryStandardEntryData stdData = EntityConverter.fetchEntityFromModelWithEntryName(
                dataModel.getDataEntity(true), new String[]{"contrastps", "salarygrade", "salaryrank"});
        // The rows are filled from the grades, ranks, contrast properties, the given contrast data
        // and the standard's base entity.
        ContrastRelationSettingGridHelper.setFormDataForSettingForm(rows, stdData.getGradeEntities(),
                stdData.getRankEntities(), stdData.getContrastPropEntities(), contrastDataList,
                stdData.getStdBaseEntity());
    }

    /**
     * 补充表头字段编辑框
     */
    protected void completeFieldEdit() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getFormShowParameter().getParentPageId());
        // Without cached data for the parent page the grid is left unchanged.
        if (stdData == null) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hcdm_contrastsetgridview", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = ContrastRelationSettingGridHelper.createEntryApForSettingForm(entityMetadata,
                stdData.getStdBaseEntity(), stdData.getContrastPropEntities());
        // 获取分录表格
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // 动态生成的字段控件
        List<Control> controlList = ((Container)entryAp.buildRuntimeControl()).getItems();
        // 过滤列设置，无需处理文本框
        for (Control fieldEdit : controlList) {
            if (fieldEdit instanceof TextEdit) {
                continue;
            }
            // Each editor gets this view before it is appended to the grid, so it can bind there;
            // every call appends again, so calling this twice adds each editor twice.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

}
