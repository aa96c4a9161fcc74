// Platform stand-in: a text field.
package kd.bos.entity.property;

/** A text field with its greatest length. */
public class TextProp extends FieldProp {
    private int maxLenth = 255;

    public TextProp() {
        setKind("text");
    }

    public TextProp(String name) {
        super(name, "text");
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
