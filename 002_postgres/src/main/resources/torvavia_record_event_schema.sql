-- Schema of torvavia record events on PostgreSQL, with the default names of RecordEventProperties.
-- Safe to apply twice: psql -h 127.0.0.1 -U postgres -d test -f torvavia_record_event_schema.sql

CREATE TABLE IF NOT EXISTS torvavia_record_event_leader (
    term integer NOT NULL,
    beat bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS torvavia_record_event_processor (
    id serial PRIMARY KEY,
    code varchar(255) NOT NULL UNIQUE,
    tab varchar(255) NOT NULL,
    stateful char(1) NOT NULL,
    purgetime integer NOT NULL
);

CREATE TABLE IF NOT EXISTS torvavia_record_event_partition (
    id serial PRIMARY KEY,
    proc integer NOT NULL,
    part integer NOT NULL,
    UNIQUE (proc, part)
);

CREATE TABLE IF NOT EXISTS torvavia_record_event_exporttable (
    localname varchar(255) NOT NULL,
    exportname varchar(255) NOT NULL,
    UNIQUE (localname, exportname)
);

CREATE TABLE IF NOT EXISTS torvavia_record_event_record (
    id bigserial PRIMARY KEY,
    proc integer NOT NULL,
    part integer NOT NULL,
    typ char(1) NOT NULL,
    payload text,
    state char(1) NOT NULL DEFAULT 'N',
    retries integer NOT NULL DEFAULT 0,
    cause text,
    cost bigint,
    creat timestamptz NOT NULL DEFAULT current_timestamp,
    schedule timestamptz NOT NULL DEFAULT current_timestamp,
    execut timestamptz,
    purge timestamptz,
    complete timestamptz
);

-- each new partition is announced to the instances
CREATE OR REPLACE FUNCTION torvavia_record_event_partition_notify() RETURNS trigger AS $$
BEGIN
    PERFORM pg_notify('torvavia_record_event', json_build_object('@type', 'partition', 'id', NEW.id, 'proc', NEW.proc, 'part', NEW.part)::text);
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS torvavia_record_event_partition_notify ON torvavia_record_event_partition;
CREATE TRIGGER torvavia_record_event_partition_notify AFTER INSERT ON torvavia_record_event_partition
    FOR EACH ROW EXECUTE PROCEDURE torvavia_record_event_partition_notify();

-- stores one record for each processor of the table, and one exchange event for each export of it
CREATE OR REPLACE FUNCTION torvavia_record_event_record_inneradd(p_table varchar, p_type varchar, p_part integer,
        p_payload text, p_schedule timestamptz) RETURNS void AS $$
DECLARE
    p record;
    r torvavia_record_event_record;
BEGIN
    FOR p IN SELECT id FROM torvavia_record_event_processor WHERE tab = lower(p_table) ORDER BY id LOOP
        INSERT INTO torvavia_record_event_partition(proc, part) VALUES (p.id, p_part) ON CONFLICT (proc, part) DO NOTHING;
        INSERT INTO torvavia_record_event_record(proc, part, typ, payload, schedule)
            VALUES (p.id, p_part, p_type, p_payload, coalesce(p_schedule, current_timestamp)) RETURNING * INTO r;
        PERFORM pg_notify('torvavia_record_event', (to_jsonb(r) || '{"@type": "event"}')::text);
    END LOOP;
    FOR p IN SELECT localname, exportname FROM torvavia_record_event_exporttable WHERE localname = p_table LOOP
        PERFORM torvavia_record_event_record_inneradd('torvavia_record_event_exchange_mock', p_type, p_part,
            json_build_object('localname', p.localname, 'exportname', p.exportname, 'payload', p_payload, 'partition', p_part)::text,
            p_schedule);
    END LOOP;
END;
$$ LANGUAGE plpgsql;
