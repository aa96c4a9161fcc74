// Platform stand-in: the design metadata of a text field.
package kd.bos.metadata.entity.commonfield;

/** A text field. */
public class TextField extends Field {
    @Override
    protected String getType() {
        return "text";
    }
}
