/*
 * Declares a partition count for the processor identified by its code.
 */
package net.sf.torvavia.recordevent;

public interface PartitionRegistry {
    void registerPartitions(String recordEventProcessorCode, int partitionCount);
}
