package net.sf.torvavia.recordevent;

public interface RecordEventProcessor {

    /**
     * use an unique code to identify the processor among all processors.
     * @return the unique code
     */
    String getCode();

    /**
     * the processor can only process the event about the returned database table.
     * @return  the database table
     */
    String getTable();

    /**
     * process the record events.
     * @param events the record event context
     */
    void processEvent(RecordEvents events);


    /**
     * @return true if the event are already handled, and it's not necessary to retain the events in database.
     * return false to enable the event insertion to database.
     */
    default boolean isStateful(){
        return true;
    }


    /**
     * control the delay before dispatching a event.
     *   the value 0 means disable the batching (it's the default).
     *   a positive value specifies the batching time in seconds, so it will wait for the batch size or batch delay time to flush the event batch to the listener.
     *   a negative value identify an immediate, scheduled dispatching within the given seconds
     *          based batching technical, so it will wait for the delay time or batch size reached to flush the events.
     * @return the scheduling information.
     */
    default int getBatchDelay() {
        return 0;
    }

    /**
     * the batch size to flush events.
     * @return event size
     */
    default int getBatchSize() {
        return 100;
    }

    /**
     * control to retain how long time to delete the event, including completed and undone default 0 means delete at once
     *
     * @return the event retaining time
     */
    default int getRetentionTime() {
        return isStateful() ? 0 : 10;
    }
    /**
     * the delay after which to purge the completed events with no state
     *
     * @return the event purging time
     */
    default int getPurgeTime() {
        return 10;
    }

    default int getParallelism() {
        return 0;
    }


}
