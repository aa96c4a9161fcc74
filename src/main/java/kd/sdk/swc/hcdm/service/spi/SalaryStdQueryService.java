package kd.sdk.swc.hcdm.service.spi;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTableDataQueryParam;

/**
 * Queries on salary standard tables offered to other modules: grades, ranks and amounts of tables,
 * grade/rank ranges and their names, matching of amounts and of people to tables.
 */
public interface SalaryStdQueryService {

    /**
     * The service.
     */
    static SalaryStdQueryService get() {
        // Each call builds a new SalaryStdQueryServiceImpl, which has no fields, so an instance
        // need not be kept. A table with no stored data gives no entry in the map results.
        // Requests that share a key keep only the last one.
        return new SalaryStdQueryServiceImpl();
    }

    /**
     * Standard table id to its ranks, standard ranks by rank index first.
     */
    Map<Long, List<SalaryRankEntity>> getRankInfo(Collection<Long> stdTableIds);

    /**
     * Standard table id to its grades, by grade index.
     */
    Map<Long, List<SalaryGradeEntity>> getGradeInfo(Collection<Long> stdTableIds);

    /**
     * Union id of each request (the table id when it has none) to the amount cells asked for.
     */
    Map<String, List<SalaryStdDataEntity>> getStdTableData(List<StdTableDataQueryParam> params);

    /**
     * The grade/rank range of each person in a known table.
     */
    List<SalaryStdMatchResultNew> matchRangeWithStdTableId(List<SimpleStdRangeMatchParam> params);

    /**
     * Standard table id to standard item id to whether the item's cells have ranks.
     */
    Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdTableItemIds);

    /**
     * Union id of each request to the display name of its grade/rank range.
     */
    Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params);

    /**
     * Where each amount falls in its table.
     */
    List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(List<SalaryCountAmountMatchParam> params);

    /**
     * The standard matched for each employment and standard item.
     */
    List<SalaryStdMatchResultNew> batchMatchStdTableWithDepEmp(List<StdMatchParamWithDepEmp> params);
}
