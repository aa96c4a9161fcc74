package kd.swc.hcdm.common.entity.salarystandard;

/**
 * One label drawn in a label area of the salary standard form: its control key, the text shown and
 * the text color.
 */
public class StdLabelBuildParam {

    private final String key;

    private final String text;

    private final String foreColor;

    /**
     * All values are fixed when built. The color text is passed through with no check of its form.
     */
    public StdLabelBuildParam(String key, String text, String foreColor) {
        this.key = key;
        this.text = text;
        this.foreColor = foreColor;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public String getForeColor() {
        return foreColor;
    }
}
