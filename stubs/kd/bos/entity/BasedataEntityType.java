// Platform stand-in: the type of a base-data entity: which field holds the number shown for a record.
package kd.bos.entity;

/** A base-data entity; its number property is "number" unless a plugin changes it. */
public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";

    public BasedataEntityType(String name) {
        super(name);
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
