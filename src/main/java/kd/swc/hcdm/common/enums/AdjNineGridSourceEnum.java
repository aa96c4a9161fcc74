package kd.swc.hcdm.common.enums;

/**
 * The page a nine-grid chart is opened from: the preview of a decision configuration, or an adjustment approval
 * bill. The code travels as the chart's "source" custom parameter.
 */
public enum AdjNineGridSourceEnum {

    ADJDECISIONCONFIG("adjdecisionconfig"),
    ADJAPPROVEBILL("adjapprovebill");

    /**
     * The page that opens the chart and the chart that reads its source parameter must agree on
     * this text.
     */
    private final String code;

    AdjNineGridSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
