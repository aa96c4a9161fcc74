/*
 * Builds the amount grid of a salary standard in two steps that must match: `columns` derives one
 * column list from the standard, its display settings and edit rights; `createEntryAp` turns that
 * list into layout fields and `registerProperty` into typed entry properties; `setFormData` then
 * fills rows whose value keys come from the same key helpers. The layout chosen by `displayStyle`
 * decides both the column set and the row shape, so the column path and the row path branch on it
 * in the same way. Sorting, item and rank switches and the salary count flags are read again from
 * the display parameter on every call, and no state is kept between calls.
 * `fetchGradeFromEntryRow` and `fixAmtPrecision` work afterwards on single rows, reading back the
 * grade name and rounding the amount cells.
 */
package kd.swc.hcdm.business.salarystandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.FixedFieldIdGenerationParam;

/**
 * The amount grid of a salary standard (form hcdm_salarystdgridview, entry "entryentity"), built from
 * the standard and its display settings.
 * <p>
 * Grouped by item (the default), a row is a grade: the fixed column "dgff_1_textfield_grade" holds its
 * name, and each shown item has per shown rank a salary count column (decimalfield, seq 0; for an item
 * that uses salary counts) and an amount column (amountfield, seq 1; left out when only salary counts
 * are shown). An item without ranks has the first standard rank only; a broadband table adds the
 * special ranks. Tabular, a row is a grade and a standard rank ("dgff_2_textfield_grade",
 * "dgff_2_textfield_rank") with the item columns keyed by rank 0. Grades and ranks follow the sort
 * settings; a grade/rank range (the text stored for a contrast row) keeps only its cells. Summary
 * items, the median, read-only pages and the grade columns are locked.
 */
public class SalaryStandardViewHelper {

    /**
     * Key of the entry built in createEntryAp, under which all grid columns sit.
     */
    private static final String ENTRY_KEY = "entryentity";

    /**
     * Prefix of the generated value column keys; fixAmtPrecision rounds only keys starting with
     * it, so the grade and rank text columns are never touched.
     */
    private static final String DYNAMIC_PREFIX = "dgdf";

    /**
     * Prefix of the fixed text columns holding grade and rank names, kept apart from the value
     * prefix so those columns are never treated as value cells.
     */
    private static final String FIXED_PREFIX = "dgff";

    /**
     * Lock string given to a locked column, so that it stays read-only in each listed status.
     */
    private static final String LOCK_ALL = "new,edit,view,submit,audit";

    /**
     * Resource project for the captions loaded through ResManager.
     */
    private static final String RES = "swc-hcdm-business";

    /**
     * Only static helpers; no instances are made.
     */
    private SalaryStandardViewHelper() {
    }

    /**
     * One column of the grid.
     */
    private static final class Column {
        /**
         * Generated field key, used for both the layout field and the registered property, which
         * links the two.
         */
        private final String key;
        /**
         * Either "textfield", "decimalfield" or "amountfield"; register picks the property class
         * from it, and any other text gives a text property.
         */
        private final String fieldType;
        private final String caption;
        private final boolean locked;
        /**
         * Decimal places of a numeric property: 4 for salary count columns and the currency's
         * amount precision for amount columns; for text columns it is 0 and unused.
         */
        private final int scale;

        private Column(String key, String fieldType, String caption, boolean locked, int scale) {
            this.key = key;
            this.fieldType = fieldType;
            this.caption = caption;
            this.locked = locked;
            this.scale = scale;
        }
    }

    /**
     * The grid's entry with its columns.
     */
    public static EntryAp createEntryAp(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        // Every column gets a text field in the layout; numeric typing and scale come only from
        // the properties that register adds for the same keys, so both must be built from the same
        // columns result.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_KEY);
        for (Column column : columns(stdData)) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(column.key);
            fieldAp.setName(new LocaleString(column.caption));
            // Each field raises update events when its value changes.
            fieldAp.setFireUpdEvt(true);
            if (column.locked) {
                fieldAp.setLock(LOCK_ALL);
            }
            TextField field = new TextField();
            field.setKey(column.key);
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /**
     * Adds the properties of the grid's columns to its entry type, the one of the view's own copy of
     * the entity type; the entry property (of the shared type) and the row range parameter do not
     * change the columns.
     */
    public static void registerProperty(SalaryStandardEntryData stdData, EntryType entryType,
        IDataEntityProperty entryProperty, Object rowIndexObj) {
        // Columns are recomputed from stdData here, so this must get the same stdData as
        // createEntryAp, or the registered keys will not match the layout's keys.
        register(entryType, columns(stdData));
    }

    private static void register(DynamicObjectType type, List<Column> columns) {
        // A null type registers nothing and raises no error.
        if (type == null) {
            return;
        }
        for (Column column : columns) {
            // Keys already present are skipped, so a second call adds nothing and keeps the
            // earlier properties with their scale and caption.
            if (type.getProperty(column.key) != null) {
                continue;
            }
            DynamicProperty property;
            if ("amountfield".equals(column.fieldType)) {
                AmountProp amount = new AmountProp(column.key);
                amount.setScale(column.scale);
                property = amount;
            } else if ("decimalfield".equals(column.fieldType)) {
                DecimalProp decimal = new DecimalProp(column.key);
                decimal.setScale(column.scale);
                property = decimal;
            } else {
                property = new TextProp(column.key);
            }
            property.setDisplayName(new LocaleString(column.caption));
            // The columns are display-only: they are marked db-ignored, so their values are not
            // saved with the entity.
            property.setDbIgnore(true);
            type.registerSimpleProperty(property);
        }
    }

    /**
     * Fills the grid rows (cleared before) from the standard; a grade/rank range text keeps only its
     * cells.
     */
    public static void setFormData(DynamicObjectCollection rows, SalaryStandardEntryData stdData, Object gradeRankRange) {
        // Null when no range text is given, which keeps every grade and rank; otherwise a set of
        // "gradeIdentity_rankIdentity" strings decoded from the range codes.
        Set<String> inRange = cellsInRange(stdData, gradeRankRange);
        List<SalaryGradeEntity> grades = sortedGrades(stdData);
        List<SalaryRankEntity> standardRanks = sortedStandardRanks(stdData);
        int style = displayStyle(stdData);
        // Tabular layout gives one row per grade and standard rank, in display order; since only
        // standard ranks are walked, rank switches and broadband special ranks do not affect this
        // layout.
        if (style == SalaryStdGridDisplayTypeEnum.TABULAR.getCode()) {
            String gradeKey = fixedKey(SalaryStdGridDisplayTypeEnum.TABULAR, "grade");
            String rankKey = fixedKey(SalaryStdGridDisplayTypeEnum.TABULAR, "rank");
            for (SalaryGradeEntity grade : grades) {
                for (SalaryRankEntity rank : standardRanks) {
                    // The key is built the same way as in cellsInRange, so a row is kept only if
                    // its exact grade and rank pair lies in the range.
                    if (inRange != null && !inRange.contains(grade.getGradeIdentity() + "_" + rank.getRankIdentity())) {
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    row.set(gradeKey, grade.getGradeName());
                    row.set(rankKey, rank.getRankName());
                    for (SalaryStdItemEntity item : shownItems(stdData)) {
                        for (int seq : seqs(stdData, item)) {
                            // Rank 0 goes into the key because in this layout columns vary by item
                            // and seq only, while the rank is in the row; through itemRank, an
                            // item without ranks shows its first standard rank's value on every
                            // rank row.
                            row.set(new DynamicFieldIdGenerationParamForGroup(DYNAMIC_PREFIX, SalaryStdGridDisplayTypeEnum.TABULAR,
                                fieldType(seq), item.getItemIdentity(), 0L, seq).generateKey(),
                                cellValue(stdData, item, grade, itemRank(stdData, item, rank), seq));
                        }
                    }
                }
            }
            // Without this return, grouped rows would be appended after the tabular ones.
            return;
        }
        String gradeKey = fixedKey(SalaryStdGridDisplayTypeEnum.GROUPITEMS, "grade");
        for (SalaryGradeEntity grade : grades) {
            // In the grouped layout a grade row is kept when any range cell belongs to that grade;
            // for example, with cells {"7_3"} only the grade with identity 7 stays, and all its
            // rank columns are filled, while "17_3" would not match "7_".
            if (inRange != null && inRange.stream().noneMatch(cell -> cell.startsWith(grade.getGradeIdentity() + "_"))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set(gradeKey, grade.getGradeName());
            for (SalaryStdItemEntity item : shownItems(stdData)) {
                for (SalaryRankEntity rank : itemRanks(stdData, item)) {
                    for (int seq : seqs(stdData, item)) {
                        // These keys come from groupKey, the same call columns uses, so each value
                        // lands in its own column; a slot with no data cell is set to null.
                        row.set(groupKey(item, rank, seq), cellValue(stdData, item, grade, rank, seq));
                    }
                }
            }
        }
    }

    /**
     * The grade of a grid row (by the grade name of the row); null when none has it.
     */
    public static SalaryGradeEntity fetchGradeFromEntryRow(DynamicObject row, List<SalaryGradeEntity> grades) {
        // The grouped key is read first; when it gives null, as on a tabular row, the tabular
        // grade key is tried.
        String name = row.getString(fixedKey(SalaryStdGridDisplayTypeEnum.GROUPITEMS, "grade"));
        if (name == null) {
            name = row.getString(fixedKey(SalaryStdGridDisplayTypeEnum.TABULAR, "grade"));
        }
        return GradeRankHelper.getGradeByName(grades, name);
    }

    /**
     * The properties whose names start with the prefix, in order.
     */
    public static List<IDataEntityProperty> findPropertyWithPrefix(DataEntityPropertyCollection properties, String prefix) {
        // Matching properties keep the collection's own order; a property with a null name is
        // dropped rather than causing a failure.
        return properties.stream().filter(p -> p.getName() != null && p.getName().startsWith(prefix))
            .collect(Collectors.toList());
    }

    /**
     * Rounds the amounts of a grid row (not the salary counts) half up to the precision.
     */
    public static void fixAmtPrecision(DynamicObject row, int precision) {
        // Keys are copied first, so setting values inside the loop does not alter the key set
        // being iterated.
        for (String key : new ArrayList<>(row.getValues().keySet())) {
            Object value = row.get(key);
            // Only BigDecimal values in value columns are touched; null cells and the grade and
            // rank text columns are skipped.
            if (!(value instanceof BigDecimal) || !key.startsWith(DYNAMIC_PREFIX)) {
                continue;
            }
            IDataEntityProperty property = row.getDataEntityType() == null ? null : row.getDataEntityType().getProperty(key);
            // The registered property decides when there is one; without it the key text decides,
            // and any key lacking "_decimalfield_" counts as an amount. With precision 2, an
            // amount of 12.345 becomes 12.35, while a salary count of 1.23456 is left as is.
            boolean isAmount = property == null ? !key.contains("_decimalfield_") : property instanceof AmountProp;
            if (isAmount) {
                row.set(key, ((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP));
            }
        }
    }

    private static List<Column> columns(SalaryStandardEntryData stdData) {
        List<Column> columns = new ArrayList<>(32);
        // Amount columns take the currency's precision; salary count columns below use a fixed 4.
        int scale = stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        // A canEdit value below 1 locks every value column of the grouped layout.
        boolean readOnly = stdData.getViewControlParam().getCanEdit() < 1;
        int style = displayStyle(stdData);
        // Tabular columns are the grade and rank names, then one column per seq for each shown
        // item, all locked whatever the edit right.
        if (style == SalaryStdGridDisplayTypeEnum.TABULAR.getCode()) {
            columns.add(new Column(fixedKey(SalaryStdGridDisplayTypeEnum.TABULAR, "grade"), "textfield",
                ResManager.loadKDString("薪等", "SalaryStandardViewHelper_0", RES), true, 0));
            columns.add(new Column(fixedKey(SalaryStdGridDisplayTypeEnum.TABULAR, "rank"), "textfield",
                ResManager.loadKDString("薪档", "SalaryStandardViewHelper_1", RES), true, 0));
            for (SalaryStdItemEntity item : shownItems(stdData)) {
                for (int seq : seqs(stdData, item)) {
                    // The caption joins the item name and the slot name, for example "Base-"
                    // followed by the amount caption.
                    columns.add(new Column(new DynamicFieldIdGenerationParamForGroup(DYNAMIC_PREFIX,
                        SalaryStdGridDisplayTypeEnum.TABULAR, fieldType(seq), item.getItemIdentity(), 0L, seq).generateKey(),
                        fieldType(seq), item.getItemName() + "-" + seqName(seq), true, seq == 0 ? 4 : scale));
                }
            }
            return columns;
        }
        // Grouped columns are the grade name, then one column for each shown item, each of its
        // ranks and each seq.
        columns.add(new Column(fixedKey(SalaryStdGridDisplayTypeEnum.GROUPITEMS, "grade"), "textfield",
            ResManager.loadKDString("薪等", "SalaryStandardViewHelper_0", RES), true, 0));
        for (SalaryStdItemEntity item : shownItems(stdData)) {
            List<SalaryRankEntity> ranks = itemRanks(stdData, item);
            for (SalaryRankEntity rank : ranks) {
                for (int seq : seqs(stdData, item)) {
                    // The rank name is added only when the item has several ranks or uses ranks,
                    // so an item shown with just its first standard rank gets "item-slot" and an
                    // item with ranks gets "item-rank-slot".
                    String caption = item.getItemName() + (ranks.size() > 1 || item.getItemIsUseSalaryRank() == 1
                        ? "-" + rank.getRankName() : "") + "-" + seqName(seq);
                    // A column is locked when the page is read-only, when its item is a summary
                    // item, or when its rank is the median rank.
                    boolean locked = readOnly || item.getItemLabel() == SalaryItemLabelEnum.SUMMARY
                        || SalaryStandardConstants.S_RANK_MEDIANVALUE.equals(rank.getRankIdentity());
                    columns.add(new Column(groupKey(item, rank, seq), fieldType(seq), caption, locked, seq == 0 ? 4 : scale));
                }
            }
        }
        return columns;
    }

    private static String fixedKey(SalaryStdGridDisplayTypeEnum style, String name) {
        // The same name and style always give the same key, which lets setFormData and
        // fetchGradeFromEntryRow find the columns made here.
        return new FixedFieldIdGenerationParam(FIXED_PREFIX, style, "textfield", name).generateKey();
    }

    private static String groupKey(SalaryStdItemEntity item, SalaryRankEntity rank, int seq) {
        // The key combines style, field type, item identity, rank identity and seq, so each item,
        // rank and slot has its own column.
        return new DynamicFieldIdGenerationParamForGroup(DYNAMIC_PREFIX, SalaryStdGridDisplayTypeEnum.GROUPITEMS,
            fieldType(seq), item.getItemIdentity(), rank.getRankIdentity(), seq).generateKey();
    }

    private static String fieldType(int seq) {
        // Only the salary count slot is a decimal column; every other seq is an amount.
        return seq == SalaryStdDataEntity.SEQ_SALARY_COUNT ? "decimalfield" : "amountfield";
    }

    private static String seqName(int seq) {
        return seq == SalaryStdDataEntity.SEQ_SALARY_COUNT
            ? ResManager.loadKDString("薪点", "SalaryStandardViewHelper_2", RES)
            : ResManager.loadKDString("金额", "SalaryStandardViewHelper_3", RES);
    }

    private static int displayStyle(SalaryStandardEntryData stdData) {
        DisplayParamNew param = stdData.getDisplayParam();
        // Without display settings the grouped layout is used.
        return param == null ? SalaryStdGridDisplayTypeEnum.GROUPITEMS.getCode() : param.getDisplayGradeStyle();
    }

    /**
     * The items shown: those whose switch is not off, standard items first, by index.
     */
    private static List<SalaryStdItemEntity> shownItems(SalaryStandardEntryData stdData) {
        DisplayParamNew param = stdData.getDisplayParam();
        // Items with no switch entry are shown, and only an explicit off hides one. Summary items
        // go last, then each group is sorted by index: items A (index 2, summary), B (index 1) and
        // C (index 3) come out as B, C, A.
        return stdData.getItemEntities().stream().filter(item -> {
            Integer level = param == null ? null : param.getItemLevelParam().get(item.getItemIdentity());
            return level == null || level != DisplayParamHelper.CODE_OFF;
        }).sorted(Comparator.comparing((SalaryStdItemEntity item) -> item.getItemLabel() == SalaryItemLabelEnum.SUMMARY ? 1 : 0)
            .thenComparingInt(SalaryStdItemEntity::getItemIndex)).collect(Collectors.toList());
    }

    /**
     * The value slots of an item: the salary count when the standard and the item use counts, and the
     * amount unless only counts are shown.
     */
    private static int[] seqs(SalaryStandardEntryData stdData, SalaryStdItemEntity item) {
        // Counts need both the standard and the item to use them; otherwise only the amount slot
        // SEQ_MIN is returned.
        boolean count = stdData.getStdBaseEntity().getIsUseSalaryCount() == 1 && item.getItemIsUseSalaryCount() == 1;
        if (!count) {
            return new int[] {SalaryStdDataEntity.SEQ_MIN};
        }
        DisplayParamNew param = stdData.getDisplayParam();
        // When only counts are shown, the amount slot is left out.
        if (param != null && param.getDisplayOnlySalaryCount() == DisplayParamHelper.CODE_ON) {
            return new int[] {SalaryStdDataEntity.SEQ_SALARY_COUNT};
        }
        // The count comes before the amount, so the count column comes first within each item and
        // rank.
        return new int[] {SalaryStdDataEntity.SEQ_SALARY_COUNT, SalaryStdDataEntity.SEQ_MIN};
    }

    private static List<SalaryGradeEntity> sortedGrades(SalaryStandardEntryData stdData) {
        // Works on a copy, so sorting does not reorder the standard's own grade list.
        List<SalaryGradeEntity> grades = new ArrayList<>(stdData.getGradeEntities());
        DisplayParamNew param = stdData.getDisplayParam();
        // Passes sort flag 1 unless the grade sort switch is explicitly off, which passes 0; no
        // display settings also gives 1.
        GradeRankHelper.sortGradeList(grades, param == null || param.getDisplaySalaryGradeSort() != DisplayParamHelper.CODE_OFF ? 1 : 0);
        return grades;
    }

    private static List<SalaryRankEntity> sortedStandardRanks(SalaryStandardEntryData stdData) {
        List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(stdData.getRankEntities());
        DisplayParamNew param = stdData.getDisplayParam();
        // With the rank sort switch off, ranks go by descending rank index; otherwise the order
        // from fetchStandardRank is kept.
        if (param != null && param.getDisplaySalaryRankSort() == DisplayParamHelper.CODE_OFF) {
            ranks.sort(Comparator.comparingInt(SalaryRankEntity::getRankIndex).reversed());
        }
        return ranks;
    }

    /**
     * The ranks shown for an item: its standard ranks whose switch is not off (only the first one
     * when neither the item nor the table type uses ranks), then the shown special ranks of a
     * broadband table.
     */
    private static List<SalaryRankEntity> itemRanks(SalaryStandardEntryData stdData, SalaryStdItemEntity item) {
        List<SalaryRankEntity> standard = sortedStandardRanks(stdData);
        boolean broadband = stdData.getStdBaseEntity().getType() == SalaryStandardTypeEnum.BROADBAND;
        DisplayParamNew param = stdData.getDisplayParam();
        List<SalaryRankEntity> ranks = new ArrayList<>(standard.size() + 2);
        // A non-broadband item without ranks gets only the rank from getMinStandardRank, and rank
        // switches are ignored; if that call returns null, the item has no ranks and so no
        // columns.
        if (!broadband && item.getItemIsUseSalaryRank() != 1) {
            SalaryRankEntity first = GradeRankHelper.getMinStandardRank(stdData.getRankEntities());
            if (first != null) {
                ranks.add(first);
            }
            return ranks;
        }
        // Each standard rank is shown unless its switch is explicitly off, and the sort order is
        // kept.
        for (SalaryRankEntity rank : standard) {
            Integer level = param == null ? null : param.getRankLevelParam().get(rank.getRankIdentity());
            if (level == null || level != DisplayParamHelper.CODE_OFF) {
                ranks.add(rank);
            }
        }
        if (broadband) {
            // Special ranks share one switch, keyed by the special label's identity, and are added
            // after the standard ranks.
            Integer level = param == null ? null : param.getRankLevelParam().get(SalaryRankLabelEnum.SPECIAL.getIdentity());
            if (level == null || level != DisplayParamHelper.CODE_OFF) {
                ranks.addAll(GradeRankHelper.fetchSpecialRank(stdData.getRankEntities()));
            }
        }
        return ranks;
    }

    /**
     * The rank whose cell an item shows in a tabular row of a rank: the rank itself for an item with
     * ranks, else the first standard rank.
     */
    private static SalaryRankEntity itemRank(SalaryStandardEntryData stdData, SalaryStdItemEntity item,
        SalaryRankEntity rank) {
        // Broadband items and items with ranks use the row's own rank.
        if (stdData.getStdBaseEntity().getType() == SalaryStandardTypeEnum.BROADBAND || item.getItemIsUseSalaryRank() == 1) {
            return rank;
        }
        SalaryRankEntity first = GradeRankHelper.getMinStandardRank(stdData.getRankEntities());
        // Falls back to the row's rank when no minimum rank is found.
        return first == null ? rank : first;
    }

    private static BigDecimal cellValue(SalaryStandardEntryData stdData, SalaryStdItemEntity item, SalaryGradeEntity grade,
        SalaryRankEntity rank, int seq) {
        // Each call scans the data cells linearly and the first match wins; setFormData calls this
        // for every slot, so time grows with rows times columns times data cells.
        for (SalaryStdDataEntity cell : stdData.getStdDataEntities()) {
            if (cell.isSameCell(item.getItemIdentity(), grade.getGradeIdentity(), rank.getRankIdentity())) {
                return cell.getValueBySeq(seq);
            }
        }
        return null;
    }

    /**
     * "gradeIdentity_rankIdentity" of the cells of a range text; null for no range.
     */
    private static Set<String> cellsInRange(SalaryStandardEntryData stdData, Object gradeRankRange) {
        // A non-string or blank text means no range, and so does text that does not deserialize.
        if (!(gradeRankRange instanceof String) || ((String) gradeRankRange).trim().isEmpty()) {
            return null;
        }
        GradeRankRangeDBEntity range = ContrastRowDataEntity.deserializeGradeRank((String) gradeRankRange);
        if (range == null) {
            return null;
        }
        // Positions are counted over grades by ascending grade index, whatever the display sort,
        // and over standard ranks in fetchStandardRank order.
        List<SalaryGradeEntity> grades = stdData.getGradeEntities().stream()
            .sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex)).collect(Collectors.toList());
        List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(stdData.getRankEntities());
        // Each code packs a grade position and a rank position with rankNum as the base; a rankNum
        // below 1 is treated as 1 so the division is defined.
        int carry = Math.max(range.getRankNum(), 1);
        Set<String> cells = new LinkedHashSet<>(16);
        for (GradeRankValue value : range.getRuntimeRangeCodeArr()) {
            for (int code = value.getBegin(); code <= value.getEnd(); code++) {
                // With rankNum 3, code 7 gives grade position 2 and rank position 1, that is the
                // third grade and the second standard rank; a range from 6 to 8 covers that whole
                // grade.
                int gradePos = code / carry;
                int rankPos = code % carry;
                // Codes past the last grade are dropped, and so is a rank position past the last
                // rank, unless there are no standard ranks; then the grade alone is recorded as
                // "gradeId_", which the grouped filter in setFormData still matches.
                if (gradePos < grades.size()) {
                    String gradeId = String.valueOf(grades.get(gradePos).getGradeIdentity());
                    if (rankPos < ranks.size()) {
                        cells.add(gradeId + "_" + ranks.get(rankPos).getRankIdentity());
                    } else if (ranks.isEmpty()) {
                        cells.add(gradeId + "_");
                    }
                }
            }
        }
        return cells;
    }
}
