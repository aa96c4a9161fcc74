package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.control.LabelAp;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.common.entity.salarystandard.StdLabelBuildParam;

/**
 * Draws the tag labels of the salary standard form: the chosen items, the items that use ranks or
 * salary counts, and the chosen contrast properties. The labels drawn into a panel are remembered in
 * the page cache, so the next drawing first removes them.
 */
public class SalaryStandardDrawLabelHelper {

    private static final String COLOR_ITEM = "#0E5FD8";

    private static final String COLOR_RANK_ITEM = "#1BA854";

    private static final String COLOR_COUNT_ITEM = "#FB8C00";

    private static final String COLOR_CONTRAST = "#666666";

    /**
     * One page cache entry per panel. Its value is the comma-joined keys of the labels last drawn
     * there.
     */
    private static final String CACHE_PREFIX = "stdlabels_";

    private SalaryStandardDrawLabelHelper() {
    }

    /**
     * Labels of the contrast properties, named after their configurations.
     */
    public static List<StdLabelBuildParam> buildContrastpsLabelGenParm(List<ContrastPropEntity> props) {
        List<StdLabelBuildParam> params = new ArrayList<>(props.size());
        for (ContrastPropEntity prop : props) {
            ContrastPropConfigEntity config = prop.getPropConfigEntity();
            // A property without a configuration is labelled with its configuration id, so the
            // label text is never empty.
            String name = config == null ? String.valueOf(prop.getPropConfigId()) : config.getName();
            // The label key comes from the configuration id. Two properties with the same
            // configuration would give two labels with one key.
            params.add(new StdLabelBuildParam("lblcontrast_" + prop.getPropConfigId(), name, COLOR_CONTRAST));
        }
        return params;
    }

    /**
     * Labels of all the items.
     */
    public static List<StdLabelBuildParam> buildItemLabelGenParm(List<SalaryStdItemEntity> items) {
        return buildItemLabels(items, "lblitem_", COLOR_ITEM, false, false);
    }

    /**
     * Labels of the items that use ranks.
     */
    public static List<StdLabelBuildParam> buildUseRankItemLabelGenParm(List<SalaryStdItemEntity> items) {
        return buildItemLabels(items, "lblrankitem_", COLOR_RANK_ITEM, true, false);
    }

    /**
     * Labels of the items that use salary counts.
     */
    public static List<StdLabelBuildParam> buildUseCountItemLabelGenParm(List<SalaryStdItemEntity> items) {
        return buildItemLabels(items, "lblcountitem_", COLOR_COUNT_ITEM, false, true);
    }

    private static List<StdLabelBuildParam> buildItemLabels(List<SalaryStdItemEntity> items, String prefix, String color,
        boolean onlyRank, boolean onlyCount) {
        List<StdLabelBuildParam> params = new ArrayList<>(items.size());
        for (SalaryStdItemEntity item : items) {
            // A flag counts only when it equals 1; any other value means the item is not used.
            // With both filters off, every item gets a label.
            if ((onlyRank && item.getItemIsUseSalaryRank() != 1) || (onlyCount && item.getItemIsUseSalaryCount() != 1)) {
                continue;
            }
            params.add(new StdLabelBuildParam(prefix + item.getItemIdentity(), item.getItemName(), color));
        }
        return params;
    }

    /**
     * Replaces the labels drawn in a panel with the given ones.
     */
    public static void drawLabel(IFormView view, String flexKey, List<StdLabelBuildParam> params) {
        Container container = view.getControl(flexKey);
        // If the panel is absent, nothing is drawn and the remembered keys are left as they were.
        if (container == null) {
            return;
        }
        String cacheKey = CACHE_PREFIX + flexKey;
        String drawn = view.getPageCache().get(cacheKey);
        // The labels of the last drawing are removed first. Otherwise they would remain next to
        // the new ones with the same keys.
        if (drawn != null && !drawn.isEmpty()) {
            container.deleteControls(drawn.split(","));
        }
        List<Map<String, Object>> controls = new ArrayList<>(params.size());
        StringBuilder keys = new StringBuilder();
        for (StdLabelBuildParam param : params) {
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(param.getKey());
            labelAp.setName(new LocaleString(param.getText()));
            labelAp.setForeColor(param.getForeColor());
            controls.add(labelAp.createControl());
            // Joined with commas to match the split above, so a label key must not contain a
            // comma.
            if (keys.length() > 0) {
                keys.append(',');
            }
            keys.append(param.getKey());
        }
        container.addControls(controls);
        // Stored even when there are no labels. The empty text is then skipped by the isEmpty test
        // on the next drawing.
        view.getPageCache().put(cacheKey, keys.toString());
    }
}
