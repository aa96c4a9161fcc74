// Platform stand-in: helpers of list views: whether a column shows, from its visible value.
package kd.bos.list;

public final class ViewCommonUtil {
    private ViewCommonUtil() {
    }

    /** A column shows when its visible value is not 0, in a list or a lookup list alike. */
    public static boolean getListColumnVisible(boolean isListView, boolean isLookUp, int visibleValue) {
        return visibleValue != 0;
    }
}
