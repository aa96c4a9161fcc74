// Outside module stand-in: tree helpers.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Tree helpers: the leaves below a node.
 */
public class SWCTreeListUtils {
    /** The ids of the leaves at or below the node, depth first; none for no node. */
    public static List<String> getLeafNodesId(TreeNode node) {
        List<String> ids = new ArrayList<>();
        if (node == null) {
            return ids;
        }
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            ids.add(node.getId());
        } else {
            for (TreeNode child : node.getChildren()) {
                ids.addAll(getLeafNodesId(child));
            }
        }
        return ids;
    }
}
