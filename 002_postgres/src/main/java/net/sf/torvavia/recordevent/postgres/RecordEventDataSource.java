/*
 * Hands out JDBC connections and takes each one back through releaseConnection once the caller is
 * finished with it.
 */
package net.sf.torvavia.recordevent.postgres;

import java.sql.Connection;
import java.sql.SQLException;

public interface RecordEventDataSource {

    Connection getConnection() throws SQLException;

    void releaseConnection(Connection connection);

}
