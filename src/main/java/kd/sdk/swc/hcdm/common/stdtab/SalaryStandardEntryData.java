/*
 * Holds one salary standard as mutable state: a header, seven lists (items, grades, ranks, amount
 * cells, applied ranges, contrast properties and contrast rows), and display and view settings.
 * Every field starts non-empty. The plain setters store whatever they are given, null included.
 * The build methods copy their input or replace null with a default, and they return this so calls
 * can be chained. buildDisplayParamProp and toDisplayParamProps convert the display settings to
 * and from name/value rows: four fixed names, plus the item or rank prefix followed by an id.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A whole salary standard as the pages work on it: the header, its items, grades, ranks, amount
 * cells, applied ranges, contrast properties and rows, and the display and view settings. Pages cache
 * it (serialized) under their page id so that the pages they open can read it.
 */
public class SalaryStandardEntryData implements Serializable {

    /**
     * The value is kept fixed so that cached serialized copies can still be read back; changing
     * field types can stop old copies from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each field starts with a value, so a getter on a new instance returns null only after a
     * setter has stored null.
     */
    private SalaryStandardBaseEntity stdBaseEntity = new SalaryStandardBaseEntity();

    private List<SalaryStdItemEntity> itemEntities = new ArrayList<>(10);

    private List<SalaryGradeEntity> gradeEntities = new ArrayList<>(10);

    private List<SalaryRankEntity> rankEntities = new ArrayList<>(10);

    private List<SalaryStdDataEntity> stdDataEntities = new ArrayList<>(10);

    private List<AppliedRangeEntity> appliedRangeEntities = new ArrayList<>(10);

    private List<ContrastPropEntity> contrastPropEntities = new ArrayList<>(10);

    private List<ContrastRowDataEntity> contrastRowEntities = new ArrayList<>(10);

    private DisplayParamNew displayParam = new DisplayParamNew();

    private ViewControlParam viewControlParam = new ViewControlParam();

    public SalaryStandardEntryData() {
    }

    /**
     * Replaces the contrast rows; returns this standard.
     */
    public SalaryStandardEntryData buildContrastRowData(List<ContrastRowDataEntity> rows) {
        // A null argument becomes an empty list. Otherwise the list itself is copied but the row
        // objects are shared, so later adds or removes on the caller's list do not reach this
        // standard.
        this.contrastRowEntities = rows == null ? new ArrayList<>(10) : new ArrayList<>(rows);
        return this;
    }

    /**
     * Replaces the amount cells; returns this standard.
     */
    public SalaryStandardEntryData buildStdData(List<SalaryStdDataEntity> stdData) {
        // Uses the same null and copy handling as buildContrastRowData.
        this.stdDataEntities = stdData == null ? new ArrayList<>(10) : new ArrayList<>(stdData);
        return this;
    }

    /**
     * Gives each item its amounts as display text (item identity to text); items not in the map keep
     * their text. Returns this standard.
     */
    public SalaryStandardEntryData buildStdDataStrs(LinkedHashMap<Long, String> itemLevelStdDataStr) {
        // A null map leaves every item's text as it was.
        if (itemLevelStdDataStr == null) {
            return this;
        }
        for (SalaryStdItemEntity item : itemEntities) {
            // containsKey is used rather than a null check on get, so a key mapped to null clears
            // the text. With map {5 -> null}, item 5 gets null and item 6, which is absent, keeps
            // its text.
            if (itemLevelStdDataStr.containsKey(item.getItemIdentity())) {
                item.setStdDataStr(itemLevelStdDataStr.get(item.getItemIdentity()));
            }
        }
        return this;
    }

    /**
     * Replaces the view settings; returns this standard.
     */
    public SalaryStandardEntryData buildViewControlParam(ViewControlParam param) {
        // Null is replaced by fresh default settings, so the field is not left null.
        this.viewControlParam = param == null ? new ViewControlParam() : param;
        return this;
    }

    /**
     * Rebuilds the display settings from the rows of the entry displayset. Unknown property names
     * are ignored; item_ and rank_ names fill the level maps in row order. Returns this standard.
     */
    public SalaryStandardEntryData buildDisplayParamProp(List<DisplayParamPropEntity> props) {
        // A new object is built, so item and rank levels missing from the rows are dropped rather
        // than kept from the old settings. Fields with no row keep the defaults of a new
        // DisplayParamNew.
        DisplayParamNew param = new DisplayParamNew();
        // The current grade style is carried over, so it survives when no grade-style row is
        // present; a grade-style row overrides it.
        param.setDisplayGradeStyle(displayParam.getDisplayGradeStyle());
        if (props != null) {
            for (DisplayParamPropEntity prop : props) {
                String name = prop.getPropertyName();
                int value = prop.getPropertyValue();
                // Skipping here keeps the startsWith calls below from throwing on a null name.
                if (name == null) {
                    continue;
                }
                // The exact names are tested before the prefixes, so a fixed-name row never falls
                // into the item or rank branch.
                if (DisplayParamNew.DISPLAY_GRADE_STYLE.equals(name)) {
                    param.setDisplayGradeStyle(value);
                } else if (DisplayParamNew.DISPLAY_SALARY_RANK_SORT.equals(name)) {
                    param.setDisplaySalaryRankSort(value);
                } else if (DisplayParamNew.DISPLAY_SALARY_GRADE_SORT.equals(name)) {
                    param.setDisplaySalaryGradeSort(value);
                } else if (DisplayParamNew.DISPLAY_ONLY_SALARY_COUNT.equals(name)) {
                    param.setDisplayOnlySalaryCount(value);
                } else if (name.startsWith(DisplayParamNew.ITEM_PREFIX)) {
                    // A row named with the item prefix followed by 1024, with value 2, sets item
                    // 1024's level to 2. A suffix such as "abc" gives null and the row is dropped.
                    Long id = parseId(name.substring(DisplayParamNew.ITEM_PREFIX.length()));
                    if (id != null) {
                        param.setItemLevelValueById(id, value);
                    }
                } else if (name.startsWith(DisplayParamNew.RANK_PREFIX)) {
                    Long id = parseId(name.substring(DisplayParamNew.RANK_PREFIX.length()));
                    if (id != null) {
                        param.setRankLevelValueById(id, value);
                    }
                }
            }
        }
        // The field is assigned only after the loop, so an exception inside the loop leaves the
        // old settings in place.
        this.displayParam = param;
        return this;
    }

    /**
     * The display settings as entry rows (the reverse of buildDisplayParamProp).
     */
    public static List<DisplayParamPropEntity> toDisplayParamProps(DisplayParamNew param) {
        List<DisplayParamPropEntity> props = new ArrayList<>(16);
        // A null argument gives an empty list, not null.
        if (param == null) {
            return props;
        }
        // The four fixed rows always come first, then item rows, then rank rows in the maps'
        // iteration order. Each id is appended as decimal text, for example the prefix plus 1024,
        // which parseId reads back, so the rows rebuild the same settings.
        props.add(new DisplayParamPropEntity(DisplayParamNew.DISPLAY_GRADE_STYLE, param.getDisplayGradeStyle()));
        props.add(new DisplayParamPropEntity(DisplayParamNew.DISPLAY_SALARY_RANK_SORT, param.getDisplaySalaryRankSort()));
        props.add(new DisplayParamPropEntity(DisplayParamNew.DISPLAY_SALARY_GRADE_SORT, param.getDisplaySalaryGradeSort()));
        props.add(new DisplayParamPropEntity(DisplayParamNew.DISPLAY_ONLY_SALARY_COUNT, param.getDisplayOnlySalaryCount()));
        for (Map.Entry<Long, Integer> item : param.getItemLevelParam().entrySet()) {
            props.add(new DisplayParamPropEntity(DisplayParamNew.ITEM_PREFIX + item.getKey(), item.getValue()));
        }
        for (Map.Entry<Long, Integer> rank : param.getRankLevelParam().entrySet()) {
            props.add(new DisplayParamPropEntity(DisplayParamNew.RANK_PREFIX + rank.getKey(), rank.getValue()));
        }
        return props;
    }

    /**
     * Returns null instead of throwing for text that Long.valueOf rejects (empty, non-digits, or
     * beyond the long range), so that row is skipped.
     */
    private static Long parseId(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public SalaryStandardBaseEntity getStdBaseEntity() {
        return stdBaseEntity;
    }

    public void setStdBaseEntity(SalaryStandardBaseEntity stdBaseEntity) {
        this.stdBaseEntity = stdBaseEntity;
    }

    /**
     * The getters return the live lists, so changes made through them change this standard.
     */
    public List<SalaryStdItemEntity> getItemEntities() {
        return itemEntities;
    }

    /**
     * Stored as given, with no copy and no null check; buildStdDataStrs loops over this list, so
     * it must not be null when that method runs.
     */
    public void setItemEntities(List<SalaryStdItemEntity> itemEntities) {
        this.itemEntities = itemEntities;
    }

    public List<SalaryGradeEntity> getGradeEntities() {
        return gradeEntities;
    }

    public void setGradeEntities(List<SalaryGradeEntity> gradeEntities) {
        this.gradeEntities = gradeEntities;
    }

    public List<SalaryRankEntity> getRankEntities() {
        return rankEntities;
    }

    public void setRankEntities(List<SalaryRankEntity> rankEntities) {
        this.rankEntities = rankEntities;
    }

    public List<SalaryStdDataEntity> getStdDataEntities() {
        return stdDataEntities;
    }

    /**
     * Unlike buildStdData, this keeps the caller's list itself and accepts null.
     */
    public void setStdDataEntities(List<SalaryStdDataEntity> stdDataEntities) {
        this.stdDataEntities = stdDataEntities;
    }

    public List<AppliedRangeEntity> getAppliedRangeEntities() {
        return appliedRangeEntities;
    }

    public void setAppliedRangeEntities(List<AppliedRangeEntity> appliedRangeEntities) {
        this.appliedRangeEntities = appliedRangeEntities;
    }

    public List<ContrastPropEntity> getContrastPropEntities() {
        return contrastPropEntities;
    }

    public void setContrastPropEntities(List<ContrastPropEntity> contrastPropEntities) {
        this.contrastPropEntities = contrastPropEntities;
    }

    public List<ContrastRowDataEntity> getContrastRowEntities() {
        return contrastRowEntities;
    }

    /**
     * Unlike buildContrastRowData, this keeps the caller's list itself and accepts null.
     */
    public void setContrastRowEntities(List<ContrastRowDataEntity> contrastRowEntities) {
        this.contrastRowEntities = contrastRowEntities;
    }

    public DisplayParamNew getDisplayParam() {
        return displayParam;
    }

    /**
     * buildDisplayParamProp reads the grade style from this object, so it must not be null when
     * that method is called.
     */
    public void setDisplayParam(DisplayParamNew displayParam) {
        this.displayParam = displayParam;
    }

    public ViewControlParam getViewControlParam() {
        return viewControlParam;
    }

    /**
     * Unlike buildViewControlParam, null is stored as given.
     */
    public void setViewControlParam(ViewControlParam viewControlParam) {
        this.viewControlParam = viewControlParam;
    }
}
