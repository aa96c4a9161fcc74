package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A request to find the grade/rank range of a person in a known salary standard table: the person's
 * contrast property values (contrast property config id to base data ids) are matched against the
 * table's contrast rows.
 */
public class SimpleStdRangeMatchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    /**
     * The table is given directly, unlike StdMatchParamWithDepEmp, which has the table found
     * through a scheme and an item.
     */
    private Long stdTableId;

    /**
     * One property can carry several base data ids, hence the list.
     */
    private Map<Long, List<Long>> personPropValue;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Map<Long, List<Long>> getPersonPropValue() {
        return personPropValue;
    }

    public void setPersonPropValue(Map<Long, List<Long>> personPropValue) {
        this.personPropValue = personPropValue;
    }
}
