// Platform stand-in: a list column showing one field.
package kd.bos.entity.list.column;

/** A field column of a list. */
public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
