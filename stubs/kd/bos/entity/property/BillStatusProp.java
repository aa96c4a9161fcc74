// Platform stand-in: the status field of a bill (saved, submitted, audited).
package kd.bos.entity.property;

/** A bill's status combo. */
public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
    }
}
