/*
 * Stores, dispatches and finishes record events kept in a PostgreSQL table. Publishing calls a
 * database function for each new event. Processing loads one record row by id and hands it to the
 * processor wrapper whose id matches the row's proc column. Submitting states writes each outcome
 * back to the row, either as completed or as executed with a cause and an optional new schedule.
 * All SQL is built once in the constructor from the configured table names and runs through
 * JdbcConnection callbacks, and event ids arrive as strings that must parse as a long.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.RecordEventException;
import net.sf.torvavia.recordevent.RecordEventState;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public class RecordEventDispatcherImpl implements RecordEventDispatcher {

	public static Logger logger = LoggerFactory
			.getLogger(RecordEventDispatcherImpl.class);

	private JdbcConnection jdbc;
	private String publishEventSql;
	private String queryRecordSql;
	private String updateCompletedSql;
	private String updateExceptionSql;
	private ApplicationContext applicationContext;

	public RecordEventDispatcherImpl(RecordEventProperties recordEventProperties, JdbcConnection jdbc,
			ApplicationContext applicationContext) {
		this.jdbc = jdbc;
		this.applicationContext = applicationContext;
		publishEventSql = "SELECT torvavia_record_event_record_inneradd(?,?,?,?,?)";
		queryRecordSql = "SELECT * FROM " + recordEventProperties.getRecordTable() + " WHERE id=?";
		
		// Milliseconds since the last execution, or since creation when the record was never
		// executed.
		String cost = "EXTRACT(epoch FROM (current_timestamp - coalesce(execut,creat)))*1000";
		// Purge time is now plus the owning processor's purgetime in minutes, or 10 minutes when
		// that value is null; a purgetime of 30 becomes the text '30 minutes' cast to an interval.
		String purge = "(current_timestamp + (coalesce((SELECT purgetime FROM "+recordEventProperties.getProcessorTable()+" p WHERE p.id="+recordEventProperties.getRecordTable()+".proc) ,10)::text||' minutes')::interval)";
		// The state guard keeps a record that is already completed from being stamped a second
		// time.
		updateCompletedSql = "UPDATE " + recordEventProperties.getRecordTable() + " SET state='" + JdbcSqls.COMPLETED
				+ "',cost=" + cost + ",cause=?,execut=current_timestamp,purge="+purge+",complete=current_timestamp" +
				" WHERE id=? AND state<>'" + JdbcSqls.COMPLETED + "'";
		// A failed attempt marks the row executed, and a null schedule parameter keeps the row's
		// existing schedule through coalesce.
		updateExceptionSql = "UPDATE " + recordEventProperties.getRecordTable() + " r SET state='" + JdbcSqls.EXECUTED
				+ "',execut=current_timestamp,cause=?,schedule=coalesce(?,schedule),cost=" + cost 
				+ " WHERE id=? AND state<>'" + JdbcSqls.COMPLETED + "'";
	}

	@Override
	public void processEvent(String evtId) {
		long recordId = parseId(evtId);
		// The repository is looked up from the context on every call, not held in a field.
		EventProcessorRepository repository = applicationContext.getBean(EventProcessorRepository.class);
		List<Map> records = jdbc.callStatement(queryRecordSql, (stmt) -> {
			stmt.setLong(1, recordId);
			return JdbcConnection.resultSetToList(stmt.executeQuery());
		});
		if (records.size() ==0) {
			throw new RecordEventException("Not found record: " + recordId);
		}
		Map record = records.get(0);
		// A null proc column fails on unboxing with a NullPointerException.
		int pro = (Integer) record.get("proc");
		// Linear scan by id; the first matching wrapper handles the record and the method returns,
		// so at most one processor runs.
		Iterator<EventProcessorWrapper> it =  repository.getProcessors().values().iterator();
		while (it.hasNext()) {
			EventProcessorWrapper proc = it.next();
			if (pro == proc.getId()) {
				proc.processEvent(record);
				return;
			}
		}
		throw new RecordEventException("Not found processor: " + pro);
	}

	@Override
	public void publishEvent(NewRecordEvent event) {
		publishEvents(Arrays.asList(event));
	}

	@Override
	public void publishEvents(List<NewRecordEvent> events) {
		// One prepared statement is reused for every event in the list.
		jdbc.callStatement(publishEventSql, (stmt) -> {
			int size = events.size();
			// An empty list executes nothing.
			if (size == 0)
				return null;
			for (int i = 0; i < size; i++) {
				NewRecordEvent event = events.get(i);
				RecordEvent.TYPE t = event.getType();
				stmt.setString(1, event.getTable());
				stmt.setString(2, t.toString());
				stmt.setInt(3, event.getParitition());
				stmt.setString(4, event.getPayload());
				stmt.setObject(5,event.getScheduleTime());
				// A single event runs directly and returns, so the batch path is used only for two
				// or more events.
				if (size == 1) {
					stmt.execute();
					return null;
				} else {
					stmt.addBatch();
				}
			}
			stmt.executeBatch();
			return null;
		});
	}

	@Override
	public void submitState(RecordEventState state) {
		submitStates(Arrays.asList(state));
	}

	@Override
	public void submitStates(List<RecordEventState> states) {
		// All updates in the list share one connection taken from the callback.
		jdbc.callConnection(conn -> {
			states.forEach(state -> {
				if (state.isCompleted()) {
					jdbc.callStatement(conn, updateCompletedSql, (stmt) -> {
						String cause = state.getCause();
						// Null or blank causes are stored as SQL NULL rather than as empty text.
						if (StringUtils.hasText(cause))
							stmt.setString(1, cause);
						else
							stmt.setNull(1, Types.VARCHAR);
						stmt.setLong(2, parseId(state.getId()));
						stmt.execute();
						return null;
					});
				} else {
					jdbc.callStatement(conn, updateExceptionSql, (stmt) -> {
						String cause = state.getCause();
						if (StringUtils.hasText(cause))
							stmt.setString(1, cause);
						else
							stmt.setNull(1, Types.VARCHAR);
						OffsetDateTime t = state.getScheduleTime();
						// A null time binds NULL, which makes the coalesce in the update keep the
						// current schedule.
						if (t == null)
							stmt.setNull(2, Types.TIMESTAMP_WITH_TIMEZONE);
						else
							stmt.setObject(2, t);
						stmt.setLong(3, parseId(state.getId()));
						stmt.execute();
						return null;
					});
				}
			});
			return null;
		});
	}

	/**
	 * Any parse failure, including a null id, is reported as an IllegalArgumentException.
	 */
	private long parseId(String evtId) {
		try {
			return Long.parseLong(evtId);
		} catch (Exception e) {
			throw new IllegalArgumentException("Event id must be integer");
		}
	}

}
