/*
 * Holds one change to a record in plain mutable fields, read and written through getters and
 * setters: the table name, the event type, a string payload and a partition number.
 */
package net.sf.torvavia.recordevent.exchange;

import net.sf.torvavia.recordevent.RecordEvent;

public class RecordChange {

    private String table;

    /**
     * The type starts as INSERT, so a change whose type is never set counts as an insert.
     */
    private RecordEvent.TYPE type = RecordEvent.TYPE.INSERT;

    private String payload;

    //the change partition
    private int paritition = 0;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public RecordEvent.TYPE getType() {
        return type;
    }

    public void setType(RecordEvent.TYPE type) {
        this.type = type;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The partition is 0 until a caller sets it.
     */
    public int getParitition() {
        return paritition;
    }

    public void setParitition(int paritition) {
        this.paritition = paritition;
    }
}
