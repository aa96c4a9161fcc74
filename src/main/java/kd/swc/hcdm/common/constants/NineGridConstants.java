package kd.swc.hcdm.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Fixed texts of the nine-grid analysis: the default names of the three ranges of an axis and the name of the
 * ranking range that covers every cell.
 */
public final class NineGridConstants {

    /**
     * Resource project shared with SalaryStandardConstants. Keys such as "NineGridConstants_0"
     * must stay unique and unchanged, or the translations are not found.
     */
    private static final String SWC_HCDM_COMMON = "swc-hcdm-common";

    private NineGridConstants() {
    }

    /**
     * Default name of the first (highest) range of an axis.
     */
    public static String GRID_STATIC_HIGH() {
        // This is looked up on each call instead of being held in a static field, so the text
        // follows the language at the time of the call.
        return ResManager.loadKDString("高", "NineGridConstants_0", SWC_HCDM_COMMON);
    }

    /**
     * Default name of the second (middle) range of an axis.
     */
    public static String GRID_STATIC_MIDDLE() {
        return ResManager.loadKDString("中", "NineGridConstants_1", SWC_HCDM_COMMON);
    }

    /**
     * Default name of the third (lowest) range of an axis.
     */
    public static String GRID_STATIC_LOW() {
        return ResManager.loadKDString("低", "NineGridConstants_2", SWC_HCDM_COMMON);
    }

    /**
     * Name of the ranking range when every cell of the grid is selected.
     */
    public static String GRID_STATIC_SELL_ALL() {
        return ResManager.loadKDString("全部", "NineGridConstants_3", SWC_HCDM_COMMON);
    }
}
