package kd.swc.hcdm.common.entity.salarystandard;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hsbp.common.dynamic.grid.IFieldIdGenerationParam;

/**
 * Key of a generated field of a salary standard grid. Keys are parts joined by "_":
 * prefix, display type code, field type and then the parts of the concrete key, for example
 * "dgff_1_textfield_grade" or "dgdf_1_decimalfield_1001_2001_1". The field type names the kind of
 * field edit to create (textfield, decimalfield, amountfield, mulbasedatafield). Negative ids are
 * written with a leading "m" ("m1" for -1), since a field key holds no minus sign.
 */
public class BaseDynamicGridFieldIdGenerationParam implements IFieldIdGenerationParam {

    protected static final String SEPARATOR = "_";

    private String prefix;

    private SalaryStdGridDisplayTypeEnum displayType;

    private String fieldType;

    public BaseDynamicGridFieldIdGenerationParam() {
    }

    public BaseDynamicGridFieldIdGenerationParam(String prefix, SalaryStdGridDisplayTypeEnum displayType,
        String fieldType) {
        this.prefix = prefix;
        this.displayType = displayType;
        this.fieldType = fieldType;
    }

    /**
     * Reads prefix, display type and field type from any generated key: with three parts or more the
     * field type is the third part.
     */
    public static BaseDynamicGridFieldIdGenerationParam parseFrom(String key) {
        // A null key throws here. String.split drops trailing empty parts, so "dgff_1_" gives two
        // parts and no field type.
        String[] parts = key.split(SEPARATOR);
        BaseDynamicGridFieldIdGenerationParam param = new BaseDynamicGridFieldIdGenerationParam();
        param.fillHead(parts);
        return param;
    }

    /**
     * Fills prefix, display type and field type from the split parts of a key.
     */
    protected void fillHead(String[] parts) {
        this.prefix = parts[0];
        // With fewer than three parts only the prefix is set; display type and field type keep
        // their current values.
        if (parts.length >= 4) {
            this.displayType = parseDisplayType(parts[1]);
            this.fieldType = parts[2];
        } else if (parts.length == 3) {
            this.displayType = parseDisplayType(parts[1]);
            this.fieldType = parts[2];
        }
    }

    /**
     * The key: prefix, display type code and field type, then the given parts.
     */
    protected String joinKey(Object... tail) {
        StringBuilder key = new StringBuilder(prefix);
        // A null display type writes an empty code, as in "dgff__textfield", and parsing reads it
        // back as null.
        key.append(SEPARATOR).append(displayType == null ? "" : String.valueOf(displayType.getCode()));
        key.append(SEPARATOR).append(fieldType);
        for (Object part : tail) {
            // Only Long parts pass through encodeId. An int part such as seq is written as is.
            key.append(SEPARATOR).append(part instanceof Long ? encodeId((Long) part) : String.valueOf(part));
        }
        return key.toString();
    }

    /**
     * The key of the field with no parts after the field type.
     */
    @Override
    public String generateKey() {
        return joinKey();
    }

    /**
     * An id as a key part: "m" and the digits for a negative id.
     */
    protected static String encodeId(Long id) {
        if (id == null) {
            // A null id is written as "0" and reads back as 0, not null.
            return "0";
        }
        return id < 0 ? "m" + (-id) : String.valueOf(id);
    }

    /**
     * The id of a key part written by encodeId; null when the part is no id.
     */
    protected static Long decodeId(String part) {
        if (part == null || part.isEmpty()) {
            return null;
        }
        try {
            // "m12" gives -12 and "12" gives 12. A bare "m", or text such as "grade", gives null.
            return part.startsWith("m") ? -Long.parseLong(part.substring(1)) : Long.valueOf(part);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static SalaryStdGridDisplayTypeEnum parseDisplayType(String code) {
        try {
            // A code that is not a number, such as an empty one, gives null.
            return SalaryStdGridDisplayTypeEnum.getFromCode(Integer.parseInt(code));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public SalaryStdGridDisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
