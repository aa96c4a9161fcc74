package kd.swc.hcdm.business.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Turns the grade and rank ranges stored on adjustment rows and salary records into text. Two stored forms are read:
 * the match relation ("salargrel": JSON of grade id to the rank ids allowed in it) and the standard range
 * ("amountstdrange": JSON of {@link AmountStdRangeEntity}). Grade names come from hcdm_salarygradeentrytodb, rank
 * names from hcdm_rankgradeentrytodb.
 */
public final class GradeAndRankNameHelper {

    private static final String GRADE_ENTITY = "hcdm_salarygradeentrytodb";

    private static final String RANK_ENTITY = "hcdm_rankgradeentrytodb";

    private static final String RANGE_SIGN = "-";

    private static final String GRADE_SEPARATOR = "、";

    private GradeAndRankNameHelper() {
    }

    /**
     * The names of every grade and rank named in the given match relations.
     */
    public static GradeAndRankNameEntity getGradeAndRankNameFromMatchGradeRankRel(List<String> matchGradeRankRels) {
        // Linked sets drop ids repeated across relations, so each id is queried once and in
        // first-seen order.
        Set<Long> gradeIds = new LinkedHashSet<>(16);
        Set<Long> rankIds = new LinkedHashSet<>(16);
        if (matchGradeRankRels != null) {
            for (String rel : matchGradeRankRels) {
                Map<Long, List<Long>> rangeMap = parseMatchGradeRankRel(rel);
                for (Map.Entry<Long, List<Long>> entry : rangeMap.entrySet()) {
                    gradeIds.add(entry.getKey());
                    // A grade whose rank list is null still adds its own id.
                    if (entry.getValue() != null) {
                        rankIds.addAll(entry.getValue());
                    }
                }
            }
        }
        return queryNames(gradeIds, rankIds);
    }

    /**
     * The names of every grade and rank named in the given standard ranges.
     */
    public static GradeAndRankNameEntity getGradeAndRankNameFromAmountStdRange(List<String> amountStdRanges) {
        Set<Long> gradeIds = new LinkedHashSet<>(16);
        Set<Long> rankIds = new LinkedHashSet<>(16);
        if (amountStdRanges != null) {
            for (String amountStdRange : amountStdRanges) {
                AmountStdRangeEntity range = parseAmountStdRange(amountStdRange);
                // Empty or unreadable range text is skipped rather than failing the whole list.
                if (range == null) {
                    continue;
                }
                if (range.getAmountStdRangeMap() != null) {
                    for (Map.Entry<Long, List<Pair<Long, Long>>> entry : range.getAmountStdRangeMap().entrySet()) {
                        gradeIds.add(entry.getKey());
                        // In the rank map, both ends of each pair are rank ids.
                        addPairIds(entry.getValue(), rankIds);
                    }
                }
                // The no-rank list holds grade ranges, so both ends of each pair go to the grade
                // ids.
                addPairIds(range.getAmountStdNoUseRangeList(), gradeIds);
            }
        }
        return queryNames(gradeIds, rankIds);
    }

    /**
     * The standard range a match relation covers. With ranks, each grade gets one range from its first to its last
     * allowed rank (pair of highest, lowest rank id); without ranks, one range from the first to the last grade
     * (pair of lowest, highest grade id). An empty relation gives an empty range.
     *
     * @param matchGradeRankRel the match relation (JSON)
     * @param isUseRank whether the item uses ranks (null counts as no)
     * @param nameEntity the known names (kept for the caller's formatting)
     */
    public static AmountStdRangeEntity convertMatchGradeRankRelToAmountStdRange(String matchGradeRankRel,
        Boolean isUseRank, GradeAndRankNameEntity nameEntity) {
        Map<Long, List<Long>> rangeMap = parseMatchGradeRankRel(matchGradeRankRel);
        // Returning here guarantees at least one grade below, so gradeIds.get(0) cannot fail.
        if (rangeMap.isEmpty()) {
            return new AmountStdRangeEntity(null, null);
        }
        if (Boolean.TRUE.equals(isUseRank)) {
            Map<Long, List<Pair<Long, Long>>> gradeRanges = new LinkedHashMap<>(rangeMap.size());
            for (Map.Entry<Long, List<Long>> entry : rangeMap.entrySet()) {
                List<Long> rankIds = entry.getValue();
                List<Pair<Long, Long>> pairs = new ArrayList<>(1);
                if (rankIds != null && !rankIds.isEmpty()) {
                    // The key is the last rank id and the value the first. Formatting reads the
                    // value as the start and the key as the end, so ranks [11, 12, 13] become
                    // Pair(13, 11) and print as "name11-name13".
                    pairs.add(new Pair<>(rankIds.get(rankIds.size() - 1), rankIds.get(0)));
                }
                gradeRanges.put(entry.getKey(), pairs);
            }
            return new AmountStdRangeEntity(gradeRanges, null);
        }
        List<Long> gradeIds = new ArrayList<>(rangeMap.keySet());
        List<Pair<Long, Long>> gradeRange = new ArrayList<>(1);
        // Only the first and last grades in key order are kept. For example, {5:[], 6:[], 9:[]}
        // gives Pair(5, 9).
        gradeRange.add(new Pair<>(gradeIds.get(0), gradeIds.get(gradeIds.size() - 1)));
        return new AmountStdRangeEntity(null, gradeRange);
    }

    /**
     * A standard range as text: with ranks "grade(first rank-last rank)" per grade, without ranks
     * "first grade-last grade" per range, a single name where both ends are equal; ranges joined by "、". An empty or
     * unreadable range gives "".
     *
     * @param amountStdRange the standard range (JSON of AmountStdRangeEntity)
     * @param nameEntity the names of its grades and ranks
     */
    public static String formatGradeAndRankRangeName(String amountStdRange, GradeAndRankNameEntity nameEntity) {
        AmountStdRangeEntity range = parseAmountStdRange(amountStdRange);
        if (range == null) {
            return "";
        }
        // A missing name entity becomes an empty one, so the lookups below need no null check.
        GradeAndRankNameEntity names = nameEntity == null ? new GradeAndRankNameEntity() : nameEntity;
        StringJoiner joiner = new StringJoiner(GRADE_SEPARATOR);
        if (range.getAmountStdRangeMap() != null) {
            for (Map.Entry<Long, List<Pair<Long, Long>>> entry : range.getAmountStdRangeMap().entrySet()) {
                String gradeName = names.getGradeName(entry.getKey());
                List<Pair<Long, Long>> rankRanges = entry.getValue();
                // A grade without rank ranges is shown by its name alone.
                if (rankRanges == null || rankRanges.isEmpty()) {
                    joiner.add(gradeName);
                    continue;
                }
                StringJoiner rankJoiner = new StringJoiner(GRADE_SEPARATOR);
                for (Pair<Long, Long> rankRange : rankRanges) {
                    // The value is the start and the key is the end, matching the pairs built in
                    // convertMatchGradeRankRelToAmountStdRange.
                    rankJoiner.add(rangeText(names.getRankName(rankRange.getValue()),
                        names.getRankName(rankRange.getKey())));
                }
                joiner.add(gradeName + "(" + rankJoiner + ")");
            }
        }
        if (range.getAmountStdNoUseRangeList() != null) {
            for (Pair<Long, Long> gradeRange : range.getAmountStdNoUseRangeList()) {
                joiner.add(rangeText(names.getGradeName(gradeRange.getKey()), names.getGradeName(gradeRange.getValue())));
            }
        }
        return joiner.toString();
    }

    /**
     * The grade to rank ids relation of each row, by row index; rows without a relation are left out.
     */
    public static Map<Integer, Map<Long, List<Long>>> getGradeAndRankRangeData(Map<Integer, String> personRangeMap) {
        Map<Integer, Map<Long, List<Long>>> result = new LinkedHashMap<>(personRangeMap.size());
        for (Map.Entry<Integer, String> entry : personRangeMap.entrySet()) {
            Map<Long, List<Long>> rangeMap = parseMatchGradeRankRel(entry.getValue());
            // Rows whose relation text is empty, or parses to nothing, get no entry.
            if (!rangeMap.isEmpty()) {
                result.put(entry.getKey(), rangeMap);
            }
        }
        return result;
    }

    private static Map<Long, List<Long>> parseMatchGradeRankRel(String matchGradeRankRel) {
        if (SWCStringUtils.isEmpty(matchGradeRankRel)) {
            return new LinkedHashMap<>(0);
        }
        // Feature.OrderedField with a LinkedHashMap keeps the grades in their JSON order. The
        // first/last picks in convertMatchGradeRankRelToAmountStdRange and the text order both
        // depend on that order.
        Map<Long, List<Long>> rangeMap = JSON.parseObject(matchGradeRankRel,
            new TypeReference<LinkedHashMap<Long, List<Long>>>() {}, Feature.OrderedField);
        return rangeMap == null ? new LinkedHashMap<>(0) : rangeMap;
    }

    private static AmountStdRangeEntity parseAmountStdRange(String amountStdRange) {
        if (SWCStringUtils.isEmpty(amountStdRange)) {
            return null;
        }
        try {
            return JSON.parseObject(amountStdRange, AmountStdRangeEntity.class, Feature.OrderedField);
        } catch (RuntimeException e) {
            // a text that is not a stored range (e.g. an already formatted name) is shown as nothing
            return null;
        }
    }

    private static void addPairIds(List<Pair<Long, Long>> pairs, Set<Long> ids) {
        if (pairs == null) {
            return;
        }
        for (Pair<Long, Long> pair : pairs) {
            if (pair.getKey() != null) {
                ids.add(pair.getKey());
            }
            if (pair.getValue() != null) {
                ids.add(pair.getValue());
            }
        }
    }

    private static String rangeText(String from, String to) {
        // Equal ends collapse to one name, so "M1" to "M1" gives "M1". A missing end leaves only
        // the other one.
        if (SWCStringUtils.equals(from, to) || SWCStringUtils.isEmpty(to)) {
            return from;
        }
        if (SWCStringUtils.isEmpty(from)) {
            return to;
        }
        return from + RANGE_SIGN + to;
    }

    private static GradeAndRankNameEntity queryNames(Set<Long> gradeIds, Set<Long> rankIds) {
        return new GradeAndRankNameEntity(queryNameMap(GRADE_ENTITY, gradeIds), queryNameMap(RANK_ENTITY, rankIds));
    }

    private static Map<Long, String> queryNameMap(String entityName, Set<Long> ids) {
        Map<Long, String> names = new HashMap<>(ids.size());
        // An empty id set returns without querying, so no "in" filter is built over nothing.
        if (ids.isEmpty()) {
            return names;
        }
        DynamicObject[] records = new SWCDataServiceHelper(entityName).query("id,name",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject record : records) {
            // Ids with no matching record get no entry in the map.
            names.put(record.getLong("id"), record.getString("name"));
        }
        return names;
    }
}
