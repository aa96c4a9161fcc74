package kd.swc.hcdm.common.enums;

/**
 * Where an adjustment file (hcdm_adjfileinfo, field "datasource") came from.
 */
public enum AdjFileDataSourceEnum {
    /** Created by hand on the file page. */
    MANUAL("0"),
    /** Created by the batch import of files. */
    BATCH("1");

    /**
     * This is the stored datasource value, so changing it would misread existing files.
     */
    private final String code;

    AdjFileDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
