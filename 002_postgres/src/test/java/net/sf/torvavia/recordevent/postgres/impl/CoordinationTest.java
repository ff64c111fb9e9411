/*
 * Integration tests that start Spring Boot contexts on the shared test database and check how
 * instances coordinate: partition grants to a listener, two instances sharing partitions and
 * handing over the lead, purging, an event whose notice comes after it was queried, the exchange
 * of record changes, and disabled processing. Each test first calls TestDatabase.reset, so tables
 * start empty and identities restart at 1, which the hand-written inserts with proc=1 rely on. The
 * framework fills thread-safe lists on the test's beans from its own threads, and
 * TestDatabase.await polls them. Some tests send notices on the 'torvavia_record_event' channel
 * with pg_notify to play other instances or late notices.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.PartitionGrant;
import net.sf.torvavia.recordevent.PartitionListener;
import net.sf.torvavia.recordevent.PartitionRegistry;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.exchange.ExportableTable;
import net.sf.torvavia.recordevent.exchange.ImportableTable;
import net.sf.torvavia.recordevent.exchange.RecordChange;
import net.sf.torvavia.recordevent.exchange.RecordChangeExchanger;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;
import net.sf.torvavia.recordevent.postgres.impl.TestDatabase.TestProcessor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

class CoordinationTest {

    /**
     * The four partitions 0 to 3 that a processor registered with four partitions holds in total,
     * whether on one instance or split over two.
     */
    static final Set<Integer> ALL = Set.of(0, 1, 2, 3);

    /**
     * Builds a stateful TestProcessor with batch size 100 that completes every event it gets; its
     * code is the table name plus "-processor", which the registerPartitions calls and SQL inserts
     * below must match.
     */
    static TestProcessor completing(String table) {
        return new TestProcessor(table, true, 100, TestProcessor.COMPLETE);
    }

    /**
     * Keeps each LeaderEvent's isLeader flag in arrival order, so List.of(true) means the instance
     * became leader exactly once and never lost the lead while open.
     */
    static class Leadership implements ApplicationListener<LeaderEvent> {
        /**
         * Written on the framework's event threads and read by the test thread, hence the
         * copy-on-write list.
         */
        final List<Boolean> events = new CopyOnWriteArrayList<>();

        public void onApplicationEvent(LeaderEvent event) {
            events.add(event.isLeader());
        }
    }

    /**
     * Declares one PartitionListener with code "listener"; every grant change is appended, so the
     * last element is the current grant and earlier ones show how it got there.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Listening {
        final List<PartitionGrant> grants = new CopyOnWriteArrayList<>();

        @Bean
        PartitionListener partitionListener() {
            return new PartitionListener() {
                public String getCode() {
                    return "listener";
                }

                public void onPartitionGrantChange(PartitionGrant grant) {
                    grants.add(grant);
                }
            };
        }
    }

    /**
     * Registers three partitions for "listener", then checks that the grants only ever added
     * partitions until all three were held. It then plays three other instances and expects this
     * one to give all its partitions up.
     */
    @Test
    void registeredPartitionsAreGrantedToTheListener() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(Listening.class)) {
            context.getBean(PartitionRegistry.class).registerPartitions("listener", 3);

            List<PartitionGrant> grants = context.getBean(Listening.class).grants;
            // The grant can come in several steps, so only the newest one is compared; the isEmpty
            // check comes first so get(size - 1) is never called on an empty list.
            TestDatabase.await("all partitions granted", 30, () -> !grants.isEmpty() && grants.get(grants.size() - 1).getGranted().equals(Set.of(0, 1, 2)));
            // The union of every grant's increased set must be {0, 1, 2}, e.g. a grant adding {0,
            // 1} and a later one adding {2}.
            Set<Integer> increased = new HashSet<>();
            grants.forEach(g -> increased.addAll(g.getIncreased()));
            assertEquals(Set.of(0, 1, 2), increased);
            assertTrue(grants.stream().allMatch(g -> g.getDecreased().isEmpty()));

            // three more instances, whose ids sort first, get all three partitions: this one gives its own up
            context.getBean(JdbcTemplate.class).queryForList("SELECT pg_notify('torvavia_record_event', json_build_object('@type', 'instance',"
                    + " 'instance', i, 'leader', false, 'online', true, 'processors', json_build_array(id), 'revision', ?)::text)"
                    + " FROM torvavia_record_event_processor, unnest(ARRAY['0@a', '0@b', '0@c']) i WHERE code='listener'", InstanceCoordinator.toMd5(""));
            // The notice query above sends three notices in one statement: crossing the processor
            // row whose code is 'listener' with the unnested array gives one row, and so one
            // pg_notify, per instance id, each listing that processor's id. The wait passes once
            // the newest grant holds nothing.
            TestDatabase.await("the partitions given up", 30, () -> grants.get(grants.size() - 1).getGranted().isEmpty());
        }
    }

    /**
     * Both instances in the sharing test start from this config, so each context has its own
     * "shared-processor" and its own Leadership bean, told apart by the context they are fetched
     * from.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Sharing {
        @Bean
        TestProcessor sharedProcessor() {
            return completing("shared");
        }

        @Bean
        Leadership leadership() {
            return new Leadership();
        }
    }

    /**
     * The first context becomes leader and takes all four partitions, then four events are
     * scheduled 40 seconds ahead, one per partition. A second context joins and the partitions
     * must be split with no overlap while the first keeps the lead; all four events must then be
     * processed once in total. After the first context closes, the test keeps rewriting the leader
     * row's beat and expects the follower to give its partitions up, then to take all four and the
     * lead once the rewriting stops.
     */
    @Test
    void instancesShareThePartitionsAndTheLastOneTakesAllAndLeads() throws Exception {
        TestDatabase.reset();
        ConfigurableApplicationContext leader = TestDatabase.start(Sharing.class);
        // Partitions are registered only once this instance leads.
        TestDatabase.await("the leader", 30, () -> leader.getBean(InstanceCoordinator.class).isLeader());
        leader.getBean(PartitionRegistry.class).registerPartitions("shared-processor", 4);
        TestProcessor first = leader.getBean(TestProcessor.class);
        TestDatabase.await("all partitions granted", 30, () -> first.granted.equals(ALL));
        // one event a partition, waiting in the leader's buffers while the follower takes half of the partitions
        OffsetDateTime time = OffsetDateTime.now().plusSeconds(40);
        // Partition n gets payload "p" + n, e.g. partition 2 gets "p2"; with the 40 second
        // schedule none of them is processed before the follower has started.
        List<NewRecordEvent> waiting = ALL.stream().map(part -> {
            NewRecordEvent event = new NewRecordEvent("shared", "p" + part);
            event.setParitition(part);
            event.setScheduleTime(time);
            return event;
        }).collect(Collectors.toList());
        leader.getBean(RecordEventDispatcher.class).publishEvents(waiting);
        // The follower lives in the outer try and the leader in the inner try (leader), so the
        // leader is closed at the end of the inner block while the follower keeps running.
        try (ConfigurableApplicationContext follower = TestDatabase.start(Sharing.class)) {
            TestProcessor last = follower.getBean(TestProcessor.class);
            JdbcTemplate jdbc = follower.getBean(JdbcTemplate.class);
            try (leader) {
                // Both sets non-empty, sizes adding up to 4 and their union ALL together mean each
                // partition is held by exactly one instance, e.g. {0, 2} and {1, 3}.
                TestDatabase.await("the partitions shared", 40, () -> !first.granted.isEmpty() && !last.granted.isEmpty()
                        && first.granted.size() + last.granted.size() == 4 && union(first.granted, last.granted).equals(ALL));
                // The leader saw a single leadership event, true, and the follower never got true
                // while the leader was open.
                assertEquals(List.of(true), leader.getBean(Leadership.class).events);
                assertFalse(follower.getBean(Leadership.class).events.contains(true));

                // Up to 60 seconds, since the events were scheduled 40 seconds after publishing.
                TestDatabase.await("the waiting events completed", 60, () -> TestDatabase.records(leader, "state='C'").size() == 4);
                // The extra second gives any second delivery of an event time to show up in the
                // sum below, which must stay 4.
                Thread.sleep(1000);
                assertEquals(4, first.events.size() + last.events.size());
            }
            // a leader that beats in the table but is not heard: the follower gives its partitions up
            TestDatabase.await("the partitions revoked", 50, () -> jdbc.update("UPDATE torvavia_record_event_leader"
                    + " SET beat=(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP)*1000)::BIGINT") == 1 && last.granted.isEmpty());
            // Polling has stopped, so the beat is no longer written; the wait passes when the
            // follower holds ALL and has received a true leadership event.
            TestDatabase.await("the partitions and the lead taken over", 70,
                    () -> last.granted.equals(ALL) && follower.getBean(Leadership.class).events.contains(true));
        }
    }

    /**
     * The processor's purge time is overridden to 0.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Purging {
        @Bean
        TestProcessor purgingProcessor() {
            return new TestProcessor("purging", true, 100, TestProcessor.COMPLETE) {
                public int getPurgeTime() {
                    return 0;
                }
            };
        }
    }

    /**
     * Seeds a processor row and an error record created two hours ago and scheduled a day ahead,
     * then starts with max-stateful-retention set to 1. One event is published for an hour ahead
     * and one to run now; after the second completes, purgeEvent is called directly on each
     * processor wrapper. The old record must be deleted and only the pending "waiting" record
     * kept.
     */
    @Test
    void completedEventsArePurgedAndTheLeaderDeletesOldOnes() throws Exception {
        TestDatabase.reset();
        // The row's code and table match the Purging bean, and proc=1 in the record insert points
        // at this row because reset restarted the identities.
        TestDatabase.execute("INSERT INTO torvavia_record_event_processor(code,tab,stateful,purgetime) VALUES('purging-processor','purging','Y',0)",
                "INSERT INTO torvavia_record_event_record(proc,part,typ,payload,state,creat,schedule)"
                        + " VALUES(1,0,'I','old','E',current_timestamp - interval '2 hours',current_timestamp + interval '1 day')");
        try (ConfigurableApplicationContext context = TestDatabase.start(Purging.class,
                "torvavia.recordevent.postgres.max-stateful-retention=1")) {
            RecordEventDispatcher dispatcher = context.getBean(RecordEventDispatcher.class);
            NewRecordEvent waiting = new NewRecordEvent("purging", "waiting");
            waiting.setScheduleTime(OffsetDateTime.now().plusHours(1));
            dispatcher.publishEvent(waiting);
            dispatcher.publishEvent(new NewRecordEvent("purging", "done"));
            TestDatabase.await("the completed event", 30, () -> !TestDatabase.records(context, "state='C'").isEmpty());

            // Runs the purge at once on every registered processor, so the test need not wait for
            // it.
            context.getBean(EventProcessorRepository.class).getProcessors().values().forEach(EventProcessorWrapper::purgeEvent);
            TestDatabase.await("the old event deleted", 10, () -> TestDatabase.records(context, "payload='old'").isEmpty());
            // The completed "done" record is gone as well as the old one, while the one scheduled
            // an hour ahead stays.
            assertEquals(List.of("waiting"), payloads(TestDatabase.records(context, "true")));
        }
    }

    /**
     * Seeds processor 1 with partition 0 and a new record due in 30 seconds, so the starting
     * instance loads it through its query. The test then sends the record again as an insert
     * notice and checks that the processor still gets it only once.
     */
    @Test
    void anEventQueriedBeforeItsNoticeIsProcessedOnce() throws Exception {
        TestDatabase.reset();
        TestDatabase.execute("INSERT INTO torvavia_record_event_processor(code,tab,stateful,purgetime) VALUES('shared-processor','shared','Y',10)",
                "INSERT INTO torvavia_record_event_partition(proc,part) VALUES(1,0)",
                "INSERT INTO torvavia_record_event_record(proc,part,typ,payload,state,creat,schedule)"
                        + " VALUES(1,0,'I','queried','N',current_timestamp,current_timestamp + interval '30 seconds')");
        try (ConfigurableApplicationContext context = TestDatabase.start(Sharing.class)) {
            TestProcessor processor = context.getBean(TestProcessor.class);
            // The grant of partition 0 is what lets this instance query the seeded record.
            TestDatabase.await("the partition granted", 30, () -> processor.granted.equals(Set.of(0)));
            Thread.sleep(1000);
            // Nothing may run before the schedule time, 30 seconds after the insert.
            assertTrue(processor.events.isEmpty());
            // the insert notice comes after the query has loaded the event
            context.getBean(JdbcTemplate.class).queryForList("SELECT pg_notify('torvavia_record_event',"
                    + " (to_jsonb(r) || '{\"@type\": \"event\"}')::text) FROM torvavia_record_event_record r");

            // The 40 second wait covers the 30 second schedule of the seeded record.
            TestDatabase.await("the completed event", 40, () -> !TestDatabase.records(context, "state='C'").isEmpty());
            Thread.sleep(1000);
            // One event in total although the record came both from the query and from the notice.
            assertEquals(1, processor.events.size());
        }
    }

    /**
     * Keeps every change the framework sends, and the callback handed to receive, through which
     * the test pushes incoming changes.
     */
    static class Exchanger implements RecordChangeExchanger {
        final List<RecordChange> sent = new CopyOnWriteArrayList<>();
        /**
         * Set on a framework thread and read by the test thread, hence volatile.
         */
        volatile Consumer<List<RecordChange>> receiver;

        public void send(List<RecordChange> changes) {
            sent.addAll(changes);
        }

        public void receive(Consumer<List<RecordChange>> changes) {
            receiver = changes;
        }
    }

    /**
     * Exports table "orders" under the name "remote_orders", appending " exported" to each payload
     * in place before sending, and imports "remote_items" into local table "items", whose
     * processor completes what it gets.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Exchanging {
        @Bean
        ExportableTable exportedOrders() {
            return new ExportableTable() {
                public String getLocalName() {
                    return "orders";
                }

                public String getExportName() {
                    return "remote_orders";
                }

                // Changes the given list's elements and returns that same list.
                public List<RecordChange> processBeforeExport(List<RecordChange> data) {
                    data.forEach(c -> c.setPayload(c.getPayload() + " exported"));
                    return data;
                }
            };
        }

        @Bean
        ImportableTable importedItems() {
            return new ImportableTable() {
                public String getImportName() {
                    return "remote_items";
                }

                public String getLocalName() {
                    return "items";
                }
            };
        }

        @Bean
        TestProcessor itemsProcessor() {
            return completing("items");
        }
    }

    /**
     * Gets the beans of Exchanging through inheritance and adds the Exchanger bean.
     */
    @Configuration
    static class WithExchanger extends Exchanging {
        @Bean
        Exchanger exchanger() {
            return new Exchanger();
        }
    }

    /**
     * A delete event for "orders" on partition 2 must reach the exchanger under the export name,
     * with the payload changed by processBeforeExport and its type and partition kept. A change
     * then pushed in for "remote_items" must reach the "items" processor with its payload.
     */
    @Test
    void exportedChangesAreSentAndReceivedChangesPublished() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(WithExchanger.class)) {
            NewRecordEvent order = new NewRecordEvent("orders", "o1");
            order.setType(RecordEvent.TYPE.DELETE);
            order.setParitition(2);
            context.getBean(RecordEventDispatcher.class).publishEvent(order);

            Exchanger exchanger = context.getBean(Exchanger.class);
            TestDatabase.await("the sent change", 30, () -> !exchanger.sent.isEmpty());
            RecordChange sent = exchanger.sent.get(0);
            assertEquals(List.of("remote_orders", "o1 exported", RecordEvent.TYPE.DELETE, 2),
                    List.of(sent.getTable(), sent.getPayload(), sent.getType(), sent.getParitition()));

            RecordChange item = new RecordChange();
            item.setTable("remote_items");
            item.setPayload("i1");
            // Uses the callback the framework registered through receive.
            exchanger.receiver.accept(List.of(item));
            TestProcessor items = context.getBean(TestProcessor.class);
            TestDatabase.await("the received change", 30, () -> !items.events.isEmpty());
            assertEquals("i1", items.events.get(0).getPayload());
        }
    }

    /**
     * With the same tables but no RecordChangeExchanger bean, the record of an exported table ends
     * completed, its cause naming the bean that was not found.
     */
    @Test
    void withoutExchangerExchangeEventsAreDiscarded() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(Exchanging.class)) {
            context.getBean(RecordEventDispatcher.class).publishEvent(new NewRecordEvent("orders", "o1"));

            TestDatabase.await("the discarded exchange event", 30, () -> !TestDatabase.records(context, "state='C'").isEmpty());
            assertTrue(TestDatabase.records(context, "true").get(0).get("cause").toString()
                    .startsWith("Not found bean " + RecordChangeExchanger.class.getName()));
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class Disabled {
        @Bean
        TestProcessor disabledProcessor() {
            return completing("disabled");
        }
    }

    /**
     * With processor-enabled=false, a published event is stored and stays new, no processor gets
     * it and the instance never leads.
     */
    @Test
    void disabledProcessingStoresEventsOnly() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(Disabled.class,
                "torvavia.recordevent.postgres.processor-enabled=false")) {
            assertFalse(context.getBean(RecordEventProperties.class).isProcessorEnabled());
            context.getBean(RecordEventDispatcher.class).publishEvent(new NewRecordEvent("disabled", "stored"));

            // Nothing is expected to happen, so there is no condition to poll; a fixed eight
            // second wait is used instead.
            Thread.sleep(8000);
            assertEquals(List.of("N"), TestDatabase.records(context, "true").stream().map(r -> r.get("state")).collect(Collectors.toList()));
            assertTrue(context.getBean(TestProcessor.class).events.isEmpty());
            assertFalse(context.getBean(InstanceCoordinator.class).isLeader());
        }
    }

    /**
     * Takes the payload column of each row, in the rows' order.
     */
    static List<Object> payloads(List<Map<String, Object>> records) {
        return records.stream().map(r -> r.get("payload")).collect(Collectors.toList());
    }

    /**
     * Copies the first set, so neither argument is changed.
     */
    static Set<Integer> union(Set<Integer> a, Set<Integer> b) {
        Set<Integer> all = new HashSet<>(a);
        all.addAll(b);
        return all;
    }
}
