package kd.swc.hcdm.common.entity.salarystandard;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;

/**
 * Key of a dynamic field of a tabular salary standard grid, such as the column of one contrast
 * property, written "prefix_display_fieldType_identityId", for example
 * "dgdf_1_mulbasedatafield_1050" where the identity id is the contrast property config id.
 */
public class DynamicFieldIdGenerationParamForTabular extends BaseDynamicGridFieldIdGenerationParam {

    private Long identityId;

    /**
     * Used only by parseFrom, which fills the head and the identity id from a key.
     */
    private DynamicFieldIdGenerationParamForTabular() {
    }

    public DynamicFieldIdGenerationParamForTabular(String prefix, SalaryStdGridDisplayTypeEnum displayType,
        String fieldType, Long identityId) {
        super(prefix, displayType, fieldType);
        this.identityId = identityId;
    }

    /**
     * Reads a key made by generateKey; the identity id is its last part (null when that is no id).
     */
    public static DynamicFieldIdGenerationParamForTabular parseFrom(String key) {
        // String.split reads SEPARATOR as a regular expression.
        String[] parts = key.split(SEPARATOR);
        DynamicFieldIdGenerationParamForTabular param = new DynamicFieldIdGenerationParamForTabular();
        param.fillHead(parts);
        // A key of fewer than two parts leaves the identity id null.
        if (parts.length >= 2) {
            param.identityId = decodeId(parts[parts.length - 1]);
        }
        return param;
    }

    @Override
    public String generateKey() {
        // The identity id becomes the last part, which is where parseFrom reads it back.
        return joinKey(identityId);
    }

    public Long getIdentityId() {
        return identityId;
    }
}
