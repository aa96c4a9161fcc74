// Platform stand-in: form parameters set by an administrator; the run sets none.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;

/** No form has a bill parameter in the run. */
public class ParameterReader {
    public static DynamicObject getBillParameter(String formId) {
        return null;
    }
}
