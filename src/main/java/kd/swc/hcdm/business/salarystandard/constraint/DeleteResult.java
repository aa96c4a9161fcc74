package kd.swc.hcdm.business.salarystandard.constraint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;

/**
 * What a change of a salary standard takes away from its contrast rows: per contrast row (same
 * positions as the standard's rows, with an empty row where nothing goes) the values that go, as
 * arrays in the order of the properties (props); and per property config id the ids of all values
 * that go.
 */
public class DeleteResult {

    /**
     * These defaults are empty, so a fresh result means nothing is removed. The setters replace
     * whole lists without copying them.
     */
    private List<ContrastPropEntity> props = new ArrayList<>(10);

    private List<ContrastRowDataEntity> contrastData = new ArrayList<>(10);

    /**
     * Property config ids keep the order in which they first had a removal.
     */
    private Map<Long, Set<Long>> contrastPropDelPkIds = new LinkedHashMap<>(16);

    public DeleteResult() {
    }

    public List<ContrastPropEntity> getProps() {
        return props;
    }

    public void setProps(List<ContrastPropEntity> props) {
        this.props = props;
    }

    public List<ContrastRowDataEntity> getContrastData() {
        return contrastData;
    }

    public void setContrastData(List<ContrastRowDataEntity> contrastData) {
        this.contrastData = contrastData;
    }

    public Map<Long, Set<Long>> getContrastPropDelPkIds() {
        return contrastPropDelPkIds;
    }

    public void setContrastPropDelPkIds(Map<Long, Set<Long>> contrastPropDelPkIds) {
        this.contrastPropDelPkIds = contrastPropDelPkIds;
    }
}
