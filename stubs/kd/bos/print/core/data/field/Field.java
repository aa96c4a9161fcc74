// Platform stand-in: a value of a print data row.
package kd.bos.print.core.data.field;

/** A typed value a print template shows. */
public abstract class Field {
    private final Object value;

    protected Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
