package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.List;

/**
 * One contrast property set on a salary standard table: its configuration and the ids of the values the table's
 * contrast rows use.
 */
public class ContrastPropResult implements Serializable {

    private static final long serialVersionUID = -4127706263384790156L;

    /**
     * Serialized with the result, unlike in ContrastPropEntity, where the config is transient.
     */
    private ContrastPropConfigEntity propConfigEntity;

    /**
     * Null until set; the list given is stored, not copied.
     */
    private List<Long> propValueList;

    public ContrastPropConfigEntity getPropConfigEntity() {
        return propConfigEntity;
    }

    public void setPropConfigEntity(ContrastPropConfigEntity propConfigEntity) {
        this.propConfigEntity = propConfigEntity;
    }

    public List<Long> getPropValueList() {
        return propValueList;
    }

    public void setPropValueList(List<Long> propValueList) {
        this.propValueList = propValueList;
    }
}
