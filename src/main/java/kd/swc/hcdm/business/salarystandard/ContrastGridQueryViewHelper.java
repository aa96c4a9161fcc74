package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.stdtab.PreviewStyleEnum;
import kd.swc.hcdm.common.entity.salarystandard.PreviewStyleEntity;

/**
 * Preview styles of the contrast pages of a salary standard. Each page (scene) offers some of the
 * styles, each shown as a switch icon with a highlighted twin for the selected style: scene "3" is
 * the contrast standard page (the two tables), scene "4" the contrast query page (the two tables and
 * the chart). The page opens with the first style offered.
 */
public final class ContrastGridQueryViewHelper {

    /**
     * Scene of the contrast standard page.
     */
    public static final String SCENE_CONTRAST_STANDARD = "3";

    /**
     * Scene of the contrast query page.
     */
    public static final String SCENE_CONTRAST_QUERY = "4";

    private ContrastGridQueryViewHelper() {
    }

    /**
     * The styles the page of the scene offers and the one it opens with.
     */
    public static PreviewStyleEntity getPreviewStyleWithExt(IFormView view, String scene) {
        List<PreviewStyleEnum> styles;
        // Scene "3" offers only the two list styles; any other scene, including "4" and unknown
        // ones, offers every style.
        if (SCENE_CONTRAST_STANDARD.equals(scene)) {
            styles = new ArrayList<>(Arrays.asList(PreviewStyleEnum.LIST, PreviewStyleEnum.LISTSECOND));
        } else {
            // Copied into an ArrayList, so the style list can be changed later.
            styles = new ArrayList<>(Arrays.asList(PreviewStyleEnum.values()));
        }
        PreviewStyleEntity entity = new PreviewStyleEntity();
        entity.setPreviewStyles(styles);
        // The default is the first style offered, so enum order decides it for every scene other
        // than "3".
        entity.setDefaultPrivewStyle(styles.isEmpty() ? null : styles.get(0));
        return entity;
    }

    /**
     * Works out the styles of the scene, shows their icons with the default style highlighted, and
     * returns them.
     */
    public static PreviewStyleEntity initPrivewPage(IFormView view, String scene) {
        PreviewStyleEntity entity = getPreviewStyleWithExt(view, scene);
        setVisibleByHiddenExt(view, getHiddenFlexs(entity), entity.getDefaultPrivewStyle());
        return entity;
    }

    /**
     * Keys of the icons of the styles the page does not offer (both the icon and its highlighted
     * twin).
     */
    public static Set<String> getHiddenFlexs(PreviewStyleEntity entity) {
        List<PreviewStyleEnum> offered = entity == null || entity.getPreviewStyles() == null
            ? Collections.<PreviewStyleEnum>emptyList() : entity.getPreviewStyles();
        // A null entity or style list hides every icon and every highlighted twin.
        Set<String> hidden = new LinkedHashSet<>(8);
        for (PreviewStyleEnum style : PreviewStyleEnum.values()) {
            if (!offered.contains(style)) {
                hidden.add(style.getFlexKey());
                hidden.add(style.getSelectedFlexKey());
            }
        }
        return hidden;
    }

    /**
     * Highlights the selected style: its icon gives way to its highlighted twin, the other offered
     * styles show their plain icon, and the icons in the hidden set stay hidden.
     */
    public static void setVisibleByHiddenExt(IFormView view, Set<String> hiddenFlexs, PreviewStyleEnum selected) {
        Set<String> hidden = hiddenFlexs == null ? Collections.<String>emptySet() : hiddenFlexs;
        for (PreviewStyleEnum style : PreviewStyleEnum.values()) {
            boolean isSelected = style == selected;
            // Of a style's two icons only one is asked to show; the hidden set overrides this, so
            // a style that is not offered shows neither.
            setVisible(view, hidden, style.getFlexKey(), !isSelected);
            setVisible(view, hidden, style.getSelectedFlexKey(), isSelected);
        }
    }

    private static void setVisible(IFormView view, Set<String> hidden, String key, boolean visible) {
        // A key in the hidden set stays hidden even when visible is requested.
        view.setVisible(visible && !hidden.contains(key), key);
    }
}
