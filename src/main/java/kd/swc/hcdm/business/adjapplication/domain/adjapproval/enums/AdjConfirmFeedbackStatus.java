package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Feedback status of a salary adjustment confirmation person (field confirmstatus of hcdm_adjconfirmperson): not
 * confirmed yet, confirmed, or refused (given up).
 */
public enum AdjConfirmFeedbackStatus {
    /**
     * The codes are the stored values of confirmstatus. New confirmation persons start at "0", and
     * only persons still at "0" can be sent or confirmed offline.
     */
    NOT_CONFIRM("0", new MultiLangEnumBridge("未确认", "AdjConfirmFeedbackStatus_0", "swc-hcdm-business")),
    CONFIRMED("1", new MultiLangEnumBridge("已确认", "AdjConfirmFeedbackStatus_1", "swc-hcdm-business")),
    REFUSED("2", new MultiLangEnumBridge("已放弃", "AdjConfirmFeedbackStatus_2", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmFeedbackStatus(String code, MultiLangEnumBridge nameParam) {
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
    public static AdjConfirmFeedbackStatus getByCode(String code) {
        // A null or unknown code matches no constant and gives null, since equals is called on the
        // constant's own code.
        for (AdjConfirmFeedbackStatus value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
