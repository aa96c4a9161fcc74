// Platform stand-in: a whole-number value of a print data row.
package kd.bos.print.core.data.field;

/** A long number. */
public class LongField extends Field {
    public LongField(Long value) {
        super(value);
    }
}
