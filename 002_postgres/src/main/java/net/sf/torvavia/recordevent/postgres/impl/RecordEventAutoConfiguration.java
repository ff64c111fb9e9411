/*
 * Wires the Postgres record-event components into a Spring context by binding
 * RecordEventProperties and passing them, with one shared JdbcConnection, to the repository,
 * coordinator, dispatcher, scheduler and exchange processor. Spring derives the creation order
 * from the bean method parameters: first the data source, then the connection, then
 * EventProcessorRepository, which both the coordinator and the scheduler need. Processors,
 * listeners and exchange tables are gathered from the beans of those types in the context.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import java.util.List;

import javax.sql.DataSource;

import net.sf.torvavia.recordevent.PartitionListener;
import net.sf.torvavia.recordevent.RecordEventDispatcher;
import net.sf.torvavia.recordevent.RecordEventProcessor;
import net.sf.torvavia.recordevent.exchange.ExportableTable;
import net.sf.torvavia.recordevent.exchange.ImportableTable;
import net.sf.torvavia.recordevent.postgres.RecordEventDataSource;
import net.sf.torvavia.recordevent.postgres.RecordEventProperties;
import net.sf.torvavia.recordevent.postgres.SpringJdbcRecordEventDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RecordEventProperties.class)
public class RecordEventAutoConfiguration {

	/**
	 * Injected into the configuration instance before its bean methods are called, so each factory
	 * below sees the bound properties.
	 */
	@Autowired
	RecordEventProperties recordEventProperties;

	
	/**
	 * Backs off when the application defines its own RecordEventDataSource; otherwise the
	 * context's DataSource is wrapped for Spring JDBC access.
	 */
	@Bean
	@ConditionalOnMissingBean
	public RecordEventDataSource recordEventDataSource(DataSource dataSource) {
		return new SpringJdbcRecordEventDataSource(dataSource);
	}

	/**
	 * One connection bean is shared by every component below, so they all reach the database
	 * through the same RecordEventDataSource.
	 */
	@Bean
	public JdbcConnection recordEventJdbcConnection(RecordEventDataSource ds) {
		return new JdbcConnection(ds);
	}

	@Bean
	public EventProcessorRepository eventProcessorRepository(JdbcConnection conn, List<RecordEventProcessor> processors,
			List<PartitionListener> listeners) {
		return new EventProcessorRepository(recordEventProperties, conn, processors, listeners);
	}

	@Bean
	public InstanceCoordinator instanceCoordinator(JdbcConnection conn, EventProcessorRepository repository) {
		return new InstanceCoordinator(recordEventProperties, conn, repository);
	}

	@Bean
	public RecordEventDispatcher recordEventDispatcher(JdbcConnection conn, ApplicationContext applicationContext) {
		return new RecordEventDispatcherImpl(recordEventProperties, conn, applicationContext);
	}

	@Bean
	public PartitionRegistryImpl partitionRegistry(ApplicationContext applicationContext) {
		return new PartitionRegistryImpl(applicationContext);
	}

	/**
	 * Gets the same singleton repository and coordinator that the other bean methods created, not
	 * new copies.
	 */
	@Bean
	public RecordEventScheduler recordEventScheduler(JdbcConnection conn, EventProcessorRepository repository,
			InstanceCoordinator coor) {
		return new RecordEventScheduler(recordEventProperties, conn, repository, coor);
	}

	/**
	 * Collects every ExportableTable and ImportableTable bean in the context into the two lists.
	 */
	@Bean
	public RecordExchangeProcessor recordExchangeProcessor(JdbcConnection conn, ApplicationContext applicationContext,
			List<ExportableTable> exportTables, List<ImportableTable> importTables) {
		return new RecordExchangeProcessor(recordEventProperties, conn, applicationContext, exportTables, importTables);
	}

}
