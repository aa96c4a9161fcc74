package kd.swc.hcdm.common.entity.adjsalsyn;

import java.io.Serializable;

/**
 * A message recipient of the salary data sync setting: a person (depemp id) or a work role, with its display name
 * and its type, "person" or "role". Passed between the setting and the recipient page as JSON.
 */
public class MsgRecipientsEntity implements Serializable {

    private static final long serialVersionUID = 4189386730462817051L;

    private Long id;

    private String name;

    /**
     * Either "person" or "role", and nothing here checks it. Whether id is a depemp id or a role
     * id depends on this value.
     */
    private String type;

    /**
     * The empty constructor and setters let the entity be rebuilt from JSON.
     */
    public MsgRecipientsEntity() {
    }

    public MsgRecipientsEntity(Long id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
