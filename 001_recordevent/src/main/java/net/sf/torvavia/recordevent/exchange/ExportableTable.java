/*
 * Export name defaults to the local name, and processBeforeExport returns its data unchanged
 * unless overridden.
 */
package net.sf.torvavia.recordevent.exchange;

import java.util.List;

public interface ExportableTable {
    String getLocalName();
    default String getExportName(){
        return getLocalName();
    }
    default List<RecordChange> processBeforeExport(List<RecordChange> data){
        return data;
    }
}
