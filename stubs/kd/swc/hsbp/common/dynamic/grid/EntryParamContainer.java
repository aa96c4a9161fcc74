// Outside module stand-in: the description of a field generated at run time: key, kind, caption, scale, base data.
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The description of a field generated at run time: what makes its key, its kind ("textfield", "decimalfield",
 * "amountfield", "datefield", "basedatafield", "mulbasedatafield"), its caption, its scale (decimals) and, for
 * base data, the entity it refers to.
 */
public class EntryParamContainer {
    private IFieldIdGenerationParam fieldIdGenerationParam;
    private String fieldType;
    private LocaleString caption;
    private int scale;
    private String baseEntityId;

    public IFieldIdGenerationParam getFieldIdGenerationParam() {
        return fieldIdGenerationParam;
    }

    public void setFieldIdGenerationParam(IFieldIdGenerationParam fieldIdGenerationParam) {
        this.fieldIdGenerationParam = fieldIdGenerationParam;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
