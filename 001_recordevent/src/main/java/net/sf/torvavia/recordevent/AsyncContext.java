/*
 * Signals through complete that work begun asynchronously has finished.
 */
package net.sf.torvavia.recordevent;

public interface AsyncContext {
    void complete();
}
