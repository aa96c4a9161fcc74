// Platform stand-in: a tree view: its nodes, the focused and expanded ones, and node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    /** A listener added twice (a plugin whose base class adds it too) hears each click once. */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void expand(String nodeId) {
        if (nodeId != null) {
            expanded.add(nodeId);
        }
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    /** The node is clicked: its listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
