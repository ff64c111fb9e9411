package net.sf.torvavia.recordevent.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.RecordEvents;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class RecordEventAutoConfigurationTest {

    static List<RecordEvent> received = new CopyOnWriteArrayList<>();

    @Configuration
    @EnableAutoConfiguration
    static class Application {
        @Bean
        RecordEventProcessor ordersProcessor() {
            return new RecordEventProcessor() {
                public String getCode() {
                    return "orders-processor";
                }

                public String getTable() {
                    return "orders";
                }

                public void processEvent(RecordEvents events) {
                    events.getEvents().forEach(e -> {
                        received.add(e);
                        e.setCompleted();
                    });
                }
            };
        }
    }

    @Test
    void publishedEventsReachTheStatefulProcessorAndComplete() throws Exception {
        TestDatabase.reset();
        try (ConfigurableApplicationContext context = TestDatabase.start(Application.class)) {
            NewRecordEvent insert = new NewRecordEvent("orders", "{\"id\":1}");
            NewRecordEvent update = new NewRecordEvent("orders", "{\"id\":2}");
            update.setType(RecordEvent.TYPE.UPDATE);
            context.getBean(RecordEventDispatcher.class).publishEvents(Arrays.asList(insert, update));

            TestDatabase.await("both records completed", 30,
                    () -> TestDatabase.records(context, "state='C'").size() == 2);
            assertEquals(2, received.size());
            assertEquals("{\"id\":1}", received.get(0).getPayload());
            assertEquals(RecordEvent.TYPE.INSERT, received.get(0).getType());
            assertEquals("{\"id\":2}", received.get(1).getPayload());
            assertEquals(RecordEvent.TYPE.UPDATE, received.get(1).getType());
            List<Map<String, Object>> records = TestDatabase.records(context, "true");
            assertEquals(2, records.size());
        }
    }
}
