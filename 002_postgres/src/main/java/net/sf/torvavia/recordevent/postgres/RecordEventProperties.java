/*
 * Holds settings that Spring Boot binds from keys under torvavia.recordevent.postgres: five table
 * names, two thread counts, retention periods for stateful and stateless processors, processor
 * parallelism and an on/off switch for processors. Each field keeps the default written here
 * unless a matching key is set, in which case the binder replaces it through the field's setter.
 * Nothing here checks the values, so any number or name given in configuration is passed on
 * unchanged.
 */
package net.sf.torvavia.recordevent.postgres;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding maps keys such as torvavia.recordevent.postgres.leader-table or max-threads onto
 * the camel-case fields below.
 */
@ConfigurationProperties(prefix = "torvavia.recordevent.postgres")
public class RecordEventProperties {

    /**
     * Each table name keeps this default unless a bound key overrides it.
     */
    private String leaderTable = "torvavia_record_event_leader";

    private String recordTable = "torvavia_record_event_record";

    private String processorTable = "torvavia_record_event_processor";

    private String partitionTable = "torvavia_record_event_partition";

    private String exportTable = "torvavia_record_event_exporttable";

     /**
      * Both thread counts are ints bound from text, so a non-numeric value makes binding fail at
      * startup.
      */
     private int maxThreads = 0;

     private int coreThreads = 0;

    /**
     * 有状态处理器的默认清理周期
     */
    private long maxStatefulRetention = 0;

    /**
     * 无状态处理器的默认清理周期
     */
    private long maxStatelessRetention = 60;

    /**
     * 处理器并行度
     */
    private int processorParallelism = 1;

    /**
     * 处理器开关，默认开启
     */
    private boolean processorEnabled = true;

    public String getLeaderTable() {
        return leaderTable;
    }

    /**
     * Spring Boot binds through setters like this one, so a field without a setter would keep its
     * default.
     */
    public void setLeaderTable(String leaderTable) {
        this.leaderTable = leaderTable;
    }

    public String getRecordTable() {
        return recordTable;
    }

    public void setRecordTable(String recordTable) {
        this.recordTable = recordTable;
    }

    public String getProcessorTable() {
        return processorTable;
    }

    public void setProcessorTable(String processorTable) {
        this.processorTable = processorTable;
    }

    public String getExportTable() {
        return exportTable;
    }

    public void setExportTable(String exportTable) {
        this.exportTable = exportTable;
    }

    /**
     * For a boolean, the JavaBean getter name uses is instead of get, which still lets the
     * processor-enabled key bind.
     */
    public boolean isProcessorEnabled() {
        return processorEnabled;
    }

    public void setProcessorEnabled(boolean processorEnabled) {
        this.processorEnabled = processorEnabled;
    }

    public int getProcessorParallelism() {
        return processorParallelism;
    }

    public void setProcessorParallelism(int processorParallelism) {
        this.processorParallelism = processorParallelism;
    }

    public String getPartitionTable() {
        return partitionTable;
    }

    public void setPartitionTable(String partitionTable) {
        this.partitionTable = partitionTable;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getCoreThreads() {
        return coreThreads;
    }

    public void setCoreThreads(int coreThreads) {
        this.coreThreads = coreThreads;
    }

    /**
     * The retention getters return the raw number; no unit is attached in this class.
     */
    public long getMaxStatefulRetention() {
        return maxStatefulRetention;
    }

    public void setMaxStatefulRetention(long maxStatefulRetention) {
        this.maxStatefulRetention = maxStatefulRetention;
    }

    public long getMaxStatelessRetention() {
        return maxStatelessRetention;
    }

    public void setMaxStatelessRetention(long maxStatelessRetention) {
        this.maxStatelessRetention = maxStatelessRetention;
    }
}
