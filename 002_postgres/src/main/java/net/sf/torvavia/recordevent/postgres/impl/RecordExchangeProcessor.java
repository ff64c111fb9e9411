/*
 * Moves record events between this database and a RecordChangeExchanger, in both directions.
 * Startup registers every exportable table in the export table. If an exchanger is present,
 * startup also subscribes to incoming changes and republishes them as NewRecordEvents under their
 * local table names. processEvent parses each event's JSON payload into a RecordChange and groups
 * the changes by local and export name. Each group passes through its ExportableTable hook, and
 * the survivors are sent in one batch in their original event order. Without an exchanger, events
 * are only completed with a message.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.torvavia.recordevent.NewRecordEvent;
import net.sf.torvavia.recordevent.RecordEvent;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.RecordEvents;
import net.sf.torvavia.recordevent.exchange.ExportableTable;
import net.sf.torvavia.recordevent.exchange.ImportableTable;
import net.sf.torvavia.recordevent.exchange.RecordChange;
import net.sf.torvavia.recordevent.exchange.RecordChangeExchanger;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Use for record event manager internal exchange mock.
 *
 */
public class RecordExchangeProcessor implements RecordEventProcessor, InitializingBean {

    private JdbcConnection jdbc;

    /**
     * Only read inside the receive callback, where the dispatcher bean is looked up on each
     * incoming batch instead of at construction.
     */
    private ApplicationContext applicationContext;

    /**
     * Keyed by getKey(localName, exportName); a later table with the same key replaces an earlier
     * one.
     */
    private Map<String, ExportableTable> exportableTables;

    private RecordChangeExchanger changeExchanger;

    private RecordEventProperties recordEventProperties;

    /**
     * Import name to local name; an incoming change whose table is not a key here is dropped.
     */
    private Map<String, String> importableTables;

    private ObjectMapper objectMapper = new ObjectMapper();

    public RecordExchangeProcessor(RecordEventProperties recordEventProperties, JdbcConnection jdbc,
            ApplicationContext applicationContext, List<ExportableTable> exportTables,
            List<ImportableTable> importTables) {
        this.jdbc = jdbc;
        this.recordEventProperties = recordEventProperties;
        this.applicationContext = applicationContext;
        exportableTables = new HashMap<String, ExportableTable>();
        exportTables.forEach(table -> {
            // For example, local name "orders" and export name "sales" give the key
            // "orders::sales".
            exportableTables.put(getKey(table.getLocalName(), table.getExportName()), table);
        });
        importableTables = new HashMap<String, String>();
        importTables.forEach(table -> {
            importableTables.put(table.getImportName(), table.getLocalName());
        });
    }

    public RecordChangeExchanger getChangeExchanger() {
        return changeExchanger;
    }

    /**
     * Optional; while null, afterPropertiesSet skips subscribing and processEvent completes events
     * without sending them.
     */
    @Autowired(required = false)
    public void setChangeExchanger(RecordChangeExchanger changeExchanger) {
        this.changeExchanger = changeExchanger;
    }

    @Override
    public String getCode() {
        return "torvavia_record_event_exchange_record";
    }

    @Override
    public String getTable() {
        return "torvavia_record_event_exchange_mock";
    }

    /**
     * Shared by the constructor and processEvent, so both must build keys the same way or groups
     * will not find their ExportableTable.
     */
    private String getKey(String localName, String exportName) {
        return localName + "::" + exportName;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // With ON CONFLICT DO NOTHING, registering an already present pair is a no-op, so this can
        // run on every start; PostgreSQL requires a unique index or constraint on (localname,
        // exportname) for this clause.
        String insertSql = "INSERT INTO " + recordEventProperties.getExportTable()
                + "(localname,exportname) VALUES(?,?) ON CONFLICT (localname,exportname)  DO NOTHING;";
        // register exportable tables in the export table
        exportableTables.values().forEach(table -> {
            jdbc.callStatement(insertSql, stmt -> {
                stmt.setString(1, table.getLocalName());
                stmt.setString(2, table.getExportName());
                stmt.execute();
                return null;
            });
        });

        if (changeExchanger == null) {
            return;
        }
        changeExchanger.receive(changes -> {
            RecordEventDispatcher dispatcher = applicationContext.getBean(RecordEventDispatcher.class);
            List<NewRecordEvent> evts = new ArrayList<NewRecordEvent>();
            changes.forEach(change -> {
                // The change's table is matched as an import name, not a local name.
                String localName = importableTables.get(change.getTable());
                if (localName == null) {
                    return;
                }
                NewRecordEvent recordEvent = new NewRecordEvent(localName, change.getPayload());
                recordEvent.setType(change.getType());
                recordEvent.setParitition(change.getParitition());
                evts.add(recordEvent);
            });
            // Publishes the whole batch in one call, even when every change was filtered out and
            // the list is empty.
            dispatcher.publishEvents(evts);
        });
    }

    @Override
    public void processEvent(RecordEvents events) {
        if (changeExchanger == null) {
            String msg = "Not found bean " + RecordChangeExchanger.class.getName() + ", discard this record.";
            // Every event is completed with the explanatory message instead of being exchanged.
            events.getEvents().forEach(e -> e.setCompleted(msg));
            return;
        }
        Map<String, List<RecordChange>> groupChanges = new HashMap<String, List<RecordChange>>();
        // Identity keys keep each change object distinct even if RecordChange equality says
        // otherwise; the value is the index of the source event.
        Map<RecordChange, Integer> changeIndex = new IdentityHashMap<RecordChange, Integer>();
        List<RecordEvent> eventList = events.getEvents();
        int evtSize = eventList.size();
        for (int i = 0; i < evtSize; i++) {
            RecordEvent recordEvent = eventList.get(i);
            JsonNode obj = null;
            try {
                // An unparseable payload yields no change, but its event is still marked completed
                // at the end.
                obj = objectMapper.readTree(recordEvent.getPayload());
            } catch (Exception e) {
                continue;
            }
            String localName = obj.get("localname").asText();
            String exportName = obj.get("exportname").asText();
            String payload = obj.get("payload").asText();
            if (payload == null) {
                continue;
            }
            RecordChange change = new RecordChange();
            change.setTable(exportName);
            change.setType(recordEvent.getType());
            change.setPayload(payload);
            change.setParitition(obj.get("partition").asInt());
            String key = getKey(localName, exportName);
            // Changes for the same local and export name pair share one list, in event order.
            groupChanges.computeIfAbsent(key, k -> new ArrayList<RecordChange>()).add(change);
            changeIndex.put(change, i);
        }
        List<RecordChange> allChanges = new ArrayList<RecordChange>();
        groupChanges.forEach((key, items) -> {
            ExportableTable ts = exportableTables.get(key);
            if (ts == null) {
                // Groups with no registered ExportableTable are sent unchanged.
                allChanges.addAll(items);
                return;
            }
            // The hook may return a different list, including new changes; returning null drops
            // the whole group.
            items = ts.processBeforeExport(items);
            if (items != null) {
                allChanges.addAll(items);
            }
        });
        // Restores source event order after grouping scrambled it. Changes created by the hook
        // have no index and get Integer.MAX_VALUE, so they sort last; List.sort is stable, so they
        // keep their relative order. For example, source indexes 2, 0 and one new change sort as
        // 0, 2, new.
        Comparator<RecordChange> changeComparator = new Comparator<RecordChange>() {

            @Override
            public int compare(RecordChange o1, RecordChange o2) {
                return getIndex(o1).compareTo(getIndex(o2));
            }

            Integer getIndex(RecordChange event) {
                return changeIndex.containsKey(event) ? changeIndex.get(event) : Integer.valueOf(Integer.MAX_VALUE);
            }
        };
        allChanges.sort(changeComparator);
        changeExchanger.send(allChanges);
        // All events are completed, including ones skipped above for bad payloads.
        events.getEvents().forEach(e -> e.setCompleted());

    }
}
