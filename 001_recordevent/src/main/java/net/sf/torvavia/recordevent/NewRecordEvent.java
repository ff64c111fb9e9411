/*
 * Carries a table name and payload, fixed at construction, plus a type, partition and schedule
 * time that setters may change; RecordEventDispatcher accepts it through publishEvent and
 * publishEvents.
 */
package net.sf.torvavia.recordevent;

import java.time.OffsetDateTime;

public class NewRecordEvent {

    /**
     * Defaults to INSERT when setType is never called.
     */
    private RecordEvent.TYPE type = RecordEvent.TYPE.INSERT;

    //the payload
    private String table;
    private  String payload;


    //the event partition
    private int paritition = 0;

    //the event scheduler
    private OffsetDateTime scheduleTime;

    public NewRecordEvent(String table, String payload) {
        this.table = table;
        this.payload = payload;
    }

    public String getTable() {
        return table;
    }

    public String getPayload() {
        return payload;
    }

    public RecordEvent.TYPE getType() {
        return type;
    }

    public void setType(RecordEvent.TYPE type) {
        this.type = type;
    }

    public int getParitition() {
        return paritition;
    }

    public void setParitition(int paritition) {
        this.paritition = paritition;
    }

    public OffsetDateTime getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(OffsetDateTime scheduleTime) {
        this.scheduleTime = scheduleTime;
    }
}
