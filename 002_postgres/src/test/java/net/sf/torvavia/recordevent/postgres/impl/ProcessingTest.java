/*
 * Processing tests against one context started once for the whole class with
 * processor-parallelism=2 and five processors, each with its own action: retry, completing,
 * delayed, async and stateless. Tests write to different tables or payloads and filter on them,
 * since records and processor lists outlive each test. They publish through the
 * RecordEventDispatcher, then poll the stored records or the processor's lists. Static lists
 * collect what actions hand out, such as async contexts and exception messages, for the tests to
 * check.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.torvavia.recordevent.AsyncContext;
import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.RecordEventException;
import net.sf.torvavia.recordevent.RecordEventState;
import net.sf.torvavia.recordevent.postgres.impl.TestDatabase.TestProcessor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class ProcessingTest {

    /**
     * Each call of the async processor adds the context returned by startAsync, which the test
     * completes later.
     */
    static final List<AsyncContext> asyncs = new CopyOnWriteArrayList<>();
    /**
     * Messages of the IllegalStateException the stateless processor gets when it tries to set a
     * schedule time.
     */
    static final List<String> stateless = new CopyOnWriteArrayList<>();

    /**
     * Set in start and shared by every test.
     */
    static ConfigurableApplicationContext context;
    static RecordEventDispatcher dispatcher;

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        /**
         * Batch size 1, so each event comes in its own call. "exception" records an exception,
         * "throw" throws from the action, and any other payload is rescheduled three seconds ahead
         * on its first try (retries 0) and completed on the next one.
         */
        @Bean
        TestProcessor retryProcessor() {
            return new TestProcessor("retry", true, 1, events -> events.getEvents().forEach(e -> {
                if (e.getPayload().equals("exception")) {
                    e.setException("failed");
                } else if (e.getPayload().equals("throw")) {
                    throw new IllegalStateException("thrown");
                } else if (e.getRetries() == 0) {
                    e.setScheduleTime(OffsetDateTime.now().plusSeconds(3));
                } else {
                    e.setCompleted();
                }
            }));
        }

        @Bean
        TestProcessor completingProcessor() {
            return new TestProcessor("completing", true, 2, TestProcessor.COMPLETE);
        }

        @Bean
        TestProcessor delayedProcessor() {
            // Batch size 3 with a batch delay of 3000, which the partial batch test checks as a
            // gap of at least 2900 milliseconds.
            return new TestProcessor("delayed", true, 3, TestProcessor.COMPLETE) {
                public int getBatchDelay() {
                    return 3000;
                }
            };
        }

        @Bean
        TestProcessor asyncProcessor() {
            // Marks every event completed but also starts async processing, so the records stay
            // new until the context is completed.
            return new TestProcessor("async", true, 100, events -> {
                events.getEvents().forEach(RecordEvent::setCompleted);
                asyncs.add(events.startAsync());
            });
        }

        @Bean
        TestProcessor statelessProcessor() {
            // Stateless, so setScheduleTime throws; the message is kept and the event is left as
            // it is.
            return new TestProcessor("stateless", false, 100, events -> events.getEvents().forEach(e -> {
                try {
                    e.setScheduleTime(OffsetDateTime.now());
                } catch (IllegalStateException ex) {
                    stateless.add(ex.getMessage());
                }
            }));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.reset();
        // Two workers handle the partitions, which the batch test relies on when it spreads events
        // over partitions 0 and 1.
        context = TestDatabase.start(Application.class, "torvavia.recordevent.postgres.processor-parallelism=2");
        dispatcher = context.getBean(RecordEventDispatcher.class);
        // a leader is there after the listener started: every notice is heard from now on
        TestDatabase.await("leader", 30, () -> context.getBean(InstanceCoordinator.class).isLeader());
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static TestProcessor processor(String name) {
        return context.getBean(name, TestProcessor.class);
    }

    /**
     * Finds the processor by table inside the query; the table name is spliced into the SQL, so it
     * must contain no quote.
     */
    static List<Map<String, Object>> records(String table) {
        return TestDatabase.records(context, "proc=(SELECT id FROM torvavia_record_event_processor WHERE tab='" + table + "')");
    }

    /**
     * One new event per payload for the table, in argument order.
     */
    static List<NewRecordEvent> events(String table, String... payloads) {
        return Arrays.stream(payloads).map(p -> new NewRecordEvent(table, p)).collect(Collectors.toList());
    }

    /**
     * Publishes "exception", "throw" and "later" to the retry processor. Both failures must be
     * stored in error state after one try with their message, rescheduled about a minute later,
     * and "later" must come back at least three seconds after its first call.
     */
    @Test
    void failedEventsAreKeptForRetryAndRescheduledEventsComeBack() throws Exception {
        dispatcher.publishEvents(events("retry", "exception", "throw", "later"));

        // Records are ordered by id, so index 2 is "later", the last one published.
        TestDatabase.await("the rescheduled event completed", 40, () -> records("retry").get(2).get("state").equals("C"));
        List<Map<String, Object>> records = records("retry");
        assertEquals(Arrays.asList("E", 1, "failed"), Arrays.asList(records.get(0).get("state"), records.get(0).get("retries"), records.get(0).get("cause")));
        assertEquals(Arrays.asList("E", 1, "thrown"), Arrays.asList(records.get(1).get("state"), records.get(1).get("retries"), records.get(1).get("cause")));
        // the first default delay: one minute
        long delay = ((Timestamp) records.get(0).get("schedule")).getTime() - ((Timestamp) records.get(0).get("execut")).getTime();
        // A minute is 60000 milliseconds; up to two seconds either way is allowed.
        assertTrue(Math.abs(delay - 60000) < 2000);

        TestProcessor processor = processor("retryProcessor");
        // Indexes into events of the calls that got "later"; the same index gives the call's time
        // in times, e.g. calls 2 and 5 give times.get(5) - times.get(2).
        List<Integer> later = IntStream.range(0, processor.events.size())
                .filter(i -> processor.events.get(i).getPayload().equals("later")).boxed().collect(Collectors.toList());
        assertEquals(2, later.size());
        // 2900 rather than 3000 leaves room for clock and scheduling jitter.
        assertTrue(processor.times.get(later.get(1)) - processor.times.get(later.get(0)) >= 2900);
    }

    /**
     * An event scheduled five seconds ahead must not reach the processor before that time.
     */
    @Test
    void scheduledEventWaitsForItsTime() throws Exception {
        OffsetDateTime time = OffsetDateTime.now().plusSeconds(5);
        NewRecordEvent event = new NewRecordEvent("completing", "scheduled");
        event.setScheduleTime(time);
        dispatcher.publishEvent(event);

        TestProcessor processor = processor("completingProcessor");
        TestDatabase.await("the scheduled event", 40, () -> processor.events.stream().anyMatch(e -> e.getPayload().equals("scheduled")));
        // The index of the first "scheduled" event is also the index of its time in times.
        int index = IntStream.range(0, processor.events.size()).filter(i -> processor.events.get(i).getPayload().equals("scheduled")).findFirst().getAsInt();
        assertTrue(processor.times.get(index) >= time.toInstant().toEpochMilli());
    }

    /**
     * The async processor completes both events but starts async processing; the records must stay
     * new until every collected context is completed, then turn completed within ten seconds.
     */
    @Test
    void asyncEventsCompleteOnlyWithTheirContext() throws Exception {
        dispatcher.publishEvents(events("async", "a1", "a2"));

        TestDatabase.await("the async call", 30, () -> !asyncs.isEmpty());
        Thread.sleep(1000);
        assertEquals(Arrays.asList("N", "N"), records("async").stream().map(r -> r.get("state")).collect(Collectors.toList()));
        // Completes each context from a new thread and joins it, so completion comes from neither
        // the processing thread nor the test thread.
        Thread completer = new Thread(() -> asyncs.forEach(AsyncContext::complete));
        completer.start();
        completer.join();
        TestDatabase.await("completed records", 10, () -> records("async").stream().allMatch(r -> r.get("state").equals("C")));
    }

    /**
     * An event on partition 7 reaches the stateless processor and its record ends completed; the
     * schedule time call must have failed exactly once with the expected message.
     */
    @Test
    void statelessProcessorGetsLiveEventsAndCompletesThem() throws Exception {
        NewRecordEvent event = new NewRecordEvent("stateless", "live");
        event.setParitition(7);
        dispatcher.publishEvent(event);

        TestDatabase.await("the stateless event completed", 30,
                () -> records("stateless").stream().anyMatch(r -> r.get("state").equals("C")));
        // Index 0 holds this event because no other test publishes to "stateless".
        assertEquals("live", processor("statelessProcessor").events.get(0).getPayload());
        assertEquals(Arrays.asList("Stateless processor can not set schedule time."), stateless);
    }

    /**
     * Once the record is completed, processEvent with its id hands it to the processor again
     * before returning, as the count is read without waiting. A non-numeric id gives
     * IllegalArgumentException and an unknown numeric one RecordEventException.
     */
    @Test
    void processEventHandsOneRecordAgain() throws Exception {
        dispatcher.publishEvent(new NewRecordEvent("completing", "again"));
        TestDatabase.await("the completed record", 30,
                () -> records("completing").stream().anyMatch(r -> r.get("payload").equals("again") && r.get("state").equals("C")));
        String id = records("completing").stream().filter(r -> r.get("payload").equals("again")).findFirst().get().get("id").toString();

        dispatcher.processEvent(id);
        assertEquals(2, processor("completingProcessor").events.stream().filter(e -> e.getId().equals(id)).count());
        assertThrows(IllegalArgumentException.class, () -> dispatcher.processEvent("x1"));
        assertThrows(RecordEventException.class, () -> dispatcher.processEvent("999999"));
    }

    /**
     * Two events are stored an hour ahead, so they are still not completed when states are
     * submitted. The first is completed with "done" and the second set to error with a retry time;
     * a later error for the first must not change it, as it is already completed.
     */
    @Test
    void submittedStatesUpdateRecordsNotCompleted() throws Exception {
        List<NewRecordEvent> later = events("completing", "state1", "state2");
        later.forEach(e -> e.setScheduleTime(OffsetDateTime.now().plusHours(1)));
        dispatcher.publishEvents(later);
        // Read right after publishing, in id order, so index 0 is "state1".
        List<Map<String, Object>> records = records("completing").stream()
                .filter(r -> r.get("payload").toString().startsWith("state")).collect(Collectors.toList());
        String first = records.get(0).get("id").toString();
        String second = records.get(1).get("id").toString();
        // The nanoseconds are dropped so the stored schedule equals the retry time exactly.
        OffsetDateTime retry = OffsetDateTime.now().plusDays(1).withNano(0);

        dispatcher.submitStates(Arrays.asList(RecordEventState.ofCompleted(first, "done"), RecordEventState.ofException(second, "bad", retry)));
        dispatcher.submitState(RecordEventState.ofException(first, "too late", null));

        // Both ids are spliced into the query; rows come back ordered by id, first before second.
        records = TestDatabase.records(context, "id IN (" + first + "," + second + ")");
        assertEquals(Arrays.asList("C", "done"), Arrays.asList(records.get(0).get("state"), records.get(0).get("cause")));
        assertEquals(Arrays.asList("E", "bad"), Arrays.asList(records.get(1).get("state"), records.get(1).get("cause")));
        assertEquals(retry.toInstant(), ((Timestamp) records.get(1).get("schedule")).toInstant());
    }

    /**
     * Five events over partitions 0, 1, 0, 1, 0 for a processor with batch size 2; no call may
     * hold more than two events.
     */
    @Test
    void eventsComeInBatchesOfTheBatchSize() throws Exception {
        List<NewRecordEvent> batch = events("completing", "b1", "b2", "b3", "b4", "b5");
        // two workers (processor-parallelism): one of the even, one of the odd partitions
        IntStream.range(0, 5).forEach(i -> batch.get(i).setParitition(i % 2));
        dispatcher.publishEvents(batch);

        TestProcessor processor = processor("completingProcessor");
        TestDatabase.await("five events", 30, () -> processor.events.stream().filter(e -> e.getPayload().startsWith("b")).count() == 5);
        // calls holds the size of each call, e.g. partition 0 with three events gives calls of 2
        // and 1.
        assertTrue(processor.calls.stream().allMatch(size -> size <= 2));
    }

    /**
     * A single event followed by another must be delivered in separate calls at least 2900
     * milliseconds apart, as the delayed processor waits for its batch delay when a batch is not
     * full.
     */
    @Test
    void partialBatchesWaitForTheBatchDelay() throws Exception {
        TestProcessor processor = processor("delayedProcessor");
        dispatcher.publishEvent(new NewRecordEvent("delayed", "d1"));
        TestDatabase.await("the first event", 30, () -> !processor.events.isEmpty());
        dispatcher.publishEvent(new NewRecordEvent("delayed", "d2"));

        TestDatabase.await("the second event", 30, () -> processor.events.size() == 2);
        assertTrue(processor.times.get(1) - processor.times.get(0) >= 2900);
    }
}
