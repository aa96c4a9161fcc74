package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One applied range of a salary standard (a row of the entry appliedrange): the kind of object the
 * standard applies to (an entity number such as haos_adminorghr, with its fixed range id such as
 * "1070") and the ids of the objects chosen.
 */
public class AppliedRangeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long standardId;

    /**
     * A String such as "1070", unlike the Long ids.
     */
    private String rangeId;

    private String entityNumber;

    /**
     * Starts empty, not null. setValueIds stores the list it is given, not a copy, and can make it
     * null.
     */
    private List<Long> valueIds = new ArrayList<>(10);

    public AppliedRangeEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    public String getRangeId() {
        return rangeId;
    }

    public void setRangeId(String rangeId) {
        this.rangeId = rangeId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The live list: additions go straight into this entity.
     */
    public List<Long> getValueIds() {
        return valueIds;
    }

    public void setValueIds(List<Long> valueIds) {
        this.valueIds = valueIds;
    }
}
