/*
 * Edits the in-memory entries of the salary standard form. Amount cells (ENTRY_STD_DATA) point to
 * item, grade and rank identities rather than row positions. For that reason, deleting an item,
 * grade or rank also drops its cells, and every reorder goes through setGradeRankSeqMap, whose
 * JSON in graderankseqmap is what sortStdData orders cells by. Grade and rank changes end by
 * remapping the contrast rows' range codes through resetContrastRangeData for the new grade and
 * standard rank counts. Direct collection edits are followed by renumberSeq (seq 1..n) and
 * setDataChanged. Batch additions go through batchCreateNewEntryRow between beginInit and endInit.
 */
package kd.swc.hcdm.business.salarystandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;

/**
 * Changes the entries of the salary standard form as the user designs it: items, grades, ranks,
 * amount cells, contrast properties and the stored grade and rank order. Grades and ranks keep an
 * identity (the largest one of the entry plus 1 for a new row) so that amount cells stay with them
 * when they are renamed or moved. The summary item (label SUMMARY, identity -1) is kept last.
 */
public class SalaryStandardPageInteractionHelper {

    /** Identity of the summary item. */
    public static final long SUMMARY_ITEM_IDENTITY = -1L;

    /**
     * Key of the grade order object in graderankseqmap, e.g. {"grade":{"3":1,"1":2},"rank":{...}},
     * which maps identity text to position.
     */
    private static final String SEQ_GRADE = "grade";

    /**
     * Key of the rank order object in the same JSON.
     */
    private static final String SEQ_RANK = "rank";

    private static final String RES = "swc-hcdm-business";

    private SalaryStandardPageInteractionHelper() {
    }

    // region items

    /**
     * Adds standard items (standard item ids) after the existing ones; they use ranks and salary
     * counts as the standard does.
     */
    public static void batchAddNewSalaryStdItems(AbstractFormDataModel model, List<Long> itemIds) {
        DynamicObject dataEntity = model.getDataEntity();
        boolean useRank = dataEntity.getBoolean("isusesalaryrank");
        boolean useCount = dataEntity.getBoolean("isusesalarycount");
        // Indexes continue from the current row count; with 2 items, adding 3 gives indexes 3, 4
        // and 5.
        int index = model.getEntryRowCount(EntityConverter.ENTRY_ITEM);
        TableValueSetter setter = new TableValueSetter(EntityConverter.ITEM_SALARYITEM, EntityConverter.ITEM_IDENTITY,
            EntityConverter.ITEM_LABEL, EntityConverter.ITEM_INDEX, EntityConverter.ITEM_USE_RANK,
            EntityConverter.ITEM_USE_COUNT);
        for (Long itemId : itemIds) {
            // The standard item id is used both as the salary item reference and as the identity,
            // so item identities equal standard item ids.
            setter.addRow(itemId, itemId, SalaryItemLabelEnum.STANDARD.name(), ++index, useRank, useCount);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(EntityConverter.ENTRY_ITEM, setter);
        model.endInit();
    }

    /**
     * Presets the summary item of a standard that has no items yet.
     */
    public static void preSetSalaryItemEnt(AbstractFormDataModel model) {
        // Acts only on an empty item entry; otherwise nothing changes.
        if (model.getEntryRowCount(EntityConverter.ENTRY_ITEM) > 0) {
            return;
        }
        TableValueSetter setter = new TableValueSetter(EntityConverter.ITEM_IDENTITY, EntityConverter.ITEM_LABEL,
            EntityConverter.ITEM_INDEX, EntityConverter.ITEM_USE_RANK, EntityConverter.ITEM_USE_COUNT);
        // Summary row: identity -1, index 1, rank use following the standard, salary counts off.
        setter.addRow(SUMMARY_ITEM_IDENTITY, SalaryItemLabelEnum.SUMMARY.name(), 1,
            model.getDataEntity().getBoolean("isusesalaryrank"), Boolean.FALSE);
        model.beginInit();
        model.batchCreateNewEntryRow(EntityConverter.ENTRY_ITEM, setter);
        model.endInit();
    }

    /**
     * Deletes the items of the given identities together with their amount cells and display
     * settings.
     */
    public static void deleteItemEnt(AbstractFormDataModel model, List<Long> itemIds) {
        DynamicObject dataEntity = model.getDataEntity(true);
        // Cells are matched on DATA_ITEM and display rows on the property name "item_" plus the
        // identity, e.g. "item_12", so all three entries drop the same items.
        dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_ITEM)
            .removeIf(row -> itemIds.contains(row.getLong(EntityConverter.ITEM_IDENTITY)));
        dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA)
            .removeIf(row -> itemIds.contains(row.getLong(EntityConverter.DATA_ITEM)));
        dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_DISPLAY).removeIf(row -> {
            String name = row.getString(EntityConverter.DISPLAY_PROPERTY);
            return name != null && itemIds.stream().anyMatch(id -> name.equals("item_" + id));
        });
        // Removal leaves gaps in seq, so each touched collection is renumbered.
        renumberSeq(dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_ITEM));
        renumberSeq(dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA));
        renumberSeq(dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_DISPLAY));
        // The collections were edited directly, so the model is marked changed here.
        model.setDataChanged(true);
    }

    /**
     * Numbers the items 1..n in their order, the summary item last.
     */
    public static void resetSalaryStdItemsIndex(DynamicObjectCollection items) {
        List<DynamicObject> ordered = new ArrayList<>(items);
        // Sorts a copy with the summary flag as the key (others 0, summary 1). List.sort is
        // stable, so the other items keep their relative order. Rows [summary, A, B] get A=1, B=2,
        // summary=3.
        ordered.sort(Comparator.comparing((DynamicObject row) -> SalaryItemLabelEnum.SUMMARY.name()
            .equals(row.getString(EntityConverter.ITEM_LABEL)) ? 1 : 0));
        for (int i = 0; i < ordered.size(); i++) {
            // Only the index field changes; the collection's own order and seq stay as they were.
            ordered.get(i).set(EntityConverter.ITEM_INDEX, i + 1);
        }
    }

    /**
     * Switches ranks on for the selected standard items (standard item ids) and off for the others;
     * the identities of the items switched off are added to delDataItemIds, as their rank cells go.
     */
    public static void setSalaryRankItem(List<Long> selectedItemIds, DynamicObjectCollection items,
        List<Long> delDataItemIds) {
        for (DynamicObject item : items) {
            // Only STANDARD items are switched; the summary item keeps its setting.
            if (!SalaryItemLabelEnum.STANDARD.name().equals(item.getString(EntityConverter.ITEM_LABEL))) {
                continue;
            }
            // Selection is by the referenced standard item id, not by the entry identity.
            long salaryItemId = EntityConverter.refId(item, EntityConverter.ITEM_SALARYITEM);
            boolean selected = selectedItemIds.contains(salaryItemId);
            // Only items that used ranks before and are now switched off are reported; items
            // already off add nothing.
            if (!selected && item.getBoolean(EntityConverter.ITEM_USE_RANK)) {
                delDataItemIds.add(item.getLong(EntityConverter.ITEM_IDENTITY));
            }
            item.set(EntityConverter.ITEM_USE_RANK, selected);
        }
    }

    // endregion

    // region grades and ranks

    /**
     * Sorts the rows of the name designer: new rows (id 0) to addNewList, the others by id.
     */
    public static void setNewListAndUpdateMap(List<SalaryStandardEntryEntity> entities,
        List<SalaryStandardEntryEntity> addNewList, Map<Long, SalaryStandardEntryEntity> updateMap) {
        for (SalaryStandardEntryEntity entity : entities) {
            // Id 0 marks a row added in the designer. Other ids are looked up below as grade or
            // rank identities.
            if (entity.getId() == 0) {
                addNewList.add(entity);
            } else {
                updateMap.put(entity.getId(), entity);
            }
        }
    }

    /**
     * Applies the grades of the name designer: grades in the map are renamed and moved, the others
     * are deleted with their amount cells, and the new ones are added. The stored order and the
     * contrast ranges follow.
     */
    public static void updateSalaryGradeToEnt(AbstractFormDataModel model, List<SalaryStandardEntryEntity> addNewList,
        Map<Long, SalaryStandardEntryEntity> updateMap) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection grades = dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_GRADE);
        List<Long> deleted = new ArrayList<>(4);
        Iterator<DynamicObject> it = grades.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            long identity = row.getLong(EntityConverter.GRADE_IDENTITY);
            SalaryStandardEntryEntity entity = updateMap.get(identity);
            // A grade missing from updateMap was removed in the designer; its identity is kept so
            // that its cells can be dropped.
            if (entity == null) {
                deleted.add(identity);
                it.remove();
            } else {
                row.set(EntityConverter.GRADE_NAME, entity.getDisplayName());
                row.set(EntityConverter.GRADE_INDEX, entity.getIndex());
            }
        }
        // maxIdentity starts at 0, so an empty entry gives the first new grade identity 1. New
        // identities never reuse one still present.
        long next = maxIdentity(grades, EntityConverter.GRADE_IDENTITY) + 1;
        for (SalaryStandardEntryEntity entity : addNewList) {
            DynamicObject row = grades.addNew();
            row.set(EntityConverter.GRADE_IDENTITY, next++);
            row.set(EntityConverter.GRADE_NAME, entity.getDisplayName());
            row.set(EntityConverter.GRADE_INDEX, entity.getIndex());
        }
        // Orders the rows by the designer's index before setGradeRankSeqMap renumbers the indexes
        // to 1..n by position.
        sortByIndex(grades, EntityConverter.GRADE_INDEX);
        dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA)
            .removeIf(row -> deleted.contains(row.getLong(EntityConverter.DATA_GRADE)));
        renumberSeq(dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA));
        setGradeRankSeqMap(model, EntityConverter.ENTRY_GRADE, true);
        // Contrast ranges are recoded for the new grade count with the current standard rank
        // count.
        resetContrastRangeData(model, standardRankCount(model), grades.size());
        model.setDataChanged(true);
    }

    /**
     * Applies the standard ranks of the name designer as updateSalaryGradeToEnt does for grades; the
     * ranks are then set by the user. Special ranks stay as they are.
     */
    public static void updateSalaryRankToEnt(AbstractFormDataModel model, List<SalaryStandardEntryEntity> addNewList,
        Map<Long, SalaryStandardEntryEntity> updateMap) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection ranks = dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_RANK);
        List<Long> deleted = new ArrayList<>(4);
        Iterator<DynamicObject> it = ranks.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            // Special ranks are neither renamed, reindexed nor deleted here.
            if (!isStandardRank(row)) {
                continue;
            }
            long identity = row.getLong(EntityConverter.RANK_IDENTITY);
            SalaryStandardEntryEntity entity = updateMap.get(identity);
            if (entity == null) {
                deleted.add(identity);
                it.remove();
            } else {
                row.set(EntityConverter.RANK_NAME, entity.getDisplayName());
                row.set(EntityConverter.RANK_INDEX, entity.getIndex());
                // A rank touched in the designer counts as set by the user and no longer as the
                // system preset.
                row.set(EntityConverter.RANK_USER_SET, Boolean.TRUE);
                row.set(EntityConverter.RANK_SYS_PRESET, Boolean.FALSE);
            }
        }
        // The maximum covers all ranks, special ones included, so a new standard identity is above
        // every positive identity in the entry.
        long next = Math.max(maxIdentity(ranks, EntityConverter.RANK_IDENTITY), 0L) + 1;
        for (SalaryStandardEntryEntity entity : addNewList) {
            DynamicObject row = ranks.addNew();
            row.set(EntityConverter.RANK_IDENTITY, next++);
            row.set(EntityConverter.RANK_NAME, entity.getDisplayName());
            row.set(EntityConverter.RANK_INDEX, entity.getIndex());
            row.set(EntityConverter.RANK_LABEL, SalaryRankLabelEnum.STANDARD.name());
            row.set(EntityConverter.RANK_USER_SET, Boolean.TRUE);
            row.set(EntityConverter.RANK_SYS_PRESET, Boolean.FALSE);
        }
        // Standard ranks first by index, then special ranks by index.
        sortRanks(ranks);
        dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA)
            .removeIf(row -> deleted.contains(row.getLong(EntityConverter.DATA_RANK)));
        renumberSeq(dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA));
        setGradeRankSeqMap(model, EntityConverter.ENTRY_RANK, true);
        // The grade count is read from the model because grades did not change here.
        resetContrastRangeData(model, standardRankCount(model), model.getEntryRowCount(EntityConverter.ENTRY_GRADE));
        model.setDataChanged(true);
    }

    /**
     * Presets the ranks of a standard that has none: one standard rank kept by the system while the
     * user sets no ranks, and for a broadband table the special ranks gear difference and median.
     */
    public static void preSetSalaryRankEnt(AbstractFormDataModel model) {
        // Acts only on an empty rank entry.
        if (model.getEntryRowCount(EntityConverter.ENTRY_RANK) > 0) {
            return;
        }
        TableValueSetter setter = new TableValueSetter(EntityConverter.RANK_IDENTITY, EntityConverter.RANK_NAME,
            EntityConverter.RANK_INDEX, EntityConverter.RANK_LABEL, EntityConverter.RANK_USER_SET,
            EntityConverter.RANK_SYS_PRESET);
        // The one preset standard rank has identity 1 and is flagged as system preset and not user
        // set.
        setter.addRow(1L, ResManager.loadKDString("1档", "SalaryStandardPageInteractionHelper_0", RES), 1,
            SalaryRankLabelEnum.STANDARD.name(), Boolean.FALSE, Boolean.TRUE);
        // Special ranks take their identities from the constants and have their own indexes 1 and
        // 2, which are separate from the standard rank indexes.
        if (SalaryStandardTypeEnum.BROADBAND == SalaryStandardTypeEnum.getFromCode(model.getDataEntity().getString("type"))) {
            setter.addRow(SalaryStandardConstants.S_RANK_GEARDIFFERENCE,
                ResManager.loadKDString("档差", "SalaryStandardPageInteractionHelper_1", RES), 1,
                SalaryRankLabelEnum.SPECIAL.name(), Boolean.FALSE, Boolean.TRUE);
            setter.addRow(SalaryStandardConstants.S_RANK_MEDIANVALUE,
                ResManager.loadKDString("中位值", "SalaryStandardPageInteractionHelper_2", RES), 2,
                SalaryRankLabelEnum.SPECIAL.name(), Boolean.FALSE, Boolean.TRUE);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(EntityConverter.ENTRY_RANK, setter);
        model.endInit();
    }

    /**
     * Deletes the ranks not in the list.
     */
    public static void deleteRankEnt(DynamicObjectCollection ranks, List<Long> retainRankIds) {
        // Any rank, standard or special, whose identity is not listed is removed.
        ranks.removeIf(row -> !retainRankIds.contains(row.getLong(EntityConverter.RANK_IDENTITY)));
        renumberSeq(ranks);
    }

    /**
     * Makes the rank of the identity the system's preset rank again (first, not set by the user).
     */
    public static void setFirstRankToDefault(DynamicObjectCollection ranks, long firstRankId) {
        // Sets index 1 without shifting the others, so another rank can share index 1 until the
        // indexes are renumbered.
        for (DynamicObject row : ranks) {
            if (row.getLong(EntityConverter.RANK_IDENTITY) == firstRankId) {
                row.set(EntityConverter.RANK_INDEX, 1);
                row.set(EntityConverter.RANK_USER_SET, Boolean.FALSE);
                row.set(EntityConverter.RANK_SYS_PRESET, Boolean.TRUE);
            }
        }
    }

    /**
     * Deletes the amount cells of the given items whose rank is not kept.
     */
    public static void deleteStdUseRankData(DynamicObjectCollection stdData, List<Long> retainRankIds,
        List<Long> itemIds, String gradeRankSeqMapStr) {
        // Only cells of the listed items lose their ranks; cells of other items keep every rank.
        stdData.removeIf(row -> itemIds.contains(row.getLong(EntityConverter.DATA_ITEM))
            && !retainRankIds.contains(row.getLong(EntityConverter.DATA_RANK)));
        sortStdData(stdData, gradeRankSeqMapStr);
        renumberSeq(stdData);
    }

    /**
     * Stores the order of the grades or ranks (by entry name) in the field graderankseqmap; with
     * renumber the index fields are first set to the rows' positions (standard ranks only).
     */
    public static void setGradeRankSeqMap(AbstractFormDataModel model, String entryName, boolean renumber) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryName);
        boolean isGrade = EntityConverter.ENTRY_GRADE.equals(entryName);
        String identityField = isGrade ? EntityConverter.GRADE_IDENTITY : EntityConverter.RANK_IDENTITY;
        String indexField = isGrade ? EntityConverter.GRADE_INDEX : EntityConverter.RANK_INDEX;
        // Renumbering counts only grades or standard ranks, so special ranks keep their own
        // indexes.
        if (renumber) {
            int index = 0;
            for (DynamicObject row : rows) {
                if (isGrade || isStandardRank(row)) {
                    row.set(indexField, ++index);
                }
            }
        }
        // The existing JSON is read first, so updating the grade order keeps the stored rank
        // order, and the reverse.
        JSONObject seqMap = parseSeqMap(dataEntity.getString("graderankseqmap"));
        Map<String, Integer> seqs = new LinkedHashMap<>(rows.size());
        List<DynamicObject> ordered = new ArrayList<>(rows);
        // Standard rows (all grades) come before special ranks, then rows sort by index. Positions
        // run 1..n over every row, specials included. Grades with identity 3 at index 1 and
        // identity 1 at index 2 give {"3":1,"1":2}.
        ordered.sort(Comparator.comparingInt((DynamicObject row) -> isGrade || isStandardRank(row) ? 0 : 1)
            .thenComparingInt(row -> row.getInt(indexField)));
        int seq = 0;
        for (DynamicObject row : ordered) {
            seqs.put(String.valueOf(row.getLong(identityField)), ++seq);
        }
        // A LinkedHashMap keeps the position order when the map is written to the JSON.
        seqMap.put(isGrade ? SEQ_GRADE : SEQ_RANK, seqs);
        dataEntity.set("graderankseqmap", seqMap.toJSONString());
    }

    /**
     * Grade identity to position and rank identity to position of a stored order.
     */
    public static Map<String, Map<Long, Integer>> parseGradeRankSeq(String gradeRankSeqMapStr) {
        JSONObject seqMap = parseSeqMap(gradeRankSeqMapStr);
        Map<String, Map<Long, Integer>> result = new HashMap<>(2);
        // Both keys are always present in the result, with an empty map when the JSON lacks them.
        for (String key : new String[] {SEQ_GRADE, SEQ_RANK}) {
            Map<Long, Integer> seqs = new LinkedHashMap<>(16);
            JSONObject part = seqMap.getJSONObject(key);
            if (part != null) {
                for (String identity : part.keySet()) {
                    seqs.put(Long.valueOf(identity), part.getInteger(identity));
                }
            }
            result.put(key, seqs);
        }
        return result;
    }

    private static JSONObject parseSeqMap(String text) {
        if (text == null || text.trim().isEmpty()) {
            // An ordered empty object, so keys added later are written in insertion order.
            return new JSONObject(true);
        }
        JSONObject json = JSON.parseObject(text);
        return json == null ? new JSONObject(true) : json;
    }

    // endregion

    // region amount cells

    /**
     * Replaces the amount cells of a page's standard with the given ones, in grade and rank order;
     * cells without any value are left out.
     */
    public static void deleteAndInsertSalaryStdDataEnt(IFormView view, List<SalaryStdDataEntity> cells,
        String gradeRankSeqMapStr) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA);
        // All cells are replaced, so any cell not in the given list is gone afterwards.
        rows.clear();
        for (SalaryStdDataEntity cell : cells) {
            // A cell with no count, minimum, middle or maximum is skipped. A zero value is not
            // null, so a cell holding zero is kept.
            if (cell.getSalaryCount() == null && cell.getMin() == null && cell.getMiddle() == null && cell.getMax() == null) {
                continue;
            }
            writeCell(rows.addNew(), cell);
        }
        // Cells are ordered by the stored grade and rank order before seq is assigned.
        sortStdData(rows, gradeRankSeqMapStr);
        renumberSeq(rows);
        view.updateView(EntityConverter.ENTRY_STD_DATA);
    }

    /**
     * Writes the given cells into a page's standard: each given value replaces the cell's value,
     * missing cells are added. The standard cached for the page gets the same values.
     */
    public static void updateSalaryStdDataEnt(IFormView mainPage, List<SalaryStdDataEntity> cells) {
        if (mainPage == null || cells == null) {
            return;
        }
        IDataModel model = mainPage.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA);
        for (SalaryStdDataEntity cell : cells) {
            DynamicObject row = null;
            // Linear search for the cell with the same item, grade and rank identities, with null
            // identities treated as 0.
            for (DynamicObject candidate : rows) {
                if (candidate.getLong(EntityConverter.DATA_ITEM) == value(cell.getItemIdentity())
                    && candidate.getLong(EntityConverter.DATA_GRADE) == value(cell.getGradeIdentity())
                    && candidate.getLong(EntityConverter.DATA_RANK) == value(cell.getRankIdentity())) {
                    row = candidate;
                    break;
                }
            }
            if (row == null) {
                row = rows.addNew();
                row.set(EntityConverter.DATA_ITEM, cell.getItemIdentity());
                row.set(EntityConverter.DATA_GRADE, cell.getGradeIdentity());
                row.set(EntityConverter.DATA_RANK, cell.getRankIdentity());
            }
            // Only non-null values are written, so a null in the input never clears a stored
            // value.
            setIfPresent(row, EntityConverter.DATA_COUNT, cell.getSalaryCount());
            setIfPresent(row, EntityConverter.DATA_MIN, cell.getMin());
            setIfPresent(row, EntityConverter.DATA_MIDDLE, cell.getMiddle());
            setIfPresent(row, EntityConverter.DATA_MAX, cell.getMax());
        }
        sortStdData(rows, dataEntity.getString("graderankseqmap"));
        renumberSeq(rows);
        model.setDataChanged(true);
        mainPage.updateView(EntityConverter.ENTRY_STD_DATA);
        // If a standard is cached for the page, its cells are replaced with the rows just written,
        // so pages that read the cache see the same values.
        SalaryStandardEntryData cached = SalaryStandardCacheHelper.getEntryData(mainPage.getPageId());
        if (cached != null) {
            cached.setStdDataEntities(EntityConverter.dynamicObjToSalaryStdDataEntity(rows, dataEntity.getLong("id")));
            SalaryStandardCacheHelper.putEntryData(mainPage.getPageId(), cached);
        }
    }

    private static void writeCell(DynamicObject row, SalaryStdDataEntity cell) {
        row.set(EntityConverter.DATA_ITEM, cell.getItemIdentity());
        row.set(EntityConverter.DATA_GRADE, cell.getGradeIdentity());
        row.set(EntityConverter.DATA_RANK, cell.getRankIdentity());
        row.set(EntityConverter.DATA_COUNT, cell.getSalaryCount());
        row.set(EntityConverter.DATA_MIN, cell.getMin());
        row.set(EntityConverter.DATA_MIDDLE, cell.getMiddle());
        row.set(EntityConverter.DATA_MAX, cell.getMax());
    }

    private static void setIfPresent(DynamicObject row, String field, BigDecimal value) {
        if (value != null) {
            row.set(field, value);
        }
    }

    /**
     * A null identity compares as 0, so a cell with no rank matches a stored rank of 0.
     */
    private static long value(Long id) {
        return id == null ? 0L : id;
    }

    private static void sortStdData(DynamicObjectCollection rows, String gradeRankSeqMapStr) {
        Map<String, Map<Long, Integer>> seqs = parseGradeRankSeq(gradeRankSeqMapStr);
        Map<Long, Integer> gradeSeq = seqs.get(SEQ_GRADE);
        Map<Long, Integer> rankSeq = seqs.get(SEQ_RANK);
        List<DynamicObject> ordered = new ArrayList<>(rows);
        // Items with identity 0 or above come first and negative ones (the summary, -1) last, then
        // by item identity. Within an item, cells sort by the stored grade and rank positions, and
        // identities missing from the stored order sort after known ones through MAX_VALUE.
        ordered.sort(Comparator.comparingLong((DynamicObject row) -> row.getLong(EntityConverter.DATA_ITEM) < 0 ? 1 : 0)
            .thenComparingLong(row -> row.getLong(EntityConverter.DATA_ITEM))
            .thenComparingInt(row -> gradeSeq.getOrDefault(row.getLong(EntityConverter.DATA_GRADE), Integer.MAX_VALUE))
            .thenComparingInt(row -> rankSeq.getOrDefault(row.getLong(EntityConverter.DATA_RANK), Integer.MAX_VALUE)));
        // Clearing and refilling reorders the collection in place for callers holding it.
        rows.clear();
        rows.addAll(ordered);
    }

    // endregion

    // region contrast

    /**
     * Adds contrast properties (configuration ids) after the existing ones.
     */
    public static void batchAddNewdeleteContrastpsEnt(AbstractFormDataModel model, List<Long> configIds) {
        // New properties get indexes after the current count.
        int index = model.getEntryRowCount(EntityConverter.ENTRY_CONTRAST_PROP);
        TableValueSetter setter = new TableValueSetter(EntityConverter.CONTRAST_PROP, EntityConverter.CONTRAST_PROP_INDEX);
        for (Long configId : configIds) {
            setter.addRow(configId, ++index);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(EntityConverter.ENTRY_CONTRAST_PROP, setter);
        model.endInit();
    }

    /**
     * Deletes contrast properties (configuration ids) and their values in the contrast rows.
     */
    public static void deleteContrastpsEnt(IFormView view, List<Long> configIds) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection props = dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_PROP);
        props.removeIf(row -> configIds.contains(EntityConverter.refId(row, EntityConverter.CONTRAST_PROP)));
        renumberSeq(props);
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA)) {
            // Each contrast row stores property config id → value ids. Dropping the deleted keys
            // removes those properties from every row.
            Map<Long, List<Long>> values = EntityConverter.parseContrastData(row.getString(EntityConverter.CONTRAST_DATA));
            // The row is rewritten only when removeAll actually removed a key.
            if (values.keySet().removeAll(configIds)) {
                row.set(EntityConverter.CONTRAST_DATA, EntityConverter.contrastDataToString(values));
            }
        }
        view.getModel().setDataChanged(true);
        view.updateView(EntityConverter.ENTRY_CONTRAST_PROP);
    }

    /**
     * Numbers the contrast properties 1..n in their order.
     */
    public static void resetContrastpsIndex(DynamicObjectCollection props) {
        // Only the index field changes; the collection order is kept.
        for (int i = 0; i < props.size(); i++) {
            props.get(i).set(EntityConverter.CONTRAST_PROP_INDEX, i + 1);
        }
    }

    /**
     * Moves the grade/rank ranges of the contrast rows to new numbers of grades and standard ranks:
     * each cell keeps its grade and rank position, cells beyond the new numbers are dropped; rows
     * whose range becomes empty lose it.
     */
    public static void resetContrastRangeData(IDataModel model, int rankNum, int gradeNum) {
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        // With no standard ranks each grade still has one code, so codes are encoded with at least
        // 1 rank per grade.
        int newRank = Math.max(rankNum, 1);
        for (DynamicObject row : rows) {
            String text = row.getString(EntityConverter.GRADE_RANK_RANGE);
            GradeRankRangeDBEntity range = ContrastRowDataEntity.deserializeGradeRank(text);
            // Rows with no range, or already coded for these counts, are left alone.
            if (range == null || (range.getGradeNum() == gradeNum && range.getRankNum() == rankNum)) {
                continue;
            }
            int oldRank = Math.max(range.getRankNum(), 1);
            List<GradeRankValue> codes = new ArrayList<>(8);
            for (GradeRankValue value : range.getRuntimeRangeCodeArr()) {
                // Each range spans begin..end inclusive, and every code is decoded one by one as
                // grade*ranks+rank.
                for (int code = value.getBegin(); code <= value.getEnd(); code++) {
                    int grade = code / oldRank;
                    int rank = code % oldRank;
                    // Cells beyond the new counts are dropped. With 2 grades and 3 old ranks, code
                    // 4 is grade 1 rank 1 and becomes 1*2+1=3 with 2 new ranks, while code 5 (rank
                    // 2) is dropped.
                    if (grade < gradeNum && rank < newRank) {
                        int newCode = grade * newRank + rank;
                        codes.add(new GradeRankValue(newCode, newCode));
                    }
                }
            }
            // The single-code values are combined by unionRangeByCode before being stored.
            List<GradeRankValue> merged = GradeRankHelper.unionRangeByCode(codes);
            if (merged.isEmpty()) {
                // A range left without any cell is stored as empty text.
                row.set(EntityConverter.GRADE_RANK_RANGE, "");
                continue;
            }
            GradeRankRangeDBEntity moved = new GradeRankRangeDBEntity();
            moved.setGradeNum(gradeNum);
            // Stores the counts the codes were built for, so the unchanged-counts check above
            // skips this row next time.
            moved.setRankNum(rankNum);
            moved.setRangeCodeArr(merged);
            row.set(EntityConverter.GRADE_RANK_RANGE, ContrastRowDataEntity.serializeGradeRank(moved));
        }
    }

    // endregion

    private static boolean isStandardRank(DynamicObject row) {
        String label = row.getString(EntityConverter.RANK_LABEL);
        // Without a label, a rank with identity 0 or above counts as standard and a negative one
        // as special.
        if (label == null || label.isEmpty()) {
            return row.getLong(EntityConverter.RANK_IDENTITY) >= 0;
        }
        return SalaryRankLabelEnum.STANDARD.name().equals(label);
    }

    private static int standardRankCount(IDataModel model) {
        // Counts the standard ranks of the model's rank entry; special ranks are not included.
        return (int) model.getEntryEntity(EntityConverter.ENTRY_RANK).stream()
            .filter(SalaryStandardPageInteractionHelper::isStandardRank).count();
    }

    private static long maxIdentity(DynamicObjectCollection rows, String field) {
        // Starting at 0 means an empty entry, or one with only negative identities, gives 0.
        long max = 0L;
        for (DynamicObject row : rows) {
            max = Math.max(max, row.getLong(field));
        }
        return max;
    }

    private static void sortByIndex(DynamicObjectCollection rows, String indexField) {
        List<DynamicObject> ordered = new ArrayList<>(rows);
        // Sorts a copy by index; the sort is stable, so rows with equal indexes keep their order.
        ordered.sort(Comparator.comparingInt(row -> row.getInt(indexField)));
        rows.clear();
        rows.addAll(ordered);
        renumberSeq(rows);
    }

    private static void sortRanks(DynamicObjectCollection ranks) {
        List<DynamicObject> ordered = new ArrayList<>(ranks);
        ordered.sort(Comparator.comparingInt((DynamicObject row) -> isStandardRank(row) ? 0 : 1)
            .thenComparingInt(row -> row.getInt(EntityConverter.RANK_INDEX)));
        ranks.clear();
        ranks.addAll(ordered);
        renumberSeq(ranks);
    }

    private static void renumberSeq(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            // seq is rewritten as the position 1..n after any reorder or removal.
            rows.get(i).set("seq", i + 1);
        }
    }
}
