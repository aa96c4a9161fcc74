package kd.swc.hcdm.business.salarystandard;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;

/**
 * Makes the field edits of the fields that salary standard pages generate at run time, by the field
 * type named in the field's key: decimalfield and amountfield a decimal edit, basedatafield a base
 * data edit, mulbasedatafield a multi-select base data edit, anything else a text edit.
 */
public class FieldGenerator {

    private FieldGenerator() {
    }

    /**
     * The edit of a field of an entry.
     */
    public static FieldEdit invokeCreateFieldEdit(FieldEditGenerationParam param, String fieldType) {
        FieldEdit edit;
        // A switch on a null string throws, so a missing type is mapped to the empty string and
        // falls through to a text edit.
        String type = fieldType == null ? "" : fieldType;
        switch (type) {
            case "decimalfield":
            case "amountfield":
                edit = new DecimalEdit();
                break;
            case "basedatafield":
                edit = new BasedataEdit();
                break;
            case "mulbasedatafield":
                edit = new MulBasedataEdit();
                break;
            default:
                edit = new TextEdit();
                break;
        }
        // The param key is both the control key and the field key, and the entry key doubles as
        // the entry control key.
        edit.setKey(param.getKey());
        edit.setFieldKey(param.getKey());
        edit.setEntryKey(param.getEntryKey());
        edit.setEntryControlKey(param.getEntryKey());
        edit.setView(param.getView());
        return edit;
    }

    /**
     * The multi-select base data edit of a header field (such as a query field of a panel).
     */
    public static FieldEdit createMulBaseDataEdit(FieldEditGenerationParam param) {
        MulBasedataEdit edit = new MulBasedataEdit();
        // A header field belongs to no entry, so no entry keys are set.
        edit.setKey(param.getKey());
        edit.setFieldKey(param.getKey());
        edit.setView(param.getView());
        return edit;
    }
}
