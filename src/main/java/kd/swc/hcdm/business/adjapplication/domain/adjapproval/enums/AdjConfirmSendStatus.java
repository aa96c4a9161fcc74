package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Send status of a salary adjustment confirmation (field issend of hcdm_adjconfirmperson): waiting to be sent, or
 * sent.
 */
public enum AdjConfirmSendStatus {
    /**
     * The codes are the stored values of issend. A person counts as sent only with "1"; any other
     * value counts as waiting.
     */
    NOT_SENT("0", new MultiLangEnumBridge("待发送", "AdjConfirmSendStatus_0", "swc-hcdm-business")),
    HAS_SENT("1", new MultiLangEnumBridge("已发送", "AdjConfirmSendStatus_1", "swc-hcdm-business"));

    private final String code;
    private final MultiLangEnumBridge nameParam;

    AdjConfirmSendStatus(String code, MultiLangEnumBridge nameParam) {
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
    public static AdjConfirmSendStatus getByCode(String code) {
        // A null or unknown code matches no constant and gives null.
        for (AdjConfirmSendStatus value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
