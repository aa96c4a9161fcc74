// Platform stand-in: a text value of a print data row.
package kd.bos.print.core.data.field;

/** A text. */
public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
