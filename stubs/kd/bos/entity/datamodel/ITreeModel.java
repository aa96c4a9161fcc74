// Platform stand-in: the tree of a tree list.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    void addNodes(String parentId, List<TreeNode> nodes);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
