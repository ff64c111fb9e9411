/*
 * Builds the SQL text that the Postgres record-event store runs for one processor: a stateful
 * fetch, a stateless fetch, updates that mark records completed or failed, and a purge. The table
 * name, purge and retention minutes and batch size are written into the text at construction.
 * Callers bind the remaining values through the ? parameters.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

public class JdbcSqls {

    /**
     * Single-letter codes stored in the state column. NEW and EXECUTED rows are fetched again by
     * the stateful query; COMPLETED rows are only purged.
     */
    static final String NEW = "N";
    static final String EXECUTED = "E";
    static final String COMPLETED = "C";
    
    private String updateCompletedSql;
    private String updateExceptionSql;
    private String purgeRecordSql;
    
    /**
     * Static, so every instance shares one look-ahead of 60000 ms, written into the stateful query
     * as 60 seconds.
     */
    private static int statefulQueryDelay = 60000;
    private String statefulQuerySql;
    private String statelessQuerySql;

    JdbcSqls(RecordEventProperties recordEventProperties,RecordEventProcessor processor){
        // Ends with "FROM (", so callers must append a subquery aliased s that supplies cause and
        // schedule, plus the join condition. The first ? is cost.
        updateExceptionSql = "UPDATE " + recordEventProperties.getRecordTable() + " r SET state='" + EXECUTED
                + "',retries=retries+1,execut=current_timestamp,cause=s.cause,schedule=s.schedule,cost=? FROM (";

        // Binds cost, cause and an id array, in that order. The state<>'C' guard leaves already
        // completed rows untouched. Purge becomes now plus purgeTime minutes.
        updateCompletedSql = "UPDATE " + recordEventProperties.getRecordTable() + " SET state='" + COMPLETED
                + "',cost=?,cause=?,execut=current_timestamp,purge=(current_timestamp + interval '"+processor.getPurgeTime()+" minutes'),complete=current_timestamp,retries=retries+1 WHERE id=ANY(?) "
                + " AND state<>'" + COMPLETED + "'";
        
        String deleteCompleteSql = "DELETE FROM " + recordEventProperties.getRecordTable()
                + " WHERE proc=? AND part=ANY(?) AND state='"+COMPLETED+"' AND purge< current_timestamp ";
        String deleteExpireSql = "DELETE FROM " + recordEventProperties.getRecordTable()
                + " WHERE proc=? AND part=ANY(?) AND ((state='"+COMPLETED+"' AND purge< current_timestamp) OR ( creat < (current_timestamp - interval '"+processor.getRetentionTime()+" minutes'))) ";
        String deleteStatelessSql = "DELETE FROM " + recordEventProperties.getRecordTable()
        +" WHERE proc=? AND part=ANY(?) AND creat < (current_timestamp - interval '"+processor.getRetentionTime()+" minutes') ";
        
        // A stateful processor with retention 0 or less deletes only completed rows past their
        // purge time. A positive retention, such as 1440, also deletes rows created more than 1440
        // minutes ago. A stateless processor deletes by age alone.
        if(processor.isStateful()) {
            if(processor.getRetentionTime()<=0) {
                purgeRecordSql = deleteCompleteSql;
            }
            else {
                purgeRecordSql = deleteExpireSql;
            }
        }
        else {
            purgeRecordSql = deleteStatelessSql;
        }
        
        // Takes NEW or EXECUTED rows due within the next 60 seconds, skipping ids in the third
        // parameter. Rows are ordered by schedule, then id, and the limit is three batches, so a
        // batch size of 100 fetches 300.
        statefulQuerySql = "SELECT * FROM " + recordEventProperties.getRecordTable() + " WHERE state in ('" + NEW + "','"
                + EXECUTED + "') AND proc=? AND schedule<= (current_timestamp + interval '"+(statefulQueryDelay/1000)+" seconds') AND part=ANY(?) AND id<>ALL(?) ORDER BY schedule ASC,id ASC LIMIT "+(processor.getBatchSize() * 3);
        
        // Pages by id: the third parameter is the last id seen, and each call returns at most one
        // batch.
        statelessQuerySql = "SELECT * FROM " + recordEventProperties.getRecordTable() + " WHERE "
        + " proc=? AND part=ANY(?) AND id>? ORDER BY id ASC LIMIT "+(processor.getBatchSize());
    }
    
    String getUpdateCompletedSql() {
        return updateCompletedSql;
    }

    String getUpdateExceptionSql() {
        return updateExceptionSql;
    }

    String getPurgeRecordSql() {
        return purgeRecordSql;
    }

    String getStatefulQuerySql() {
        return statefulQuerySql;
    }

    String getStatelessQuerySql() {
        return statelessQuerySql;
    }
    
    /**
     * In milliseconds, while the query uses seconds.
     */
    int getStatefulQueryDelay() {
        return statefulQueryDelay;
    }
}
