/*
 * Sends lists of RecordChange and hands received lists to a consumer callback.
 */
package net.sf.torvavia.recordevent.exchange;

import java.util.List;
import java.util.function.Consumer;

public interface RecordChangeExchanger {
    void send(List<RecordChange> changes);

    void receive(Consumer<List<RecordChange>> changes);
}
