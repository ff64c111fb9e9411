/*
 * Test helpers used by every test class here: reset the database through plain JDBC, start a
 * non-web Spring context on it, read rows of the record table, poll a condition with a deadline,
 * and a TestProcessor that records every call it gets. Tests call reset, then start, publish, and
 * poll with await on records or on a TestProcessor's lists.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.sf.torvavia.recordevent.PartitionGrant;
import net.sf.torvavia.recordevent.PartitionListener;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.RecordEvents;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts auto-configured application contexts on the test database, whose URL is
 * the setting torvavia.test.url.
 */
final class TestDatabase {

    /**
     * Taken from the system property, with a local database named test as default.
     */
    static final String URL = System.getProperty("torvavia.test.url", "jdbc:postgresql://127.0.0.1:5432/test");

    private TestDatabase() {
    }

    /** Applies the shipped schema and empties its tables. */
    static void reset() throws Exception {
        // Runs the schema script before the truncate, so the tables exist on a fresh database;
        // RESTART IDENTITY makes the next ids start again, which lets tests write proc=1.
        execute(new String(TestDatabase.class.getResourceAsStream("/torvavia_record_event_schema.sql").readAllBytes(), StandardCharsets.UTF_8),
                "TRUNCATE torvavia_record_event_leader, torvavia_record_event_processor, torvavia_record_event_partition,"
                        + " torvavia_record_event_exporttable, torvavia_record_event_record RESTART IDENTITY");
    }

    /** Runs the statements on the test database, outside any application context. */
    static void execute(String... statements) throws Exception {
        // Connects as postgres with no password; statements run in the given order on one
        // statement object, and the first failure stops the rest.
        try (Connection conn = DriverManager.getConnection(URL, "postgres", null);
                Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    static ConfigurableApplicationContext start(Class<?> config, String... properties) {
        // The datasource points at the test database; the caller's properties are added after,
        // e.g. "torvavia.recordevent.postgres.processor-enabled=false".
        return new SpringApplicationBuilder(config).web(WebApplicationType.NONE)
                .properties("spring.datasource.url=" + URL, "spring.datasource.username=postgres")
                .properties(properties).run();
    }

    static List<Map<String, Object>> records(ConfigurableApplicationContext context, String where) {
        // The where text is spliced into the query as is; rows are ordered by id, so list indexes
        // follow insert order.
        return context.getBean(JdbcTemplate.class).queryForList("SELECT * FROM torvavia_record_event_record WHERE " + where + " ORDER BY id");
    }

    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Seconds are widened to long before multiplying, e.g. 30 gives 30000 milliseconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that already holds passes at once;
        // otherwise it is checked every 200 milliseconds until the deadline fails the test.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    /** A processor of one table that keeps what it got and runs the test's action on each call. */
    static class TestProcessor implements RecordEventProcessor, PartitionListener {
        /**
         * The default action: marks every event of the call completed.
         */
        static final Consumer<RecordEvents> COMPLETE = events -> events.getEvents().forEach(RecordEvent::setCompleted);

        final String table;
        final boolean stateful;
        final int batchSize;
        final Consumer<RecordEvents> action;
        /**
         * Size of each processEvent call, in call order.
         */
        final List<Integer> calls = new CopyOnWriteArrayList<>();
        final List<RecordEvent> events = new CopyOnWriteArrayList<>();
        /**
         * The time each event came in, at the same index as in events.
         */
        final List<Long> times = new CopyOnWriteArrayList<>();
        /**
         * The granted set of the newest grant change; empty until the first one.
         */
        volatile Set<Integer> granted = Set.of();

        TestProcessor(String table, boolean stateful, int batchSize, Consumer<RecordEvents> action) {
            this.table = table;
            this.stateful = stateful;
            this.batchSize = batchSize;
            this.action = action;
        }

        /**
         * The table name plus "-processor", e.g. "orders" gives "orders-processor".
         */
        public String getCode() {
            return table + "-processor";
        }

        public String getTable() {
            return table;
        }

        public boolean isStateful() {
            return stateful;
        }

        public int getBatchSize() {
            return batchSize;
        }

        /**
         * The call and its events are recorded before the action runs, so events whose action
         * throws are still counted.
         */
        public void processEvent(RecordEvents recordEvents) {
            calls.add(recordEvents.getEvents().size());
            recordEvents.getEvents().forEach(e -> {
                events.add(e);
                times.add(System.currentTimeMillis());
            });
            action.accept(recordEvents);
        }

        public void onPartitionGrantChange(PartitionGrant grant) {
            granted = grant.getGranted();
        }
    }
}
