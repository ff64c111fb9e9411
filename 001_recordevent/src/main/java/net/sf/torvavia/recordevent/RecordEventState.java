/*
 * Records the outcome of processing one event by id. The private constructor means instances come
 * only from ofCompleted, which sets completed to true with an optional cause, and ofException,
 * which sets completed to false with a cause and an optional new schedule time.
 * RecordEventDispatcher.submitState and submitStates take these objects.
 */
package net.sf.torvavia.recordevent;

import java.time.OffsetDateTime;

public class RecordEventState {
    private String id;
    private boolean completed;
    private String cause;
    private OffsetDateTime scheduleTime;


    private RecordEventState(){
    }

    public String getId() {
        return id;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getCause() {
        return cause;
    }

    public OffsetDateTime getScheduleTime() {
        return scheduleTime;
    }

    public static RecordEventState ofCompleted(String id){
        // The one-argument form leaves cause null.
        return ofCompleted(id, null);
    }
    public static RecordEventState ofCompleted(String id, String cause){
        RecordEventState state = new RecordEventState();
        state.id = id;
        state.completed =true;
        state.cause = cause;

        return state;
    }
    public static RecordEventState ofException(String id, String cause){
        // Leaves scheduleTime null, as ofCompleted always does.
        return ofException(id, cause, null);
    }
    public static RecordEventState ofException(String id, String cause, OffsetDateTime scheduleTime){
        RecordEventState state = new RecordEventState();
        state.id= id;
        state.completed = false;
        state.cause = cause;
        state.scheduleTime = scheduleTime;
        return state;
    }
}
