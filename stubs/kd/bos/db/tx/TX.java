// Platform stand-in: opens database transactions; the in-memory store writes at once.
package kd.bos.db.tx;

/** Transaction scopes (joined or new): plain handles, since the store has no transactions. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
