package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankKey;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;

/**
 * Grades and ranks of salary standards: the standard and special ranks, lookups by name and id, the
 * stored grades and ranks of standards, and grade/rank ranges. A range is a list of code ranges
 * (see GradeRankValue): a cell's code is its grade position times the number of standard ranks plus
 * its rank position (0-based positions in index order); without ranks the code is the grade position.
 */
public class GradeRankHelper {

    private static final String STD_ENTITY = "hcdm_salarystandard";

    private GradeRankHelper() {
    }

    /**
     * Whether the grades (and, with ranks in use, the ranks) of both ends of a range are filled in.
     */
    public static boolean checkGradeRankNotEmpty(String beginGrade, String beginRank, String endGrade, String endRank,
        boolean isUseRank) {
        // Blank means null or whitespace only.
        boolean gradeFilled = isNotBlank(beginGrade) && isNotBlank(endGrade);
        if (!isUseRank) {
            return gradeFilled;
        }
        return gradeFilled && isNotBlank(beginRank) && isNotBlank(endRank);
    }

    /**
     * Whether a type of standard needs ranks: a broadband table always has them.
     */
    public static boolean checkRankMustInputByType(SalaryStandardTypeEnum typeEnum) {
        return typeEnum == SalaryStandardTypeEnum.BROADBAND;
    }

    /**
     * Whether the user has set any of the ranks (else only the preset rank is there).
     */
    public static boolean checkUserSetRank(List<SalaryRankEntity> ranks) {
        // A null list counts as not set.
        return ranks != null && ranks.stream().anyMatch(rank -> rank.getRankIsUserSet() == 1);
    }

    /**
     * The special ranks.
     */
    public static List<SalaryRankEntity> fetchSpecialRank(List<SalaryRankEntity> ranks) {
        return ranks.stream().filter(rank -> rank.getRankLabel() == SalaryRankLabelEnum.SPECIAL)
            .collect(Collectors.toList());
    }

    /**
     * The special ranks of the given identities, in the order of the identities.
     */
    public static List<SalaryRankEntity> fetchSpecialRankByIdentity(List<SalaryRankEntity> ranks, List<Long> identities) {
        List<SalaryRankEntity> found = new ArrayList<>(identities.size());
        for (Long identity : identities) {
            // The special ranks are filtered again for each identity. An identity with no match
            // adds nothing, and ranks sharing an identity are all added.
            for (SalaryRankEntity rank : fetchSpecialRank(ranks)) {
                if (identity.equals(rank.getRankIdentity())) {
                    found.add(rank);
                }
            }
        }
        return found;
    }

    /**
     * The standard ranks by rank index.
     */
    public static List<SalaryRankEntity> fetchStandardRank(List<SalaryRankEntity> ranks) {
        return ranks.stream().filter(rank -> rank.getRankLabel() == SalaryRankLabelEnum.STANDARD)
            .sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex)).collect(Collectors.toList());
    }

    /**
     * The standard rank with the lowest index; null when there is none.
     */
    public static SalaryRankEntity getMinStandardRank(List<SalaryRankEntity> ranks) {
        List<SalaryRankEntity> standard = fetchStandardRank(ranks);
        return standard.isEmpty() ? null : standard.get(0);
    }

    /**
     * Every grade with every rank, grade by grade.
     */
    public static List<GradeRankKey> getAllGradeRankKeyList(List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks) {
        // With no ranks there are no pairs at all and the list stays empty; the floor of 1 only
        // sizes the list.
        List<GradeRankKey> keys = new ArrayList<>(grades.size() * Math.max(ranks.size(), 1));
        for (SalaryGradeEntity grade : grades) {
            for (SalaryRankEntity rank : ranks) {
                keys.add(new GradeRankKey(grade, rank));
            }
        }
        return keys;
    }

    /**
     * Sorts grade/rank pairs by grade index and then rank index; an order of 1 is ascending, any
     * other descending.
     */
    public static void sortGradeRankKeyList(List<GradeRankKey> keys, int gradeOrder, int rankOrder) {
        Comparator<GradeRankKey> byGrade = Comparator.comparingInt(key -> key.getGradeEntity().getGradeIndex());
        Comparator<GradeRankKey> byRank = Comparator.comparingInt(key -> key.getRankEntity().getRankIndex());
        keys.sort((gradeOrder == 1 ? byGrade : byGrade.reversed()).thenComparing(rankOrder == 1 ? byRank : byRank.reversed()));
    }

    /**
     * Sorts grades by index; an order of 1 is ascending, any other descending.
     */
    public static void sortGradeList(List<SalaryGradeEntity> grades, int order) {
        Comparator<SalaryGradeEntity> byIndex = Comparator.comparingInt(SalaryGradeEntity::getGradeIndex);
        grades.sort(order == 1 ? byIndex : byIndex.reversed());
    }

    /**
     * The grade of a name; null when none has it.
     */
    public static SalaryGradeEntity getGradeByName(List<SalaryGradeEntity> grades, String name) {
        for (SalaryGradeEntity grade : grades) {
            if (grade.getGradeName() != null && grade.getGradeName().equals(name)) {
                return grade;
            }
        }
        return null;
    }

    /**
     * The grades by name (the first of a name wins).
     */
    public static Map<String, SalaryGradeEntity> groupByGradeName(List<SalaryGradeEntity> grades) {
        Map<String, SalaryGradeEntity> map = new LinkedHashMap<>(grades.size());
        grades.forEach(grade -> map.putIfAbsent(grade.getGradeName(), grade));
        return map;
    }

    /**
     * The ranks by name (the first of a name wins).
     */
    public static Map<String, SalaryRankEntity> groupByRankName(List<SalaryRankEntity> ranks) {
        Map<String, SalaryRankEntity> map = new LinkedHashMap<>(ranks.size());
        ranks.forEach(rank -> map.putIfAbsent(rank.getRankName(), rank));
        return map;
    }

    /**
     * The ranks by identity.
     */
    public static Map<Long, SalaryRankEntity> groupByRankIdentity(List<SalaryRankEntity> ranks) {
        Map<Long, SalaryRankEntity> map = new LinkedHashMap<>(ranks.size());
        ranks.forEach(rank -> map.putIfAbsent(rank.getRankIdentity(), rank));
        return map;
    }

    /**
     * Grade names by 1-based position in index order.
     */
    public static Map<Integer, String> getGradeIndexNameMap(List<SalaryGradeEntity> grades) {
        // Grades with equal indexes keep their list order, as the sort is stable.
        List<SalaryGradeEntity> sorted = grades.stream().sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex))
            .collect(Collectors.toList());
        Map<Integer, String> map = new LinkedHashMap<>(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            map.put(i + 1, sorted.get(i).getGradeName());
        }
        return map;
    }

    /**
     * Rank names by 1-based position in index order.
     */
    public static Map<Integer, String> getRankIndexNameMap(List<SalaryRankEntity> ranks) {
        List<SalaryRankEntity> sorted = ranks.stream().sorted(Comparator.comparingInt(SalaryRankEntity::getRankIndex))
            .collect(Collectors.toList());
        Map<Integer, String> map = new LinkedHashMap<>(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            map.put(i + 1, sorted.get(i).getRankName());
        }
        return map;
    }

    /**
     * Joins code ranges that overlap or touch, in code order; e.g. 0-2, 3-4 and 7-7 give 0-4 and
     * 7-7.
     */
    public static List<GradeRankValue> unionRangeByCode(List<GradeRankValue> values) {
        List<GradeRankValue> result = new ArrayList<>(values == null ? 0 : values.size());
        if (values == null || values.isEmpty()) {
            return result;
        }
        // Each range is copied with its ends put in order, so a reversed range such as 4-2 counts
        // as 2-4, and setEnd below never changes the caller's values.
        List<GradeRankValue> sorted = values.stream()
            .map(v -> new GradeRankValue(Math.min(v.getBegin(), v.getEnd()), Math.max(v.getBegin(), v.getEnd())))
            .sorted(Comparator.comparingInt(GradeRankValue::getBegin)).collect(Collectors.toList());
        GradeRankValue current = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            GradeRankValue next = sorted.get(i);
            // Codes are whole cells, so a range that begins right after the current end (2, then
            // 3) is joined too. Only a gap of at least one code starts a new range.
            if (next.getBegin() <= current.getEnd() + 1) {
                current.setEnd(Math.max(current.getEnd(), next.getEnd()));
            } else {
                result.add(current);
                current = next;
            }
        }
        result.add(current);
        return result;
    }

    /**
     * The range between two grade/rank names: the stored form of a contrast row's range (grade count,
     * rank count and one code range). The code range is left empty when a name is not found.
     */
    public static GradeRankRangeDBEntity getRangeByGradeRankName(String beginGrade, String beginRank, String endGrade,
        String endRank, Map<String, SalaryGradeEntity> gradeMap, Map<String, SalaryRankEntity> rankMap,
        boolean isUseRank) {
        // The grade count is that of the map, so with a map from groupByGradeName, grades sharing
        // a name count once.
        List<SalaryGradeEntity> grades = new ArrayList<>(gradeMap.values());
        // Only standard ranks get positions, so the name of a special rank finds no position and
        // leaves the code range empty.
        List<SalaryRankEntity> ranks = fetchStandardRank(new ArrayList<>(rankMap.values()));
        // Codes count cells grade by grade, so the carry is the number of standard ranks. It is at
        // least 1 so that a standard without ranks still numbers its grades. E.g. with 3 ranks,
        // grade position 2 and rank position 1 give code 7.
        int carryBit = isUseRank ? Math.max(ranks.size(), 1) : 1;
        GradeRankRangeDBEntity range = new GradeRankRangeDBEntity();
        range.setGradeNum(grades.size());
        range.setRankNum(isUseRank ? ranks.size() : 1);
        List<GradeRankValue> codes = new ArrayList<>(1);
        int begin = code(gradeMap.get(beginGrade), isUseRank ? rankMap.get(beginRank) : null, grades, ranks, carryBit, isUseRank);
        int end = code(gradeMap.get(endGrade), isUseRank ? rankMap.get(endRank) : null, grades, ranks, carryBit, isUseRank);
        // If either end is unknown, no range is stored at all rather than a range open on one
        // side.
        if (begin >= 0 && end >= 0) {
            // The two ends may be given in either order.
            codes.add(new GradeRankValue(Math.min(begin, end), Math.max(begin, end)));
        }
        range.setRangeCodeArr(codes);
        return range;
    }

    private static int code(SalaryGradeEntity grade, SalaryRankEntity rank, List<SalaryGradeEntity> grades,
        List<SalaryRankEntity> ranks, int carryBit, boolean isUseRank) {
        // -1 marks a cell that cannot be placed; the range is dropped when either end has it.
        if (grade == null || (isUseRank && rank == null)) {
            return -1;
        }
        int gradePos = position(grades, grade);
        if (!isUseRank) {
            return gradePos;
        }
        int rankPos = ranks.indexOf(rank);
        return gradePos < 0 || rankPos < 0 ? -1 : gradePos * carryBit + rankPos;
    }

    private static int position(List<SalaryGradeEntity> grades, SalaryGradeEntity grade) {
        List<SalaryGradeEntity> sorted = grades.stream().sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex))
            .collect(Collectors.toList());
        return sorted.indexOf(grade);
    }

    /**
     * The code ranges of grade/rank pairs given as grade id to rank ids (ids of the grade and rank
     * rows, or their identities). Without ranks the codes are the grade positions.
     */
    public static List<GradeRankValue> getRangeCodeByMap(List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks,
        Map<Long, List<Long>> gradeRankKeys) {
        List<SalaryGradeEntity> sortedGrades = grades.stream()
            .sorted(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex)).collect(Collectors.toList());
        List<SalaryRankEntity> sortedRanks = fetchStandardRank(ranks);
        // This is the same numbering as in getRangeByGradeRankName: the carry is the standard rank
        // count, at least 1.
        int carryBit = Math.max(sortedRanks.size(), 1);
        // The sorted set drops repeated codes and yields them in order. Each code becomes a
        // one-cell range, and unionRangeByCode joins neighbours; e.g. codes 0, 1, 2 and 5 give 0-2
        // and 5-5.
        TreeSet<Integer> codes = new TreeSet<>();
        if (gradeRankKeys != null) {
            for (Map.Entry<Long, List<Long>> entry : gradeRankKeys.entrySet()) {
                int gradePos = indexOfGrade(sortedGrades, entry.getKey());
                // Grade ids not among the grades are skipped rather than failing.
                if (gradePos < 0) {
                    continue;
                }
                // A grade with no rank ids, or a standard without ranks, adds one code only: the
                // grade's first cell. E.g. with 3 ranks, grade position 2 gives code 6, not 6-8.
                if (sortedRanks.isEmpty() || entry.getValue() == null || entry.getValue().isEmpty()) {
                    codes.add(sortedRanks.isEmpty() ? gradePos : gradePos * carryBit);
                    continue;
                }
                for (Long rankId : entry.getValue()) {
                    // Rank ids of special ranks, or unknown ones, match no standard rank and add
                    // nothing.
                    int rankPos = indexOfRank(sortedRanks, rankId);
                    if (rankPos >= 0) {
                        codes.add(gradePos * carryBit + rankPos);
                    }
                }
            }
        }
        List<GradeRankValue> values = new ArrayList<>(codes.size());
        for (Integer code : codes) {
            values.add(new GradeRankValue(code, code));
        }
        return unionRangeByCode(values);
    }

    private static int indexOfGrade(List<SalaryGradeEntity> grades, Long id) {
        for (int i = 0; i < grades.size(); i++) {
            SalaryGradeEntity grade = grades.get(i);
            // An id matches either the row id or the identity, so both kinds of key work.
            if (id != null && (id.equals(grade.getId()) || id.equals(grade.getGradeIdentity()))) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfRank(List<SalaryRankEntity> ranks, Long id) {
        for (int i = 0; i < ranks.size(); i++) {
            SalaryRankEntity rank = ranks.get(i);
            if (id != null && (id.equals(rank.getId()) || id.equals(rank.getRankIdentity()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The display text of code ranges, e.g. "一等1档~二等3档、四等1档"; without ranks only grade names
     * are shown, and a range inside one cell shows that cell's name once.
     */
    public static String getRangeNamesByRangeCode(List<GradeRankValue> values, int carryBit,
        Map<Integer, String> gradeIndexNameMap, Map<Integer, String> rankIndexNameMap, Boolean isUseRank) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        boolean useRank = Boolean.TRUE.equals(isUseRank);
        // The carry is kept at least 1 so that the division and remainder below never divide by
        // zero.
        int carry = Math.max(carryBit, 1);
        StringJoiner joiner = new StringJoiner("、");
        for (GradeRankValue value : values) {
            String begin = cellName(value.getBegin(), carry, gradeIndexNameMap, rankIndexNameMap, useRank);
            String end = cellName(value.getEnd(), carry, gradeIndexNameMap, rankIndexNameMap, useRank);
            // Names, not codes, are compared, so two different cells with the same name also show
            // once.
            joiner.add(begin.equals(end) ? begin : begin + "~" + end);
        }
        return joiner.toString();
    }

    private static String cellName(int code, int carry, Map<Integer, String> gradeNames, Map<Integer, String> rankNames,
        boolean useRank) {
        // The name maps are 1-based, hence the +1. E.g. with a carry of 3, code 7 is grade 3 (7 /
        // 3 + 1) and rank 2 (7 % 3 + 1).
        String grade = gradeNames.get(code / carry + 1);
        // A code outside the maps yields an empty name instead of the text null.
        String name = grade == null ? "" : grade;
        if (useRank) {
            String rank = rankNames.get(code % carry + 1);
            name = name + (rank == null ? "" : rank);
        }
        return name;
    }

    /**
     * The grades of stored standards by standard id, by grade index.
     */
    public static Map<Long, List<SalaryGradeEntity>> queryGradeEntities(Set<Long> stdIds) {
        Map<Long, List<SalaryGradeEntity>> result = new HashMap<>(stdIds.size());
        for (DynamicObject std : loadStandards(stdIds)) {
            // Ids with no stored standard get no entry in the result.
            long stdId = std.getLong("id");
            result.put(stdId, EntityConverter.dynamicObjToSalaryGradeEntity(
                std.getDynamicObjectCollection(EntityConverter.ENTRY_GRADE), stdId));
        }
        return result;
    }

    /**
     * The ranks of stored standards by standard id; with onlyStandard only the standard ranks.
     */
    public static Map<Long, List<SalaryRankEntity>> querySalaryRankEntities(Set<Long> stdIds, boolean onlyStandard) {
        Map<Long, List<SalaryRankEntity>> result = new HashMap<>(stdIds.size());
        for (DynamicObject std : loadStandards(stdIds)) {
            long stdId = std.getLong("id");
            result.put(stdId, EntityConverter.dynamicObjToSalaryRankEntity(
                std.getDynamicObjectCollection(EntityConverter.ENTRY_RANK), stdId,
                SalaryStandardTypeEnum.getFromCode(std.getString("type")), onlyStandard));
        }
        return result;
    }

    /**
     * The grades of stored standards by standard id and then by grade row id.
     */
    public static Map<Long, Map<Long, SalaryGradeEntity>> queryGradeData(Set<Long> stdIds) {
        Map<Long, Map<Long, SalaryGradeEntity>> result = new HashMap<>(stdIds.size());
        queryGradeEntities(stdIds).forEach((stdId, grades) -> result.put(stdId,
            grades.stream().collect(Collectors.toMap(SalaryGradeEntity::getId, g -> g, (a, b) -> a, LinkedHashMap::new))));
        return result;
    }

    /**
     * The ranks of stored standards by standard id and then by rank row id.
     */
    public static Map<Long, Map<Long, SalaryRankEntity>> queryRankData(Set<Long> stdIds) {
        Map<Long, Map<Long, SalaryRankEntity>> result = new HashMap<>(stdIds.size());
        querySalaryRankEntities(stdIds, false).forEach((stdId, ranks) -> result.put(stdId,
            ranks.stream().collect(Collectors.toMap(SalaryRankEntity::getId, r -> r, (a, b) -> a, LinkedHashMap::new))));
        return result;
    }

    private static DynamicObject[] loadStandards(Set<Long> stdIds) {
        // An empty id set skips the query.
        if (stdIds == null || stdIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only the id, the type and the grade and rank entries are read; the type is needed to
        // convert the ranks.
        return BusinessDataServiceHelper.load(STD_ENTITY, "id,type,salarygrade,salaryrank",
            new QFilter[] {new QFilter("id", "in", stdIds)});
    }

    private static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
