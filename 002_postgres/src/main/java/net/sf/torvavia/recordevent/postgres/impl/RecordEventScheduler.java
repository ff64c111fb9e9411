/*
 * Runs the background work for record-event processors on a small scheduled pool: heartbeats, a
 * long-lived LISTEN loop on a PostgreSQL channel, periodic coordination, and purging.
 * Notifications carry JSON whose @type picks the route: events go to the matching processor
 * wrapper, instance messages feed the coordinator, authorizations grant partitions when addressed
 * to this instance, and partition messages register new partitions. Partitions are also reloaded
 * from the partition table before each purge, and both partition paths lock the processor map.
 * When processors are disabled the constructor leaves every dependency null and no task is
 * scheduled.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.torvavia.recordevent.RecordEventException;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;

public class RecordEventScheduler implements DisposableBean, SmartInitializingSingleton {

	public static Logger logger = LoggerFactory.getLogger(RecordEventScheduler.class);

	private EventProcessorRepository processorRepository;
	/**
	 * Four daemon threads; the listen task keeps one busy for as long as its connection loop runs.
	 */
	private ScheduledExecutorService scheduledExecutorService=Executors.newScheduledThreadPool(4,new InnerThreadFactory("torvavia-record-event-schedule"));
	private JdbcConnection jdbc;

	private volatile boolean destroyed = false;
	/**
	 * Last event id seen in a notification, used to count skipped ids.
	 */
	private AtomicLong lastNotifyEventId = new AtomicLong();
	private ObjectMapper objectMapper = new ObjectMapper();
	private InstanceCoordinator instanceCoordinator;
	private String deleteSql;
	private String loadPartitionsSql;
	/**
	 * Processor id to the partitions already passed to createPartition, so each pair is created
	 * only once.
	 */
	private Map<Integer,Set<Integer>> createdPartitions = new HashMap<>();

	public RecordEventScheduler(RecordEventProperties recordEventProperties, JdbcConnection jdbc, EventProcessorRepository eventProcessorRepository,
			InstanceCoordinator instCoordinator) {
		// Leaving processorRepository null is what makes afterSingletonsInstantiated skip
		// scheduling.
		if (!recordEventProperties.isProcessorEnabled())
			return;
		this.processorRepository = eventProcessorRepository;
		this.instanceCoordinator = instCoordinator;
		this.jdbc = jdbc;

		// init delete sql

		List<String> states = new ArrayList<>(2);
		// Each positive retention adds one OR clause; a stateful retention of 60 deletes rows of
		// stateful processors created more than 60 minutes ago.
		if (recordEventProperties.getMaxStatefulRetention()>0) {
			states.add(" ( proc IN (SELECT id FROM "+recordEventProperties.getProcessorTable()+" WHERE stateful='Y') AND creat < (current_timestamp - interval '"
					+ recordEventProperties.getMaxStatefulRetention() +" minutes') ) ");
		}
		if (recordEventProperties.getMaxStatelessRetention()>0) {
			states.add(" ( proc IN (SELECT id FROM "+recordEventProperties.getProcessorTable()+" WHERE stateful='N') AND creat < (current_timestamp - interval '"
					+ recordEventProperties.getMaxStatelessRetention() +" minutes') ) ");
		}
		StringBuilder delSql = new StringBuilder("DELETE FROM " + recordEventProperties.getRecordTable() + " WHERE ");
		for (int s = 0; s < states.size(); s++) {
			if (s > 0)
				delSql.append(" OR ");
			delSql.append(states.get(s));
		}
		delSql.append(" ; ");
		// With neither retention positive, deleteSql stays null and runDelete does nothing.
		if (states.size() > 0) {
			deleteSql = delSql.toString();
		}

		loadPartitionsSql = "SELECT * FROM " + recordEventProperties.getPartitionTable();
	}

	@Override
	public void afterSingletonsInstantiated() {
		if (this.processorRepository == null)
			return;
		// With fixed delay, each next run starts only after the previous one ends, so the listen
		// task restarts 60 seconds after its loop exits.
		scheduledExecutorService.scheduleWithFixedDelay(()-> scheduleHeartBeat(),
				1,instanceCoordinator.getHeartBeatInterval(),TimeUnit.MILLISECONDS);
		scheduledExecutorService.scheduleWithFixedDelay(()-> scheduleListenEvent(),
				2,60,TimeUnit.SECONDS);
		scheduledExecutorService.scheduleWithFixedDelay(()-> scheduleCoordinator(),
				4,5,TimeUnit.SECONDS);
		scheduledExecutorService.scheduleWithFixedDelay(()-> schedulePurgeEvent(),
				6,300,TimeUnit.SECONDS);
	}

	@Override
	public void destroy() throws Exception {
		// The flag stops the listen loop; shutdown prevents further scheduled runs.
		this.destroyed = true;
		scheduledExecutorService.shutdown();
		// let the listener and the coordinator end (its offline heartbeat included) before the DataSource closes
		if (instanceCoordinator != null)
			instanceCoordinator.destroy();
		// Waits at most five seconds for running tasks to finish.
		scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
	}

	private void scheduleHeartBeat() {
		// Exceptions are logged here because an exception escaping a fixed-delay task would cancel
		// all its later runs.
		try {
			instanceCoordinator.sendHeartBeat();
		} catch (Exception e) {
			logger.error("Schedule HeatBeat", e);
		}
	}

	private void scheduleCoordinator() {
		try {
			instanceCoordinator.coordinate();
		} catch (Exception e) {
			logger.error("Schedule Coordinator", e);
		}
	}

	private void schedulePurgeEvent() {
		try {
			// Partitions are refreshed from the table before the wrappers purge.
			loadPartitions(processorRepository.getProcessors());
			Collection<EventProcessorWrapper> processorWrappers = processorRepository.getProcessors().values();
			processorWrappers.forEach(proc -> proc.purgeEvent());
			runDelete();
		} catch (Exception e) {
			logger.error("Schedule delete", e);
		}
	}

	private void scheduleListenEvent() {
		Map<Integer,EventProcessorWrapper> processorWrapperMap = processorRepository.getProcessors();
		try {
			ConnectionCallable call = new ConnectionCallable() {
				@Override
				public Object call(Connection connection) throws SQLException {
					PGConnection pGConnection = connection.unwrap(PGConnection.class);
					Statement stmt = connection.createStatement();
					stmt.execute("LISTEN torvavia_record_event");
					stmt.close();
					// getNotifications(500) waits up to 500 ms, so the destroyed flag and
					// interruption are checked at least about twice a second.
					while (!destroyed && !Thread.currentThread().isInterrupted() && !connection.isClosed()) {
						PGNotification[] notifys = pGConnection.getNotifications(500);
						// Null means nothing arrived during the wait.
						if (notifys == null)
							continue;
						for (int n = 0; n < notifys.length; n++) {
							PGNotification pn = notifys[n];
							try {
								JsonNode obj = objectMapper.readTree(pn.getParameter());
								// A missing @type field causes a NullPointerException, which ends
								// the loop, is logged by the outer catch, and waits for the next
								// scheduled restart.
								String type = obj.get("@type").asText();
								if ("event".equals(type)) {
									onNotifyEvent(processorWrapperMap,nodeToMap(obj));
								} else if ("instance".equals(type)) {									
									String instId = obj.get("instance").asText();
									String revision = obj.get("revision").asText();
									boolean leader = obj.get("leader").asBoolean();
									boolean online =obj.get("online").asBoolean();									
									ArrayNode an = (ArrayNode) obj.get("processors");
									int[] procId =new int[an.size()];
									for (int i = 0; i < an.size(); i++) {
										procId[i] = an.get(i).asInt();
									}
									instanceCoordinator.processHeartBeat(instId,leader, online, revision,procId);
								} else if ("authorization".equals(type)){
									String instId = obj.get("instance").asText();
									// Authorizations for other instances are ignored; a grant to
									// this instance is followed at once by a heartbeat.
									if (instId.equals(instanceCoordinator.getInstanceId())) {
										ArrayNode an = (ArrayNode) obj.get("parts");
										int[] parts =new int[an.size()];
										for (int i = 0; i < an.size(); i++) {
											parts[i] = an.get(i).asInt();
										}
										grantPartition(obj.get("proc").asInt(),parts);
										// refresh heartbeat
										scheduleHeartBeat();
									}
								} else if ("partition".equals(type)){
									// Locks the same map as loadPartitions so the two partition
									// updates do not interleave.
									synchronized(processorWrapperMap) {
										addPartition(processorWrapperMap,obj.get("id").asInt(),obj.get("proc").asInt(),obj.get("part").asInt());
									}
								}
							} catch (JsonProcessingException e) {
								// A malformed payload ends the loop and the connection; the outer
								// catch logs it.
								throw new RecordEventException(e.getLocalizedMessage(),e);
							}
						}
					}
					return null;
				}

			};
			jdbc.callConnection(call);
		} catch (Exception e) {
			logger.error("Schedule listen record event", e);
		}
	}

	/**
	 * Rows are read first and then applied under the map lock, so the lock is not held during the
	 * query.
	 */
	private void loadPartitions(Map<Integer,EventProcessorWrapper> processorWrappers) throws SQLException {
		List<int[]> list = new ArrayList<>();
		jdbc.callStatement(loadPartitionsSql, (stmt) -> {
			ResultSet set = stmt.executeQuery();
			while (set.next()) {
				list.add(new int[] { set.getInt("id"), set.getInt("proc"), set.getInt("part") });
			}
			return null;
		});
		synchronized(processorWrappers) {
			list.forEach(item -> addPartition(processorWrappers, item[0], item[1], item[2]));
		}
	}
	
	private void addPartition(Map<Integer,EventProcessorWrapper> processorWrappers,int id,int procId,int part) {
		// The coordinator learns of the partition even when no local wrapper exists for that
		// processor.
		instanceCoordinator.addPartition(procId,part);
		EventProcessorWrapper proc = processorWrappers.get(procId);
		if (proc==null) return;
		proc.addPartition(part);
	}

	private void grantPartition(int proc,int[] parts) {
		EventProcessorWrapper wrapper = processorRepository.getProcessors().get(proc);
		if (wrapper==null) return;
		wrapper.grantPartitions(parts);
	}
	
	/**
	 * Builds a record map with the same keys as a table row. id, proc, part and retries must be
	 * present, but text and timestamp fields are left out when absent or null.
	 */
	private Map nodeToMap(JsonNode obj) {
		Map res = new HashMap<>();
		ObjectNode root  = (ObjectNode)obj;
		res.put("id", obj.get("id").asLong());
		res.put("proc", obj.get("proc").asInt());
		res.put("part", obj.get("part").asInt());
		strNode(root,res,"typ");
		strNode(root,res,"payload");		
		tsNode(root,res,"creat");
		tsNode(root,res, "schedule");
		
		res.put("retries", obj.get("retries").asInt());
		strNode(root,res,"state");
		strNode(root,res,"cause");
		return res;
	}
	
	private void strNode(ObjectNode obj,Map map,String key) {
		JsonNode node = obj.get(key);
		if (node==null || node.isNull()) return;
		map.put(key,node.asText());
	}
	
	private void tsNode(ObjectNode obj,Map map,String key) {
		JsonNode node = obj.get(key);
		if (node==null || node.isNull()) return;
		String str = node.asText();
		// Expects ISO offset date-time text; any other format throws DateTimeParseException.
		map.put(key, OffsetDateTime.parse(str, DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}

	@SuppressWarnings("unchecked")
	void onNotifyEvent(Map<Integer, EventProcessorWrapper> processorWrapperMap, Map obj) {
		// The casts rely on nodeToMap storing id as Long and proc and part as Integer.
		long id = (Long) obj.get("id");
		Integer pid = (Integer) obj.get("proc");	
		Integer part = (Integer) obj.get("part");
		Set<Integer> parts = createdPartitions.get(pid);
		if (parts==null || !parts.contains(part)) {
			processorRepository.createPartition(pid,part);
			if (parts==null) {
				parts = new HashSet<>();
				createdPartitions.put(pid, parts);
			}
			parts.add(part);
		}
		long oldId = lastNotifyEventId.get();
		// Counts ids skipped since the last notification: after 10, id 14 gives 14 - 11 = 3, id 11
		// gives 0, and with no earlier id the result is 0.
		long diff = id - (oldId > 0 ? (oldId + 1) : id);
		lastNotifyEventId.set(id);
		// The id is recorded before this check, so notifications for unknown processors still
		// advance lastNotifyEventId.
		EventProcessorWrapper proc = processorWrapperMap.get(pid);
		if (proc == null)
			return;
		proc.notifyEvent(obj, diff);
	}

	private void runDelete() {
		// Only the leader instance runs the delete.
		if (deleteSql != null && instanceCoordinator.isLeader()) {
			jdbc.callStatement(deleteSql, stmt -> {
				stmt.execute();
				return null;
			});
		}
	}

	static class InnerThreadFactory implements ThreadFactory {	
		
		int seq = 1;
		String prefix ;
		private InnerThreadFactory(String prefix) {
			this.prefix = prefix;
		}
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// Daemon threads do not keep the JVM running.
			thread.setDaemon(true);
			// Threads are numbered from 1, as prefix-1, prefix-2 and so on.
			thread.setName(prefix+"-"+(seq++));
			return thread;
		}

	}

	
}
