/*
 * Answers the salary standard queries by loading each needed table once per call through
 * loadTables, converting it to a SalaryStandardEntryData, and working on its cells through
 * StdCellGrid. The batch methods first collect the table ids of all parameters, then walk the
 * parameters in order; a parameter whose table, item or amount is missing gets no result in
 * getOverStandardType and matchTableRangeBySalaryCountOrAmount, but still gets an empty result in
 * queryAmountAndSalaryCount. Comparisons scale each cell by coefficientValue before comparing, and
 * gradeInterval supplies the per-grade lowest, middle and highest amounts to both the match and
 * the amount query.
 */
package kd.swc.hcdm.business.stdapplication.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropResult;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager.StdCell;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager.StdCellGrid;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * The salary standard application service, reading the tables (hcdm_salarystandard) from the
 * store. A cell's amount is its amount value; a coefficient (hcdm_coefficient: coefficientvalue, else
 * coefficient) multiplies every amount of the table before comparing. The lowest and highest amount
 * of a grade are those of its standard ranks, its middle amount the median special rank when set,
 * else half way between them.
 */
public class SalaryStdApplicationServiceImpl implements SalaryStdApplicationService {

    private static final String STD_ENTITY = "hcdm_salarystandard";

    private static final String COEFFICIENT_ENTITY = "hcdm_coefficient";

    /**
     * The match strategy value that picks the last candidate cell; any other value, null included,
     * picks the first.
     */
    private static final String STRATEGY_HIGHEST = "2";

    /**
     * The isMatchGradeRank value that limits matching to the caller's grade and rank range; any
     * other value searches every cell of the table.
     */
    private static final String MATCH_GRADE_RANK_YES = "1";

    /**
     * Keys of the map gradeInterval returns, read back by queryAmountAndSalaryCount.
     */
    private static final String GRADE_MIN = "gradeMin";

    private static final String GRADE_MAX = "gradeMax";

    private static final String GRADE_MIDDLE = "gradeMiddle";

    @Override
    public Map<Long, DynamicObject> queryStdObj(Set<Long> stdIds, String[] fields) {
        Map<Long, DynamicObject> result = new HashMap<>(stdIds == null ? 0 : stdIds.size());
        if (stdIds == null || stdIds.isEmpty()) {
            return result;
        }
        // Without fields, the whole record is loaded by id with the table's full metadata; with
        // fields, only those properties are read, through a filter on id.
        DynamicObject[] stds = fields == null || fields.length == 0
            ? BusinessDataServiceHelper.load(stdIds.toArray(), EntityMetadataCache.getDataEntityType(STD_ENTITY))
            : BusinessDataServiceHelper.load(STD_ENTITY, String.join(",", fields),
                new QFilter[] {new QFilter("id", "in", stdIds)});
        for (DynamicObject std : stds) {
            result.put(std.getLong("id"), std);
        }
        return result;
    }

    @Override
    public Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdItemMap) {
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(stdItemMap == null ? 0 : stdItemMap.size());
        if (stdItemMap == null || stdItemMap.isEmpty()) {
            return result;
        }
        // All tables are loaded in one call; a table id with no record gets no entry in the
        // result.
        Map<Long, SalaryStandardEntryData> tables = loadTables(stdItemMap.keySet());
        for (Map.Entry<Long, List<Long>> entry : stdItemMap.entrySet()) {
            SalaryStandardEntryData table = tables.get(entry.getKey());
            if (table == null) {
                continue;
            }
            StdCellGrid grid = new StdCellGrid(table);
            // The LinkedHashMap keeps the caller's item order, and a duplicated item id collapses
            // into one entry.
            Map<Long, Boolean> flags = new LinkedHashMap<>(entry.getValue().size());
            for (Long itemId : entry.getValue()) {
                flags.put(itemId, grid.isItemUseRank(itemId));
            }
            result.put(entry.getKey(), flags);
        }
        return result;
    }

    @Override
    public Pair<Long, Long> getMinOrMaxGradeAndRankIdFromRel(Map<Long, List<Long>> rangeData, Long stdId,
        String matchStrategy) {
        // A null table id skips the load entirely and gives the empty pair.
        SalaryStandardEntryData table = stdId == null ? null : loadTables(Collections.singleton(stdId)).get(stdId);
        if (table == null) {
            return new Pair<>(null, null);
        }
        List<StdCell> cells = new StdCellGrid(table).cellsOf(rangeData);
        if (cells.isEmpty()) {
            return new Pair<>(null, null);
        }
        // The first cell from cellsOf is returned by default and the last with strategy "2"; a
        // cell without a rank still gives its grade id, with a null rank id.
        StdCell cell = STRATEGY_HIGHEST.equals(matchStrategy) ? cells.get(cells.size() - 1) : cells.get(0);
        return new Pair<>(cell.getGrade().getGradeIdentity(), cell.getRank() == null ? null : cell.getRank().getRankIdentity());
    }

    @Override
    public List<StdOverStandardQueryResult> getOverStandardType(List<StdOverStandardQueryParam> params) {
        List<StdOverStandardQueryResult> results = new ArrayList<>(params == null ? 0 : params.size());
        if (params == null || params.isEmpty()) {
            return results;
        }
        // The set removes duplicate table ids, so each table is loaded once however many
        // parameters name it.
        Set<Long> tableIds = new HashSet<>(params.size());
        params.forEach(p -> tableIds.add(p.getTabId()));
        Map<Long, SalaryStandardEntryData> tables = loadTables(tableIds);
        for (StdOverStandardQueryParam param : params) {
            SalaryStandardEntryData table = tables.get(param.getTabId());
            // Conversion comes before the null checks: with quote type TRUE the amount is divided
            // by the rate to 10 decimals, otherwise multiplied, e.g. 700 at rate 7 gives 100 or
            // 4900.
            BigDecimal amount = convert(param.getAmount(), param.getRateInfo());
            // A skipped parameter produces no result, so the list can be shorter than params.
            if (table == null || amount == null || param.getItemId() == null) {
                continue;
            }
            BigDecimal coefficient = coefficientValue(param.getCoefficientId());
            BigDecimal min = null;
            BigDecimal max = null;
            // Every cell of the person's range is scanned. Cells without an amount for the item
            // are ignored, and the coefficient is applied to each cell before taking min and max;
            // the caller's amount itself is not scaled.
            for (StdCell cell : new StdCellGrid(table).cellsOf(param.getPersonRange())) {
                BigDecimal value = scaled(cellAmount(table, param.getItemId(), cell), coefficient);
                if (value != null) {
                    min = min == null || value.compareTo(min) < 0 ? value : min;
                    max = max == null || value.compareTo(max) > 0 ? value : max;
                }
            }
            // No valued cell in the range leaves both min and max null, and then no result is
            // added.
            if (min == null) {
                continue;
            }
            // Both bounds are inclusive; e.g. with cells 5000 and 6000, amounts 5000 and 6000 are
            // within, 4999 is below and 6000.01 is above.
            OverStandardTypeEnum type = amount.compareTo(min) < 0 ? OverStandardTypeEnum.BELOW_LIMIT
                : amount.compareTo(max) > 0 ? OverStandardTypeEnum.UPPER_LIMIT : OverStandardTypeEnum.WITHIN_LIMIT;
            results.add(new StdOverStandardQueryResult(param.getUnionId(), type));
        }
        return results;
    }

    @Override
    public List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params) {
        List<SalaryCountAmountMatchResult> results = new ArrayList<>(params == null ? 0 : params.size());
        if (params == null || params.isEmpty()) {
            return results;
        }
        Set<Long> tableIds = new HashSet<>(params.size());
        params.forEach(p -> tableIds.add(p.getStdTableId()));
        Map<Long, SalaryStandardEntryData> tables = loadTables(tableIds);
        for (SalaryCountAmountMatchParam param : params) {
            SalaryStandardEntryData table = tables.get(param.getStdTableId());
            // A parameter without table, amount or item gives no result at all, not an empty one.
            if (table == null || param.getAmount() == null || param.getItemId() == null) {
                continue;
            }
            results.add(matchAmount(table, param));
        }
        return results;
    }

    /**
     * Where the amount falls: per grade the ranks between whose amounts it lies (or the one it
     * equals), or, for an item without ranks, the grades between whose amounts it lies; the chosen
     * cell is the lowest (or with strategy "2" the highest) lower end. Grades and ranks are given by their
     * identities (the grade and rank records), as a person's range names them.
     */
    private SalaryCountAmountMatchResult matchAmount(SalaryStandardEntryData table, SalaryCountAmountMatchParam param) {
        StdCellGrid grid = new StdCellGrid(table);
        // The coefficient is read from the store once for each parameter.
        BigDecimal coefficient = coefficientValue(param.getCoeficientVid());
        BigDecimal amount = param.getAmount();
        Long itemId = param.getItemId();
        // Whether the item has ranks decides the search: within each grade across its ranks, or
        // across grades.
        boolean itemUseRank = grid.isItemUseRank(itemId);
        // Only with isMatchGradeRank "1" and a non-null range is the search limited to that
        // range's cells; otherwise every cell is searched.
        List<StdCell> cells = MATCH_GRADE_RANK_YES.equals(param.getisMatchGradeRank()) && param.getGradeRankInfo() != null
            ? grid.cellsOf(param.getGradeRankInfo()) : grid.allCells();
        SalaryCountAmountMatchResult result = new SalaryCountAmountMatchResult();
        result.setUnionId(param.getUnionId());
        result.setItemUseRank(itemUseRank);
        Map<Long, List<Pair<Long, Long>>> positionInfo = new LinkedHashMap<>(8);
        List<Pair<Long, Long>> notUseRank = new ArrayList<>(4);
        List<StdCell> lowerEnds = new ArrayList<>(4);
        if (itemUseRank) {
            // Cells are grouped by grade identity in first-seen order, so a rank match only ever
            // pairs two ranks of the same grade.
            Map<Long, List<StdCell>> byGrade = new LinkedHashMap<>(8);
            for (StdCell cell : cells) {
                byGrade.computeIfAbsent(cell.getGrade().getGradeIdentity(), k -> new ArrayList<>(8)).add(cell);
            }
            for (Map.Entry<Long, List<StdCell>> grade : byGrade.entrySet()) {
                List<Pair<Long, Long>> ranges = new ArrayList<>(2);
                for (StdCell[] pair : between(table, itemId, grade.getValue(), amount, coefficient)) {
                    ranges.add(new Pair<>(rankId(pair[0]), rankId(pair[1])));
                    lowerEnds.add(pair[0]);
                }
                // Grades where the amount matched no rank are left out of positionInfo.
                if (!ranges.isEmpty()) {
                    positionInfo.put(grade.getKey(), ranges);
                }
            }
        } else {
            // Without ranks the cells are paired across grades, so each pair gives a lower and an
            // upper grade identity.
            for (StdCell[] pair : between(table, itemId, cells, amount, coefficient)) {
                notUseRank.add(new Pair<>(pair[0].getGrade().getGradeIdentity(), pair[1].getGrade().getGradeIdentity()));
                lowerEnds.add(pair[0]);
            }
        }
        result.setPositionInfo(positionInfo);
        result.setPositionInfoOfNotUseRank(notUseRank);
        // Intervals are computed only for grades that hold a matched lower end, once per grade
        // through computeIfAbsent.
        Map<Long, Map<String, BigDecimal>> intervals = new LinkedHashMap<>(8);
        for (StdCell cell : lowerEnds) {
            intervals.computeIfAbsent(cell.getGrade().getGradeIdentity(), k -> gradeInterval(table, itemId, cell.getGrade(), coefficient));
        }
        result.setGradeIntervalInfo(intervals);
        // With no match, gradeId and rankId stay unset. lowerEnds is in search order, so the first
        // is chosen by default and the last with strategy "2".
        if (!lowerEnds.isEmpty()) {
            StdCell chosen = STRATEGY_HIGHEST.equals(param.getMatchStrategy()) ? lowerEnds.get(lowerEnds.size() - 1)
                : lowerEnds.get(0);
            result.setGradeId(chosen.getGrade().getGradeIdentity());
            // rankId gives 0 for a lower end without a rank; an item without ranks always gets
            // null.
            result.setRankId(itemUseRank ? rankId(chosen) : null);
        }
        return result;
    }

    /**
     * Neighbouring cells (in code order, cells without amount left out) whose amounts the amount lies
     * between; a cell the amount equals gives itself twice.
     */
    private List<StdCell[]> between(SalaryStandardEntryData table, Long itemId, List<StdCell> cells, BigDecimal amount,
        BigDecimal coefficient) {
        // The two lists are filled together, so index i names the same cell in both.
        List<StdCell> valued = new ArrayList<>(cells.size());
        List<BigDecimal> values = new ArrayList<>(cells.size());
        for (StdCell cell : cells) {
            BigDecimal value = scaled(cellAmount(table, itemId, cell), coefficient);
            if (value != null) {
                valued.add(cell);
                values.add(value);
            }
        }
        List<StdCell[]> pairs = new ArrayList<>(2);
        // Worked example: values 5000, 5500, 6000 and amount 5500 give only the equal pair (5500,
        // 5500), because the strict bounds keep 5500 out of the neighbouring pairs; amount 5200
        // gives (5000, 5500). An amount below every value or above every value gives no pair.
        for (int i = 0; i < valued.size(); i++) {
            if (amount.compareTo(values.get(i)) == 0) {
                pairs.add(new StdCell[] {valued.get(i), valued.get(i)});
            } else if (i + 1 < valued.size()) {
                // Taking min and max lets the test work for falling neighbours too; e.g. 6000 then
                // 5000 with amount 5500 gives the pair (6000, 5000).
                BigDecimal low = values.get(i).min(values.get(i + 1));
                BigDecimal high = values.get(i).max(values.get(i + 1));
                if (amount.compareTo(low) > 0 && amount.compareTo(high) < 0) {
                    pairs.add(new StdCell[] {valued.get(i), valued.get(i + 1)});
                }
            }
        }
        return pairs;
    }

    private static Long rankId(StdCell cell) {
        // A cell without a rank gives 0L, not null, so the pair always holds two ids.
        return cell.getRank() == null ? 0L : cell.getRank().getRankIdentity();
    }

    @Override
    public List<StdAmountAndSalaryCountQueryResult> queryAmountAndSalaryCount(List<StdAmountQueryParam> params) {
        List<StdAmountAndSalaryCountQueryResult> results = new ArrayList<>(params == null ? 0 : params.size());
        if (params == null || params.isEmpty()) {
            return results;
        }
        Set<Long> tableIds = new HashSet<>(params.size());
        params.forEach(p -> tableIds.add(p.getStdTabId()));
        Map<Long, SalaryStandardEntryData> tables = loadTables(tableIds);
        for (StdAmountQueryParam param : params) {
            SalaryStandardEntryData table = tables.get(param.getStdTabId());
            // The result is added before any check, so every parameter gets one, even if only its
            // union id is set.
            StdAmountAndSalaryCountQueryResult result = new StdAmountAndSalaryCountQueryResult();
            result.setUnionId(param.getUnionId());
            results.add(result);
            if (table == null || param.getItemId() == null) {
                continue;
            }
            SalaryGradeEntity grade = findGrade(table, param.getGradeId());
            if (grade == null) {
                continue;
            }
            StdCellGrid grid = new StdCellGrid(table);
            // findRank looks only at standard ranks and matches either the row id or the rank
            // identity. An unknown rank, or an item without ranks, falls back to the rank
            // GradeRankHelper.getMinStandardRank picks.
            SalaryRankEntity rank = findRank(table, param.getRankId());
            if (rank == null || !grid.isItemUseRank(param.getItemId())) {
                rank = GradeRankHelper.getMinStandardRank(table.getRankEntities());
            }
            SalaryStdDataEntity cell = rank == null ? null
                : findCell(table, param.getItemId(), grade.getGradeIdentity(), rank.getRankIdentity());
            // The cell amount is read unscaled; a missing cell gives a null amount while the grade
            // interval is still filled.
            result.setAmount(cell == null ? null : cell.getMin());
            // A coefficient of one leaves these amounts as the table's own values.
            Map<String, BigDecimal> interval = gradeInterval(table, param.getItemId(), grade, BigDecimal.ONE);
            result.setGradeMinAmount(interval.get(GRADE_MIN));
            result.setGradeMiddleAmount(interval.get(GRADE_MIDDLE));
            result.setGradeMaxAmount(interval.get(GRADE_MAX));
        }
        return results;
    }

    @Override
    public Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params) {
        Map<String, String> names = new HashMap<>(params == null ? 0 : params.size());
        if (params == null || params.isEmpty()) {
            return names;
        }
        Set<Long> tableIds = new HashSet<>(params.size());
        params.forEach(p -> tableIds.add(p.getStdTableId()));
        Map<Long, SalaryStandardEntryData> tables = loadTables(tableIds);
        for (StdRangeNameFormatParam param : params) {
            SalaryStandardEntryData table = tables.get(param.getStdTableId());
            if (table == null) {
                continue;
            }
            // Names are always built from the standard ranks, but ranks are used to build the
            // codes only when the caller asks for them.
            List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(table.getRankEntities());
            // A null useRank counts as false.
            boolean useRank = Boolean.TRUE.equals(param.getUseRank());
            List<SalaryRankEntity> codeRanks = useRank ? ranks : new ArrayList<>(0);
            // The count passed is at least 1, so an empty rank list never passes zero.
            names.put(param.getUnionId(), GradeRankHelper.getRangeNamesByRangeCode(
                GradeRankHelper.getRangeCodeByMap(table.getGradeEntities(), codeRanks, param.getRangeData()),
                Math.max(codeRanks.size(), 1), GradeRankHelper.getGradeIndexNameMap(table.getGradeEntities()),
                GradeRankHelper.getRankIndexNameMap(ranks), useRank));
        }
        return names;
    }

    @Override
    public Map<Long, List<ContrastPropResult>> getContrastProp(List<Long> stdIds) {
        Map<Long, List<ContrastPropResult>> result = new HashMap<>(stdIds == null ? 0 : stdIds.size());
        if (stdIds == null || stdIds.isEmpty()) {
            return result;
        }
        Map<Long, SalaryStandardEntryData> tables = loadTables(new HashSet<>(stdIds));
        // Only tables that were found get an entry; ids with no table are left out.
        for (Map.Entry<Long, SalaryStandardEntryData> table : tables.entrySet()) {
            List<ContrastPropResult> props = new ArrayList<>(4);
            for (ContrastPropEntity prop : table.getValue().getContrastPropEntities()) {
                // The LinkedHashSet drops a value id repeated across rows while keeping first-seen
                // order; e.g. rows using [1, 2] and [2, 3] give [1, 2, 3].
                Set<Long> values = new LinkedHashSet<>(16);
                for (ContrastRowDataEntity row : table.getValue().getContrastRowEntities()) {
                    List<Long> ids = row.getStdPropValueMap().get(prop.getPropConfigId());
                    if (ids != null) {
                        values.addAll(ids);
                    }
                }
                ContrastPropResult propResult = new ContrastPropResult();
                propResult.setPropConfigEntity(prop.getPropConfigEntity());
                propResult.setPropValueList(new ArrayList<>(values));
                props.add(propResult);
            }
            result.put(table.getKey(), props);
        }
        return result;
    }

    private Map<Long, SalaryStandardEntryData> loadTables(Set<Long> ids) {
        Map<Long, SalaryStandardEntryData> tables = new HashMap<>(ids.size());
        // The caller's set is copied before null and 0 ids are removed, so it is left as it was.
        Set<Long> validIds = new HashSet<>(ids);
        validIds.removeIf(id -> id == null || id == 0L);
        if (validIds.isEmpty()) {
            return tables;
        }
        // Loaded by id with the table's full metadata; an id with no record just yields no entry.
        for (DynamicObject std : BusinessDataServiceHelper.load(validIds.toArray(), EntityMetadataCache.getDataEntityType(STD_ENTITY))) {
            tables.put(std.getLong("id"), EntityConverter.fetchEntityFromModel(std));
        }
        return tables;
    }

    private static BigDecimal cellAmount(SalaryStandardEntryData table, Long itemId, StdCell cell) {
        // A cell without a rank has no amount here, and the callers that scan cells skip it.
        if (cell.getRank() == null) {
            return null;
        }
        SalaryStdDataEntity data = findCell(table, itemId, cell.getGrade().getGradeIdentity(), cell.getRank().getRankIdentity());
        return data == null ? null : data.getMin();
    }

    private static SalaryStdDataEntity findCell(SalaryStandardEntryData table, Long itemId, Long gradeIdentity,
        Long rankIdentity) {
        // A linear scan over every data cell of the table; the first matching cell wins.
        for (SalaryStdDataEntity cell : table.getStdDataEntities()) {
            if (cell.isSameCell(itemId, gradeIdentity, rankIdentity)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * The lowest, middle and highest amount of a grade of an item, scaled by the coefficient.
     */
    private static Map<String, BigDecimal> gradeInterval(SalaryStandardEntryData table, Long itemId, SalaryGradeEntity grade,
        BigDecimal coefficient) {
        BigDecimal min = null;
        BigDecimal max = null;
        // Only standard ranks count toward the lowest and highest amounts; the median special rank
        // is read separately below.
        for (SalaryRankEntity rank : GradeRankHelper.fetchStandardRank(table.getRankEntities())) {
            SalaryStdDataEntity cell = findCell(table, itemId, grade.getGradeIdentity(), rank.getRankIdentity());
            BigDecimal value = cell == null ? null : scaled(cell.getMin(), coefficient);
            if (value != null) {
                min = min == null || value.compareTo(min) < 0 ? value : min;
                max = max == null || value.compareTo(max) > 0 ? value : max;
            }
        }
        SalaryStdDataEntity medianCell = findCell(table, itemId, grade.getGradeIdentity(), SalaryStandardConstants.S_RANK_MEDIANVALUE);
        BigDecimal middle = medianCell == null ? null : scaled(medianCell.getMin(), coefficient);
        // Worked example: min 5000, max 6000 and no median cell give 5500 at the currency's amount
        // precision, e.g. 5500.00 for two decimals. With no valued standard rank, min and max stay
        // null and the middle is only the median cell's amount, if there is one.
        if (middle == null && min != null) {
            int scale = table.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
            middle = min.add(max).divide(BigDecimal.valueOf(2), scale, RoundingMode.HALF_UP);
        }
        Map<String, BigDecimal> interval = new HashMap<>(4);
        interval.put(GRADE_MIN, min);
        interval.put(GRADE_MAX, max);
        interval.put(GRADE_MIDDLE, middle);
        return interval;
    }

    private static SalaryGradeEntity findGrade(SalaryStandardEntryData table, Long id) {
        for (SalaryGradeEntity grade : table.getGradeEntities()) {
            // A grade matches by its row id or by its identity; a null id matches nothing.
            if (id != null && (id.equals(grade.getId()) || id.equals(grade.getGradeIdentity()))) {
                return grade;
            }
        }
        return null;
    }

    private static SalaryRankEntity findRank(SalaryStandardEntryData table, Long id) {
        // A null or 0 id means no rank was given.
        if (id == null || id == 0L) {
            return null;
        }
        for (SalaryRankEntity rank : GradeRankHelper.fetchStandardRank(table.getRankEntities())) {
            if (id.equals(rank.getId()) || id.equals(rank.getRankIdentity())) {
                return rank;
            }
        }
        return null;
    }

    private static BigDecimal scaled(BigDecimal value, BigDecimal coefficient) {
        // A null coefficient counts as one.
        return value == null ? null : value.multiply(coefficient == null ? BigDecimal.ONE : coefficient);
    }

    private static BigDecimal convert(BigDecimal amount, ExchangeRateInfo rateInfo) {
        // A missing or zero rate leaves the amount as given, which also keeps the division from
        // running with a zero divisor.
        if (amount == null || rateInfo == null || rateInfo.getExchangeRate() == null
            || rateInfo.getExchangeRate().signum() == 0) {
            return amount;
        }
        return Boolean.TRUE.equals(rateInfo.getQuoteType())
            ? amount.divide(rateInfo.getExchangeRate(), 10, RoundingMode.HALF_UP)
            : amount.multiply(rateInfo.getExchangeRate());
    }

    /**
     * The value of a coefficient (its coefficientvalue, else its coefficient); 1 without one.
     */
    private static BigDecimal coefficientValue(Long coefficientId) {
        // A null or 0 id means no coefficient, so amounts keep their values.
        if (coefficientId == null || coefficientId == 0L) {
            return BigDecimal.ONE;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(COEFFICIENT_ENTITY, "id,coefficient,coefficientvalue",
            new QFilter[] {new QFilter("id", "=", coefficientId)});
        if (found.length == 0) {
            return BigDecimal.ONE;
        }
        Object value = found[0].get("coefficientvalue");
        if (value == null) {
            value = found[0].get("coefficient");
        }
        // A value that is not a BigDecimal falls back to one; e.g. a coefficient of 1.2 scales a
        // 5000 cell to 6000.0.
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ONE;
    }
}
