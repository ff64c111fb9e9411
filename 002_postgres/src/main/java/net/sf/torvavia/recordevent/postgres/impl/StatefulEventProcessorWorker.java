/*
 * Feeds a stateful processor from two buffers, both ordered by schedule time then id. The notify
 * buffer is filled by notifyEvent with pushed inserts. The query buffer is filled by a periodic
 * database query over the granted partitions. eventIds holds the id of every event that is
 * buffered, batched or being processed, so neither source adds an event twice; ids leave when
 * eventProcessed reports them done. processEvents queries first, then merges the two buffers in
 * time order into a batch of due events. It then either reports how long to wait or hands the
 * batch to doProcessEvents. eventLock guards both buffers and the batch, and losing a partition
 * resets all of this state.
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
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * manage stateful event.
 *
 */
public class StatefulEventProcessorWorker extends EventProcessorWorker {

    private static Logger logger = LoggerFactory.getLogger(StatefulEventProcessorWorker.class);
    /**
     * Used when no ids are known, so the query's exclusion array always has an element.
     */
    private static Long[] INVALID_IDS = new Long[] { -1L };

    private Lock eventLock = new ReentrantLock();
    /**
     * Capped at three times the batch size by notifyEvent; the query buffer is capped there at
     * queryReservedSize, twice the batch size.
     */
    private SortedSet<InnerEvent> notifyEventBuffer = new TreeSet<InnerEvent>();
    private SortedSet<InnerEvent> queryEventBuffer = new TreeSet<InnerEvent>();

    /**
     * Zero makes the next queryEventToBuffer run without waiting for the stateful query delay.
     */
    private long lastQueryTime = 0;
    private int queryReservedSize;

    /**
     * Used as a set, so the values carry nothing. It is a concurrent map because eventProcessed
     * removes ids without taking eventLock.
     */
    private Map<Long, String> eventIds = new ConcurrentHashMap<Long, String>();

    /**
     * The batch being assembled; it can survive across calls when a partial batch waits out the
     * batch delay.
     */
    private List<Map> eventBatchList;

    /**
     * Written by eventProcessed and read when computing the batch delay wait.
     */
    private volatile long lastProcessTime = 0;

    public StatefulEventProcessorWorker(EventProcessorWrapper eventProcessorWrapper) {
        super(eventProcessorWrapper);
    }

    @Override
    public void init() {
        super.init();
        this.eventBatchList = new ArrayList<Map>(eventProcessorWrapper.getProcessor().getBatchSize());
        queryReservedSize = eventProcessorWrapper.getProcessor().getBatchSize() * 2;
    }

    @Override
    protected void grantedPartitionChanged(boolean add) {
        // Only losing partitions clears state; gained partitions are picked up by the next query.
        if (!add) {
            eventLock.lock();
            notifyEventBuffer.clear();
            queryEventBuffer.clear();
            eventIds.clear();
            eventBatchList.clear();
            // Forces an immediate requery for the remaining partitions.
            lastQueryTime = 0;
            eventLock.unlock();
            return;
        }
    }

    @Override
    protected void eventProcessed(List<Long> recordIds) {
        // Once removed, an id may be buffered again if the query or a notification returns it.
        recordIds.forEach(id -> eventIds.remove(id));
        lastProcessTime = System.currentTimeMillis();
    }

    /**
     * Notify record insert event.
     */
    @Override
    public boolean notifyEvent(Map evt, long delta) {
        InnerEvent newEvt = new InnerEvent(evt);
        Integer part = (Integer) evt.get("part");
        // Rejects ids already tracked, partitions not granted, and events scheduled later than now
        // plus the stateful query delay; none of these are buffered.
        if (eventIds.containsKey(newEvt.id) || !getGrantedPartitions().contains(part)
                || newEvt.time > System.currentTimeMillis() + eventProcessorWrapper.getSqls().getStatefulQueryDelay()) {
            return false;
        }
        int batch = eventProcessorWrapper.getProcessor().getBatchSize();
        eventLock.lock();
        try {
            // At capacity, the latest event of the notify buffer is pushed into the query buffer,
            // which may drop its own latest in turn. With a batch size of 10, the caps are 30 and
            // 20.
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

    /**
     * Returns null when there was room and the event was added. When the set is full and the event
     * sorts after the last one, the new event comes back unadded and unregistered. Otherwise it
     * inserts the new event and evicts the last one, unregistering the evicted id so a later query
     * can fetch it again.
     */
    private InnerEvent compareAndReplaceEvent(SortedSet<InnerEvent> set, int max, InnerEvent newEvt) {
        if (set.size() < max) {
            eventIds.put(newEvt.id, "");
            set.add(newEvt);
            return null;
        }
        InnerEvent last = set.last();
        if (newEvt.compareTo(last) > 0) {
            return newEvt;
        }
        eventIds.put(newEvt.id, "");
        set.add(newEvt);
        set.remove(last);
        eventIds.remove(last.id);
        return last;
    }

    /**
     * process events
     */
    @Override
    protected void processEvents(Consumer<ProcessResult> cb) throws Exception {
        // Refills the query buffer before draining, so fresh rows can take part in this batch.
        queryEventToBuffer();
        processEventFromBuffer(cb);
    }

    // -> query_buffer
    private void queryEventToBuffer() throws InterruptedException {
        Set<Integer> partitions = getGrantedPartitions();
        // Skips the query with no granted partitions, when the query buffer is above its reserve,
        // or within the stateful query delay of the last query.
        if (partitions.size() == 0 || queryEventBuffer.size() > queryReservedSize || System.currentTimeMillis() < lastQueryTime
                + eventProcessorWrapper.getSqls().getStatefulQueryDelay()) {
            return;
        }
        List<Map> evts = eventProcessorWrapper.getJdbc().callStatement(eventProcessorWrapper.getSqls().getStatefulQuerySql(), stmt -> {
            stmt.setInt(1, eventProcessorWrapper.getId());
            // Parameters are the worker id, the granted partitions as int4[], and the known ids as
            // int8[] to exclude.
            stmt.setArray(2, stmt.getConnection().createArrayOf("int4", partitions.toArray(new Integer[0])));

            Long[] idArray = eventIds.keySet().toArray(new Long[0]);
            stmt.setArray(3, stmt.getConnection().createArrayOf("int8", idArray.length > 0 ? idArray : INVALID_IDS));
            return eventProcessorWrapper.getJdbc().resultSetToList(stmt.executeQuery());
        });
        eventLock.lock();
        evts.forEach(e -> {
            InnerEvent evt = new InnerEvent(e);
            // An id may have been added by notifyEvent between the query and taking the lock.
            if (eventIds.containsKey(evt.id)) {
                return;
            }
            eventIds.put(evt.id, "");
            queryEventBuffer.add(evt);
        });
        eventLock.unlock();
        lastQueryTime = System.currentTimeMillis();
    }

    // processor <- (notify_buffer +query_buffer)
    private void processEventFromBuffer(Consumer<ProcessResult> cb) throws InterruptedException {
        int batch = eventProcessorWrapper.getProcessor().getBatchSize();
        List<Map> events = null;
        long ct = System.currentTimeMillis();
        eventLock.lock();
        try {
            long firstTime = 0;
            // Only fills the room left, since a delayed batch from an earlier call may already
            // hold events.
            int fetch = batch - eventBatchList.size();
            for (int i = 0; i < fetch; i++) {
                InnerEvent ne = notifyEventBuffer.isEmpty() ? null : notifyEventBuffer.first();
                InnerEvent qe = queryEventBuffer.isEmpty() ? null : queryEventBuffer.first();
                if (ne == null && qe == null) {
                    break;
                } else if (ne != null && qe == null) {
                    // Buffers are sorted by time, so once a head is not yet due, nothing behind it
                    // is; the loop stops and remembers that head's time.
                    if (!addEvent(ne, ct)) {
                        firstTime = ne.time;
                        break;
                    }
                    notifyEventBuffer.remove(ne);
                } else if (ne == null && qe != null) {
                    if (!addEvent(qe, ct)) {
                        firstTime = qe.time;
                        break;
                    }
                    queryEventBuffer.remove(qe);
                    // Draining the query buffer allows an immediate requery to refill it.
                    lastQueryTime = 0;
                } else {
                    if (ne.compareTo(qe) < 0) {
                        if (!addEvent(ne, ct)) {
                            firstTime = ne.time;
                            break;
                        }
                        notifyEventBuffer.remove(ne);
                    } else {
                        if (!addEvent(qe, ct)) {
                            firstTime = qe.time;
                            break;
                        }
                        queryEventBuffer.remove(qe);
                        lastQueryTime = 0;
                    }
                }
            }
            int evtSize = eventBatchList.size();
            if (evtSize == 0) {
                // With nothing due, the result waits until the earliest pending event. For
                // example, one due at ct + 500 gives 500 ms; with no pending event,
                // ProcessResult(true) is returned.
                cb.accept(firstTime == 0 ? new ProcessResult(true) : new ProcessResult(firstTime - ct));
                return;
            }
            long delay = eventProcessorWrapper.getProcessor().getBatchDelay();
            // A partial batch waits for the batch delay, counted from the last processing, unless
            // the worker is destroyed. For example, a delay of 1000 ms with the last processing
            // 300 ms ago waits 700 ms.
            if (evtSize < batch && delay > 0 && !destroyed) {
                long waitTime = delay - (System.currentTimeMillis() - lastProcessTime);
                if (waitTime > 0) {
                    cb.accept(new ProcessResult(waitTime));
                    return;
                }
            }
            // Copied so the shared batch list can be cleared while doProcessEvents runs outside
            // the lock.
            events = new ArrayList<Map>(eventBatchList);
            eventBatchList.clear();
        } finally {
            eventLock.unlock();
        }
        doProcessEvents(events, true, cb);
    }

    /**
     * An event scheduled after time is not due and is left in its buffer.
     */
    private boolean addEvent(InnerEvent evt, long time) {
        if (evt.time > time) {
            return false;
        }
        eventIds.put(evt.id, "");
        eventBatchList.add(evt.event);
        return true;
    }

    /**
     * TreeSet ordering uses compareTo (schedule time, then id), while equals and hashCode use only
     * the id.
     */
    static class InnerEvent implements Comparable<InnerEvent> {
        long id;
        long time;
        Map event;

        InnerEvent(Map evt) {
            this.event = evt;
            this.id = (Long) evt.get("id");
            // Schedule converted to epoch milliseconds so it compares directly with
            // System.currentTimeMillis.
            this.time = ((OffsetDateTime) evt.get("schedule")).toInstant().toEpochMilli();
        }

        @Override
        public int compareTo(InnerEvent o) {
            int diff = time == o.time ? 0 : (time > o.time ? 1 : -1);
            return diff == 0 ? (id == o.id ? 0 : (id < o.id ? -1 : 1)) : (diff < 0 ? -1 : 1);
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
