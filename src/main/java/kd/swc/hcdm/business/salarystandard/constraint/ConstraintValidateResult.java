package kd.swc.hcdm.business.salarystandard.constraint;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of checking one contrast property of one contrast row against the constraints of the
 * salary standard: the values (base data ids) that do not fit, and the names of the constraint
 * nodes (applied ranges or other properties) they conflict with.
 */
public class ConstraintValidateResult {

    private final Long propConfigId;

    private final List<Long> notMatchPkIds;

    private final List<String> relationNodeName;

    public ConstraintValidateResult(Long propConfigId, List<Long> notMatchPkIds, List<String> relationNodeName) {
        this.propConfigId = propConfigId;
        // Null lists become empty ones, so the getters never return null. Lists that are given are
        // kept as they are, not copied.
        this.notMatchPkIds = notMatchPkIds == null ? new ArrayList<>(0) : notMatchPkIds;
        this.relationNodeName = relationNodeName == null ? new ArrayList<>(0) : relationNodeName;
    }

    public Long getPropConfigId() {
        return propConfigId;
    }

    public List<Long> getNotMatchPkIds() {
        return notMatchPkIds;
    }

    public List<String> getRelationNodeName() {
        return relationNodeName;
    }
}
