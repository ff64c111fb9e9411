/*
 * Local name defaults to the import name unless overridden.
 */
package net.sf.torvavia.recordevent.exchange;

public interface ImportableTable {
    String getImportName();
    default String getLocalName(){
        return getImportName();
    }
}
