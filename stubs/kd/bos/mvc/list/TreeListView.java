// Platform stand-in: the view of a tree list: a clicked node filters the list through the plugins' tree filter.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListView(ListShowParameter parameter, JSONObject billMeta, FormView parent, MainEntityType type) {
        super(parameter, billMeta, parent, type);
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** A node was clicked: the plugins build the list's filter for it. */
    public void nodeClicked(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).buildTreeListFilter(event);
            }
        });
        treeFilters = event.getQFilters();
        print("tree node " + nodeId + " filters the list: " + treeFilters);
    }
}
