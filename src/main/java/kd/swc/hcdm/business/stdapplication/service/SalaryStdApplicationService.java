package kd.swc.hcdm.business.stdapplication.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;

/**
 * What other parts of the compensation module ask of salary standard tables: the tables, their
 * amounts for a grade and rank, where an amount lies in them, and the names and contrast properties
 * of their ranges. Grades and ranks are given by the ids of their rows (the ids of
 * hcdm_salarygradeentrytodb and hcdm_rankgradeentrytodb); a range is grade id to rank ids.
 */
public interface SalaryStdApplicationService {

    /**
     * The tables of the ids, by id.
     */
    Map<Long, DynamicObject> queryStdObj(Set<Long> stdIds, String[] fields);

    /**
     * For each table, whether each of the given standard items has ranks.
     */
    Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdItemMap);

    /**
     * The lowest (or, with match strategy "2", the highest) grade and rank of a range: grade id and
     * rank id (null without ranks); both null when the range has no cell of the table.
     */
    Pair<Long, Long> getMinOrMaxGradeAndRankIdFromRel(Map<Long, List<Long>> rangeData, Long stdId, String matchStrategy);

    /**
     * Whether each amount is within, below or above the range of the cells of its person's range.
     */
    List<StdOverStandardQueryResult> getOverStandardType(List<StdOverStandardQueryParam> params);

    /**
     * Where each amount falls in its table.
     */
    List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params);

    /**
     * The amount of each grade and rank of an item, with the lowest, middle and highest amount of the
     * grade.
     */
    List<StdAmountAndSalaryCountQueryResult> queryAmountAndSalaryCount(List<StdAmountQueryParam> params);

    /**
     * The display name of each range, by union id.
     */
    Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params);

    /**
     * The contrast properties of each table with the values its contrast rows use.
     */
    Map<Long, List<ContrastPropResult>> getContrastProp(List<Long> stdIds);
}
