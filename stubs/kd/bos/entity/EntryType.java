// Platform stand-in: the type of the rows of an entry.
package kd.bos.entity;

/** An entry's row type. */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
