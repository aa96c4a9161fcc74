// Platform stand-in: the base of tree list plugins: a node click builds the list filter through the plugins.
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

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** All nodes are loaded when the tree is built, so there is nothing more to load. */
    protected void loadChildNodes(TreeNode node) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        ((TreeListView) getView()).nodeClicked(evt.getNodeId());
    }
}
