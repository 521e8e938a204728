package dev.sentinel.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Abstract class that implements methods from the PooledConnection interface
 * that are only available in JDBC4 and above.
 */
public abstract class JDBC4PooledConnection implements PooledConnection
{
    /**
     * Register a StatementEventListener with the connection pool.
     * @param listener A StatementEventListener object.
     */
    @Override
    public void addStatementEventListener(StatementEventListener listener){}

    /**
     * Removes the specified StatementEventListener from the list of components
     * that will be notified when the driver detects that a PreparedStatement has been
     * closed or is invalid.
     * @param listener - the component which implements the StatementEventListener
     * interface that was previously registered with this
     * ConnectionPoolDataSource object.
     */
    @Override
    public void removeStatementEventListener(StatementEventListener listener){}
}
