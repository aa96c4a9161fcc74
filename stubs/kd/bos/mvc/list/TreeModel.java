// Platform stand-in: the tree of a tree list, kept in memory.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public void addNodes(String parentId, List<TreeNode> nodes) {
        TreeNode parent = root == null ? null : root.getTreeNode(parentId);
        if (parent != null) {
            nodes.forEach(parent::addChild);
        }
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
