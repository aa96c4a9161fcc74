package kd.swc.hcdm.common.enums;

/**
 * What starts a calculation of adjustment amounts and ranges on the detail entry: an import that adds rows, an
 * import that updates rows, or an edit on the page.
 */
public enum CalcSceneType {

    EXCEL_IMPORT_ADD("1"),
    EXCEL_IMPORT_UPDATE("2"),
    PAGE_CALC("3");

    /**
     * Codes run from "1" to "3" in declaration order. Compare scenes by constant or by code, not
     * by name.
     */
    private final String code;

    CalcSceneType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
