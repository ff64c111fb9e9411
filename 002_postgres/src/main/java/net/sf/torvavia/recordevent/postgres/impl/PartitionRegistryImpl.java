/*
 * Registers partition counts for a listener or process code by handing them to the
 * EventProcessorRepository bean.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import net.sf.torvavia.recordevent.PartitionRegistry;

import org.springframework.context.ApplicationContext;

public class PartitionRegistryImpl implements PartitionRegistry {
    
    private ApplicationContext applicationContext;

    public PartitionRegistryImpl(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    
    public void registerPartitions(String listenerOrProcessCode, int partitionCount) {
        // Looks up the bean on every call, not in the constructor, so the bean only has to exist
        // by the time this method is called.
        EventProcessorRepository processRepository = applicationContext.getBean(EventProcessorRepository.class);
        processRepository.createPartitions(listenerOrProcessCode, partitionCount);
    }

}
