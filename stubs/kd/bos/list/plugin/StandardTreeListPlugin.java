// Platform stand-in: the base of tree list plugins: the tree of groups is built at start; a node click filters the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListView;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    protected ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TreeListView) getView()).getTreeView().addTreeNodeClickListener(this);
    }

    /** The platform's tree: the groups, in the order of the tree model's query parameters (got through getTreeModel). */
    public void initializeTree(EventObject e) {
        getTreeModel();
        ((TreeListView) getView()).buildGroupTree();
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** All nodes are loaded when the tree is built, so there is nothing more to load. */
    protected void loadChildNodes(TreeNode node) {
    }

    /** A node click: the tree list view builds the list's filter through the plugins. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        ((TreeListView) getView()).nodeClicked(evt.getNodeId());
    }
}
