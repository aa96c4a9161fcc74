package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Display settings of a salary standard's amount grid, kept as rows of the entry displayset. Codes:
 * -1 the setting does not apply (it is hidden); for the sort settings 1 ascending and 0 descending;
 * for the switches 0 off and 1 on; a level of 2 is shown and cannot be switched off. The level maps
 * hold one switch per item identity and per rank identity (special ranks together under
 * {@link SalaryRankLabelEnum#SPECIAL}'s identity).
 */
public class DisplayParamNew implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Property name of the grid layout (a {@link SalaryStdGridDisplayTypeEnum} code). */
    public static final String DISPLAY_GRADE_STYLE = "displayGradeStyle";

    /** Property name of the rank sort. */
    public static final String DISPLAY_SALARY_RANK_SORT = "displaySalaryRankSort";

    /** Property name of the grade sort. */
    public static final String DISPLAY_SALARY_GRADE_SORT = "displaySalaryGradeSort";

    /** Property name of the switch that shows only salary counts. */
    public static final String DISPLAY_ONLY_SALARY_COUNT = "displayOnlySalaryCount";

    /** Prefix of the property name of an item's switch. */
    public static final String ITEM_PREFIX = "item_";

    /** Prefix of the property name of a rank's switch. */
    public static final String RANK_PREFIX = "rank_";

    /**
     * Layout defaults to grouped items.
     */
    private int displayGradeStyle = SalaryStdGridDisplayTypeEnum.GROUPITEMS.getCode();

    /**
     * -1: the rank sort does not apply until it is set.
     */
    private int displaySalaryRankSort = -1;

    /**
     * Grades sort ascending by default.
     */
    private int displaySalaryGradeSort = 1;

    /**
     * -1: the count-only switch does not apply until it is set.
     */
    private int displayOnlySalaryCount = -1;

    /**
     * Item identity to its switch code. Insertion order is kept, so the settings come back in the
     * order they were added.
     */
    private LinkedHashMap<Long, Integer> itemLevelParam = new LinkedHashMap<>(16);

    /**
     * Rank identity to its switch code. All special ranks share one key,
     * SalaryRankLabelEnum.SPECIAL's identity.
     */
    private LinkedHashMap<Long, Integer> rankLevelParam = new LinkedHashMap<>(16);

    public DisplayParamNew() {
    }

    public int getDisplayGradeStyle() {
        return displayGradeStyle;
    }

    public void setDisplayGradeStyle(int displayGradeStyle) {
        this.displayGradeStyle = displayGradeStyle;
    }

    public int getDisplaySalaryRankSort() {
        return displaySalaryRankSort;
    }

    public void setDisplaySalaryRankSort(int displaySalaryRankSort) {
        this.displaySalaryRankSort = displaySalaryRankSort;
    }

    public int getDisplaySalaryGradeSort() {
        return displaySalaryGradeSort;
    }

    public void setDisplaySalaryGradeSort(int displaySalaryGradeSort) {
        this.displaySalaryGradeSort = displaySalaryGradeSort;
    }

    public int getDisplayOnlySalaryCount() {
        return displayOnlySalaryCount;
    }

    public void setDisplayOnlySalaryCount(int displayOnlySalaryCount) {
        this.displayOnlySalaryCount = displayOnlySalaryCount;
    }

    public LinkedHashMap<Long, Integer> getItemLevelParam() {
        return itemLevelParam;
    }

    public void setItemLevelParam(LinkedHashMap<Long, Integer> itemLevelParam) {
        // Must not be null: setItemLevelValueById puts into it without a check. The same holds for
        // the rank map.
        this.itemLevelParam = itemLevelParam;
    }

    public LinkedHashMap<Long, Integer> getRankLevelParam() {
        return rankLevelParam;
    }

    public void setRankLevelParam(LinkedHashMap<Long, Integer> rankLevelParam) {
        this.rankLevelParam = rankLevelParam;
    }

    /**
     * Sets the switch of one item.
     */
    public void setItemLevelValueById(Long itemIdentity, int value) {
        // Replaces any earlier code for the same identity.
        itemLevelParam.put(itemIdentity, value);
    }

    /**
     * Sets the switch of one rank.
     */
    public void setRankLevelValueById(Long rankIdentity, int value) {
        // Replaces any earlier code for the same identity.
        rankLevelParam.put(rankIdentity, value);
    }
}
