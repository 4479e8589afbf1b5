/*
 * Stand-in for the host platform: one open transaction of TX. close ends it: the outermost
 * transaction commits, or rolls back when it or a joined one was marked for rollback; a nested new
 * transaction releases its savepoint or rolls back to it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    private final String name;
    private final TXHandle joined;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    private TXHandle(String name, TXHandle joined, Savepoint savepoint) {
        this.name = name;
        this.joined = joined;
        this.savepoint = savepoint;
    }

    static synchronized TXHandle begin(String name, boolean requiresNew) {
        Connection c = DB.connection();
        try {
            TXHandle handle;
            if (OPEN.isEmpty()) {
                c.setAutoCommit(false);
                handle = new TXHandle(name, null, null);
            } else if (requiresNew) {
                handle = new TXHandle(name, null, c.setSavepoint());
            } else {
                handle = new TXHandle(name, OPEN.peek(), null);
            }
            OPEN.push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot begin transaction " + name + ": " + e.getMessage(), e);
        }
    }

    /** Marks the transaction so that it rolls back when it ends; a joined one marks the one it joined. */
    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (closed) {
                return;
            }
            closed = true;
            OPEN.remove(this);
            if (joined != null) {
                return;
            }
            Connection c = DB.connection();
            try {
                if (savepoint != null) {
                    if (rollback) {
                        c.rollback(savepoint);
                    } else {
                        c.releaseSavepoint(savepoint);
                    }
                } else {
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot end transaction " + name + ": " + e.getMessage(), e);
            }
        }
    }
}
