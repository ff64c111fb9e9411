/*
 * Runs one worker's event-processing loop, keeping at most one processing pass of a worker in
 * flight and writing each batch's outcome back through JDBC. A pass is started by the fixed
 * 60-second schedule, by partition grants and allocations, by a delayed retry, or by the callback
 * of the previous pass. Subclasses implement processEvents, and doProcessEvents is the shared step
 * that wraps database rows as RecordEvent objects, hands them to the configured processor and
 * records the results. The ProcessResult given to the callback decides whether the loop stops,
 * runs again at once or waits.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.sql.Connection;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.sf.torvavia.recordevent.AsyncContext;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

/**
 * The record events are processed in one thread at a time. So there is only 
 * one thread to write the Postgres. And the Update and insert processes can be
 * performed in batches to improve efficiency.
 * The record events is single thread processed. The processor can process 
 * single or multiple events each time.
 *
 */
public abstract class EventProcessorWorker implements DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(EventProcessorWorker.class);
    /**
     * Retry delays in minutes, indexed by an event's retry count; counts past the last entry reuse
     * the last value.
     */
    private static int[] DEFAULT_DELAY = new int[]{ 1, 1, 1, 2, 3, 5, 7, 9, 12, 15, 20, 30, 60, 90, 120, 240, 480, 720};

	protected EventProcessorWrapper eventProcessorWrapper;
	/**
	 * Checked only in the pass callback, so setting it stops the loop from rescheduling but does
	 * not cancel the fixed 60-second schedule.
	 */
	protected volatile boolean destroyed = false;
	/**
	 * True while a pass is queued or running; it is cleared by the pass callback or when
	 * processEvents throws.
	 */
	private AtomicBoolean processing = new AtomicBoolean();
	/**
	 * Epoch millis of the earliest pending delayed trigger, or Long.MAX_VALUE when none is
	 * pending.
	 */
	protected volatile long scheduleTime = Long.MAX_VALUE;
    private Set<Integer> grantedPartitions = ConcurrentHashMap.newKeySet();
    private Set<Integer> allocatedPartitions = ConcurrentHashMap.newKeySet();


	public EventProcessorWorker(EventProcessorWrapper eventProcessorWrapper) {
		this.eventProcessorWrapper = eventProcessorWrapper;
	}
	
    public void init() {
    	// Random start offset under one second, so workers created together do not all fire at
    	// once.
    	long delay = ThreadLocalRandom.current().nextLong(1000);
    	eventProcessorWrapper.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
    		processEvent();
    	}, delay, 60000, TimeUnit.MILLISECONDS);
    }
    

    @Override
    public void destroy() throws Exception {
    	this.destroyed = true;
    }

    public Set<Integer> getGrantedPartitions() {
        return grantedPartitions;
    }

    public Set<Integer> getAllocatedPartitions() {
        return allocatedPartitions;
    }

    /**
     * Clears the set and notifies the subclass while holding the set's lock, so a concurrent grant
     * cannot interleave.
     */
    public void revokePartitions() {
        synchronized (grantedPartitions) {
            grantedPartitions.clear();
            grantedPartitionChanged(false);
        }
    }

    /**
     * Adds to the existing set without clearing it; callers that want a replacement revoke first.
     * Processing is started after the lock is released.
     */
    public void grantPartitions(int[] parts) {
        synchronized (grantedPartitions) {
            IntStream.of(parts).forEach(part -> { grantedPartitions.add(part); });
            grantedPartitionChanged(true);
        }
        processEvent();
    }

    public void allocatePartitions(int part) {
        synchronized (allocatedPartitions) {
            allocatedPartitions.add(part);
        }
        processEvent();
    }
    protected abstract void grantedPartitionChanged(boolean granted);
    /**
     * Return value decides whether the wrapper starts a pass right away.
     */
    public abstract boolean notifyEvent(Map evt, long delta);

    /**
     * Processes pending events and reports the result to the callback
     */
    protected abstract void processEvents(Consumer<ProcessResult> cb) throws Exception;
    /**
     * Called after a batch run with removeId set, once its state update has been attempted, even
     * if that update failed.
     */
    protected abstract void eventProcessed(List<Long> recordIds);


    public void processEvent() {
    	// Only the caller that flips the flag from false to true submits a pass; others return at
    	// once.
    	if (!processing.compareAndSet(false, true)) {
    		return;
    	}
        eventProcessorWrapper.getExecutorService().execute(() -> {
        	singleProcessEvents();
        });
    }

    private void delayProcessEvent(long delay) {
    	//Less than the next processing time, or less than the last scheduled trigger time
    	long timeout = System.currentTimeMillis() + delay;
    	// Keeps only the earliest pending delay: with a trigger due in 5 s, a request for 10 s is
    	// dropped, while one for 2 s schedules a new trigger.
    	if (timeout >= scheduleTime) {
    		return;
    	}
    	this.scheduleTime = timeout;
    	eventProcessorWrapper.getScheduledExecutorService().schedule(() -> {
    		// Reset before processEvent so the next delay request is compared against no pending
    		// trigger.
    		this.scheduleTime = Long.MAX_VALUE;
    		processEvent();
    	}, delay, TimeUnit.MILLISECONDS);
    }
    
    private void singleProcessEvents() {

        Consumer<ProcessResult> cb = res -> {
        	// Cleared before any rescheduling, otherwise the processEvent call below would see the
        	// flag set and return.
        	processing.compareAndSet(true, false);
        	// An empty result ends the loop until the schedule or a grant starts it again.
        	if (res.empty || destroyed) {
        		return;
        	}
        	if (res.delay > 0) {
        		delayProcessEvent(res.delay);
        	} else {
        		processEvent();
        	}    		
        };    	
        try {
        	processEvents(cb);
        } catch (Exception e) {
        	// Frees the flag so the next scheduled tick can retry.
        	processing.compareAndSet(true, false);
            logger.error("Record processor: " + eventProcessorWrapper.getProcessor().getCode(), e);
        }
    }
        
    private void purgeEvent() {
        try {
        	Integer[] parts = grantedPartitions.toArray(new Integer[0]);
        	if (parts.length == 0) {
        		return;
        	}
            JdbcSqls sqls = eventProcessorWrapper.getSqls();
            //Purge the records of the granted partitions
            eventProcessorWrapper.getJdbc().callStatement(sqls.getPurgeRecordSql(), stmt -> {
                stmt.setInt(1, eventProcessorWrapper.getId());
                stmt.setArray(2, stmt.getConnection().createArrayOf("int4", parts));
                stmt.execute();
                return null;
            });
        } catch (Exception e) {
            logger.error("Purge record: " + eventProcessorWrapper.getProcessor().getCode(), e);
        }
    }
        
    /**
     * Runs a single record without a callback, and removeId is false, so no follow-up pass is
     * triggered.
     */
    public void processEvent(Map record) {
    	List<Map> records = new ArrayList<Map>(1);
    	records.add(record);
    	doProcessEvents(records, false, null);
    }

    /**
     * Every record map must carry a Long "id"; an empty list reports an empty result so the loop
     * stops.
     */
    protected void doProcessEvents(List<Map> records, boolean removeId, Consumer<ProcessResult> cb) {
	        
        if (records.size() == 0) {
            cb.accept(new ProcessResult(true));
            return;
        }

        List<Long> recordIds = new ArrayList<>(records.size());
        Map<String, List<Long>> completeMaps = new HashMap<>();
        Map<Long, InnerRecordEvent> notCompleted = new HashMap<>();

        // Groups completed ids by result message, with null becoming "", so each distinct message
        // needs one UPDATE; the event leaves notCompleted.
        BiConsumer<InnerRecordEvent, String> onCompleted = (evt, message) -> {
            long eid = evt.getRecordId();
            message = msgText(message);
            List list = completeMaps.computeIfAbsent(message, m -> {
                return new ArrayList();
            });
            list.add(eid);
            notCompleted.remove(eid);
        };

        List<RecordEvent> events = new ArrayList<>();
        for (int g = 0; g < records.size(); g ++) {
            Map record = records.get(g);
            InnerRecordEvent event = new InnerRecordEvent(record, onCompleted);
            recordIds.add(event.getRecordId());
            events.add(event);
            // Every event starts as not completed; what remains after the processor runs is
            // rescheduled.
            notCompleted.put(event.getRecordId(), event);
        }
        long startTime = System.currentTimeMillis();

        AsyncContext asyncContext = new AsyncContext() {
            @Override
            public void complete() {
                // Average cost per record in milliseconds: 3 records finishing 900 ms after start
                // give 300.
                long costTime = (System.currentTimeMillis() - startTime) / records.size();
                //Update processor time and event status in a batch
                if (!eventProcessorWrapper.getProcessor().isStateful()) {
                    //Stateless processors complete every remaining event, using its exception message (if any) as the result
                    List<InnerRecordEvent> temp = new ArrayList<>(notCompleted.values());
                    // Copied first because onCompleted removes entries from notCompleted while it
                    // is iterated.
                    temp.forEach(evt -> onCompleted.accept(evt, evt.exception));
                }
                try {
                    eventProcessorWrapper.getJdbc().callConnection(conn -> {
                        updateEventState(conn, completeMaps, notCompleted, costTime);
                        return null;
                    });
                } finally {
                    // Runs in finally so the next pass is still triggered when the database update
                    // throws.
                    if (removeId) {
                        eventProcessed(recordIds);
                        cb.accept(new ProcessResult(false));
                    }
                }
            }
        };

        // Array holder so the anonymous RecordEvents can set it; if the processor calls
        // startAsync, it must call complete itself.
        boolean[] asyncContextStarted = new boolean[] { false };
        final List unmodifiableEvents = Collections.unmodifiableList(events);
        
        RecordEvents recordEvents = new RecordEvents() {
        
            @Override
            public AsyncContext startAsync() {
                asyncContextStarted[0] = true;
                return asyncContext;
            }
        
            @Override
            public List<RecordEvent> getEvents() {
                return unmodifiableEvents;
            }
        };

        //An exception becomes the cause of every not completed event that has no cause yet
        try {
            eventProcessorWrapper.getProcessor().processEvent(recordEvents);
        } catch (Exception e) {
            String msg = e.getMessage();
            // An exception message set earlier by the event is kept.
            notCompleted.forEach((id, evt) -> {
                if (evt.exception != null) return;
                evt.exception = msg;
            });
        }

        // Synchronous processors are completed here, after any thrown exception has been copied
        // onto the remaining events.
        if (!asyncContextStarted[0]) {
            asyncContext.complete();
        }
    }
    
    private String msgText(String msg) {
        return msg == null ? "" : msg;
    }
    
    /**
     * Issues one UPDATE per distinct completion message, then one UPDATE joining all remaining
     * records to a generated row set.
     */
    private void updateEventState(Connection conn, Map<String, List<Long>> completedMaps, Map<Long, InnerRecordEvent> notCompleted, long costTime) {
        //Update the state of the successfully processed records
        completedMaps.forEach((k, v) -> {
            eventProcessorWrapper.getJdbc().callStatement(conn, eventProcessorWrapper.getSqls().getUpdateCompletedSql(), stmt -> {
                stmt.setLong(1, costTime);
                // Blank messages, including the "" that stands for null, are stored as SQL NULL.
                if (StringUtils.hasText(k)) {
                    stmt.setString(2, k);
                } else {
                    stmt.setNull(2, Types.VARCHAR);
                }
                stmt.setArray(3, stmt.getConnection().createArrayOf("int8", v.toArray(new Long[0])));
                stmt.execute();
                return null;
            });
        });

        if (notCompleted.size() == 0) {
            return;
        }
        //Update the state of the records that were not processed or that threw exceptions
        StringBuilder sql = new StringBuilder(eventProcessorWrapper.getSqls().getUpdateExceptionSql());
        List<Object> params = new ArrayList<>(notCompleted.size() * 3);
        OffsetDateTime now = OffsetDateTime.now();
        
        Iterator<InnerRecordEvent> it = notCompleted.values().iterator();
        InnerRecordEvent first = it.next();
        sql.append("SELECT ? id,? cause,? schedule");
        params.add(first.getRecordId());
        params.add(first.exception);
        params.add(nextTime(first, now));
        while (it.hasNext()) {
            InnerRecordEvent evt = it.next();
            sql.append(" UNION ALL SELECT ?,?,?");
            params.add(evt.getRecordId());
            params.add(evt.exception);
            params.add(nextTime(evt, now));
        }
        // Rows already completed are left untouched.
        sql.append(") s WHERE r.id=s.id AND state<>'" + JdbcSqls.COMPLETED + "'");
        
        eventProcessorWrapper.getJdbc().callStatement(conn, sql.toString(), stmt -> {
            int size = params.size();
            // Parameter 1 is the cost time; each record then takes three slots, so for two records
            // the slots are 2-4 and 5-7.
            stmt.setLong(1, costTime);
            for (int i = 0; i < size; i += 3) {
                stmt.setLong(i + 2, (Long) params.get(i));
                Object cause = params.get(i + 1);
                if (cause != null) {
                    stmt.setString(i + 3, (String) cause);
                } else {
                    stmt.setNull(i + 3, Types.VARCHAR);
                }
                stmt.setObject(i + 4, params.get(i + 2));
            }
            stmt.execute();
            return null;
        });

    }
    /*
     * The next time the event is restarted. If a schedule time was set
     * on the event, use it, otherwise use the default interval
     */
    private OffsetDateTime nextTime(InnerRecordEvent evt, OffsetDateTime now) {
        if (evt.scheduleTime != null) {
            return evt.scheduleTime;
        }
        /*
         * default retry delay interval
         */
        int tr = evt.getRetries() < DEFAULT_DELAY.length ? evt.getRetries() : DEFAULT_DELAY.length - 1;
        return now.plusMinutes(DEFAULT_DELAY[tr]);
    }

    /**
     * Outcome of one pass: empty stops the loop, a positive delay reschedules after that many
     * milliseconds, otherwise the next pass starts at once.
     */
    protected static class ProcessResult {
        ProcessResult(boolean empty) {
            this.empty = empty;
            this.delay = 0;
        }
        ProcessResult(long delay) {
            this.empty = false;
            this.delay = delay;
        }
        boolean empty;
        long delay = 0;
    }

    /**
     * RecordEvent view of one database row read through the keys "id", "payload", "creat",
     * "retries" and "typ"; equality and hash use only the record id.
     */
    private class InnerRecordEvent implements RecordEvent {
        long recordId;
        Map record;
        BiConsumer<InnerRecordEvent, String> onCompleted;
        String exception;
        OffsetDateTime scheduleTime;
        
        private InnerRecordEvent(Map record, BiConsumer<InnerRecordEvent, String> onCompleted) {
            this.record = record;
            this.onCompleted = onCompleted;
            // Throws if "id" is missing or not a Long.
            this.recordId = (Long) record.get("id");
        }

        public String getId() {
            return String.valueOf(this.recordId);
        }

        public long getRecordId() {
            return this.recordId;
        }
        
        public String getPayload() {
            return (String) record.get("payload");
        }
        
        public void setException(String cause) {
            this.exception = cause;
        }
        
        public void setCompleted(String msg) {
            onCompleted.accept(this, msg);
        }

        public void setCompleted() {
            setCompleted(null);
        }

        public void setScheduleTime(OffsetDateTime ts) {
            // Only stateful processors may pick their own retry time; stateless ones always get
            // the default delay.
            if (!eventProcessorWrapper.getProcessor().isStateful()) {
                throw new IllegalStateException("Stateless processor can not set schedule time."); 
            }
            this.scheduleTime = ts;
        }
        
        public OffsetDateTime getCreateTime() {
            return (OffsetDateTime) record.get("creat");
        }

        public int getRetries() {
            Integer r = (Integer) record.get("retries");
            // A missing retry count counts as zero, selecting the first delay.
            return r == null ? 0 : r;
        }
        public TYPE getType() {
            return TYPE.fromString((String) record.get("typ"));
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit id into an int the same way Long.hashCode does.
            result = prime * result
                    + (int) (recordId ^ (recordId >>> 32));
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
            InnerRecordEvent other = (InnerRecordEvent) obj;
            if (recordId != other.recordId)
                return false;
            return true;
        }
        
    }
}
