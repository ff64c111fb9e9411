/*
 * Checks auto-configuration end to end with two processors on one table, "orders" and "ORDERS",
 * whose names differ only in case. The processor row must be stored as stateful, an event
 * published inside a rolled-back transaction must leave no record, and an insert and an update
 * must each reach both processors, one record per processor and event.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.postgres.impl.TestDatabase.TestProcessor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

class RecordEventAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        @Bean
        TestProcessor ordersProcessor() {
            // The code is "orders-processor", which the query below looks up.
            return new TestProcessor("orders", true, 100, TestProcessor.COMPLETE);
        }

        @Bean
        TestProcessor upperCaseProcessor() {
            // Same table in upper case, so its code is "ORDERS-processor".
            return new TestProcessor("ORDERS", true, 100, TestProcessor.COMPLETE);
        }
    }

    @Test
    void publishedEventsReachTheStatefulProcessorAndComplete() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(Application.class)) {
            assertEquals(List.of("Y"), context.getBean(JdbcTemplate.class).queryForList(
                    "SELECT stateful FROM torvavia_record_event_processor WHERE code='orders-processor' AND tab='orders'", String.class));
            RecordEventDispatcher dispatcher = context.getBean(RecordEventDispatcher.class);
            // a publish inside the caller's transaction goes with it
            context.getBean(TransactionTemplate.class).executeWithoutResult(status -> {
                // Rollback is set after publishing, so the record written inside the transaction
                // is undone with it.
                dispatcher.publishEvent(new NewRecordEvent("orders", "rolled back"));
                status.setRollbackOnly();
            });
            NewRecordEvent insert = new NewRecordEvent("orders", "{\"id\":1}");
            NewRecordEvent update = new NewRecordEvent("orders", "{\"id\":2}");
            update.setType(RecordEvent.TYPE.UPDATE);
            dispatcher.publishEvents(Arrays.asList(insert, update));

            // one record for each processor of the table, whatever the case of its name
            TestDatabase.await("the records completed", 30, () -> TestDatabase.records(context, "state='C'").size() == 4);
            // Each processor got the two events in publish order, the insert first.
            for (TestProcessor processor : context.getBeansOfType(TestProcessor.class).values()) {
                List<RecordEvent> received = processor.events;
                assertEquals(List.of("{\"id\":1}", RecordEvent.TYPE.INSERT, "{\"id\":2}", RecordEvent.TYPE.UPDATE),
                        List.of(received.get(0).getPayload(), received.get(0).getType(), received.get(1).getPayload(), received.get(1).getType()));
            }
            // Four records, two events times two processors; the rolled-back event left none.
            assertEquals(4, TestDatabase.records(context, "true").size());
        }
    }
}
