// Outside module stand-in: locks a record for an operation so that no one else runs it at the same time, in memory.
package kd.swc.hsbp.business.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.model.MutexLockInfo;
import kd.swc.hsbp.common.util.BaseResult;

/**
 * Locks a record (entity and data key) for an operation, in memory: a second lock on the same record and operation
 * fails until the first is released.
 */
public class MutexServiceHelper {
    private static final Map<String, MutexLockInfo> LOCKS = new HashMap<>();

    /** Takes the lock; fails, with the holder's lock as data, while another holds it. */
    public static synchronized BaseResult<MutexLockInfo> require(String entityId, String dataKey, String operationKey) {
        String key = key(entityId, dataKey, operationKey);
        MutexLockInfo held = LOCKS.get(key);
        if (held != null) {
            return new BaseResult<>(false, held, "locked");
        }
        MutexLockInfo lock = new MutexLockInfo(entityId, dataKey, operationKey, RequestContext.get().getCurrUserId(), new Date());
        LOCKS.put(key, lock);
        return new BaseResult<>(true, lock, "");
    }

    /** Releases the lock whoever holds it. */
    public static synchronized void releaseForce(String entityId, String dataKey, String operationKey) {
        LOCKS.remove(key(entityId, dataKey, operationKey));
    }

    private static String key(String entityId, String dataKey, String operationKey) {
        return entityId + "|" + dataKey + "|" + operationKey;
    }
}
