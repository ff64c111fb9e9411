/*
 * Callback that works with a prepared statement and returns a typed result.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementCallable<T> {
    public T call(PreparedStatement statement) throws SQLException;
}
