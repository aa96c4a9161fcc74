/*
 * Answers each query either by handing it to the match manager or the application service, or by
 * loading every requested table through SalaryStdMatchManager.getStdData and taking a part of it.
 * getRankInfo and getGradeInfo share perTable and differ only in which part of the loaded table
 * they keep, while getStdTableData also filters the cells by standard item. Each call creates its
 * own manager or looks the service up again, so no state is shared between calls and they need no
 * order. Results are LinkedHashMaps filled in request order, and tables that cannot be loaded are
 * left out.
 */
package kd.sdk.swc.hcdm.service.spi;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.SimpleStdRangeMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.StdMatchParamWithDepEmp;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.stdtab.StdTableDataQueryParam;
import kd.swc.hcdm.business.matchprop.SalaryStdMatchManager;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;

/**
 * The salary standard queries: the matching of people to tables is done by
 * {@link SalaryStdMatchManager}, the range, name and amount queries by the module's salary standard
 * application service, and the table contents are read here from the stored tables (once per call).
 */
public class SalaryStdQueryServiceImpl implements SalaryStdQueryService {

    @Override
    public Map<Long, List<SalaryRankEntity>> getRankInfo(Collection<Long> stdTableIds) {
        return perTable(stdTableIds, SalaryStandardEntryData::getRankEntities);
    }

    @Override
    public Map<Long, List<SalaryGradeEntity>> getGradeInfo(Collection<Long> stdTableIds) {
        return perTable(stdTableIds, SalaryStandardEntryData::getGradeEntities);
    }

    /**
     * Loads each table with one fresh manager and applies the extractor to it. Ids whose
     * getStdData returns null get no key, so callers cannot count on one entry per id. A repeated
     * id is loaded again and its entry replaced, and a null collection throws NullPointerException
     * at the loop.
     */
    private static <T> Map<Long, T> perTable(Collection<Long> stdTableIds, Function<SalaryStandardEntryData, T> part) {
        SalaryStdMatchManager manager = new SalaryStdMatchManager();
        // Insertion order keeps the entries in the order of the given ids.
        Map<Long, T> result = new LinkedHashMap<>(16);
        for (Long stdId : stdTableIds) {
            SalaryStandardEntryData stdData = manager.getStdData(stdId);
            if (stdData != null) {
                result.put(stdId, part.apply(stdData));
            }
        }
        return result;
    }

    @Override
    public Map<String, List<SalaryStdDataEntity>> getStdTableData(List<StdTableDataQueryParam> params) {
        SalaryStdMatchManager manager = new SalaryStdMatchManager();
        Map<String, List<SalaryStdDataEntity>> result = new LinkedHashMap<>(16);
        for (StdTableDataQueryParam param : params) {
            SalaryStandardEntryData stdData = manager.getStdData(param.getStdTableId());
            if (stdData == null) {
                continue;
            }
            // A null or empty item list keeps every cell of the table. Otherwise only cells whose
            // getItemIdentity is in the list are kept, so itemIds [7] returns only the cells of
            // item 7, and an id that no cell has just matches nothing.
            List<Long> itemIds = param.getItemIds();
            List<SalaryStdDataEntity> cells = stdData.getStdDataEntities().stream()
                .filter(cell -> itemIds == null || itemIds.isEmpty() || itemIds.contains(cell.getItemIdentity()))
                .collect(Collectors.toList());
            // Without a union id the key is the table id as text, so table 1001 gives "1001". Two
            // requests for the same table without union ids therefore share a key, and the later
            // one replaces the earlier.
            String key = param.getUnionId() == null ? String.valueOf(param.getStdTableId()) : param.getUnionId();
            result.put(key, cells);
        }
        return result;
    }

    @Override
    public List<SalaryStdMatchResultNew> matchRangeWithStdTableId(List<SimpleStdRangeMatchParam> params) {
        return new SalaryStdMatchManager().matchRangeWithStdTableId(params);
    }

    @Override
    public Map<Long, Map<Long, Boolean>> getSalaryItemUseRankFlag(Map<Long, List<Long>> stdTableItemIds) {
        return applicationService().getSalaryItemUseRankFlag(stdTableItemIds);
    }

    @Override
    public Map<String, String> getStdRangeNameByRangeId(List<StdRangeNameFormatParam> params) {
        return applicationService().getStdRangeNameByRangeId(params);
    }

    @Override
    public List<SalaryCountAmountMatchResult> matchTableRangeBySalaryCountOrAmount(
        List<SalaryCountAmountMatchParam> params) {
        return applicationService().matchTableRangeBySalaryCountOrAmount(params);
    }

    @Override
    public List<SalaryStdMatchResultNew> batchMatchStdTableWithDepEmp(List<StdMatchParamWithDepEmp> params) {
        return new SalaryStdMatchManager().batchMatchStdTableWithDepEmp(params);
    }

    /**
     * The service is fetched from DomainFactory on every call rather than held in a field.
     */
    private static SalaryStdApplicationService applicationService() {
        return DomainFactory.getInstance(SalaryStdApplicationService.class);
    }
}
