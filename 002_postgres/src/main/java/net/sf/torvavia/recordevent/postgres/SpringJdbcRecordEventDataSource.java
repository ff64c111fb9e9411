package net.sf.torvavia.recordevent.postgres;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Takes the connections of the application's DataSource through Spring, so that
 * the statements run in the caller's Spring transaction when there is one.
 */
public class SpringJdbcRecordEventDataSource implements RecordEventDataSource {

    private DataSource dataSource;

    public SpringJdbcRecordEventDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return DataSourceUtils.getConnection(dataSource);
    }

    @Override
    public void releaseConnection(Connection connection) {
        DataSourceUtils.releaseConnection(connection, dataSource);
    }
}
