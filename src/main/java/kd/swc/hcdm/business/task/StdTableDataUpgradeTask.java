package kd.swc.hcdm.business.task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Upgrade of the amounts of salary standards. Old amount rows (T_HCDM_SALARYSTDDATA) name their
 * item, grade and rank by the ids of the standard's entry rows; the upgrade writes them as amount
 * cells (entry salarystddata_a) that name them by identity, which stays the same across versions.
 * It also fills the grade and rank order map (graderankseqmap) of standards that have none.
 */
public class StdTableDataUpgradeTask extends StdTableUpgradeTaskSupport {

    private static final Log LOGGER = LogFactory.getLog(StdTableDataUpgradeTask.class);

    private static final String FIELD_SEQ_MAP = "graderankseqmap";

    /**
     * A map written with both sections empty counts as not yet filled.
     */
    private static final String EMPTY_SEQ_MAP = "{\"rank\":{},\"grade\":{}}";

    public StdTableDataUpgradeTask() {
        super("SELECT FID FROM T_HCDM_SALARYSTD",
            "SELECT FID,FSALARYSTDITEMID,FSALARYGRADEID,FSALARYRANKID,FSALARYCOUNT,FMIN,FMIDDLE,FMAX "
                + "FROM T_HCDM_SALARYSTDDATA WHERE FID = ?");
    }

    /**
     * Fills the grade and rank order map of every standard whose map is blank or empty: grade
     * identity to grade index and rank identity to rank index.
     */
    public void upgradeMainTableField() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_STD);
        for (Long stdId : queryStdIds()) {
            DynamicObject std = helper.loadSingle(stdId);
            String seqMap = std == null ? null : std.getString(FIELD_SEQ_MAP);
            // Standards that no longer load are skipped, as are those whose map holds more than
            // the empty one. A map of only spaces counts as blank.
            if (std == null || (seqMap != null && !seqMap.trim().isEmpty() && !EMPTY_SEQ_MAP.equals(seqMap.trim()))) {
                continue;
            }
            // Insertion order writes grade before rank in the JSON.
            Map<String, Map<Long, Integer>> map = new LinkedHashMap<>(2);
            map.put("grade", seqOf(std.getDynamicObjectCollection(EntityConverter.ENTRY_GRADE),
                EntityConverter.GRADE_IDENTITY, EntityConverter.GRADE_INDEX));
            map.put("rank", seqOf(std.getDynamicObjectCollection(EntityConverter.ENTRY_RANK),
                EntityConverter.RANK_IDENTITY, EntityConverter.RANK_INDEX));
            std.set(FIELD_SEQ_MAP, JSON.toJSONString(map));
            helper.saveOne(std);
            LOGGER.info("graderankseqmap upgraded, stdId = {}", stdId);
        }
    }

    private static Map<Long, Integer> seqOf(DynamicObjectCollection rows, String identityField, String indexField) {
        Map<Long, Integer> seq = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If two rows hold the same identity, the later row's index wins.
            seq.put(row.getLong(identityField), row.getInt(indexField));
        }
        return seq;
    }

    @Override
    protected boolean upgrade(DynamicObject std, List<Row> oldRows) {
        DynamicObjectCollection cells = std.getDynamicObjectCollection(EntityConverter.ENTRY_STD_DATA);
        // Cells already present mean the standard was upgraded. Returning false keeps it unsaved,
        // so a rerun does not add the cells twice.
        if (!cells.isEmpty()) {
            return false;
        }
        Map<Long, Long> items = identities(std.getDynamicObjectCollection(EntityConverter.ENTRY_ITEM),
            EntityConverter.ITEM_IDENTITY);
        Map<Long, Long> grades = identities(std.getDynamicObjectCollection(EntityConverter.ENTRY_GRADE),
            EntityConverter.GRADE_IDENTITY);
        Map<Long, Long> ranks = identities(std.getDynamicObjectCollection(EntityConverter.ENTRY_RANK),
            EntityConverter.RANK_IDENTITY);
        // Each old row becomes one cell; rows naming the same item, grade and rank are not merged.
        for (Row oldRow : oldRows) {
            DynamicObject cell = cells.addNew();
            cell.set(EntityConverter.DATA_ITEM, identity(items, oldRow.getLong("FSALARYSTDITEMID")));
            cell.set(EntityConverter.DATA_GRADE, identity(grades, oldRow.getLong("FSALARYGRADEID")));
            cell.set(EntityConverter.DATA_RANK, identity(ranks, oldRow.getLong("FSALARYRANKID")));
            cell.set(EntityConverter.DATA_COUNT, oldRow.getBigDecimal("FSALARYCOUNT"));
            cell.set(EntityConverter.DATA_MIN, oldRow.getBigDecimal("FMIN"));
            cell.set(EntityConverter.DATA_MIDDLE, oldRow.getBigDecimal("FMIDDLE"));
            cell.set(EntityConverter.DATA_MAX, oldRow.getBigDecimal("FMAX"));
        }
        return true;
    }

    /**
     * Entry row id to the identity the row holds (for an item without one, its standard item id).
     */
    private static Map<Long, Long> identities(DynamicObjectCollection rows, String identityField) {
        Map<Long, Long> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            long identity = row.getLong(identityField);
            // Only item rows fall back to their salary item id when the identity is 0. Grade and
            // rank rows keep 0.
            if (identity == 0L && EntityConverter.ITEM_IDENTITY.equals(identityField)) {
                Object item = row.get(EntityConverter.ITEM_SALARYITEM);
                identity = item instanceof DynamicObject ? ((DynamicObject) item).getLong("id") : 0L;
            }
            // The key is the entry row id, which is what old amount rows refer to.
            result.put(row.getLong("id"), identity);
        }
        return result;
    }

    /**
     * The identity of an old reference: the identity of the entry row it names, else the value
     * itself (it already is an identity).
     */
    private static Long identity(Map<Long, Long> identities, Long oldId) {
        Long identity = oldId == null ? null : identities.get(oldId);
        // An id that matches no entry row is kept unchanged, and null stays null.
        return identity == null ? oldId : identity;
    }
}
