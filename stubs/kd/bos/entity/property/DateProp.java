// Platform stand-in: a date field.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** A date field, shown as yyyy-MM-dd. */
public class DateProp extends FieldProp {
    public DateProp() {
        setKind("date");
    }

    public DateProp(String name) {
        super(name, "date");
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
