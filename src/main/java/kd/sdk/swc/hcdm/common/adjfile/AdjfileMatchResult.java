package kd.sdk.swc.hcdm.common.adjfile;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The answer to an {@link AdjFileMatchParam}: the version of the adjustment file in effect over the period, or, when
 * there is none, why not.
 */
public class AdjfileMatchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The unionId of the AdjFileMatchParam this answers.
     */
    private String unionId;

    /**
     * Null when no version is in effect; adjfileNotFoundErrorEnum then carries the reason.
     */
    private DynamicObject adjfileVersion;

    /**
     * Carries the reason only when no version was found.
     */
    private AdjfileNotFoundErrorEnum adjfileNotFoundErrorEnum;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public DynamicObject getAdjfileVersion() {
        return adjfileVersion;
    }

    public void setAdjfileVersion(DynamicObject adjfileVersion) {
        this.adjfileVersion = adjfileVersion;
    }

    public AdjfileNotFoundErrorEnum getAdjfileNotFoundErrorEnum() {
        return adjfileNotFoundErrorEnum;
    }

    public void setAdjfileNotFoundErrorEnum(AdjfileNotFoundErrorEnum adjfileNotFoundErrorEnum) {
        this.adjfileNotFoundErrorEnum = adjfileNotFoundErrorEnum;
    }

    /**
     * Why no version of the adjustment file is in effect over the period.
     */
    public enum AdjfileNotFoundErrorEnum {

        /** The file does not exist. */
        FILE_NOT_EXIST(new MultiLangEnumBridge("定调薪档案不存在。", "AdjfileNotFoundErrorEnum_0", "swc-hcdm-common")),
        /** The period starts before the file's first effective date. */
        BEFORE_FIRST_BSED(new MultiLangEnumBridge("定调薪生效日期早于定调薪档案的首次生效日期。", "AdjfileNotFoundErrorEnum_1",
            "swc-hcdm-common")),
        /** No version of the file covers the period. */
        NO_VERSION_IN_PERIOD(new MultiLangEnumBridge("定调薪生效日期下没有生效的定调薪档案版本。", "AdjfileNotFoundErrorEnum_2",
            "swc-hcdm-common")),
        /** The version in effect is disabled. */
        VERSION_DISABLED(new MultiLangEnumBridge("定调薪生效日期下的定调薪档案版本已禁用。", "AdjfileNotFoundErrorEnum_3",
            "swc-hcdm-common"));

        /**
         * The bridge holds the Chinese fallback text, the resource id and the project
         * "swc-hcdm-common".
         */
        private final MultiLangEnumBridge localeName;

        /**
         * The resource ids run _0 to _3 in declaration order. A new constant needs an id of its
         * own, because reusing one would show another reason's text.
         */
        AdjfileNotFoundErrorEnum(MultiLangEnumBridge localeName) {
            this.localeName = localeName;
        }

        /**
         * Read the localized message through this bridge; do not use the enum name.
         */
        public MultiLangEnumBridge getLocaleName() {
            return localeName;
        }
    }
}
