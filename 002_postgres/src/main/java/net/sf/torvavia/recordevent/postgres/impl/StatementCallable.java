package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Callback run with a JDBC statement.
 *
 */
public interface StatementCallable<T> {
    T call(Statement statement) throws SQLException;

}
