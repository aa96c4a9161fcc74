// Platform stand-in: the operations an entity defines; every entity has the standard save operation.
package kd.bos.entity.operate;

/** The standard operations of an entity. */
public class Operations {
    private final String entityName;

    public Operations(String entityName) {
        this.entityName = entityName;
    }

    /** The key of the save operation. */
    public String getSave() {
        return "save";
    }
}
