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

class RecordEventAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        @Bean
        TestProcessor ordersProcessor() {
            return new TestProcessor("orders", true, 100, events -> events.getEvents().forEach(RecordEvent::setCompleted));
        }
    }

    @Test
    void publishedEventsReachTheStatefulProcessorAndComplete() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(Application.class)) {
            assertEquals(List.of("Y"), context.getBean(JdbcTemplate.class).queryForList(
                    "SELECT stateful FROM torvavia_record_event_processor WHERE code='orders-processor' AND tab='orders'", String.class));
            NewRecordEvent insert = new NewRecordEvent("orders", "{\"id\":1}");
            NewRecordEvent update = new NewRecordEvent("orders", "{\"id\":2}");
            update.setType(RecordEvent.TYPE.UPDATE);
            context.getBean(RecordEventDispatcher.class).publishEvents(Arrays.asList(insert, update));

            TestDatabase.await("both records completed", 30, () -> TestDatabase.records(context, "state='C'").size() == 2);
            List<RecordEvent> received = context.getBean(TestProcessor.class).events;
            assertEquals(List.of("{\"id\":1}", RecordEvent.TYPE.INSERT, "{\"id\":2}", RecordEvent.TYPE.UPDATE),
                    List.of(received.get(0).getPayload(), received.get(0).getType(), received.get(1).getPayload(), received.get(1).getType()));
            assertEquals(2, TestDatabase.records(context, "true").size());
        }
    }
}
