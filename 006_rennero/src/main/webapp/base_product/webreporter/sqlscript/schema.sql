-- Schema and seed data of the web reporter on MariaDB: only what the jobs use.
-- Loaded into the database named by dev_help/db_config.ini (scripts/setup-db.sh).

create table project_properties (
  PROP_NAME varchar(100) not null primary key,
  PROP_VALUE varchar(1000)
);

create table hq_properties (
  PROP_NAME varchar(100) not null primary key,
  PROP_VALUE varchar(1000)
);
