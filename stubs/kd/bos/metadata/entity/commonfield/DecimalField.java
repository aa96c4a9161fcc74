// Platform stand-in: the design metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

/** A decimal field with its scale. */
public class DecimalField extends Field {
    private int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    protected String getType() {
        return "decimal";
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("scale", scale);
        return editor;
    }
}
