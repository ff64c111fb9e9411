/*
 * Gives a list of RecordEvent items and an AsyncContext from startAsync.
 */
package net.sf.torvavia.recordevent;

import java.util.List;

public interface RecordEvents {
    List<RecordEvent> getEvents();
    AsyncContext startAsync();
}
