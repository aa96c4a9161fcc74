// Platform stand-in: a multi-select base-data field.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }
}
