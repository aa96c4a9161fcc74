package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * A contrast property config (hcdm_contrastpropconf): a kind of base data, such as job level or
 * position, that contrast rows of salary standards can be keyed on. It names the base data entity
 * and the fields shown and matched for it.
 */
public class ContrastPropConfigEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id that ContrastPropEntity.propConfigId refers to and that OnGetCustomerQFilterEvent
     * keys its filters by.
     */
    private Long id;

    private String name;

    private String objectTypeIId;

    private String queryFields;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Number of the base data entity of this property, for example "hbjm_joblevelhr".
     */
    public String getObjectTypeIId() {
        return objectTypeIId;
    }

    public void setObjectTypeIId(String objectTypeIId) {
        this.objectTypeIId = objectTypeIId;
    }

    /**
     * Comma separated fields of the base data shown in templates, for example "number,name".
     */
    public String getQueryFields() {
        // Comma separated, so "number,name" names two fields. A field name cannot itself contain a
        // comma.
        return queryFields;
    }

    public void setQueryFields(String queryFields) {
        this.queryFields = queryFields;
    }
}
