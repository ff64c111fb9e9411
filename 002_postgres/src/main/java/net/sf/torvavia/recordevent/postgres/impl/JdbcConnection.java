/*
 * Runs caller code against a connection or statement borrowed from RecordEventDataSource, so
 * callers need not handle acquiring and cleaning up. callConnection borrows and always returns a
 * connection. The callStatement overloads create a Statement or PreparedStatement, either on a
 * fresh connection or on one supplied so several statements share a transaction, and close it
 * afterwards. SQLExceptions are rethrown as unchecked RecordEventException.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.torvavia.recordevent.RecordEventException;
import net.sf.torvavia.recordevent.postgres.RecordEventDataSource;

public class JdbcConnection {
    
    private RecordEventDataSource dataSource;
    
    public JdbcConnection(RecordEventDataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * Errors while releasing the connection are ignored, so they cannot replace the result or the
     * original exception; only SQLException is wrapped, and runtime exceptions pass through.
     */
    public <T> T callConnection(ConnectionCallable<T> call) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            return call.call(conn);
        } catch (SQLException e) {
            throw toException(e);
        }
        finally {
            try {
                if(conn!=null) {
                    dataSource.releaseConnection(conn);
                }
            }catch(Exception e) {
            }
        }
    }
    
    public <T> T callStatement(StatementCallable<T> call) {
        ConnectionCallable<T> connCall = new ConnectionCallable<T>() {
            public T call(Connection connection) throws SQLException{
                return callStatement(connection,call);
            }
        };
        return callConnection(connCall);
    }
    
    /**
     * The supplied connection is neither released nor committed here; the caller owns it and its
     * transaction state.
     */
    public <T> T callStatement(Connection connection,StatementCallable<T> call) {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            return call.call(stmt);
        } catch (SQLException e) {
            throw toException(e);
        }finally {
            if(stmt!=null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public <T> T callStatement(String sql,PreparedStatementCallable<T> call) {
        ConnectionCallable<T> connCall = new ConnectionCallable<T>() {
            public T call(Connection connection) throws SQLException{
                return callStatement(connection,sql,call);
            }
        };
        return callConnection(connCall);
    }
    
    /**
     * The prepared statement is closed after the callback, so any ResultSet taken from it must be
     * read inside the callback.
     */
    public <T> T callStatement(Connection connection,String sql,PreparedStatementCallable<T> call) {
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sql);
            return call.call(stmt);
        } catch (SQLException e) {
            throw toException(e);
        }finally {
            if(stmt!=null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Consumes the cursor to its end; each row becomes a map keyed by column name, with timestamp
     * columns read as OffsetDateTime. Repeated column names overwrite earlier values, and an empty
     * result gives an empty list.
     */
    public static List<Map> resultSetToList(ResultSet set) throws SQLException{
        ResultSetMetaData meta = set.getMetaData();
        int count = meta.getColumnCount();
        List<Map> res = new ArrayList<>();
        while(set.next()) {
            Map row = new HashMap<>();
            for(int i=1;i<=count;i++) {
                int type = meta.getColumnType(i);
                if(type==Types.TIMESTAMP || type==Types.TIMESTAMP_WITH_TIMEZONE) {
                    row.put(meta.getColumnName(i), set.getObject(i,OffsetDateTime.class));
                }
                else {
                   row.put(meta.getColumnName(i), set.getObject(i)); 
                }
            }
            res.add(row);
        }
        return res;
    }
    
    /**
     * Keeps the SQLException as the cause, so driver details stay available.
     */
    private static RecordEventException toException(SQLException e) {
        return new RecordEventException(e.getLocalizedMessage(),e);
    }
}
