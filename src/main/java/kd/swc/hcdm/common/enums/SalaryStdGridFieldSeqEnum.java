package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The value slots of one grade/rank cell of a salary standard item, by their sequence: the salary
 * count, the amount (minimum) and the median.
 */
public enum SalaryStdGridFieldSeqEnum {
    COUNT_SEQ(0, new MultiLangEnumBridge("薪酬计数", "SalaryStdGridFieldSeqEnum_0", "swc-hcdm-common")),
    MIN_SEQ(1, new MultiLangEnumBridge("最小值", "SalaryStdGridFieldSeqEnum_1", "swc-hcdm-common")),
    MIDDLE_SEQ(2, new MultiLangEnumBridge("中位值", "SalaryStdGridFieldSeqEnum_2", "swc-hcdm-common"));

    /**
     * The slot position within a cell: 0 is the count, 1 the minimum (the amount), 2 the median.
     */
    private final int seq;

    private final MultiLangEnumBridge i18nName;

    SalaryStdGridFieldSeqEnum(int seq, MultiLangEnumBridge i18nName) {
        this.seq = seq;
        this.i18nName = i18nName;
    }

    public int getSeq() {
        return seq;
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }
}
