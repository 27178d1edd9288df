/*
 * Stand-in for the host platform's kd.bos.db.tx.TXHandle: while it is open, DB runs this thread's
 * calls on one connection per route; close commits them, or rolls them back after markRollback,
 * and hands the thread back to the transaction that was open before.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TXHandle {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer = CURRENT.get();
    private final Map<String, Connection> connections = new HashMap<>();
    private boolean rollback;

    TXHandle() {
        CURRENT.set(this);
    }

    /** The transaction open on this thread, or null. */
    public static TXHandle current() {
        return CURRENT.get();
    }

    /** The connections DB opened in this transaction, by route. */
    public Map<String, Connection> connections() {
        return connections;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        CURRENT.set(outer);
        try {
            for (Connection connection : connections.values()) {
                try {
                    if (rollback) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                } finally {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
