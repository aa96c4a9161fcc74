package kd.swc.hcdm.business.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The dimension whose display names the name designer (hcdm_standerdnamedes) edits: the grades or
 * the ranks of a salary standard. The name parameter is the word shown after the row count.
 */
public enum StdDimensionsType {

    /**
     * Each constant needs its own resource key. A shared key would show one name for both
     * dimensions.
     */
    GRADE(new MultiLangEnumBridge("薪等", "StdDimensionsType_0", "swc-hcdm-business")),

    RANK(new MultiLangEnumBridge("薪档", "StdDimensionsType_1", "swc-hcdm-business"));

    private final MultiLangEnumBridge nameParam;

    StdDimensionsType(MultiLangEnumBridge nameParam) {
        this.nameParam = nameParam;
    }

    public MultiLangEnumBridge getNameParam() {
        return nameParam;
    }
}
