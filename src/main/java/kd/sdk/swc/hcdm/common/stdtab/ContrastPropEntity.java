package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One contrast property of a salary standard (a row of the entry contrastps): the contrast property
 * configuration (hcdm_contrastpropconf) whose values each contrast row matches, in column order. The
 * configuration itself is not serialized; it is attached again from the configuration cache.
 */
public class ContrastPropEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long standardId;

    /**
     * Keep this id even when propConfigEntity is set, because only the id survives serialization
     * and is used to attach the config again.
     */
    private Long propConfigId;

    /**
     * Column position of the property. A primitive, so 0 when unset, the same as the first column.
     */
    private int index;

    /**
     * transient leaves the config out of Java serialization, and the JSONField flags leave it out
     * of fastjson. After either round trip it is null until attached again.
     */
    private transient ContrastPropConfigEntity propConfigEntity;

    public ContrastPropEntity() {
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

    public Long getPropConfigId() {
        return propConfigId;
    }

    public void setPropConfigId(Long propConfigId) {
        this.propConfigId = propConfigId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @JSONField(serialize = false, deserialize = false)
    public ContrastPropConfigEntity getPropConfigEntity() {
        return propConfigEntity;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setPropConfigEntity(ContrastPropConfigEntity propConfigEntity) {
        this.propConfigEntity = propConfigEntity;
    }
}
