package kd.swc.hcdm.common.entity.adjapprbill;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names of salary grades (hcdm_salarygradeentrytodb) and salary ranks (hcdm_rankgradeentrytodb) by id, looked up
 * once to show grade and rank ranges as text.
 */
public class GradeAndRankNameEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept, so names are listed in the order they were added.
     */
    private Map<Long, String> gradeNameMap = new LinkedHashMap<>(16);

    private Map<Long, String> rankNameMap = new LinkedHashMap<>(16);

    public GradeAndRankNameEntity() {
    }

    public GradeAndRankNameEntity(Map<Long, String> gradeNameMap, Map<Long, String> rankNameMap) {
        setGradeNameMap(gradeNameMap);
        setRankNameMap(rankNameMap);
    }

    public Map<Long, String> getGradeNameMap() {
        return gradeNameMap;
    }

    public void setGradeNameMap(Map<Long, String> gradeNameMap) {
        // A null map becomes an empty one, so the getters never return null and the name lookups
        // need no check. A given map is kept as is, not copied.
        this.gradeNameMap = gradeNameMap == null ? new LinkedHashMap<>(16) : gradeNameMap;
    }

    public Map<Long, String> getRankNameMap() {
        return rankNameMap;
    }

    public void setRankNameMap(Map<Long, String> rankNameMap) {
        this.rankNameMap = rankNameMap == null ? new LinkedHashMap<>(16) : rankNameMap;
    }

    /**
     * The name of a grade, or an empty string when it is unknown.
     */
    public String getGradeName(Long gradeId) {
        String name = gradeNameMap.get(gradeId);
        // Returns an empty string rather than null, so callers can join names without checks. A
        // null id also gives "".
        return name == null ? "" : name;
    }

    /**
     * The name of a rank, or an empty string when it is unknown.
     */
    public String getRankName(Long rankId) {
        String name = rankNameMap.get(rankId);
        return name == null ? "" : name;
    }
}
