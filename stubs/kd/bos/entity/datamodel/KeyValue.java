// Platform stand-in: a key with a value (a column's key and caption), read through its public fields.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** A key and its value. */
public class KeyValue implements Serializable {
    public String key;
    public Object value;

    public KeyValue() {
    }

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
