/*
 * Publishes NewRecordEvent objects singly or in lists, processes an event by id, and accepts
 * RecordEventState results singly or in lists.
 */
package net.sf.torvavia.recordevent;

import java.util.List;

public interface RecordEventDispatcher {
    void publishEvent(NewRecordEvent event);

    void publishEvents(List<NewRecordEvent> events);

    void processEvent(String eventId);


    void submitState(RecordEventState state);


    void submitStates(List<RecordEventState> states);
}
