/*
 * Holds one RecordEventProcessor with its pool of workers and routes partitions and incoming
 * events to them. init builds the SQL set and the workers, taking the worker count from the
 * processor's parallelism or the configured default, so the processor, properties and executors
 * must be set before it runs. Granted partitions are spread by partition modulo worker count,
 * allocated ones go to the worker holding the fewest, and notifications use whichever of the two
 * maps matches the processor's statefulness. Grant changes are reported to the processor when it
 * is a PartitionListener.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.torvavia.recordevent.PartitionGrant;
import net.sf.torvavia.recordevent.PartitionListener;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Wrapper for <tt>RecordEventProcessor</tt>, responsible for creating 
 * <tt>EventProcessorWorker</tt> and assigning events of <tt>Partition</tt> to 
 * specified workers for processing
 *
 */
class EventProcessorWrapper implements DisposableBean {
	
	private static Logger logger = LoggerFactory.getLogger(EventProcessorWrapper.class);
	private int id;
	private RecordEventProcessor processor;
	private List<EventProcessorWorker> workers;
    private RecordEventProperties recordEventProperties;
	private ScheduledExecutorService scheduledExecutorService;
	private ExecutorService executorService;
    private JdbcConnection jdbc;
    private JdbcSqls sqls;
    /**
     * Partition to owning worker; its monitor also guards grant and revoke sequences.
     */
    private Map<Integer, EventProcessorWorker> grantedPartitions = new ConcurrentHashMap<>();
    private Map<Integer, EventProcessorWorker> allocatedPartitions = new ConcurrentHashMap<>();
    /**
     * Points at the granted map for stateful processors and the allocated map otherwise; stays
     * null until init.
     */
    private Map<Integer, EventProcessorWorker> notifyPartitions = null;

    
    public void init(long startEventId) {
        this.sqls = new JdbcSqls(recordEventProperties, processor);
        this.notifyPartitions = processor.isStateful() ? this.grantedPartitions : this.allocatedPartitions;

        // A non-positive processor value falls back to the configured parallelism, and the result
        // is raised to at least 1.
        int parall = processor.getParallelism() > 0 ? processor.getParallelism() : recordEventProperties.getProcessorParallelism();
    	parall = parall < 1 ? 1 : parall;
    	workers = new ArrayList<>(parall);
    	for (int i = 0; i < parall; i ++) {
    		// Stateless workers receive the starting event id; stateful ones do not.
    		EventProcessorWorker worker = processor.isStateful() ? new StatefulEventProcessorWorker(this) : new StatelessEventProcessorWorker(this, startEventId);
    		workers.add(worker);
        	worker.init();
    	}
    }
    
    @Override
    public void destroy() throws Exception {
    	int size = workers.size();
    	for (int i = 0; i < size; i ++) {
    		EventProcessorWorker w = workers.get(i);
    		w.destroy();
    	}
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public RecordEventProcessor getProcessor() {
		return processor;
	}

	public void setProcessor(RecordEventProcessor processor) {
		this.processor = processor;
	}

	public JdbcConnection getJdbc() {
		return jdbc;
	}

	public void setJdbc(JdbcConnection jdbc) {
		this.jdbc = jdbc;
	}

	public JdbcSqls getSqls() {
		return sqls;
	}
	
    public void setScheduledExecutorService(ScheduledExecutorService service) {
    	this.scheduledExecutorService = service;
    }

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

    public void addPartition(int part) {
        // Cheap check without the lock; it is repeated under the lock because another thread may
        // add the same partition meanwhile.
        if (allocatedPartitions.containsKey(part)) { return; }
        // Picks the worker holding the fewest allocated partitions; null only when there are no
        // workers.
        EventProcessorWorker worker = findLeastWorker(w -> w.getAllocatedPartitions().size());
        if (worker == null) {
            return;
        }
        synchronized (allocatedPartitions) {
            if (allocatedPartitions.containsKey(part)) { return; }
            allocatedPartitions.put(part, worker);
            worker.allocatePartitions(part);
        }
    }

    public List<Integer> getGrantedPartitions() {
        synchronized (grantedPartitions) {
            // Returns a copy, so callers cannot change the map through it.
            return new ArrayList<>(grantedPartitions.keySet());
        }
    }

    public void grantPartitions(int[] newParts) {
    	// The diff is computed against the current grant before the revoke below clears it, so the
    	// listener sees the real change.
    	PartitionGrant partitionGrant = createPartitionGrant(newParts);
    	if (partitionGrant == null) {
    		return;
    	}

    	if (!grantedPartitions.isEmpty()) {
            // Revokes without telling the listener, which receives one combined change at the end.
            revokePartitions(false);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Grant partitions: {} {}", processor.getCode(), newParts);
        }
        synchronized (grantedPartitions) {
            int workSize = this.workers.size();
            Map<Integer, List<Integer>> workParts = new HashMap<>();
            IntStream.of(newParts).forEach(part -> {
                // Partition 4, 7 and 9 with three workers go to workers 1, 1 and 0, so workers 0
                // and 1 each get one grant call.
                int workIndex = part % workSize;
                EventProcessorWorker worker = workers.get(workIndex);
                grantedPartitions.put(part, worker);
                workParts.computeIfAbsent(workIndex, idx -> { return new ArrayList(); }).add(part);
            });
            
            workParts.forEach((workIndex, ps) -> {
                this.workers.get(workIndex).grantPartitions(ps.stream().mapToInt(Integer::intValue).toArray());
            });
            
            // Fired inside the lock, after every worker has its new partitions.
            updatePartitionGrant(partitionGrant);
        }
    }

    public void revokePartitions() {
    	revokePartitions(true);
    }

    /**
     * With doGrant the listener is told that every partition was removed; the map is cleared
     * before the workers are told.
     */
    private void revokePartitions(boolean doGrant) {
        if (logger.isDebugEnabled()) {
            logger.debug("Revoke partitions: {} {}", processor.getCode(), grantedPartitions.keySet());
        }
        synchronized (grantedPartitions) {
        	if (doGrant) {
        		// Null when nothing was granted, which updatePartitionGrant ignores.
        		PartitionGrant partitionGrant = createPartitionGrant(new int[0]);
        		updatePartitionGrant(partitionGrant);
        	}
            grantedPartitions.clear();
        }
        int size = workers.size();
        for (int i = 0; i < size; i ++) {
            EventProcessorWorker w = workers.get(i);
            w.revokePartitions();
        }
    }
    
    private PartitionGrant createPartitionGrant(int[] newParts) {
    	Set<Integer> oldSet = grantedPartitions.keySet();
    	Set<Integer> newSet = Arrays.stream(newParts).boxed().collect(Collectors.toSet());
    	Set<Integer> increased = new HashSet<>(newSet);
    	increased.removeAll(oldSet);
    	Set<Integer> decreased = new HashSet<>(oldSet);
    	decreased.removeAll(newSet);
    	// Null means the new set equals the current one, so callers skip all work.
    	if (increased.isEmpty() && decreased.isEmpty()) {
    		return null;
    	}
    	return new PartitionGrant() {

			@Override
			public Set<Integer> getGranted() {
				return newSet;
			}

			@Override
			public Set<Integer> getIncreased() {
				return increased;
			}

			@Override
			public Set<Integer> getDecreased() {
				return decreased;
			}
    		
    	};
    	
    }

    private void updatePartitionGrant(PartitionGrant grant) {
    	if (grant == null) {
    		return;
    	}
    	if (processor instanceof PartitionListener) {
    		PartitionListener listener = (PartitionListener) processor;
    		listener.onPartitionGrantChange(grant);
    	}
    }

    /**
     * Returns the first worker with the smallest count, so ties go to the earliest worker.
     */
    private EventProcessorWorker findLeastWorker(ToIntFunction<EventProcessorWorker> length) {
        EventProcessorWorker worker = null;
        int size = workers.size();
        for (int i = 0; i < size; i ++) {
            EventProcessorWorker w = workers.get(i);
            if (worker == null) { worker = w; continue; }
            if (length.applyAsInt(w) < length.applyAsInt(worker)) {
                worker = w;
            }
        }
        return worker;
    }

	public RecordEventProperties getRecordEventProperties() {
		return recordEventProperties;
	}

	public void setRecordEventProperties(RecordEventProperties recordEventProperties) {
		this.recordEventProperties = recordEventProperties;
	}
    
	public void notifyEvent(Map evt, long delta) {
        Integer part = (Integer) evt.get("part");
        // Events for partitions this node does not own are ignored.
        EventProcessorWorker worker = this.notifyPartitions.get(part);
        if (worker == null) { return; }
        if (worker.notifyEvent(evt, delta)) {
        	worker.processEvent();
        }
    }

    public void processEvent(Map evt) {
        Integer part = (Integer) evt.get("part");
        EventProcessorWorker worker = grantedPartitions.get(part);
        if (worker != null) {
            worker.processEvent(evt);
        } else {
            // Records of partitions not granted here fall back to the first worker.
            this.workers.get(0).processEvent(evt);
        }
    }

    public void purgeEvent() {
        try {
            Integer[] parts;
            synchronized (grantedPartitions) {
                // Snapshot taken under the lock so a concurrent grant or revoke cannot change it
                // mid-copy.
                parts = this.grantedPartitions.keySet().toArray(new Integer[0]);
            }
            if (parts.length == 0) {
                return;
            }
            //Purge the records of the granted partitions
            jdbc.callStatement(sqls.getPurgeRecordSql(), stmt -> {
                stmt.setInt(1, id);
                stmt.setArray(2, stmt.getConnection().createArrayOf("int4", parts));
                stmt.execute();
                return null;
            });
        } catch (Exception e) {
            logger.error("Purge record: " + getProcessor().getCode(), e);
        }
    }
}
