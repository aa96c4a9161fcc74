// Platform stand-in: a query entity type, which reads another entity.
package kd.bos.entity;

/** A query over the entity it names. */
public class QueryEntityType extends MainEntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
