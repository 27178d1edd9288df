/*
 * Stand-in for the host platform's kd.bos.db.tx.TX: opens a new transaction on this thread.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
