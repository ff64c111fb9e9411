/*
 * Buffers record events for one processor from two sources, pushed notifications and a periodic
 * query of the record table, and hands them to doProcessEvents in batches. notifyEvent fills a
 * capped sorted notify buffer and spills displaced events into the query buffer, while
 * queryEventToBuffer polls the table at most once per queryDelay unless a queried event was
 * consumed. processEventFromBuffer merges both buffers in schedule-then-id order into
 * eventBatchList, taking only events already due. eventIds tracks ids held anywhere in this
 * pipeline so duplicates are skipped, and eventProcessed releases them; buffer state is guarded by
 * eventLock.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatefulEventProcessorWrapper extends EventProcessorWrapper {
	
	public static Logger logger = LoggerFactory.getLogger(StatefulEventProcessorWrapper.class);
	
	private static final boolean EMPTY = true;
	/**
	 * Bound as the exclusion array whenever no ids are tracked, so the query always receives a
	 * non-empty array.
	 */
	private static final Long[] INVALID_IDS = new Long[] {-1L};
	private Lock eventLock = new ReentrantLock();
	private SortedSet<InnerEvent> notifyEventBuffer = new TreeSet<>();
	private SortedSet<InnerEvent> queryEventBuffer = new TreeSet<>();
	private long lastQueryTime = 0;
	/**
	 * Cap for queryEventBuffer, set in init to twice the batch size.
	 */
	private int queryReservedSize;
	
	private Map<Long, String> eventIds = new ConcurrentHashMap<>();
	
	private List<Map> eventBatchList;
	
	private volatile boolean destroyed = false;
	
	private volatile long lastProcessTime = 0;
	
	/**
	 * Milliseconds used three ways: look-ahead window in the SQL, minimum gap between queries, and
	 * the limit beyond which notified events are refused.
	 */
	private static int queryDelay = 60000;
	
	private String querySql;
	
	public void init() {
		super.init(); 
		eventBatchList = new ArrayList<>(getProcessor().getBatchSize());
		queryReservedSize =  getProcessor().getBatchSize() * 2;
		
		// With batch size 10 this reads up to 30 rows scheduled within the next 60 seconds, in
		// granted partitions, skipping ids already tracked.
		querySql = "SELECT * FROM " + getRecordEventProperties().getRecordTable() + " WHERE state in ('" +
				JdbcSqls.NEW + "','" + JdbcSqls.EXECUTED +
				"') AND proc=? AND schedule<= (current_timestamp + interval '" + (queryDelay / 1000) + " seconds') " +
				"AND part=ANY(?) AND id<>ALL(?) ORDER BY schedule ASC,id ASC LIMIT " + getProcessor().getBatchSize() * 3;
		
	}
	
	protected void grantedPartitionChanged(boolean add) {
		// Only losing partitions invalidates buffered events; clearing everything and zeroing
		// lastQueryTime makes the next round re-query the remaining partitions.
		if (add) {
			return;
		}
		eventLock.lock();
		notifyEventBuffer.clear();
		queryEventBuffer.clear();
		eventIds.clear();
		eventBatchList.clear();
		lastQueryTime = 0;
		eventLock.unlock();
	}
	
	@Override
	public boolean notifyEvent(Map evt, long delta) {
		InnerEvent newEvt = new InnerEvent(evt);
		Integer part = (Integer)evt.get("part");
		// Events scheduled more than queryDelay ahead are left for a later query to find.
		if (eventIds.containsKey(newEvt.id) || !getGrantedPartitions().contains(part) || newEvt.time > (System.currentTimeMillis() + queryDelay)) {
			return false;
		}
		int batch =  getProcessor().getBatchSize(); 
		
		eventLock.lock();
		try {
			// The notify buffer holds 3×batch; an event it pushes out moves to the query buffer,
			// and whatever that displaces is dropped from memory and its id released.
			InnerEvent last = compareAndReplaceEvent(notifyEventBuffer, batch * 3, newEvt);
			if (last == null) {
				return true;
			}
			compareAndReplaceEvent(queryEventBuffer, queryReservedSize, last);
			return true;
		} finally {
			eventLock.unlock();
		}
	}
	
	// Keeps the set within max entries; returns the event left out of it, or null if nothing was displaced.
	private InnerEvent compareAndReplaceEvent(SortedSet<InnerEvent> set, int max, InnerEvent newEvt) {
		if (set.size() < max) {
			eventIds.put(newEvt.id, "");
			set.add(newEvt);
			return null;
		}
		InnerEvent last = set.last();
		// If the new event sorts after the current last it is returned untouched, e.g. a full set
		// ending at 10:00 and a new event at 10:05 leaves the set unchanged.
		if (newEvt.compareTo(last) > 0) {
			return newEvt;
		}
		eventIds.put(newEvt.id, "");
		set.add(newEvt);
		set.remove(last);
		eventIds.remove(last.id);
		return last;
	}
	
	public void destroy() throws Exception {
		destroyed = true;
	}
	
	@Override
	protected void processEvents() throws Exception {
		queryEventToBuffer();
		processEventFromBuffer();
	}
	
	private void queryEventToBuffer() throws InterruptedException {
		
		Set<Integer> partitions = getGrantedPartitions();
		// Strictly greater than, and a query adds all its rows, so the buffer can exceed the
		// reserved size.
		boolean reachMaxBufferdEvent = queryEventBuffer.size() > queryReservedSize;
		boolean isListening = System.currentTimeMillis() < (lastQueryTime + queryDelay);
		if (partitions.size() == 0 || reachMaxBufferdEvent || isListening) {
			return;
		}
		List<Map> evts = getJdbc().callStatement(querySql, stmt -> {
			stmt.setInt(1, this.getId());
			stmt.setArray(2, stmt.getConnection().createArrayOf("int4", partitions.toArray(new Integer[0])));
			Long [] idArray = eventIds.keySet().toArray(new Long[0]);
			stmt.setArray(3, stmt.getConnection().createArrayOf("int8", (idArray.length > 0) ? idArray : INVALID_IDS));
			return JdbcConnection.resultSetToList(stmt.executeQuery());
		});
		// The query runs without the lock, so rows notified meanwhile are filtered by id here.
		eventLock.lock();
		evts.forEach(e -> {
			InnerEvent evt = new InnerEvent(e);
			if (eventIds.containsKey(evt.id)) {
				return;
			}
			eventIds.put(evt.id, "");
			queryEventBuffer.add(evt);
		});
		eventLock.unlock();
		lastQueryTime = System.currentTimeMillis();
	}
	
	private boolean processEventFromBuffer() throws InterruptedException {
		int batch = getProcessor().getBatchSize();
		
		boolean allEmpty = false;
		
		long ct = System.currentTimeMillis();
		List<Map> events;
		
		eventLock.lock();
		try {
			// Tops up a batch that may still hold events deferred by the batch delay in an earlier
			// round.
			int fetch = batch - eventBatchList.size();
			for(int i = 0; i < fetch; ++i) {
				InnerEvent ne = notifyEventBuffer.isEmpty() ? null : notifyEventBuffer.first();
				InnerEvent qe = queryEventBuffer.isEmpty() ? null : queryEventBuffer.first();
				if (ne == null && qe == null) {
					allEmpty = true;
					break;
				}
				if (ne != null && qe == null) {
					// A head that is not yet due stays in place; the loop just spends an iteration
					// on it.
					if (addEvent(ne, ct)) {
						notifyEventBuffer.remove(ne);
					}
				} else if (ne == null && qe != null) {
					if (addEvent(qe, ct)) {
						queryEventBuffer.remove(qe);
						// Consuming a queried event zeroes lastQueryTime so the next round queries
						// again instead of waiting queryDelay.
						lastQueryTime = 0;
					}
				} else if (ne.compareTo(qe) < 0) {
					if (addEvent(ne, ct)) {
						notifyEventBuffer.remove(ne);
					}
				} else {
					if (addEvent(qe, ct)) {
						queryEventBuffer.remove(qe);
						lastQueryTime = 0;
					}
				}
			}
			int evtSize = eventBatchList.size();
			
			if (evtSize == 0) {
				return EMPTY;
			}

			long delay = getProcessor().getBatchDelay();
			// A partial batch waits until batchDelay has passed since the last processing, e.g.
			// delay 500 and last run 200 ms ago reschedules in 300 ms, keeping the events in
			// eventBatchList.
			if ((evtSize < batch) && (delay > 0 && !destroyed)) {
				long waitTime = delay - (System.currentTimeMillis() - lastProcessTime);
				if (waitTime > 0) {
					scheduleProcessEvent(waitTime);
					return EMPTY;
				}
			}
			// Copied so doProcessEvents runs after the lock is released.
			events = new ArrayList<>(eventBatchList);
			eventBatchList.clear();
		} finally {
			eventLock.unlock();
		}
		
		doProcessEvents(events, true);
		
		return allEmpty;
	}
	
	private boolean addEvent(InnerEvent evt, long time) {
		if (evt.time > time) {
			return false;
		}
		eventIds.put(evt.id, "");
		eventBatchList.add(evt.event);
		return true;
	}
	
	private boolean shouldWaitTime() {
		long delay = getProcessor().getBatchDelay();
		return delay > 0 && (System.currentTimeMillis() - lastProcessTime) < delay;
	}
	
	@Override
	protected void eventProcessed(List<Long> recordIds) {
		// Released ids can be picked up again by the query while their rows stay NEW or EXECUTED.
		recordIds.forEach(id -> eventIds.remove(id));
		lastProcessTime = System.currentTimeMillis();
		if (!destroyed) {
			scheduleProcessEvent(1);
		}
	}
	
	/**
	 * Ordered by schedule millis, then id; equality and hash use id only.
	 */
	static class InnerEvent implements Comparable<InnerEvent>{
		long id;
		long time;
		Map event;
		
		InnerEvent(Map evt) {
			this.event = evt;
			// Expects id as a Long and schedule as an OffsetDateTime; other types throw
			// ClassCastException.
			this.id = (long)evt.get("id");
			this.time = ((OffsetDateTime)evt.get("schedule")).toInstant().toEpochMilli();
		}
		
		@Override
		public int compareTo(InnerEvent o) {
			int diff = this.time == o.time ? 0 : (this.time > o.time ? 1 : -1);
			diff = diff == 0 ? ((this.id == o.id)? 0 : (this.id < o.id ? -1 : 1)) : (diff < 0 ? -1 : 1);
			return diff;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			InnerEvent other = (InnerEvent) obj;
			if (id != other.id)
				return false;
			return true;
		}
		
	}
	
}
