// Platform stand-in: the design metadata of a field that a field control edits.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

/** A field's key and kind. */
public abstract class Field {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The kind of the field as the client knows it. */
    protected abstract String getType();

    /** The field as client metadata. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", getType());
        return editor;
    }
}
