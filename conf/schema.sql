-- Ernie's tables, in their plainest form: the statements in conf/ernie.conf read and write these.
-- Load with: psql -h 127.0.0.1 -U postgres -d ernie -f conf/schema.sql

-- One row per metric that rules judge (an event criteria set), with the check it belongs to.
CREATE TABLE event_criteria (
  event_criteria_id serial PRIMARY KEY,
  account_id integer NOT NULL,
  check_id integer NOT NULL,
  check_uuid text NOT NULL,
  check_name text NOT NULL,
  check_module text NOT NULL,
  target text NOT NULL,
  noit_cn text,
  metric_name text NOT NULL,
  metric_type text NOT NULL CHECK (metric_type IN ('numeric', 'text'))
);

CREATE TABLE numeric_rules (
  rule_id serial PRIMARY KEY,
  event_criteria_id integer NOT NULL REFERENCES event_criteria ON DELETE CASCADE,
  minimum numeric,
  maximum numeric,
  transform text,
  transform_options text,
  transform_selection text,
  transform_id text,
  absence boolean NOT NULL DEFAULT false,
  absence_window integer,
  windowing_function text,
  windowing_duration integer,
  priority integer NOT NULL,
  ordering integer NOT NULL
);

CREATE TABLE text_rules (
  rule_id serial PRIMARY KEY,
  event_criteria_id integer NOT NULL REFERENCES event_criteria ON DELETE CASCADE,
  match text,
  not_match text,
  exact_match text,
  not_exact_match text,
  onchange boolean NOT NULL DEFAULT false,
  absence boolean NOT NULL DEFAULT false,
  absence_window integer,
  priority integer NOT NULL,
  ordering integer NOT NULL
);

-- child and parent are event criteria ids.
CREATE TABLE dependencies (
  child integer NOT NULL,
  parent integer NOT NULL
);

-- start_on and stop_on are epoch seconds.
CREATE TABLE maintenance (
  maintenance_id serial PRIMARY KEY,
  account_id integer NOT NULL,
  maintenance_type text NOT NULL,
  maintenance_item text NOT NULL,
  priorities integer[] NOT NULL,
  start_on integer NOT NULL,
  stop_on integer NOT NULL,
  active boolean NOT NULL DEFAULT true
);

CREATE TABLE brokers (
  cn text PRIMARY KEY
);

-- period is in milliseconds.
CREATE TABLE composites (
  check_uuid text PRIMARY KEY,
  check_target text NOT NULL,
  check_module text NOT NULL,
  check_name text NOT NULL,
  metric_name text NOT NULL,
  equation text NOT NULL,
  period integer NOT NULL
);

CREATE TABLE error_log (
  error_id serial PRIMARY KEY,
  trace text NOT NULL,
  severity integer NOT NULL,
  logged_on timestamptz NOT NULL DEFAULT now()
);
