/*
 * A tree list of fields that sorts by the index field wherever no other order is supplied.
 * getTreeModel and buildTreeListFilter both put order=index into the tree model's query parameters
 * without overwriting an existing value. setFilter makes index ascending the list order when none
 * is set, and in lookup mode the iscontainlower control is hidden.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * 字段树形列表插件，按序号排序
 */
public class SalaryAdjFieldList extends StandardTreeListPlugin {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // The control is hidden only when the list is opened as a lookup; a normal list shows it.
        if (listShowParameter.isLookUp()) {
            FieldEdit isContainLower = (FieldEdit)getControl("iscontainlower");
            isContainLower.setVisible("", false);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        // 采用序号排序
        ITreeModel treeModel = super.getTreeModel();
        if (treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel)treeModel;
            Map<String, Object> queryParas = treeListModel.getQueryParas();
            // putIfAbsent keeps any order already in the parameters; only a missing order falls
            // back to index.
            queryParas.putIfAbsent("order", "index");
        }
        // The order is set before super runs, so the tree query built there already carries it.
        super.buildTreeListFilter(event);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        if (StringUtils.isEmpty(event.getOrderBy())) {
            // Only an empty order-by is replaced, so a sort chosen on the list still wins.
            event.setOrderBy("index asc");
        }
    }

    @Override
    protected ITreeModel getTreeModel() {
        ITreeModel treeModel = super.getTreeModel();
        // 采用序号排序
        if (treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel)treeModel;
            Map<String, Object> queryParas = treeListModel.getQueryParas();
            queryParas.putIfAbsent("order", "index");
        }
        return treeModel;
    }
}
