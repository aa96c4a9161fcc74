package kd.swc.hcdm.business.stdapplication.domain.stdtab.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;

/**
 * Domain rules of salary standard tables: the stored grade and rank order, and the amounts of each
 * item as one text in that order.
 */
public interface SalaryStdDomainService {

    /**
     * The stored grade and rank order (field graderankseqmap): "grade" and "rank" to identity to
     * position.
     */
    Map<String, Map<Long, Integer>> parseGradeRankSeqMap(String gradeRankSeqMap);

    /**
     * The amount cells of each item as text, in grade and rank order, by item identity.
     */
    LinkedHashMap<Long, String> getItemLevelStdDataStr(List<SalaryStdDataEntity> stdDataEntities,
        Map<String, Map<Long, Integer>> gradeRankSeqMap);
}
