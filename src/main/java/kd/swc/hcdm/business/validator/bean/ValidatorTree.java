package kd.swc.hcdm.business.validator.bean;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.business.validator.IValidator;

/**
 * A tree of checks. The root holds no check; add puts a check under the root and addChild under
 * another node, whose checks then run only when that node passed (see ValidatorAdapter).
 */
public class ValidatorTree {

    /**
     * The root has no check; the adapter skips straight to its children.
     */
    private final Node root = new Node(null);

    public ValidatorTree() {
    }

    public Node getRoot() {
        return root;
    }

    /**
     * Adds a check under the root and returns its node.
     */
    public Node add(IValidator<?> validator) {
        // Checks added here sit side by side under the root. One failing does not stop the others.
        return root.addChild(validator);
    }

    /**
     * A node of the tree: a check (none for the root) and the nodes under it.
     */
    public static class Node {

        private final IValidator<?> validator;

        private final List<Node> children = new ArrayList<>(4);

        public Node(IValidator<?> validator) {
            this.validator = validator;
        }

        public IValidator<?> getValidator() {
            return validator;
        }

        public List<Node> getChildren() {
            return children;
        }

        /**
         * Adds a check under this node and returns its node.
         */
        public Node addChild(IValidator<?> childValidator) {
            Node child = new Node(childValidator);
            // Children run in the order they were added.
            children.add(child);
            return child;
        }
    }
}
