// Platform stand-in: the network locks of forms: the group of an entity's operation, and releasing a form's locks
// (the platform stand-in keeps no locks of its own, so there is nothing to release).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public final class MutexHelper {
    private MutexHelper() {
    }

    /** The lock group of the entity's operation: operations of one group exclude each other. */
    public static String getMutexGroupId(String entityId, String operationKey) {
        return entityId + "." + operationKey;
    }

    /** Releases the locks the form took. */
    public static void release(IFormView view) {
    }
}
