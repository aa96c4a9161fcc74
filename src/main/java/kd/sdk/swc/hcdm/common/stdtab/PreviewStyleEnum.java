package kd.sdk.swc.hcdm.common.stdtab;

/**
 * How the contrast data of a salary standard is previewed: as a table of all combinations, as a
 * table grouped by contrast row, or as a chart. Each style has a switch icon on the page
 * (its flex key) and a highlighted icon shown while the style is selected.
 */
public enum PreviewStyleEnum {
    /**
     * The first value is the style code, kept as text. The other two are the keys of the page
     * icons.
     */
    LIST("1", "vectorap", "vectorapclick"),
    LISTSECOND("2", "vectorap2", "vectorapclick2"),
    PREVIEW("3", "previewap", "previewapclick");

    private final String value;

    private final String flexKey;

    private final String selectedFlexKey;

    PreviewStyleEnum(String value, String flexKey, String selectedFlexKey) {
        this.value = value;
        this.flexKey = flexKey;
        this.selectedFlexKey = selectedFlexKey;
    }

    /**
     * Each style has its own code. There is no lookup by code here.
     */
    public String getValue() {
        return value;
    }

    /**
     * Key of the icon that switches to this style.
     */
    public String getFlexKey() {
        return flexKey;
    }

    /**
     * Key of the icon shown while this style is selected.
     */
    public String getSelectedFlexKey() {
        return selectedFlexKey;
    }
}
