// Platform stand-in: the operation column of an entry grid; its cells are lists of operation items.
package kd.bos.form.control;

public class OperationColumn extends Control {
    public OperationColumn(String key) {
        super(key);
    }
}
