// Platform stand-in: a database transaction; the in-memory store has none, so rollback is only recorded.
package kd.bos.db.tx;

/** A transaction scope: markRollback records the wish to roll back, close ends the scope. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * Ends nothing here, even after markRollback; the platform's handle rolls back on close when
     * marked.
     */
    @Override
    public void close() {
    }
}
