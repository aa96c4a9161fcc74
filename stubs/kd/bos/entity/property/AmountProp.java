// Platform stand-in: an amount field (a decimal in a currency).
package kd.bos.entity.property;

/** An amount field. */
public class AmountProp extends DecimalProp {
    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name);
    }
}
