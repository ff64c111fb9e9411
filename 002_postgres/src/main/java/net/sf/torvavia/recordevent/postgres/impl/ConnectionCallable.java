/*
 * A piece of JDBC work run against a given Connection that yields a result of type T or throws
 * SQLException.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionCallable<T> {

    T call(Connection connection) throws SQLException;
}
