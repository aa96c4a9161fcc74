package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * How a salary adjustment confirmation was given (field confirmtype of hcdm_adjconfirmperson): online by the
 * person, or offline on paper and recorded by the HR user.
 */
public enum AdjConfirmConfirmType {
    /**
     * The codes are the stored values of confirmtype. A code changed here no longer reads existing
     * records, because getByCode would give null for them.
     */
    ON_LINE("1", new MultiLangEnumBridge("线上确认", "AdjConfirmConfirmType_0", "swc-hcdm-business")),
    OFF_LINE("2", new MultiLangEnumBridge("线下确认", "AdjConfirmConfirmType_1", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmConfirmType(String code, MultiLangEnumBridge nameParam) {
        this.code = code;
        this.nameParam = nameParam;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getNameParam() {
        return nameParam;
    }

    /**
     * The constant with the given code, or null when no constant has it.
     */
    public static AdjConfirmConfirmType getByCode(String code) {
        // A null or unknown code matches no constant and gives null, since equals is called on the
        // constant's own code.
        for (AdjConfirmConfirmType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
