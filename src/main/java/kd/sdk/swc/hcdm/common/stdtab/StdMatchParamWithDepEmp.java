package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A request to match the salary standard table of one standard item for an employment (depemp)
 * under a salary standard scheme, optionally restricted to one salary structure. The person's
 * contrast property values (contrast property config id to base data ids) decide the contrast row.
 */
public class StdMatchParamWithDepEmp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    /**
     * The table is found through the scheme and this item, unlike SimpleStdRangeMatchParam, which
     * names the table directly.
     */
    private Long standardItemId;

    private Long stdScmId;

    private Long salayStructureId;

    private Long depempId;

    /**
     * Same key and value shape as SimpleStdRangeMatchParam.personPropValue.
     */
    private Map<Long, List<Long>> personPropValue;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public void setStandardItemId(Long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public Long getStdScmId() {
        return stdScmId;
    }

    public void setStdScmId(Long stdScmId) {
        this.stdScmId = stdScmId;
    }

    public Long getSalayStructureId() {
        return salayStructureId;
    }

    public void setSalayStructureId(Long salayStructureId) {
        this.salayStructureId = salayStructureId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public Map<Long, List<Long>> getPersonPropValue() {
        return personPropValue;
    }

    public void setPersonPropValue(Map<Long, List<Long>> personPropValue) {
        this.personPropValue = personPropValue;
    }
}
