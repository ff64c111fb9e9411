/*
 * Registers each record event processor, and each partition listener that is not itself a
 * processor, as a row in the processor table, then builds one EventProcessorWrapper per row id.
 * All wrappers share a single-thread scheduler and one worker pool, both created here. The
 * constructor prepares SQL and the pool, init runs after construction to resolve ids and a common
 * start event id and start every wrapper, and destroy stops the wrappers before the two pools.
 * createPartitions adds partition rows for a code already registered by init.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.sf.torvavia.recordevent.PartitionGrant;
import net.sf.torvavia.recordevent.PartitionListener;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.RecordEvents;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class EventProcessorRepository implements DisposableBean {

    public static Logger logger = LoggerFactory.getLogger(EventProcessorRepository.class);

    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, new InnerThreadFactory("torvavia-record-event-executor-schedule"));

    private RecordEventProperties recordEventProperties;

    private List<RecordEventProcessor> processors;

    private Map<Integer, EventProcessorWrapper> processorWrappers = new HashMap<>();

    private ExecutorService executorService;

    private JdbcConnection jdbc;

    private String insertProcessorSql;

    private String queryProcessorSql;

    private String createPartitionSql;

    public EventProcessorRepository(RecordEventProperties recordEventProperties,
                                    JdbcConnection jdbc,
                                    List<RecordEventProcessor> processors,
                                    List<PartitionListener> listeners) {
        this.recordEventProperties = recordEventProperties;
        this.processors = new ArrayList<RecordEventProcessor>(processors);

        // A listener that is also a RecordEventProcessor is skipped, so only plain listeners get
        // an InnerPartitionListener adapter added to the processor list.
        listeners.forEach(lis -> {
            if (lis instanceof RecordEventProcessor) {
                return;
            }
            this.processors.add(new InnerPartitionListener(lis));
        });


        this.jdbc = jdbc;
        // Upsert keyed on code that changes the row only when tab, stateful or purgetime differ;
        // RETURNING therefore yields an id only for a new or changed row, and an unchanged
        // existing row returns nothing, which getProcessorId handles with a second query.
        this.insertProcessorSql = "INSERT INTO " + recordEventProperties.getProcessorTable() + "(code,tab,stateful,purgetime)" +
                " VALUES(?,?,?,?) ON CONFLICT (code) " +
                " DO UPDATE SET tab=excluded.tab,stateful=excluded.stateful,purgetime=excluded.purgetime" +
                " WHERE " + recordEventProperties.getProcessorTable() + ".tab<>excluded.tab OR " + recordEventProperties.getProcessorTable() + ".stateful<>excluded.stateful" +
                " OR " + recordEventProperties.getProcessorTable() + ".purgetime<>excluded.purgetime" +
                " RETURNING id ;";

        this.queryProcessorSql = "SELECT id FROM " + recordEventProperties.getProcessorTable() + " WHERE code=?;";

        // DO NOTHING makes repeated calls for the same (proc, part) pair harmless.
        createPartitionSql = "INSERT INTO " + this.recordEventProperties.getPartitionTable() + "(proc,part)" +
                " VALUES(?,?) ON CONFLICT(proc,part) DO NOTHING ;";


        //create executor
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // With no configured value the core size is a third of the CPUs but at least 3, e.g. 12
        // CPUs gives max(3, 4) = 4 and 6 CPUs gives max(3, 2) = 3.
        int cores = recordEventProperties.getCoreThreads() > 0 ? recordEventProperties.getCoreThreads() : Math.max(3, availableProcessors / 3);
        int max = recordEventProperties.getMaxThreads() > 0 ? recordEventProperties.getMaxThreads() : cores;

        // A max below cores is raised to cores; because the LinkedBlockingQueue is unbounded it
        // never fills, and ThreadPoolExecutor only adds threads beyond the core size when its
        // queue is full.
        this.executorService = new ThreadPoolExecutor(cores, max < cores ? cores : max, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                new InnerThreadFactory("torvavia-record-event-executor"));

        if (logger.isDebugEnabled()) {
            logger.debug("RecordEventProcessor ExecutorService: coreThreads:{}, maxThreads:{}", cores, max);
        }
    }

    @PostConstruct
    public void init() {
        // Finds the first record created since this JVM started; min over no rows is SQL NULL,
        // which getLong reads as 0, as does the no-row branch.
        String startEventIdSql = "SELECT min(id) FROM " + recordEventProperties.getRecordTable() + " WHERE creat>=?";

        long startEventId = jdbc.callStatement(startEventIdSql, stmt -> {

            long start = ManagementFactory.getRuntimeMXBean().getStartTime();

            // JVM start time in epoch millis is turned into an OffsetDateTime in the system zone
            // so it can be bound against the creat column.
            OffsetDateTime off = OffsetDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());

            stmt.setObject(1, off);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });

        //创建所有的处理器对象
        Set has = new HashSet();

        // The map is keyed by database id while duplicates are detected by code; a repeated code
        // throws IllegalStateException and aborts init after the earlier wrappers have already
        // been started.
        for (int i = 0; i < processors.size(); i++) {
            RecordEventProcessor processor = processors.get(i);

            EventProcessorWrapper wrapper = new EventProcessorWrapper();
            wrapper.setProcessor(processor);
            wrapper.setJdbc(this.jdbc);
            wrapper.setRecordEventProperties(recordEventProperties);
            // Resolving the id also inserts or updates this processor's row, with the table name
            // lowercased.
            wrapper.setId(this.getProcessorId(processor.getCode(), processor.getTable(), processor.isStateful(), processor.getPurgeTime()));
            wrapper.setScheduledExecutorService(scheduledExecutorService);
            wrapper.setExecutorService(executorService);
            processorWrappers.put(wrapper.getId(), wrapper);
            if (has.contains(processor.getCode())) {
                throw new IllegalStateException("Record event processor code repeat");
            }
            has.add(processor.getCode());

            // Every wrapper is started from the same start event id computed above.
            wrapper.init(startEventId);

        }

    }

    /**
     * Wrappers are stopped before the pools; shutdown lets already queued tasks finish but rejects
     * new ones and does not wait for them.
     */
    public void destroy() throws Exception {

        Iterator<EventProcessorWrapper> it = processorWrappers.values().iterator();
        while (it.hasNext()) {
            EventProcessorWrapper wrapper = it.next();
            wrapper.destroy();
        }

        scheduledExecutorService.shutdown();
        executorService.shutdown();
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<Integer, EventProcessorWrapper> getProcessors() {
        return processorWrappers;
    }

    /**
     * Linear search by code over registered wrappers; partitions are numbered from 0, so a count
     * of 3 creates parts 0, 1 and 2, a count of 0 or less creates none, and raising the count
     * later adds only the new numbers.
     */
    public void createPartitions(String listenerOrProcessCode, int partitionCount) {
        EventProcessorWrapper wrapper = processorWrappers.values().stream().filter(p -> p.getProcessor().getCode().equals(listenerOrProcessCode)).findFirst().orElse(null);
        if (wrapper == null) {
            throw new IllegalStateException("Invalid listener or process code: " + listenerOrProcessCode);
        }

        int proc = wrapper.getId();
        for (int i = 0; i < partitionCount; i++) {
            this.createPartition(proc, i);
        }
    }

    /**
     * The Integer arguments are unboxed by setInt, so a null throws NullPointerException.
     */
    public void createPartition(Integer proc, Integer part) {
        jdbc.callStatement(createPartitionSql, stmt -> {

            stmt.setInt(1, proc);
            stmt.setInt(2, part);
            stmt.execute();
            return null;

        });
    }


    /**
     * Both the upsert and the fallback lookup run on one connection obtained through
     * callConnection.
     */
    private int getProcessorId(String code, String table, boolean stateful, int purgetime) {

        ConnectionCallable<Integer> call = new ConnectionCallable<Integer>() {
            @Override
            public Integer call(Connection connection) throws SQLException {


                int procId = jdbc.callStatement(connection, insertProcessorSql, stmt -> {

                    stmt.setString(1, code);
                    stmt.setString(2, table.toLowerCase());
                    // Stateful is stored as the single character Y or N.
                    stmt.setString(3, stateful ? "Y" : "N");
                    stmt.setInt(4, purgetime);

                    stmt.execute();

                    // execute is used instead of executeQuery because the INSERT returns rows
                    // through RETURNING; -1 marks that no row came back.
                    ResultSet set = stmt.getResultSet();
                    int id = -1;
                    if (set.next()) {
                        id = set.getInt(1);
                    }
                    return id;
                });

                // -1 means the row already existed with identical values; the lookup calls next
                // without checking because the conflict on code implies the row exists.
                if (procId == -1) {//已经存在
                    procId = jdbc.callStatement(connection, queryProcessorSql, stmt -> {

                        stmt.setString(1, code);

                        ResultSet set = stmt.executeQuery();
                        set.next();
                        return set.getInt(1);

                    });
                }

                return procId;
            }
        };
        return jdbc.callConnection(call);
    }

    /**
     * Creates daemon threads named prefix-1, prefix-2 and so on, so pool threads do not keep the
     * JVM alive.
     */
    static class InnerThreadFactory implements ThreadFactory {

        int seq = 1;
        String prefix;

        private InnerThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        public Thread newThread(Runnable r) {

            Thread thread = new Thread(r);
            thread.setDaemon(true);

            thread.setName(prefix + "-" + (seq++));
            return thread;
        }
    }

    /**
     * Lets a PartitionListener take part as a processor: it reports a fixed table name, is never
     * stateful, marks every event it receives completed without other work, and forwards partition
     * grant changes to the wrapped listener.
     */
    static class InnerPartitionListener implements RecordEventProcessor, PartitionListener {
        PartitionListener listener;

        public InnerPartitionListener(PartitionListener listener) {
            this.listener = listener;
        }

        @Override
        public String getCode() {
            return listener.getCode();
        }

        @Override
        public String getTable() {
            return "torvavia_record_event_partition_mock";
        }

        @Override
        public void processEvent(RecordEvents events) {
            events.getEvents().forEach(evt -> evt.setCompleted());
        }

        @Override
        public boolean isStateful() {
            return false;
        }

        @Override
        public void onPartitionGrantChange(PartitionGrant grant) {
            listener.onPartitionGrantChange(grant);
        }
    }
}
