/*
 * Elects one leader among instances that share a PostgreSQL leader table, and lets that leader
 * spread event-processor partitions over the live instances. doCoordinate runs the loop: a
 * follower takes over the term with a conditional UPDATE once leader heartbeats stop, while the
 * leader refreshes its beat, drops silent instances and recomputes assignments. Heartbeats and
 * authorizations go out as JSON through NOTIFY on the torvavia_record_event channel, and
 * processHeartBeat records reported heartbeats into instanceInfos, which the loop also reads. Each
 * instance reports an MD5 revision of its granted partitions, and the leader rebalances only after
 * every reported revision matches what it granted. Offers to sleepQueue wake the loop early.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.util.StringUtils;

public class InstanceCoordinator implements DisposableBean,ApplicationEventPublisherAware{
    private static Logger logger = LoggerFactory.getLogger(InstanceCoordinator.class);
    

    /**
     * Serves as the "unassigned" marker in partitionInstances and as the wake-up token offered to
     * sleepQueue.
     */
    private static String EMPTY_STRING = "";
    
    /**
     * Heartbeat interval in milliseconds; the timeout is three times this (30000 ms) and the
     * loop's sleep steps are a fifth of it (2000 ms).
     */
    private static long HEART_BEAT_INTERVAL = 10000l;
    private RecordEventProperties recordEventProperties;
    
    /**
     * Built from the backend pid and client address of a pooled connection, in the form pid@host.
     */
    private volatile String instanceId;
    private volatile boolean leader = false;
    /**
     * False means the partition assignment must be recomputed by the leader before checkInstance
     * reports balanced again.
     */
    private volatile boolean balanced = true;
    private volatile boolean destroyed = false;
    /**
     * Local time of the last processed leader heartbeat; 0 means none was seen or the leader
     * announced it went offline.
     */
    private volatile long lastLeaderBeat = 0;
    
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Entries carry no data; the loop polls with a timeout, so any offer ends the current sleep at
     * once.
     */
    private BlockingQueue sleepQueue = new LinkedBlockingDeque();
    private JdbcConnection jdbcConn;
    private EventProcessorRepository processorRepository;
    private ApplicationEventPublisher applicationEventPublisher;
    
    private Map<String,InstanceInfo> instanceInfos = new HashMap<>();//实例id->{授权版本,提交版本}
    private Map<Integer,Map<Integer,String>> partitionInstances = new HashMap<>();//{processor->{part,instance}}
    
    /**
     * Both statements use the database clock (epoch milliseconds), so beats written by different
     * hosts compare against one time source; the leader's beat update matches on its own term, so
     * zero rows means another instance has raised the term.
     */
    private String updateTermBeatSql;
    private String increaseTermSql;
    
    public InstanceCoordinator(RecordEventProperties recordEventProperties,JdbcConnection jdbcConnection,EventProcessorRepository eventProcessorRepository) {
        this.recordEventProperties = recordEventProperties;
        this.processorRepository = eventProcessorRepository;
        this.jdbcConn = jdbcConnection;
        String epoch = "((EXTRACT(EPOCH FROM CURRENT_TIMESTAMP)*1000)::BIGINT)";
        
        updateTermBeatSql = "UPDATE "+recordEventProperties.getLeaderTable()+" SET beat="+epoch+" WHERE term=?;";
        // takes over the term only when the current leader's beat has timed out
        increaseTermSql = "UPDATE "+recordEventProperties.getLeaderTable()
        +" SET term=term+1,beat="+epoch
        +" WHERE term=? AND beat<("+epoch+" - "+getHeartBeatTimeout()+");";
    }
    
    
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }


    /**
     * The flag stops the loop, and the offered token wakes a sleeping loop so shutdown does not
     * wait up to a full interval.
     */
    public void destroy() throws Exception {
        destroyed = true;
        sleepQueue.offer(EMPTY_STRING);
    }

    public String getInstanceId() {
        return instanceId;
    }
    
    public boolean isLeader() {
        return leader;
    }

    /**
     * Blocks the calling thread until destroy, interruption or loss of the leader term.
     */
    void coordinate() {
        doCoordinate();
    }
    private void doCoordinate() {
        balanced = true;
        Map<Integer,EventProcessorWrapper> processorWrappers = processorRepository.getProcessors();
        instanceId = jdbcConn.callStatement(statement->{
            ResultSet stRes = statement.executeQuery("SELECT pg_backend_pid()::text || '@' || host(inet_client_addr()) addr;");
            stRes.next();
            return stRes.getString(1);
        });
        // Registers this instance locally with the revision of an empty partition list, which
        // equals the initial granted value, so it starts out confirmed.
        processHeartBeat(instanceId,false,true,computeRevision(new ArrayList<>()),processorWrappers.keySet().stream().mapToInt(Integer::intValue).toArray());
        
        sendHeartBeat();
        // Makes sure a leader row exists before its term is read.
        int currentTerm = loadOrInsertLeaderTerm();
        // Backoff: sleep starts at 2000 ms and grows by 2000 each round to a ceiling of 10000; it
        // falls back to 2000 while authorizations are pending.
        long sleepStep = HEART_BEAT_INTERVAL / 5;
        long sleepTime = sleepStep;
        while(!destroyed && !Thread.currentThread().isInterrupted()) {
            if(!leader) {
                // Takeover is only tried after no leader heartbeat arrived for one interval.
                if(isLeaderLate()) {
                    currentTerm = loadOrInsertLeaderTerm();
                    // The UPDATE succeeds only if the stored beat is older than 30 s, so a leader
                    // that still writes its beat keeps the term even if its notifications arrive
                    // late.
                    if(increaseTerm(currentTerm)) {
                        currentTerm++;
                        changeLeader(true);
                        // Skips the sleep so the new leader writes its beat and rebalances right
                        // away.
                        balanced = false;
                        continue;
                    }
                    // When takeover fails, own partitions are dropped once no leader beat has been
                    // seen for the full timeout.
                    checkLeaderTime();
                }
            }
            else {
                // Zero updated rows means the term moved on, so this instance stops coordinating.
                if(!updateLeaderBeat(currentTerm)){
                    break;
                }
                if(!checkInstance()) {
                    sleepTime = sleepStep;
                }
            }
            try {
                sleepQueue.poll(sleepTime,TimeUnit.MILLISECONDS);
                if(sleepTime<HEART_BEAT_INTERVAL) {
                    sleepTime += sleepStep;
                }
            }catch(InterruptedException e) {
                break;
            }
        }
        
        // Shutdown order: step down, announce non-leader status (offline only when destroyed,
        // since online is !destroyed), then release every local partition.
        if(leader) {
            changeLeader(false);
        }
        sendHeartBeat(false);
        revokeAllPartition();
    }

    /**
     * All assignments are reset to unassigned so the next leader builds them from scratch;
     * listeners are told of the change through a LeaderEvent.
     */
    private void changeLeader(boolean lead) {
        if(logger.isDebugEnabled()) {
            logger.debug("Change leader status: {}",lead);
        }
        synchronized(partitionInstances) {
            partitionInstances.forEach((proc,parts)->{
                parts.keySet().forEach(part->{
                    parts.put(part, EMPTY_STRING);
                });
            });
        }
        this.leader = lead;
        applicationEventPublisher.publishEvent(new LeaderEvent(lead));
    }
    
    /**
     * A partition already known is ignored; a new one starts unassigned, marks the assignment
     * unbalanced and wakes the loop.
     */
    void addPartition(int proc,int part) {
        synchronized(partitionInstances) {
            Map<Integer,String> parts = partitionInstances.computeIfAbsent(proc, p->new HashMap<>());
            if(!parts.containsKey(part)) {
                parts.put(part, EMPTY_STRING);
                balanced = false;
                sleepQueue.offer(EMPTY_STRING);
            }
        }
    }
    
    long getHeartBeatInterval() {
        return HEART_BEAT_INTERVAL;
    }
    
    /**
     * 30000 ms, both for expiring silent instances and for the database beat check.
     */
    long getHeartBeatTimeout() {
        return HEART_BEAT_INTERVAL * 3;
    }
    
    /**
     * A leader heartbeat refreshes lastLeaderBeat, and a leader going offline resets it to 0 so
     * followers see the leader as late at once. Online heartbeats create or refresh the instance
     * entry; offline ones remove it, free its partitions and request a rebalance.
     */
    void processHeartBeat(String instance,boolean master,boolean online,String revision,int[] procIds) {
        long currentTime = System.currentTimeMillis();
        if(master) {
            lastLeaderBeat = online ? currentTime : 0;
        }
        synchronized(instanceInfos) {
            if(online) {
                InstanceInfo instInfo = instanceInfos.computeIfAbsent(instance, (inst)->{
                    InstanceInfo info = new InstanceInfo();
                    info.granted = computeRevision(new ArrayList<>());
                    return info;
                });
                int[] oldProcs = instInfo.processors;
                // Null becomes the empty string so checkInstance can call equals on it.
                instInfo.revision = (revision==null) ? EMPTY_STRING : revision;
                instInfo.lastHeartBeat = currentTime;
                instInfo.processors = procIds;
                // Compared in order, so the same processor ids reported in another order also
                // count as a change and trigger a rebalance.
                if(!Arrays.equals(oldProcs, procIds)) {
                    balanced = false;
                    sleepQueue.offer(EMPTY_STRING);
                }
            }else {
                instanceInfos.remove(instance);
                clearPartitionInstances(Arrays.asList(instance));
                balanced = false;
                sleepQueue.offer(EMPTY_STRING);
            }
        }
    }
    
    void sendHeartBeat() {
        sendHeartBeat(isLeader());
    }
    
    /**
     * Does nothing before instanceId is known. The revision hashes this instance's granted
     * partitions as "procId-part" strings, the same form rebalance uses, so leader and instance
     * compute equal values for equal grants.
     */
    void sendHeartBeat(boolean lead) {
        if(!StringUtils.hasText(instanceId)) {
            return;
        }
        ObjectNode obj = objectMapper.createObjectNode();
        obj.put("@type", "instance");
        obj.put("instance", instanceId);
        obj.put("leader", lead);
        obj.put("online", !destroyed);
        ArrayNode rows = obj.putArray("processors");
        
        List<String> parts = new ArrayList<>();
        processorRepository.getProcessors().forEach((k,proc)->{
            rows.add(k);
            proc.getGrantedPartitions().forEach(part->{
                parts.add(proc.getId()+"-"+part);
            });
        });
        // Example: granted partitions 2-1 and 1-0 sort to [1-0, 2-1] and hash the joined text
        // "1-02-1".
        obj.put("revision", computeRevision(parts));
        jdbcConn.callStatement(stmt->{
            stmt.execute("NOTIFY torvavia_record_event,'"+obj.toString()+"';");
            return null;
        });
        
    }
    
    /**
     * The fast path only reads. Otherwise, inside a transaction, it locks the table, reads again,
     * and inserts term 0 with beat 0, a beat old enough for the first takeover attempt to pass at
     * once. The call is repeated while it yields null.
     */
    private int loadOrInsertLeaderTerm() {
        Integer term = loadLeaderTerm();
        if(term!=null) {
            return term;
        }
        
        ConnectionCallable<Integer> call = new ConnectionCallable<Integer>() {
            public Integer call(Connection connection) throws SQLException{
                // With auto-commit off, the table lock holds until commit or rollback; rollback
                // ends the transaction when another instance inserted the row first.
                connection.setAutoCommit(false);
                String lockSql = "LOCK TABLE "+recordEventProperties.getLeaderTable()+";";
                jdbcConn.callStatement(connection, lockSql, (stmt)->{
                    stmt.execute();
                    return null;
                });
                Integer term = loadLeaderTerm(connection);
                if(term!=null) {
                    connection.rollback();
                    return term;
                }
                
                String insertSql = "INSERT INTO "+recordEventProperties.getLeaderTable()+"(term,beat) VALUES(0,0) RETURNING term;";
                
                term = jdbcConn.callStatement(connection, insertSql, (stmt)->{
                    stmt.execute();
                    ResultSet rs = stmt.getResultSet();
                    rs.next();
                    return rs.getInt(1);
                });
                connection.commit();
                return term;
            }
        };
        do {
            term = jdbcConn.callConnection(call);
        }while(term == null);
        return term;
    }
    
    private Integer loadLeaderTerm() {
        return jdbcConn.callConnection(conn->{
            return loadLeaderTerm(conn);
        });
    }
    /**
     * Reads only the first row, and returns null when the table is empty.
     */
    private Integer loadLeaderTerm(Connection connection) {
        return jdbcConn.callStatement(connection,statement->{
            ResultSet stRes = statement.executeQuery("SELECT term FROM "+recordEventProperties.getLeaderTable());
            if(stRes.next()) {
                return stRes.getInt(1);
            }
            return null;
        });
    }
    
    /**
     * True only if a row with this term was updated.
     */
    private boolean updateLeaderBeat(int term) {
        return jdbcConn.callStatement(updateTermBeatSql, statement->{
            statement.setInt(1, term);
            statement.execute();
            return statement.getUpdateCount()>0;
        });
    }
    
    private boolean increaseTerm(int term) {
        return  jdbcConn.callStatement(increaseTermSql,statement->{
            statement.setInt(1, term);
            statement.execute();
            return statement.getUpdateCount()>0;
        });
    }
    
    /**
     * Holds the repository map's monitor while every processor revokes its partitions.
     */
    private void revokeAllPartition() {
        Map<Integer,EventProcessorWrapper> processorWrappers = processorRepository.getProcessors();
        synchronized(processorWrappers) {
            processorWrappers.forEach((procId,processor)->{
                processor.revokePartitions();
            });
        }
    }
    
    /**
     * Example: a leader beat 25 s ago keeps the partitions; 31 s ago exceeds the 30 s timeout and
     * revokes them all.
     */
    private void checkLeaderTime() {
        if(lastLeaderBeat > System.currentTimeMillis() - getHeartBeatTimeout()) {
            return;
        }
        lastLeaderBeat = 0;
        revokeAllPartition();
    }
    
    /**
     * Late means no leader heartbeat within the last 10000 ms.
     */
    private boolean isLeaderLate() {
        return lastLeaderBeat < System.currentTimeMillis() - (HEART_BEAT_INTERVAL);
    }
    
    /**
     * Expires instances silent for over 30 s, collects those whose reported revision differs from
     * the grant, and maps each processor to its live instances. Returns false while authorizations
     * were resent, and rebalances only when the assignment is unbalanced and every instance has
     * confirmed.
     */
    private boolean checkInstance() {
        long removeTime = System.currentTimeMillis() - getHeartBeatTimeout();
        List<String> notMatches = new ArrayList<>();
        List<String> removeds = new ArrayList<>();
        Map<Integer,List<String>> procInstances = new HashMap<>();
        boolean unbalanced;
        synchronized(instanceInfos) {
            Iterator<Map.Entry<String,InstanceInfo>> it = instanceInfos.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String,InstanceInfo> entry = it.next();
                String inst = entry.getKey();
                InstanceInfo info = entry.getValue();
                if(entry.getValue().lastHeartBeat<removeTime) {
                    removeds.add(inst);
                    it.remove();
                    balanced = false;
                    sleepQueue.offer(EMPTY_STRING);
                    continue;
                }
                if(!info.revision.equals(info.granted)) {
                    notMatches.add(inst);
                }
                int[] processors = info.processors;
                for(int p=0;p<processors.length;p++) {
                    List<String> insts = procInstances.computeIfAbsent(processors[p], pro->new ArrayList<>());
                    insts.add(inst);
                }
            }
            // balanced is set true under the lock before rebalancing, so a change arriving
            // meanwhile sets it false again and causes another round.
            unbalanced = !balanced && notMatches.isEmpty();
            if(unbalanced) {
                balanced = true;
            }
        }
        // Partitions of expired instances are freed after the instanceInfos lock is released.
        if(!removeds.isEmpty()) {
            clearPartitionInstances(removeds);
        }
        if(!notMatches.isEmpty()) {
            notMatches.forEach(inst->{
                sendAuthorization(inst);
            });
            return false;
        }
        if(!unbalanced) {
            return true;
        }
        
        rebalance(procInstances);
        return true;
    }
    
    private void clearPartitionInstances(List<String> insts) {
        synchronized(partitionInstances) {
            insts.forEach(inst->{
                partitionInstances.forEach((proc,parts)->{
                    parts.forEach((k,v)->{
                        if(inst.equals(v)) {
                            parts.put(k, EMPTY_STRING);
                        }
                    });
                });
            });
        }
    }
    
    /**
     * For each processor with live instances, ids are sorted and partition k goes to insts[k %
     * size]; with instances [a, b] and partitions 0, 1, 2 that gives a, b, a. Processors without
     * instances keep their prior values. Every grant is then reset to the empty-list revision and
     * overwritten for instances holding partitions.
     */
    private void rebalance(Map<Integer,List<String>> procInstances) {
        Map<String,List<String>> instanceParts = new HashMap<>();
        synchronized(partitionInstances) {
            partitionInstances.forEach((proc,parts)->{
                List<String> insts = procInstances.get(proc);
                if(insts == null) {
                    return;
                }
                Collections.sort(insts);
                int instSize = insts.size();
                parts.forEach((k,v)->{
                    parts.put(k, insts.get(k%instSize));
                });
            });
            partitionInstances.forEach((proc,parts)->{
                parts.forEach((k,v)->{
                    List<String> par = instanceParts.computeIfAbsent(v, i->new ArrayList<>());
                    par.add(proc+"-" + k);
                });
            });
        }
        synchronized(instanceInfos) {
            instanceInfos.values().forEach(info->info.granted = computeRevision(new ArrayList<>()));
            instanceParts.forEach((inst,parts)->{
                InstanceInfo info = instanceInfos.get(inst);
                // Entries grouped under the unassigned marker, or under an instance no longer
                // known, have no info and are skipped.
                if(info==null) {
                    return;
                }
                info.granted = computeRevision(parts);
            });
        }
    }
    
    /**
     * Sorts the given list in place, so the hash does not depend on the order partitions were
     * collected.
     */
    private String computeRevision(List<String> parts) {
        Collections.sort(parts);
        return toMd5(parts.stream().collect(Collectors.joining()));
    }
    
    /**
     * Sends one authorization per processor, listing the partitions assigned to inst; processors
     * where it holds nothing get an empty parts array. Messages are built under the lock and sent
     * after it is released.
     */
    private void sendAuthorization(String inst) {
        List<String> events = new ArrayList<>();
        synchronized(partitionInstances) {
            partitionInstances.forEach((proc,pi)->{
                ObjectNode obj = objectMapper.createObjectNode();
                obj.put("@type", "authorization");
                obj.put("instance", inst);
                obj.put("authorizer", instanceId);
                obj.put("proc", proc);
                ArrayNode rows = obj.putArray("parts");
                pi.entrySet()
                .stream()
                .filter(p->inst.equals(p.getValue()))
                .map(p->p.getKey())
                .forEach(part->rows.add(part));
                events.add(obj.toString());
            });
        }
        events.forEach(evt->{
            jdbcConn.callStatement(stmt->{
                stmt.execute("NOTIFY torvavia_record_event,'"+evt+"';");
                return null;
            });
        });
    }
    
    /**
     * granted is the revision the leader computed for the instance; revision is what the instance
     * last reported. They are equal once the instance has applied its grant.
     */
    private static class InstanceInfo{
        String granted = EMPTY_STRING;
        String revision = EMPTY_STRING;
        int[] processors = new int[0];
        long lastHeartBeat;
    }
    
    /**
     * The hex text from BigInteger drops leading zeros, so a digest may be shorter than 32
     * characters; both sides use this same method, so comparisons still match.
     */
    static String toMd5(String text) {
        byte[] digest = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            digest = md5.digest(text.getBytes("utf-8"));
        }catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
        
        return new BigInteger(1, digest).toString(16);
    }
}
