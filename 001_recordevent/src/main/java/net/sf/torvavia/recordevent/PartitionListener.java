/*
 * Exposes a code and a callback that receives a changed PartitionGrant.
 */
package net.sf.torvavia.recordevent;

public interface PartitionListener {
    String getCode();
    void onPartitionGrantChange(PartitionGrant grant);
}
