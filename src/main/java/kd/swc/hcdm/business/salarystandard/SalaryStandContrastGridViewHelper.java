package kd.swc.hcdm.business.salarystandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager.StdCell;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager.StdCellGrid;
import kd.swc.hcdm.business.salarystandard.grid.ContrastDataPrepareContext;
import kd.swc.hcdm.business.salarystandard.grid.EntryParamContainerHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.enums.SalaryStdGridFieldSeqEnum;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;

/**
 * The contrast grid of a salary standard grouped by contrast row (hcdm_salstdcontrastview): one grid
 * row per cell of each contrast row's grade/rank range, showing the row's contrast property values,
 * the grade and rank of the cell and the amounts of the standard items in it. Columns follow the
 * standard's display settings (items and ranks switched off are left out; with "only salary count"
 * a salary count item shows its count only). Rows pass the filter the grid was opened with.
 */
public final class SalaryStandContrastGridViewHelper {

    /**
     * Grid type passed to the row context when counting rows of this grouped grid.
     */
    private static final String GRID_TYPE = "hcdm_salstdcontrastview";

    /**
     * Every column and row key is "dcvf_" plus a name. Column params and the row maps built by
     * key() must use the same names, or values land in no column.
     */
    private static final String PREFIX = "dcvf";

    private static final String NAME_SEPARATOR = "、";

    private SalaryStandContrastGridViewHelper() {
    }

    /**
     * The entry grid with the columns of the standard.
     */
    public static EntryAp createEntryApForGrid(EntityMetadata entityMetadata, SalaryStandardEntryData stdData) {
        return EntryParamContainerHelper.createEntryAp(createColumnParams(stdData));
    }

    /**
     * Adds the properties of the columns of the standard to the grid's entry.
     */
    public static void registerPropertyForGrid(SalaryStandardEntryData stdData, EntryType entryType) {
        EntryParamContainerBaseHelper.registProp(createColumnParams(stdData), entryType);
    }

    /**
     * The grid rows from start (inclusive) to end (exclusive).
     */
    public static DynamicObject[] getFormDataForGrid(int startIndex, int endIndex, ContrastDataPrepareContext context) {
        if (context == null) {
            return new DynamicObject[0];
        }
        // Rows are computed on the first call and then reused from the context for every later
        // page. The cached rows keep the grouped or Cartesian form of whichever call came first.
        prepareRows(context, false);
        return context.createRows(startIndex, endIndex);
    }

    /**
     * The number of grid rows of the grid page opened from the main page.
     */
    public static int getMaxTotalRow(IFormView view, String mainPageId, String gridViewPageId) {
        return countRows(view, mainPageId, gridViewPageId, GRID_TYPE, false);
    }

    /**
     * The number of rows of a contrast grid page (grouped or Cartesian) opened from the main page.
     */
    static int countRows(IFormView view, String mainPageId, String gridViewPageId, String gridType,
        boolean cartesian) {
        // A null or empty page id gives a null view rather than a lookup.
        IFormView mainView = mainPageId == null || mainPageId.isEmpty() ? null : view.getView(mainPageId);
        IFormView gridView = gridViewPageId == null || gridViewPageId.isEmpty() ? null : view.getView(gridViewPageId);
        // Each count builds a fresh context, so the rows are computed again here and are not
        // shared with page loads.
        return prepareRows(new ContrastDataPrepareContext(mainView, gridView, gridType), cartesian).size();
    }

    private static List<EntryParamContainer> createColumnParams(SalaryStandardEntryData stdData) {
        List<EntryParamContainer> columns = new ArrayList<>(16);
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            // Without a property config, the caption falls back to the config id as text.
            String caption = prop.getPropConfigEntity() == null ? String.valueOf(prop.getPropConfigId())
                : prop.getPropConfigEntity().getName();
            columns.add(EntryParamContainerHelper.createParam(PREFIX, propName(prop.getPropConfigId()), "textfield",
                caption, 0));
        }
        columns.add(EntryParamContainerHelper.createParam(PREFIX, "grade", "textfield",
            SalaryStandardConstants.FORM_STATIC_GRADE_FIELD_NAME(), 0));
        // The rank column exists only when the grid uses ranks; cellValues fills "rank" under the
        // same condition.
        if (new StdCellGrid(stdData).isUseRank()) {
            columns.add(EntryParamContainerHelper.createParam(PREFIX, "rank", "textfield",
                SalaryStandardConstants.FORM_STATIC_RANK_FIELD_NAME(), 0));
        }
        // Amount columns use the currency's precision, or 2 when the standard has no currency.
        int scale = stdData.getStdBaseEntity().getCurrencyEntity() == null ? 2
            : stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        for (SalaryStdItemEntity item : visibleItems(stdData)) {
            for (SalaryStdGridFieldSeqEnum seq : itemSeqs(stdData, item)) {
                boolean isCount = seq == SalaryStdGridFieldSeqEnum.COUNT_SEQ;
                // A count column is captioned "item name.count name" and always has 2 decimals,
                // whatever the currency.
                String caption = isCount ? item.getItemName() + "." + seq.getI18nName().loadKDString()
                    : item.getItemName();
                columns.add(EntryParamContainerHelper.createParam(PREFIX, itemName(item, seq),
                    isCount ? "decimalfield" : "amountfield", caption, isCount ? 2 : scale));
            }
        }
        return columns;
    }

    private static String propName(Long propConfigId) {
        return "prop_" + propConfigId;
    }

    private static String itemName(SalaryStdItemEntity item, SalaryStdGridFieldSeqEnum seq) {
        long identity = item.getItemIdentity() == null ? 0L : item.getItemIdentity();
        // A null identity counts as 0. Identity -5 with seq s gives "item_m5_s", and 12 gives
        // "item_12_s".
        return "item_" + (identity < 0 ? "m" + (-identity) : String.valueOf(identity)) + "_" + seq.getSeq();
    }

    /**
     * The standard items whose display switch is not off, in item order.
     */
    private static List<SalaryStdItemEntity> visibleItems(SalaryStandardEntryData stdData) {
        DisplayParamNew displayParam = stdData.getDisplayParam();
        List<SalaryStdItemEntity> items = new ArrayList<>(stdData.getItemEntities().size());
        for (SalaryStdItemEntity item : stdData.getItemEntities()) {
            // An item missing from the level params, or with no display params at all, is shown.
            Integer level = displayParam == null ? null : displayParam.getItemLevelParam().get(item.getItemIdentity());
            if (SalaryItemLabelEnum.STANDARD == item.getItemLabel()
                && (level == null || level != DisplayParamHelper.CODE_OFF)) {
                items.add(item);
            }
        }
        // Sorted after filtering; List.sort is stable, so equal indexes keep their entity order.
        items.sort(Comparator.comparingInt(SalaryStdItemEntity::getItemIndex));
        return items;
    }

    /**
     * The value slots shown for an item: the salary count for an item that has one, and the amount
     * unless only salary counts are shown.
     */
    private static List<SalaryStdGridFieldSeqEnum> itemSeqs(SalaryStandardEntryData stdData, SalaryStdItemEntity item) {
        List<SalaryStdGridFieldSeqEnum> seqs = new ArrayList<>(2);
        boolean useCount = item.getItemIsUseSalaryCount() == 1;
        if (useCount) {
            seqs.add(SalaryStdGridFieldSeqEnum.COUNT_SEQ);
        }
        DisplayParamNew displayParam = stdData.getDisplayParam();
        boolean onlyCount = displayParam != null && displayParam.getDisplayOnlySalaryCount() == DisplayParamHelper.CODE_ON;
        // "Only salary count" drops the amount only for items that have a count. Items without one
        // still show their amount. The count slot always comes before the amount.
        if (!useCount || !onlyCount) {
            seqs.add(SalaryStdGridFieldSeqEnum.MIN_SEQ);
        }
        return seqs;
    }

    /**
     * Works out the grid rows once per context: per contrast row passing the filter (in row order)
     * and per visible cell of its range, a row of the property values, grade, rank and amounts. A
     * contrast row without a range gives one row of its values. Grouped, each property shows all its
     * values joined; in the Cartesian form each combination of single values (each passing the
     * filter) gets its own rows.
     */
    static List<Map<String, Object>> prepareRows(ContrastDataPrepareContext context, boolean cartesian) {
        // A context is filled once; a later call with a different cartesian flag still gets the
        // first result.
        if (context.getRows() != null) {
            return context.getRows();
        }
        List<Map<String, Object>> rows = new ArrayList<>(16);
        SalaryStandardEntryData stdData = context.getStdData();
        if (stdData != null) {
            StdCellGrid grid = new StdCellGrid(stdData);
            List<SalaryStdItemEntity> items = visibleItems(stdData);
            // One data entity per item|grade|rank; a later duplicate replaces the earlier one.
            Map<String, SalaryStdDataEntity> dataIndex = new HashMap<>(stdData.getStdDataEntities().size());
            for (SalaryStdDataEntity data : stdData.getStdDataEntities()) {
                dataIndex.put(cellKey(data.getItemIdentity(), data.getGradeIdentity(), data.getRankIdentity()), data);
            }
            // Sorts a copy, so the standard's own row list keeps its order.
            List<ContrastRowDataEntity> contrastRows = new ArrayList<>(stdData.getContrastRowEntities());
            contrastRows.sort(Comparator.comparingInt(ContrastRowDataEntity::getRowIndex));
            for (ContrastRowDataEntity contrastRow : contrastRows) {
                if (!context.acceptRow(contrastRow)) {
                    continue;
                }
                List<StdCell> cells = visibleCells(stdData, grid.decode(contrastRow.getGradeRankRangeDBEntity()));
                for (Map<String, Object> propValues : propValueRows(context, stdData, contrastRow, cartesian)) {
                    // With no visible cells, the property map itself becomes a row with no grade,
                    // rank or amounts.
                    if (cells.isEmpty()) {
                        rows.add(propValues);
                    }
                    for (StdCell cell : cells) {
                        // Copied per cell so rows of the same contrast row do not share one map.
                        Map<String, Object> row = new LinkedHashMap<>(propValues);
                        row.putAll(cellValues(stdData, grid, cell, items, dataIndex));
                        rows.add(row);
                    }
                }
            }
        }
        context.setRows(rows);
        return rows;
    }

    /**
     * The property columns of a contrast row: one map with each property's value names joined, or
     * (Cartesian) one map per combination of single values.
     */
    private static List<Map<String, Object>> propValueRows(ContrastDataPrepareContext context,
        SalaryStandardEntryData stdData, ContrastRowDataEntity contrastRow, boolean cartesian) {
        List<Map<String, Object>> combinations = new ArrayList<>(4);
        // Starts from one empty map so the first property fills it. Each Cartesian property then
        // multiplies the maps: 2 values by 3 values gives 6.
        combinations.add(new LinkedHashMap<>(8));
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            List<Long> ids = contrastRow.getStdPropValueMap().get(prop.getPropConfigId());
            List<Long> values = ids == null ? Collections.<Long>emptyList() : ids;
            List<String> names = context.getValueNames(prop.getPropConfigEntity(), values);
            String key = key(propName(prop.getPropConfigId()));
            // The grouped form, and any property without values, puts the same joined names on
            // every combination so far.
            if (!cartesian || values.isEmpty()) {
                String joined = String.join(NAME_SEPARATOR, names);
                combinations.forEach(combination -> combination.put(key, joined));
                continue;
            }
            List<Map<String, Object>> expanded = new ArrayList<>(combinations.size() * values.size());
            for (Map<String, Object> combination : combinations) {
                for (int i = 0; i < values.size(); i++) {
                    // Names are read by the same index as the ids, so getValueNames must return
                    // one name per id in order. If every value of a property fails the filter, no
                    // combinations remain and the contrast row gives no rows.
                    if (context.acceptValue(prop.getPropConfigId(), values.get(i))) {
                        Map<String, Object> next = new LinkedHashMap<>(combination);
                        next.put(key, names.get(i));
                        expanded.add(next);
                    }
                }
            }
            combinations = expanded;
        }
        return combinations;
    }

    /**
     * The cells whose rank display switch is not off.
     */
    private static List<StdCell> visibleCells(SalaryStandardEntryData stdData, List<StdCell> cells) {
        DisplayParamNew displayParam = stdData.getDisplayParam();
        if (displayParam == null) {
            return cells;
        }
        List<StdCell> visible = new ArrayList<>(cells.size());
        for (StdCell cell : cells) {
            // A cell without a rank is always kept.
            Integer level = cell.getRank() == null ? null
                : displayParam.getRankLevelParam().get(cell.getRank().getRankIdentity());
            if (level == null || level != DisplayParamHelper.CODE_OFF) {
                visible.add(cell);
            }
        }
        return visible;
    }

    /**
     * The grade, rank and item amounts of a cell, by field key.
     */
    private static Map<String, Object> cellValues(SalaryStandardEntryData stdData, StdCellGrid grid, StdCell cell,
        List<SalaryStdItemEntity> items, Map<String, SalaryStdDataEntity> dataIndex) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        values.put(key("grade"), cell.getGrade().getGradeName());
        if (grid.isUseRank() && cell.getRank() != null) {
            values.put(key("rank"), cell.getRank().getRankName());
        }
        Long rankIdentity = cell.getRank() == null ? null : cell.getRank().getRankIdentity();
        for (SalaryStdItemEntity item : items) {
            // For a cell without a rank, the key ends in "null", which matches data stored with a
            // null rank.
            SalaryStdDataEntity data = dataIndex.get(cellKey(item.getItemIdentity(), cell.getGrade().getGradeIdentity(),
                rankIdentity));
            for (SalaryStdGridFieldSeqEnum seq : itemSeqs(stdData, item)) {
                // A cell with no data for the item shows null in its columns.
                BigDecimal value = data == null ? null : data.getValueBySeq(seq.getSeq());
                values.put(key(itemName(item, seq)), value);
            }
        }
        return values;
    }

    private static String cellKey(Long itemIdentity, Long gradeIdentity, Long rankIdentity) {
        // Item 3, grade 7, no rank gives "3|7|null".
        return itemIdentity + "|" + gradeIdentity + "|" + rankIdentity;
    }

    private static String key(String name) {
        return PREFIX + "_" + name;
    }
}
