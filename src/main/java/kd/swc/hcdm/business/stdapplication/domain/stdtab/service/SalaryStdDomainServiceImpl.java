/*
 * Builds one text per salary item from the item's amount cells. Cells are grouped by item identity
 * in the order they are first met, then sorted by the grade position and then the rank position
 * from the parsed order map, and joined. Parsing of the stored order text is handed to the page
 * interaction helper, and the map it returns, keyed "grade" and "rank", is the shape
 * getItemLevelStdDataStr reads.
 */
package kd.swc.hcdm.business.stdapplication.domain.stdtab.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;

/**
 * The domain rules of salary standard tables. An item's text lists its cells as
 * "gradeIdentity-rankIdentity:salaryCount/amount" joined by ";" (an empty part for a missing value),
 * ordered by grade and rank position; e.g. "1-1:/5000.00;1-2:/5500.00".
 */
public class SalaryStdDomainServiceImpl implements SalaryStdDomainService {

    @Override
    public Map<String, Map<Long, Integer>> parseGradeRankSeqMap(String gradeRankSeqMap) {
        return SalaryStandardPageInteractionHelper.parseGradeRankSeq(gradeRankSeqMap);
    }

    @Override
    public LinkedHashMap<Long, String> getItemLevelStdDataStr(List<SalaryStdDataEntity> stdDataEntities,
        Map<String, Map<Long, Integer>> gradeRankSeqMap) {
        // A missing map or key gives an empty order, so every cell then sorts as unknown and keeps
        // its input order within its item, because List.sort is stable.
        Map<Long, Integer> gradeSeq = seq(gradeRankSeqMap, "grade");
        Map<Long, Integer> rankSeq = seq(gradeRankSeqMap, "rank");
        // Insertion order of this map is the order of items in the result, so items follow the
        // first appearance of each item identity in the input.
        Map<Long, List<SalaryStdDataEntity>> byItem = new LinkedHashMap<>(16);
        for (SalaryStdDataEntity cell : stdDataEntities) {
            byItem.computeIfAbsent(cell.getItemIdentity(), k -> new ArrayList<>(16)).add(cell);
        }
        LinkedHashMap<Long, String> result = new LinkedHashMap<>(byItem.size());
        for (Map.Entry<Long, List<SalaryStdDataEntity>> entry : byItem.entrySet()) {
            List<SalaryStdDataEntity> cells = new ArrayList<>(entry.getValue());
            // Identities with no position sort last through Integer.MAX_VALUE; e.g. grade
            // positions {10:0, 11:1} put grade 11 cells after grade 10 cells, and grade 12 cells
            // after both.
            cells.sort(Comparator.comparingInt((SalaryStdDataEntity c) -> gradeSeq.getOrDefault(c.getGradeIdentity(), Integer.MAX_VALUE))
                .thenComparingInt(c -> rankSeq.getOrDefault(c.getRankIdentity(), Integer.MAX_VALUE)));
            StringJoiner text = new StringJoiner(";");
            for (SalaryStdDataEntity cell : cells) {
                text.add(cell.getGradeIdentity() + "-" + cell.getRankIdentity() + ":" + plain(cell.getSalaryCount()) + "/"
                    + plain(cell.getMin()));
            }
            result.put(entry.getKey(), text.toString());
        }
        return result;
    }

    private static Map<Long, Integer> seq(Map<String, Map<Long, Integer>> seqMap, String key) {
        Map<Long, Integer> seq = seqMap == null ? null : seqMap.get(key);
        return seq == null ? Collections.emptyMap() : seq;
    }

    private static String plain(BigDecimal value) {
        // toPlainString keeps exponent notation out of the text, e.g. a value of 5E+3 is written
        // "5000".
        return value == null ? "" : value.toPlainString();
    }
}
