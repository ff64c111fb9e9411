/*
 * Exposes an event's id, type, retries, payload and creation time, with setters for exception,
 * completion and schedule time.
 */
package net.sf.torvavia.recordevent;

import java.time.OffsetDateTime;

public interface RecordEvent {
    String getId();
    TYPE getType();
    int getRetries();
    String getPayload();
    OffsetDateTime getCreateTime();
    void setException(String exception);
    void setCompleted(String cause);
    void setCompleted();
    void setScheduleTime(OffsetDateTime time);


    enum TYPE{
        INSERT,
        UPDATE,
        DELETE;


        /**
         * Any string other than "I" or "U", null included, maps to DELETE; for example "X" gives
         * DELETE.
         */
        public static TYPE fromString(String type) {

            return "I".equals(type)? INSERT : "U".equals(type)? UPDATE : DELETE;
        }

        @Override
        public String toString() {
            return  this == INSERT ? "I" : this == UPDATE ? "U" : "D";
        }
    }
}
