/*
 * Starts a Spring Boot context and hands the dispatcher one new event of the same table for each
 * non-option argument. It then polls until all of them are handled. The processor bean and main
 * share the static counter printed. Main stops waiting once the counter reaches the number of
 * messages and the database holds no record of this processor whose state is other than 'C'. It
 * throws once the time limit passes, and try-with-resources closes the context either way.
 */
package net.sf.torvavia.recordevent.example;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.RecordEvents;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Publishes each command-line argument as an event of the table example_message,
 * prints the events its processor gets, and ends once all of them are completed.
 */
@SpringBootApplication
public class ExampleApplication {

    static final String TABLE = "example_message";

    /**
     * The wait query in main filters on this code, so the processor and the query must use the
     * same value.
     */
    static final String CODE = "example-printer";

    /**
     * In milliseconds: 120000 / 1000 gives the 120 s shown in the timeout message.
     */
    static final long TIME_LIMIT = 120000;

    /**
     * Static so that the anonymous processor and main read the same count. Atomic because the
     * processor runs on the library's threads while main reads it.
     */
    static final AtomicInteger printed = new AtomicInteger();

    @Bean
    RecordEventProcessor printingProcessor() {
        return new RecordEventProcessor() {
            public String getCode() {
                return CODE;
            }

            public String getTable() {
                return TABLE;
            }

            public void processEvent(RecordEvents events) {
                events.getEvents().forEach(e -> {
                    System.out.println("Processed event " + e.getId() + " " + e.getType() + " " + e.getPayload());
                    printed.incrementAndGet();
                    // Main waits for this completion as well as for the counter, so an event
                    // printed but never completed keeps it waiting.
                    e.setCompleted();
                });
            }
        };
    }

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // With no arguments the list is empty, so the counter test is 0 < 0 and main waits
            // only on the query.
            List<String> messages = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            context.getBean(RecordEventDispatcher.class).publishEvents(
                    messages.stream().map(m -> new NewRecordEvent(TABLE, m)).collect(Collectors.toList()));

            // the library's threads are daemon threads: wait here until every record is completed
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            String open = "SELECT count(*) FROM torvavia_record_event_record r JOIN torvavia_record_event_processor p"
                    + " ON p.id=r.proc WHERE p.code='" + CODE + "' AND r.state<>'C'";
            // Sets the deadline once, before the loop, so the whole wait is limited to 120 s.
            long end = System.currentTimeMillis() + TIME_LIMIT;
            // Loops while either fewer events were printed than published or any record is still
            // open. For example, 3 arguments with 3 printed and 0 open records ends the loop.
            while (printed.get() < messages.size() || jdbc.queryForObject(open, Integer.class) > 0) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Not all events were processed within " + TIME_LIMIT / 1000 + " s");
                }
                // Checks again every 200 ms, which allows about 600 checks within the limit.
                Thread.sleep(200);
            }
            System.out.println("All " + messages.size() + " events processed");
        }
    }
}
