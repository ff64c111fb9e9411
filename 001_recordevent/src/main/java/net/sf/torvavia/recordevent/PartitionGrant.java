/*
 * Reports partition numbers as three sets: granted, increased and decreased.
 */
package net.sf.torvavia.recordevent;

import java.util.Set;

public interface PartitionGrant {
    Set<Integer> getGranted();
    Set<Integer> getIncreased();
    Set<Integer> getDecreased();
}
