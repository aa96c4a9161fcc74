package kd.swc.hcdm.common.entity.salarystandard;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;

/**
 * Key of a fixed field of a salary standard grid (one that does not depend on the items or ranks,
 * such as the grade column), written "prefix_display_fieldType_name", for example
 * "dgff_1_textfield_grade".
 */
public class FixedFieldIdGenerationParam extends BaseDynamicGridFieldIdGenerationParam {

    private final String name;

    public FixedFieldIdGenerationParam(String prefix, SalaryStdGridDisplayTypeEnum displayType, String fieldType,
        String name) {
        super(prefix, displayType, fieldType);
        this.name = name;
    }

    /**
     * Unlike the tabular key, the last part here is the plain field name, not an id, so this key
     * carries no identity id.
     */
    @Override
    public String generateKey() {
        return joinKey(name);
    }

    public String getName() {
        return name;
    }
}
