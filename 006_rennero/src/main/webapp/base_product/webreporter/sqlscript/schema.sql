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

-- issue 8: MFW and JSON write servlets
create table tfw_table (
  MST_ID int not null,
  TABLE_ID int not null,
  MST_TABLENAME varchar(100),
  MST_MAINCOL varchar(200),
  MAIN_PARENT_KEY_FIELD varchar(100),
  primary key (MST_ID, TABLE_ID)
);

create table tfw_table_cols (
  MST_ID int not null,
  TABLE_ID int not null,
  ATTRIB_ID int not null,
  COL_NAME varchar(100),
  primary key (MST_ID, TABLE_ID, ATTRIB_ID)
);

create table tfw_col_s_user_map (
  MST_ID int,
  TABLE_ID int,
  ATTRIB_ID int,
  SERVICE_USER_ID int,
  COL_USR_CAPTION varchar(200),
  COL_USR_WIDTH varchar(20)
);

create table mfw_item (
  ITEM_ID int auto_increment primary key,
  ITEM_CODE varchar(30),
  ITEM_NAME varchar(100),
  HQ_DEFA_USER varchar(50)
);

insert into tfw_table values (1, 1, 'mfw_item', 'ITEM_ID', null);
insert into tfw_table_cols values (1, 1, 1, 'ITEM_ID'), (1, 1, 2, 'ITEM_CODE'), (1, 1, 3, 'ITEM_NAME'), (1, 1, 4, 'HQ_DEFA_USER');
