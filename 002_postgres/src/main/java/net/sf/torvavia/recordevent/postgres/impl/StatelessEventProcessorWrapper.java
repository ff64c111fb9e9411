/*
 * Feeds record events to the processor either from a bounded in-memory queue filled by notifyEvent
 * or by querying the record table by id. Each notified event gets a sequence index. consumeQueue
 * checks that indexes are consecutive and switches to querying on a gap. queryEvents reads batches
 * past lastEventId, then drains queued events already covered and returns to queue mode once a
 * queued id equals lastEventId. Each processed batch schedules the next run until destroy is
 * called.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatelessEventProcessorWrapper extends EventProcessorWrapper {
	public static Logger logger = LoggerFactory.getLogger(StatelessEventProcessorWrapper.class);
	
	private static final boolean EMPTY = true;
	private volatile boolean fromQuery;
	private volatile long lastEventId = 0;
	private AtomicLong queueSequence = new AtomicLong(0);
	private volatile long lastQueueIndex;
	private BlockingQueue<QueueEvent> eventQueue;
	private String querySql;
	private volatile boolean destroyed = false;
	
	public StatelessEventProcessorWrapper() {
	}
	
	@Override
	public void init() {
		super.init();
		// Holds three batches; offer fails when full, so notifyEvent returns false.
		eventQueue = new ArrayBlockingQueue<>(getProcessor().getBatchSize() * 3);
		querySql = "SELECT * FROM " + getRecordEventProperties().getRecordTable() + " WHERE  proc=? "
				+ " AND id>? ORDER BY id ASC LIMIT " + getProcessor().getBatchSize();
		
		String lastIdSql = "SELECT max(id) FROM " + getRecordEventProperties().getRecordTable() + " WHERE proc=?";
		// Starts after the current maximum id for this processor, so rows present before init are
		// not queried; with no rows, SQL max gives null and getLong reads it as 0.
		lastEventId = getJdbc().callStatement(lastIdSql, stmt -> {
			stmt.setInt(1, getId());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0l;
		});
	}

	@Override
	protected void grantedPartitionChanged(boolean add) {
		// nothing to do
	}

	@Override
	protected void eventProcessed(List<Long> recordIds) {
		if (!destroyed) {
			scheduleProcessEvent(1);
		}
	}
	
	@Override
	public boolean notifyEvent(Map evt, long delta) {
		// Advances the sequence without queueing, leaving a gap. Example: last index 5, delta 3,
		// next event gets index 9 while consumeQueue expects 6, so it switches to querying.
		if (delta > 0){
			queueSequence.addAndGet(delta);
			return false;
		}
		long index = queueSequence.incrementAndGet();
		QueueEvent qm = new QueueEvent(index, evt);
		return eventQueue.offer(qm);
	}
	
	public void destroy() throws Exception {
		destroyed = true;
	}
	
	@Override
	protected void processEvents() throws Exception {
		if (fromQuery) {
			queryEvents();
		} else {
			consumeQueue();
		}
	}
	
	private boolean queryEvents() throws InterruptedException {
		List<Map> events = getJdbc().callStatement(querySql, stmt -> {
			stmt.setInt(1, this.getId());
			stmt.setObject(2, lastEventId);
			return JdbcConnection.resultSetToList(stmt.executeQuery());
		} );
		// Nothing in the table or queue, so go back to queue mode.
		if (events.size() == 0 && eventQueue.size() == 0) {
			fromQuery = false;
			return EMPTY;
		}
		
		if (events.size() > 0) {
			doProcessEvents(events, true);
			lastEventId = (long)events.get(events.size() - 1).get("id");
		}
		
		// Skip queued events already covered by the query
		while(true) {
			QueueEvent qe = eventQueue.poll(0, TimeUnit.MILLISECONDS);
			if (qe == null) {
				return EMPTY;
			}
			long id = (long)qe.event.get("id");
			lastQueueIndex = qe.index;
			// Older ids were already handled by the query and are dropped; a larger id is also
			// dropped but query mode stays on, so the next query reads it from the table.
			if (id < lastEventId) {
				continue;
			}
			if (id == lastEventId) {
				fromQuery = false;
				return !EMPTY;
			}
			return !EMPTY;
		}
	}
	
	
	private boolean consumeQueue() throws InterruptedException {
		int size = getProcessor().getBatchSize();
		List<Map> events = new ArrayList<>(size);
		boolean empty = false;
		for(int i = 0; i < size; ++i) {
			if (destroyed) {
				fromQuery = true;
				return EMPTY;
			}
			QueueEvent qe = eventQueue.poll(0, TimeUnit.MILLISECONDS);
			if (qe == null) {
				empty = EMPTY;
				break;
			}
			// Expected index of this event if no gap occurred.
			lastQueueIndex ++;
			// A gap in the queue sequence means events were missed; switch to querying
			if (qe.index != lastQueueIndex) {
				fromQuery = true;
				empty = !EMPTY;
				break;
			}
			events.add(qe.event);
		}
		if (events.size() > 0) {
			doProcessEvents(events, true);
			// Lets a later query resume right after the last queued event.
			lastEventId = (long)events.get(events.size() - 1).get("id");
		}
		
		return empty;
		
	}
	
	static class QueueEvent {
		long index;
		Map event;
		QueueEvent(long index, Map event) {
			this.index = index;
			this.event = event;
		}
	}
	
}
