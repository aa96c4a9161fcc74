// Platform stand-in: the view of a tree list: group nodes from the group base data, a clicked node filters the list.
package kd.bos.mvc.list;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    /** The root node: all groups, no filter. */
    public static final String ROOT_ID = "0";
    /** The field of the list's entity that holds a record's group. */
    private static final String GROUP = "group";
    private final TreeListModel treeModel = new TreeListModel();
    private final MainEntityType type;

    public TreeListView(ListShowParameter parameter, JSONObject billMeta, FormView parent, MainEntityType type) {
        super(parameter, billMeta, parent, type);
        this.type = type;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * The tree: a root and, under it, the records of the group base data that the entity's group field refers to,
     * sorted by the tree model's "order" query parameter (else by number). The root is focused.
     */
    public void buildGroupTree() {
        TreeNode root = new TreeNode(null, ROOT_ID, "全部");
        treeModel.setRoot(root);
        TreeView tree = getTreeView();
        tree.deleteAllNodes();
        tree.addNode(root);
        IDataEntityProperty group = type.getProperty(GROUP);
        if (group instanceof BasedataProp) {
            Map<String, Object> paras = treeModel.getQueryParas();
            String order = paras.get("order") == null ? "number" : String.valueOf(paras.get("order"));
            for (DynamicObject record : Store.find(((BasedataProp) group).getBaseEntityId(), new QFilter[0], order)) {
                TreeNode node = new TreeNode(ROOT_ID, String.valueOf(record.getPkValue()), record.getString("name"));
                root.addChild(node);
                tree.addNode(node);
            }
        }
        tree.expand(ROOT_ID);
        tree.focusNode(root);
    }

    /**
     * A node was clicked: the plugins build the list's filter for it; unless one cancels the platform's own, a
     * group node keeps the records of that group.
     */
    public void nodeClicked(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).buildTreeListFilter(event);
            }
        });
        treeFilters = event.getQFilters();
        if (!event.isCancel() && nodeId != null && !ROOT_ID.equals(String.valueOf(nodeId)) && type.getProperty(GROUP) instanceof BasedataProp) {
            treeFilters.add(new QFilter(GROUP, "=", Store.toId(nodeId)));
        }
        print("tree node " + nodeId + " filters the list: " + treeFilters);
    }
}
