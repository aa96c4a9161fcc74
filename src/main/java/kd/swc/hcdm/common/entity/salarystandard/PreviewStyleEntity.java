/*
 * A plain holder with no logic. The default style and the offered list are set and read as given,
 * and nothing checks that the default is one of the offered styles.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.swc.hcdm.common.stdtab.PreviewStyleEnum;

/**
 * The preview styles a contrast page offers, in order, and the one it opens with.
 */
public class PreviewStyleEntity {

    private PreviewStyleEnum defaultPrivewStyle;

    /**
     * Starts as an empty list, so a new instance never returns null here; setPreviewStyles stores
     * whatever it is given, null included.
     */
    private List<PreviewStyleEnum> previewStyles = new ArrayList<>(3);

    public PreviewStyleEnum getDefaultPrivewStyle() {
        return defaultPrivewStyle;
    }

    public void setDefaultPrivewStyle(PreviewStyleEnum defaultPrivewStyle) {
        this.defaultPrivewStyle = defaultPrivewStyle;
    }

    public List<PreviewStyleEnum> getPreviewStyles() {
        return previewStyles;
    }

    public void setPreviewStyles(List<PreviewStyleEnum> previewStyles) {
        this.previewStyles = previewStyles;
    }
}
