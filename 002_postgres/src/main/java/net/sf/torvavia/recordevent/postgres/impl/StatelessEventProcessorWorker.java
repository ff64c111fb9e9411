/*
 * Delivers new-record events to the processor in one of two modes, switched by fromQuery.
 * notifyEvent numbers each incoming event and puts it on a bounded in-memory queue, and
 * consumeQueue drains that queue in batches. When the numbering shows a gap, queryEvents instead
 * reads events after lastEventId from the database, for this processor and its allocated
 * partitions. It then checks the queue for the entry matching lastEventId, and on a match goes
 * back to queue mode.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * manage stateless event.
 *
 */
public class StatelessEventProcessorWorker extends EventProcessorWorker {

    private static Logger logger = LoggerFactory.getLogger(StatelessEventProcessorWorker.class);

    /**
     * True selects queryEvents, false selects consumeQueue; both methods flip it.
     */
    private volatile boolean fromQuery;
    /**
     * Id of the last event passed to doProcessEvents; queryEvents fetches events after it and
     * discards queued entries below it.
     */
    private volatile long lastEventId = 0;

    /**
     * Gives each notification an index; a positive delta advances it without queuing anything,
     * which leaves a gap that consumeQueue detects.
     */
    private AtomicLong queueSequence = new AtomicLong(0l);

    /**
     * Index of the last queue entry taken; consumeQueue expects each next entry to be exactly one
     * higher.
     */
    private volatile long lastQueueIndex;

    private BlockingQueue<QueueEvent> eventQueue;

    public StatelessEventProcessorWorker(EventProcessorWrapper eventProcessorWrapper, long initEventId) {
        super(eventProcessorWrapper);
        this.lastEventId = initEventId;
    }

    @Override
    public void init() {
        super.init();
        // Capacity is three batches, e.g. batch size 100 gives room for 300 queued events.
        this.eventQueue = new ArrayBlockingQueue<QueueEvent>(eventProcessorWrapper.getProcessor().getBatchSize() * 3);
    }

    @Override
    protected void grantedPartitionChanged(boolean add) {

    }

    @Override
    protected void eventProcessed(List<Long> recordIds) {

    }

    /**
     * Notify record insert event.
     */
    @Override
    public boolean notifyEvent(Map evt, long delta) {
        if (delta > 0) {
            // Skipped events consume index numbers, so later queued entries no longer follow on
            // from lastQueueIndex.
            queueSequence.addAndGet(delta);
            return false;
        } else {
            long index = queueSequence.incrementAndGet();
            QueueEvent qm = new QueueEvent(index, evt);
            // offer does not block; on a full queue it returns false and the index is lost, which
            // again shows up as a gap.
            return eventQueue.offer(qm);
        }
    }

    /**
     * process events
     */
    @Override
    protected void processEvents(Consumer<ProcessResult> cb) throws Exception {
        if (fromQuery) {
            queryEvents(cb);
        } else {
            consumeQueue(cb);
        }

    }

    // NOTE: queryEvents and consumeQueue do not work meanwhile.
    private void queryEvents(Consumer<ProcessResult> cb) throws InterruptedException {
        Set<Integer> partitions = getAllocatedPartitions();
        // With no partitions there is nothing to query, so it reports true without touching the
        // database.
        if (partitions.size() == 0) {
            cb.accept(new ProcessResult(true));
            return;
        }
        List<Map> events = eventProcessorWrapper.getJdbc().callStatement(eventProcessorWrapper.getSqls().getStatelessQuerySql(), stmt -> {
            stmt.setInt(1, eventProcessorWrapper.getId());
            stmt.setArray(2, stmt.getConnection().createArrayOf("int4", partitions.toArray(new Integer[0])));
            stmt.setObject(3, lastEventId);
            return eventProcessorWrapper.getJdbc().resultSetToList(stmt.executeQuery());
        });
        // Nothing in the database and nothing queued means queue mode can resume.
        if (events.size() == 0 && eventQueue.size() == 0) {
            fromQuery = false;
            cb.accept(new ProcessResult(true));
            return;
        } else if (events.size() > 0) {
            doProcessEvents(events, true, cb);
            // The last row's id becomes the cursor for the next query.
            lastEventId = (Long) events.get(events.size() - 1).get("id");

        }
        while (true) {
            QueueEvent qe = eventQueue.poll(0, TimeUnit.MILLISECONDS);
            if (qe == null || destroyed) {
                break;
            }
            long id = (Long) qe.event.get("id");
            lastQueueIndex = qe.index;
            // An entry below the cursor is already covered by the query results and is skipped.
            if (id < lastEventId) {
                continue;
            } else if (id == lastEventId) {
                fromQuery = false;
                cb.accept(new ProcessResult(false));
                return;
            }
            // A newer entry means the query has not caught up yet, so it stays in query mode for
            // the next round.
            cb.accept(new ProcessResult(false));
            return;
        }
        cb.accept(new ProcessResult(true));
    }

    private void consumeQueue(Consumer<ProcessResult> cb) throws InterruptedException {
        int size = eventProcessorWrapper.getProcessor().getBatchSize();
        List<Map> events = new ArrayList<Map>(size);
        for (int i = 0; i < size; i++) {
            // On shutdown it falls back to query mode, so a later run does not rely on this queue.
            if (destroyed) {
                fromQuery = true;
                cb.accept(new ProcessResult(true));
                return;
            }
            QueueEvent qe = eventQueue.poll(0, TimeUnit.MILLISECONDS);
            if (qe == null) {
                break;
            }
            lastQueueIndex++;
            // E.g. lastQueueIndex 5 and a polled index of 7 (index 6 was skipped) trips this check
            // and switches to query mode.
            if (qe.index != lastQueueIndex) {
                fromQuery = true;
                break;
            }
            events.add(qe.event);
        }
        if (events.size() > 0) {
            doProcessEvents(events, true, cb);
            // Advances the cursor so a later switch to query mode continues after this batch.
            lastEventId = (Long) events.get(events.size() - 1).get("id");
        } else {
            cb.accept(new ProcessResult(true));
            return;
        }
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
