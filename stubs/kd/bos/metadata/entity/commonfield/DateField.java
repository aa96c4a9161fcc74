// Platform stand-in: the design metadata of a date field.
package kd.bos.metadata.entity.commonfield;

/** A date field. */
public class DateField extends Field {
    @Override
    protected String getType() {
        return "date";
    }
}
