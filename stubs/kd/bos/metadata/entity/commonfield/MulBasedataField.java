// Platform stand-in: the design metadata of a field that holds several base data records.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

/** A multi-select base data field and the base data entity it picks from. */
public class MulBasedataField extends Field {
    private String baseEntityNumber;

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    @Override
    protected String getType() {
        return "mulbasedata";
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("baseentity", baseEntityNumber);
        return editor;
    }
}
