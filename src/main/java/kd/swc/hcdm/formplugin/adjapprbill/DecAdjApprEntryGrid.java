/*
 * Entry grid that pages approval-person rows from the database instead of holding all of them in
 * the model. onFetchPageData records the page start and size on the data entity state.
 * getEntryDataEntities then clears the model's entry collection and refills it with just that page
 * through DecAdjApprGridHelper, using a permission condition and a fixed sort, while getRowCount
 * counts the bill's rows. Before the page index or page size changes, and after a child form
 * closes, edited rows are saved when the bill is in status A or shown as an approval page, and
 * then the changedEntryRow cache key is dropped.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hsbp.business.dynamicentry.SWCDynamicEntryGrid;

public class DecAdjApprEntryGrid extends SWCDynamicEntryGrid {

    private static Log logger = LogFactory.getLog(DecAdjApprEntryGrid.class);

    /**
     * Loaded once when the grid instance is created, and handed out by
     * initAdjApprPersonEntityType.
     */
    private  DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hcdm_adjapprperson");

    @Override
    protected boolean onFetchPageData(int pageRowIndex, int pageSize) {
        IDataModel model = this.getModel();
        DynamicObject dataEntitys = model.getDataEntity(true);
        // pageRowIndex is one-based: page 3 with size 20 gives start row 40.
        int startRowIndex = (pageRowIndex-1)* pageSize;

        // Start and size are stored under this grid's key, so each entry grid keeps its own
        // paging.
        dataEntitys.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
        dataEntitys.getDataEntityState().setEntryPageSize(this.getKey(), pageSize);
        return true;
    }

    @Override
    protected DynamicObject[] getEntryDataEntities(int startRowIndex, int endRowIndex) {
        // The size passed on is the adjapprdetailentry control's page row count, so endRowIndex
        // does not bound the result.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("adjapprdetailentry");
        int pageRow = entryGrid.getPageRow();
        DynamicObject[] dyobjs = getEntryDataDbEntities(startRowIndex, pageRow);
        return dyobjs;

    }

    private DynamicObject[] getEntryDataDbEntities(int offset, int pageSize) {
        DynamicObjectCollection entryEntityDyObjs = getModel().getEntryEntity(this.getKey());
        // Clearing keeps only the current page in the model, which is why edited rows are saved
        // before any page change.
        entryEntityDyObjs.clear();

        // 单据体数据
        Long adjApprBillId = (Long) getView().getModel().getDataEntity().getPkValue();
        logger.info("getAdjApprPersonData adjApprBillId = {}.", adjApprBillId);

        DynamicObjectType apprPersonEntityType = this.initAdjApprPersonEntityType();

        // 查询参数
        QFilter qFilter = DecAdjApprGridHelper.getEntryFilterQFilter(adjApprBillId);
        logger.info("getAdjApprPersonData adjApprBillIdQFilter = {}.", qFilter);
        // 添加单据体权限校验
        String sqlPermQueryCondition = DecAdjApprGridHelper.buildSqlPermQueryCondition(qFilter, true, apprPersonEntityType);
        logger.info("getAdjApprPersonData sqlPermQueryCondition = {}.", sqlPermQueryCondition);

        // 排序
        String defaultOrderBy = "order by t2.fupdatetime desc, t2.fadjfileid asc, t4.fseq asc";
        // 构建查询实体
        AdjApprPerQueryParam adjApprPerQueryParam = this.buildAdjApprPerQueryEntity(offset, adjApprBillId, sqlPermQueryCondition,pageSize,defaultOrderBy,apprPersonEntityType);
        // 仅查询某页数据
        DecAdjApprGridHelper.queryBillEntryDataFromDb(adjApprPerQueryParam, entryEntityDyObjs);
        // Setting the start index keeps row positions in the model aligned with their offset in
        // the full result.
        entryEntityDyObjs.setStartRowIndex(offset);
        getModel().updateEntryCache(entryEntityDyObjs);
        // 将加载的数据返回出去
        return entryEntityDyObjs.toArray(new DynamicObject[0]);
    }

    /**
     * 构建查询实体
     */
    private AdjApprPerQueryParam buildAdjApprPerQueryEntity(int offSet,Long adjApprBillId, String sqlPermQueryCondition, int pageSize, String defaultOrderBy, DynamicObjectType apprPersonEntityType) {

        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        adjApprPerQueryParam.setOffSet(offSet);
        adjApprPerQueryParam.setPageSize(pageSize);
        adjApprPerQueryParam.setAdjApprBillId(adjApprBillId);
        adjApprPerQueryParam.setDefaultOrderBy(defaultOrderBy);
        adjApprPerQueryParam.setSqlPermQueryCondition(sqlPermQueryCondition);
        adjApprPerQueryParam.setBillModel(getModel());
        adjApprPerQueryParam.setApprPersonEntityType(apprPersonEntityType);
        return adjApprPerQueryParam;
    }


    @Override
    public int getRowCount() {
        Long adjApprBillId = (Long) getView().getModel().getDataEntity().getPkValue();
        // 查询参数
        QFilter adjApprBillIdQFilter = DecAdjApprGridHelper.getEntryFilterQFilter(adjApprBillId);
        // Counts hcdm_adjapprperson records with the same bill filter that the page query starts
        // from.
        int count = ORM.create().count("DecAdjApprEntryGrid.getRowCount", "hcdm_adjapprperson", "id, entryentity.id", adjApprBillIdQFilter.toArray());
        return count;
    }

    /**
     * 设置精确匹配字段的值
     */
    @Override
    public void setRowDataByNumber(List<Map<String, Object>> rowData) {
        // Both page-cache flags are set before delegating, so the superclass reads them during
        // this call.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow","false");
        getView().getPageCache().put("MODEL_BOSENTRYSERVERFILTERSORT","true");
        super.setRowDataByNumber(rowData);
    }

    @Override
    public void setPageIndex(int rowIndex) {
        // Must run before super changes the page, because the fetch that follows clears the entry
        // collection and would drop unsaved edits.
        saveEntryDataBeforePageInfoChange();
        super.setPageIndex(rowIndex);
        // Removed only after the save, which is where the key's contents can still be needed.
        getView().getPageCache().remove("changedEntryRow");
    }

    @Override
    public void setPageRows(final int rowIndex) {
        saveEntryDataBeforePageInfoChange();
        super.setPageRows(rowIndex);
        getView().getPageCache().remove("changedEntryRow");
    }

    /**
     * 切换到其他页面前保存修改过的分录数据
     */
    private void saveEntryDataBeforePageInfoChange() {
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        saveEntryDataBeforePageInfoChange(attributionType, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Uses the view carried by the event, which is the bill view, rather than this grid's own
        // view.
        IDataModel billModel = event.getView().getModel();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        saveEntryDataBeforePageInfoChange(attributionType,event.getView());
        super.closedCallBack(event);
        event.getView().getPageCache().remove("changedEntryRow");
    }

    /**
     * 保存修改过的分录数据
     */
    private void saveEntryDataBeforePageInfoChange(String attributionType,IFormView billView) {
        // 如果是审批状态界面，则保存修改过的分录数据
        boolean isWfApprPage = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType) && DecAdjApprFormUtils.isAuditView(billView.getFormShowParameter());
        // This is an approval page only when the attribution type is ADJATTRTYPE and the form is
        // shown as an audit view.
        DynamicObject dataEntity = billView.getModel().getDataEntity();
        // 非单据提交状态（草稿态）
        boolean isSaveStatus = "A".equals(dataEntity.getString("auditstatus"));
        // Edits are saved when either condition holds; otherwise they are left unsaved.
        if (isSaveStatus || isWfApprPage){
            DecAdjApprFormUtils.saveEntryDataBeforePageInfoChange(billView,billView.getModel());
        }
    }

    // 初始化获取定调薪审批表单详情的实体
    private DynamicObjectType  initAdjApprPersonEntityType() {
        return entityType;
    }

}
