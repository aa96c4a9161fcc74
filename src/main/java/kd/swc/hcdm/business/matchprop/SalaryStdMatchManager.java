package kd.swc.hcdm.business.matchprop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * Matches salary standards for people. For a standard item and a date it finds the salary standard
 * scheme version in force (hcdm_stdscm), its entry for the item (and the person's salary structure),
 * the standard table version in force and usable, and then the contrast row of the table that the
 * person's contrast property values fit; the row's grade/rank range is the result. When no usable
 * table is found the result says why. One manager caches the tables it reads, so a batch reads each
 * table once.
 */
public class SalaryStdMatchManager {

    private static final String ENTITY_STD = "hcdm_salarystandard";

    private static final String ENTITY_STD_SCM = "hcdm_stdscm";

    private static final String ENTITY_ADJ_FILE = "hcdm_adjfileinfo";

    private static final String MATCH_GRADE_RANK_YES = "1";

    /**
     * Match strategy that takes the highest cell of a range; any other strategy takes the lowest.
     */
    private static final String STRATEGY_HIGHEST = "2";

    /**
     * The cache is per instance and is never cleared, so use one manager per batch.
     * computeIfAbsent stores no null, which means an id without a table is loaded again on every
     * call.
     */
    private final Map<Long, SalaryStandardEntryData> stdCache = new HashMap<>(16);

    /**
     * Loaded on the first file read and then kept for the life of the manager.
     */
    private Map<Long, ContrastPropConfigEntity> configMap;

    /**
     * Matches the standard of each standard item for the person of each adjustment file, at the
     * given date (today when none). The person's contrast property values are those given, else the
     * ones read from the file.
     *
     * @return adjustment file id to standard item id to the match result
     */
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTableWithAdjFile(
        List<MatchStdTableWithAdjFileParam> params) {
        Map<Long, Map<Long, SalaryStdMatchResultNew>> results = new LinkedHashMap<>(16);
        if (params == null || params.isEmpty()) {
            return results;
        }
        // Null ids are dropped and duplicates merged so that each file loads once. An id without a
        // record gets NOSTDSCM_INBSED below.
        List<Long> fileIds = params.stream().map(MatchStdTableWithAdjFileParam::getAdjFileId)
            .filter(id -> id != null).distinct().collect(Collectors.toList());
        Map<Long, DynamicObject> files = new HashMap<>(fileIds.size());
        for (DynamicObject file : BusinessDataServiceHelper.load(fileIds.toArray(),
            EntityMetadataCache.getDataEntityType(ENTITY_ADJ_FILE))) {
            files.put(file.getLong("id"), file);
        }
        for (MatchStdTableWithAdjFileParam param : params) {
            // A param without a file id or an item id gets no entry in the result at all.
            if (param.getAdjFileId() == null || param.getStdItemId() == null) {
                continue;
            }
            DynamicObject file = files.get(param.getAdjFileId());
            SalaryStdMatchResultNew result;
            if (file == null) {
                result = notFound(param.getStdItemId(), StdTabNotFoundType.NOSTDSCM_INBSED);
            } else {
                // Only null falls back to the file; a given empty map is used as is.
                Map<Long, List<Long>> personValues = param.getPersonPropValue() != null
                    ? param.getPersonPropValue() : readPersonPropValue(file);
                result = match(refId(file, "stdscm"), refId(file, "salaystructure"), param.getStdItemId(),
                    param.getBsed() == null ? new Date() : param.getBsed(), personValues);
            }
            // Entries keep the order of the params. The same file and item given twice keeps the
            // later result.
            results.computeIfAbsent(param.getAdjFileId(), key -> new LinkedHashMap<>(4))
                .put(param.getStdItemId(), result);
        }
        return results;
    }

    /**
     * Matches the standard of a standard item for an employment under a scheme, today. The person's
     * contrast property values are those given, else the ones read from the employment's adjustment
     * file. Each result carries the union id of its request.
     */
    public List<SalaryStdMatchResultNew> batchMatchStdTableWithDepEmp(List<StdMatchParamWithDepEmp> params) {
        List<SalaryStdMatchResultNew> results = new ArrayList<>(params == null ? 0 : params.size());
        if (params == null) {
            return results;
        }
        // One date for the whole batch, so every request is matched at the same instant.
        Date today = new Date();
        for (StdMatchParamWithDepEmp param : params) {
            Map<Long, List<Long>> personValues = param.getPersonPropValue();
            // A request with neither values nor a depemp id is matched with null values, so only
            // rows without filled properties can fit.
            if (personValues == null && param.getDepempId() != null) {
                DynamicObject file = BusinessDataServiceHelper.loadSingle(ENTITY_ADJ_FILE,
                    SWCHisBaseDataHelper.getSelectProperties(ENTITY_ADJ_FILE),
                    new QFilter[] {new QFilter("depemp", "=", param.getDepempId())});
                personValues = file == null ? Collections.emptyMap() : readPersonPropValue(file);
            }
            SalaryStdMatchResultNew result = match(param.getStdScmId(), param.getSalayStructureId(),
                param.getStandardItemId(), today, personValues);
            // match never returns null; the union id lets the caller pair each result with its
            // request.
            result.setUnionId(param.getUnionId());
            results.add(result);
        }
        return results;
    }

    /**
     * Finds, in a known standard table, the contrast row the person's values fit and gives its
     * grade/rank range; each result carries the union id of its request.
     */
    public List<SalaryStdMatchResultNew> matchRangeWithStdTableId(List<SimpleStdRangeMatchParam> params) {
        List<SalaryStdMatchResultNew> results = new ArrayList<>(params == null ? 0 : params.size());
        if (params == null) {
            return results;
        }
        for (SimpleStdRangeMatchParam param : params) {
            SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
            result.setUnionId(param.getUnionId());
            // The id is used directly as the table version, with no date or usability check.
            SalaryStandardEntryData stdData = getStdData(param.getStdTableId());
            if (stdData == null) {
                // Unlike notFound, this path leaves the range data unset.
                result.setStdTableNotFoundType(StdTabNotFoundType.STD_UNUSEABLE);
            } else {
                result.setStdTableVid(param.getStdTableId());
                fillRange(result, stdData, param.getPersonPropValue());
            }
            results.add(result);
        }
        return results;
    }

    /**
     * The whole standard table of an id, read once per manager; null when there is no such table.
     */
    public SalaryStandardEntryData getStdData(Long stdId) {
        // Both null and 0 mean that there is no table.
        if (stdId == null || stdId == 0L) {
            return null;
        }
        return stdCache.computeIfAbsent(stdId, id -> {
            DynamicObject stdObj = BusinessDataServiceHelper.loadSingle(id, ENTITY_STD);
            return stdObj == null ? null : EntityConverter.fetchEntityFromModel(stdObj);
        });
    }

    private SalaryStdMatchResultNew match(Long scmId, Long structureId, Long itemId, Date date,
        Map<Long, List<Long>> personValues) {
        // The order of the checks decides the reported reason: scheme in force, item in scheme,
        // table reference, usable table version, and then item in table.
        DynamicObject scm = findVersion(ENTITY_STD_SCM, scmId, date);
        if (scm == null) {
            return notFound(itemId, StdTabNotFoundType.NOSTDSCM_INBSED);
        }
        DynamicObject entry = findScmEntry(scm, structureId, itemId);
        if (entry == null) {
            return notFound(itemId, StdTabNotFoundType.ITEM_NOTEXIST_INSCM);
        }
        SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
        result.setStdItemId(itemId);
        result.setStdScmVid(scm.getLong("id"));
        result.setIsMatchGradeRank(entry.getString("ismatchgraderank"));
        result.setMatchStrategy(entry.getString("matchstrategy"));
        result.setExcessControl(entry.getString("excesscontrol"));
        // A reference of 0 means the entry has no coefficient table, so null is set.
        long coefficientTabId = refId(entry, "coefficienttabent");
        result.setCoefficientVid(coefficientTabId == 0L ? null : coefficientTabId);
        // Copied so that later changes to the caller's map do not alter the result; null becomes
        // empty.
        result.setPersonPropValue(new LinkedHashMap<>(personValues == null ? Collections.emptyMap() : personValues));
        long stdRefId = refId(entry, "salarystandard");
        // The result keeps the scheme data, but its range data stays unset.
        if (stdRefId == 0L) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTSETSTD_INSCM);
            return result;
        }
        // The table reference is resolved to its version in force at the same date, and the cache
        // is keyed by that version's id.
        DynamicObject std = findVersion(ENTITY_STD, stdRefId, date);
        SalaryStandardEntryData stdData = std == null ? null : getStdData(std.getLong("id"));
        if (stdData == null) {
            result.setStdTableNotFoundType(StdTabNotFoundType.STD_UNUSEABLE);
            return result;
        }
        boolean hasItem = stdData.getItemEntities().stream().anyMatch(item -> itemId.equals(item.getItemIdentity()));
        if (!hasItem) {
            result.setStdTableNotFoundType(StdTabNotFoundType.ITEM_NOTEXIST_INSTD);
            return result;
        }
        // This is the id of the version in force, not the referenced id.
        result.setStdTableVid(std.getLong("id"));
        fillRange(result, stdData, personValues);
        return result;
    }

    /**
     * Sets the grade/rank range of the contrast row the values fit, and the grade and rank (their records): the
     * single cell of the range, else its highest or lowest cell by the match strategy.
     */
    private void fillRange(SalaryStdMatchResultNew result, SalaryStandardEntryData stdData,
        Map<Long, List<Long>> personValues) {
        ContrastRowDataEntity row = findContrastRow(stdData.getContrastRowEntities(), personValues);
        if (row == null) {
            // When no row fits, the range is empty and the grade and rank stay unset.
            result.setRangeData(new LinkedHashMap<>(0));
            return;
        }
        StdCellGrid grid = new StdCellGrid(stdData);
        List<StdCell> cells = grid.decode(row.getGradeRankRangeDBEntity());
        result.setRangeData(StdCellGrid.toRangeData(cells));
        if (!cells.isEmpty()) {
            // For example, with range codes 3, 4 and 5, strategy "2" takes code 5 and any other
            // strategy takes code 3. A single cell is taken whatever the strategy.
            StdCell cell = cells.size() == 1 || !STRATEGY_HIGHEST.equals(result.getMatchStrategy())
                ? cells.get(0) : cells.get(cells.size() - 1);
            result.setGradeId(cell.getGrade().getGradeIdentity());
            // The rank is null when the table has neither standard ranks nor a preset rank.
            result.setRankId(cell.getRank() == null ? null : cell.getRank().getRankIdentity());
        }
    }

    /**
     * The contrast row whose every filled property holds one of the person's values for it; among
     * several, the one with the most filled properties, then the first. Null when none fits.
     */
    private static ContrastRowDataEntity findContrastRow(List<ContrastRowDataEntity> rows,
        Map<Long, List<Long>> personValues) {
        ContrastRowDataEntity best = null;
        // Starting at -1 lets a row with no filled property (filled 0) win when nothing more
        // specific fits.
        int bestFilled = -1;
        if (rows == null) {
            return null;
        }
        List<ContrastRowDataEntity> ordered = new ArrayList<>(rows);
        // Sorting by row index, together with the strict > below, makes ties go to the lowest row
        // index.
        ordered.sort(Comparator.comparingInt(ContrastRowDataEntity::getRowIndex));
        for (ContrastRowDataEntity row : ordered) {
            int filled = 0;
            boolean fits = true;
            for (Map.Entry<Long, List<Long>> prop : row.getStdPropValueMap().entrySet()) {
                // A property with no values acts as a wildcard: it is neither counted nor checked.
                if (prop.getValue() == null || prop.getValue().isEmpty()) {
                    continue;
                }
                filled++;
                Collection<Long> values = personValues == null ? null : personValues.get(prop.getKey());
                // One shared value is enough. A row wanting {10, 11} fits a person holding {11,
                // 30}.
                if (values == null || values.stream().noneMatch(prop.getValue()::contains)) {
                    fits = false;
                    break;
                }
            }
            if (fits && filled > bestFilled) {
                best = row;
                bestFilled = filled;
            }
        }
        return best;
    }

    /**
     * The version of a history record (scheme or table) in force at the date and usable: among the
     * versions sharing the record's business id, the usable one whose period holds the date, the
     * latest starting first; without a date the record itself when usable.
     */
    private static DynamicObject findVersion(String entity, Long id, Date date) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        if (record == null) {
            return null;
        }
        if (date == null) {
            return isUsable(record) ? record : null;
        }
        // A boid of 0 means the record is its own business object. Its versions are the ones whose
        // id or boid equals it.
        long boid = record.getLong("boid") == 0L ? id : record.getLong("boid");
        QFilter sameBo = new QFilter("id", "=", boid).or(new QFilter("boid", "=", boid));
        DynamicObject found = null;
        for (DynamicObject version : BusinessDataServiceHelper.load(entity, "id,boid,bsed,bsled,enable,status",
            new QFilter[] {sameBo})) {
            Date bsed = version.getDate("bsed");
            Date bsled = version.getDate("bsled");
            // Both bounds are inclusive, so a period ending on the date itself still counts. A
            // null bound is open.
            boolean inForce = (bsed == null || !bsed.after(date)) && (bsled == null || !bsled.before(date));
            if (inForce && isUsable(version)
                && (found == null || found.getDate("bsed") == null || (bsed != null && bsed.after(found.getDate("bsed"))))) {
                found = version;
            }
        }
        return found;
    }

    private static boolean isUsable(DynamicObject record) {
        String enable = record.getString("enable");
        String status = record.getString("status");
        // Only an enable of "0" excludes a record. A status must be null, empty or "C".
        return !"0".equals(enable) && (status == null || status.isEmpty() || "C".equals(status));
    }

    /**
     * The scheme entry of the item, for the salary structure when one is given.
     */
    private static DynamicObject findScmEntry(DynamicObject scm, Long structureId, Long itemId) {
        DynamicObjectCollection entries = scm.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            // Long == long unboxes, so the ids are compared by value. A null itemId matches no
            // entry.
            boolean sameItem = itemId != null && itemId == refId(entry, "standarditem");
            long entryStructure = refId(entry, "salstructurent");
            // A missing structure on either side matches any. The first matching entry wins, so
            // entry order matters.
            boolean sameStructure = structureId == null || structureId == 0L || entryStructure == 0L
                || structureId == entryStructure;
            if (sameItem && sameStructure) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The person's contrast property values held by an adjustment file: for each contrast property
     * config, the value of the file's (or its employment's, person's, employee's) base data field of
     * the config's entity.
     */
    private Map<Long, List<Long>> readPersonPropValue(DynamicObject file) {
        if (configMap == null) {
            configMap = ContrastConfigHelper.getAllContrastConfigMap();
        }
        // Sources in priority order: the file, then its depemp, employee and person when they are
        // loaded as objects.
        List<DynamicObject> sources = new ArrayList<>(4);
        sources.add(file);
        for (String ref : new String[] {"depemp", "employee", "person"}) {
            Object value = file.get(ref);
            if (value instanceof DynamicObject) {
                sources.add((DynamicObject) value);
            }
        }
        // Configs with no value found are left out, so rows that fill them cannot fit.
        Map<Long, List<Long>> values = new LinkedHashMap<>(configMap.size());
        for (ContrastPropConfigEntity config : configMap.values()) {
            List<Long> ids = readBaseDataIds(sources, config.getObjectTypeIId());
            if (!ids.isEmpty()) {
                values.put(config.getId(), ids);
            }
        }
        return values;
    }

    private static List<Long> readBaseDataIds(List<DynamicObject> sources, String entityNumber) {
        List<Long> ids = new ArrayList<>(2);
        if (entityNumber == null) {
            return ids;
        }
        for (DynamicObject source : sources) {
            for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                if (!(property instanceof BasedataProp)
                    || !entityNumber.equals(((BasedataProp) property).getBaseEntityId())) {
                    continue;
                }
                Object value = source.get(property.getName());
                if (property instanceof MulBasedataProp && value instanceof DynamicObjectCollection) {
                    ids.addAll(EntityConverter.getPkIdFromMulBaseData((DynamicObjectCollection) value));
                } else if (value instanceof DynamicObject) {
                    ids.add(((DynamicObject) value).getLong("id"));
                }
            }
            // The first source with any value for the entity wins. Within a source, the values of
            // all its fields for that entity are collected.
            if (!ids.isEmpty()) {
                break;
            }
        }
        return ids;
    }

    private static SalaryStdMatchResultNew notFound(Long itemId, StdTabNotFoundType type) {
        SalaryStdMatchResultNew result = new SalaryStdMatchResultNew();
        result.setStdItemId(itemId);
        result.setStdTableNotFoundType(type);
        // Only notFound sets an empty range on failure; the other failure paths leave it unset.
        result.setRangeData(new LinkedHashMap<>(0));
        return result;
    }

    /**
     * A referenced object gives its id and a raw number gives itself. Anything else gives 0, which
     * this class reads as "none".
     */
    private static long refId(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * One grade/rank cell of a standard table with its code (its position, grade by grade).
     */
    public static class StdCell {

        private final int code;

        private final SalaryGradeEntity grade;

        private final SalaryRankEntity rank;

        StdCell(int code, SalaryGradeEntity grade, SalaryRankEntity rank) {
            this.code = code;
            this.grade = grade;
            this.rank = rank;
        }

        public int getCode() {
            return code;
        }

        public SalaryGradeEntity getGrade() {
            return grade;
        }

        public SalaryRankEntity getRank() {
            return rank;
        }
    }

    /**
     * The cells of a standard table: its grades by grade index and its standard ranks by rank index.
     * With ranks in use (or a broadband table) a cell's code is gradeIndex0 * rankCount + rankIndex0;
     * without, the code is the 0-based grade index and each grade has the one preset rank.
     */
    public static class StdCellGrid {

        private final List<SalaryGradeEntity> grades;

        private final List<SalaryRankEntity> ranks;

        private final boolean useRank;

        private final SalaryStandardEntryData stdData;

        public StdCellGrid(SalaryStandardEntryData stdData) {
            this.stdData = stdData;
            // These are sorted copies, so the lists of stdData stay untouched and the grade
            // position is the index here.
            this.grades = new ArrayList<>(stdData.getGradeEntities());
            this.grades.sort(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex));
            // Only standard or unlabelled ranks take part in codes. Their order by rank index sets
            // r.
            this.ranks = stdData.getRankEntities().stream()
                .filter(rank -> rank.getRankLabel() == null || SalaryRankLabelEnum.STANDARD == rank.getRankLabel())
                .sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex)).collect(Collectors.toList());
            SalaryStandardBaseEntity base = stdData.getStdBaseEntity();
            // A broadband table always uses ranks.
            this.useRank = base != null && (base.isUseSalaryRank() || SalaryStandardTypeEnum.BROADBAND == base.getType());
        }

        public boolean isUseRank() {
            return useRank;
        }

        /**
         * Whether a standard item of the table has ranks; an item the table lacks has none.
         */
        public boolean isItemUseRank(Long itemId) {
            for (SalaryStdItemEntity item : stdData.getItemEntities()) {
                if (item.getItemIdentity() != null && item.getItemIdentity().equals(itemId)) {
                    // The item uses ranks when its own flag is 1 or when the table uses ranks.
                    return item.getItemIsUseSalaryRank() == 1 || useRank;
                }
            }
            return false;
        }

        /**
         * The rank of the cells of a table without ranks: the preset rank, else the first rank.
         */
        private SalaryRankEntity presetRank() {
            for (SalaryRankEntity rank : ranks) {
                if (rank.getRankIsSysPreSet() == 1) {
                    return rank;
                }
            }
            return ranks.isEmpty() ? null : ranks.get(0);
        }

        /**
         * All cells, in code order.
         */
        public List<StdCell> allCells() {
            // Sized for at least one cell per grade.
            List<StdCell> cells = new ArrayList<>(grades.size() * Math.max(ranks.size(), 1));
            for (int g = 0; g < grades.size(); g++) {
                if (useRank) {
                    for (int r = 0; r < ranks.size(); r++) {
                        // For example, with 3 ranks, the grade at position 1 and the rank at
                        // position 0 give code 1 * 3 + 0 = 3.
                        cells.add(new StdCell(g * ranks.size() + r, grades.get(g), ranks.get(r)));
                    }
                } else {
                    cells.add(new StdCell(g, grades.get(g), presetRank()));
                }
            }
            return cells;
        }

        /**
         * The cells of a stored range, in code order; codes outside the table are dropped.
         */
        public List<StdCell> decode(GradeRankRangeDBEntity range) {
            List<StdCell> cells = new ArrayList<>(8);
            if (range == null || range.getRuntimeRangeCodeArr() == null) {
                return cells;
            }
            // Codes are split by the rank count stored with the range, falling back to the current
            // count. For example, with 4 stored ranks, code 5 is grade 1 and rank 1; with 3
            // current ranks it becomes code 1 * 3 + 1 = 4.
            int carry = useRank ? (range.getRankNum() > 0 ? range.getRankNum() : ranks.size()) : 1;
            // This avoids division by zero when a table using ranks has no standard ranks and the
            // range stores no count.
            if (carry <= 0) {
                return cells;
            }
            List<Integer> codes = new ArrayList<>(8);
            for (GradeRankValue value : range.getRuntimeRangeCodeArr()) {
                // Begin and end may come in either order and are inclusive. Overlapping spans add
                // each code once.
                for (int code = Math.min(value.getBegin(), value.getEnd()); code <= Math.max(value.getBegin(),
                    value.getEnd()); code++) {
                    if (!codes.contains(code)) {
                        codes.add(code);
                    }
                }
            }
            Collections.sort(codes);
            for (Integer code : codes) {
                int g = code / carry;
                int r = code % carry;
                // Codes past the table are dropped. Without ranks, carry is 1 and r is always 0.
                if (g >= grades.size() || (useRank && r >= ranks.size())) {
                    continue;
                }
                // The output code is re-based on the current rank count, so it matches allCells.
                cells.add(new StdCell(useRank ? g * ranks.size() + r : g, grades.get(g),
                    useRank ? ranks.get(r) : presetRank()));
            }
            return cells;
        }

        /**
         * The cells of a grade id to rank ids range (ids or identities), in code order; ids not in the table are dropped.
         */
        public List<StdCell> cellsOf(Map<Long, List<Long>> rangeData) {
            List<StdCell> cells = new ArrayList<>(8);
            if (rangeData == null) {
                return cells;
            }
            for (StdCell cell : allCells()) {
                // The grade is looked up by id first and then by identity, so maps from
                // toRangeData are accepted too.
                List<Long> rankIds = rangeData.get(cell.getGrade().getId());
                if (rankIds == null) {
                    rankIds = rangeData.get(cell.getGrade().getGradeIdentity());
                }
                // With no rank use, no rank, or an empty rank list, the whole grade is taken.
                if (rankIds != null && (!useRank || cell.getRank() == null || rankIds.isEmpty()
                    || rankIds.contains(cell.getRank().getId()) || rankIds.contains(cell.getRank().getRankIdentity()))) {
                    cells.add(cell);
                }
            }
            return cells;
        }

        /**
         * Grade identity to the rank identities of the cells (the grade and rank records), in code order.
         */
        public static Map<Long, List<Long>> toRangeData(List<StdCell> cells) {
            Map<Long, List<Long>> rangeData = new LinkedHashMap<>(cells.size());
            for (StdCell cell : cells) {
                // A grade whose cells have no rank still gets an entry, with an empty list.
                List<Long> rankIds = rangeData.computeIfAbsent(cell.getGrade().getGradeIdentity(), key -> new ArrayList<>(4));
                if (cell.getRank() != null) {
                    rankIds.add(cell.getRank().getRankIdentity());
                }
            }
            return rangeData;
        }
    }
}
