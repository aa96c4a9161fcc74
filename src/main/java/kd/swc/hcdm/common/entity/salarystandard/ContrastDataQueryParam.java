package kd.swc.hcdm.common.entity.salarystandard;

import java.util.List;
import java.util.Map;

/**
 * Filter of the contrast data of a salary standard: for each contrast property config id, the base
 * data ids a contrast row must hold to be shown. A property with an empty list does not filter.
 */
public class ContrastDataQueryParam {

    /**
     * Null until set, which differs from an empty map. The map passed in is kept, not copied.
     */
    private Map<Long, List<Long>> propValues;

    public Map<Long, List<Long>> getPropValues() {
        return propValues;
    }

    public void setPropValues(Map<Long, List<Long>> propValues) {
        this.propValues = propValues;
    }
}
