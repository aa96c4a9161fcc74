// Outside module stand-in: a lock held on a record for an operation: by whom and since when.
package kd.swc.hsbp.common.model;

import java.util.Date;

/**
 * A lock held on a record (entity and data key) for an operation: the user holding it and since when.
 */
public class MutexLockInfo {
    private final String entityId;
    private final String dataKey;
    private final String operationKey;
    private final long userId;
    private final Date lockTime;

    public MutexLockInfo(String entityId, String dataKey, String operationKey, long userId, Date lockTime) {
        this.entityId = entityId;
        this.dataKey = dataKey;
        this.operationKey = operationKey;
        this.userId = userId;
        this.lockTime = lockTime;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public long getUserId() {
        return userId;
    }

    public Date getLockTime() {
        return lockTime;
    }
}
