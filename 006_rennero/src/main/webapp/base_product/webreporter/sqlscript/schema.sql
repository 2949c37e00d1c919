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

-- issue 7: OpenID sign-in
create table openid_authinfo (
  ukey varchar(100),
  emailid varchar(200),
  host varchar(200),
  identifier varchar(500),
  attributes text,
  logintime datetime
);

create table tenant_info (
  TENANT_DOMAIN_NAME varchar(200),
  TENANT_EMAIL_ID varchar(200)
);
