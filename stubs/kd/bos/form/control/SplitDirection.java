// Platform stand-in: the panels of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
