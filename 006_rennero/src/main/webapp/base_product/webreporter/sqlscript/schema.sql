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

-- issue 14: command-line tools and the database backup job
create table table_schema_mast (
  sno int not null primary key,
  pcname varchar(100),
  prodname varchar(100),
  updateddate datetime
);

create table table_schema (
  sno int not null,
  tablename varchar(128),
  columnname varchar(128),
  datatype varchar(100),
  defaultvalue varchar(255),
  primarykey varchar(20)
);

create table oracle_backup_history (
  id int not null auto_increment primary key,
  BACKUP_DAY varchar(3),
  BACKUP_TIME datetime,
  BACKUP_PATH varchar(500),
  BACKUP_FILE varchar(255),
  STATUS int,
  PRODUCT_NAME varchar(50),
  BACKUP_STATUS varchar(20)
);

create table hq_seq_mast (
  tab_name varchar(100) not null primary key,
  seq_val int
);
insert into hq_seq_mast (tab_name, seq_val) values ('oracle_backup_history', 0);
-- the sequence holds the id of the newest history row
create trigger oracle_backup_history_seq after insert on oracle_backup_history for each row
  update hq_seq_mast set seq_val = NEW.id where tab_name = 'oracle_backup_history';

create table GFT_FEEDS_MESSAGE (
  GFM_ID int not null primary key,
  GFM_MESSAGE varchar(500),
  GFM_LINK varchar(255),
  UPD_DATE_TIME datetime
);
insert into GFT_FEEDS_MESSAGE (GFM_ID, GFM_MESSAGE, GFM_LINK, UPD_DATE_TIME) values (1, 'Welcome to RenneRo HQ', 'home.do', now());

create table hq_setup_prop (
  PROP_NAME varchar(100) not null primary key,
  PROP_VALUE varchar(1000)
);
insert into hq_setup_prop (PROP_NAME, PROP_VALUE) values ('BaseProduct', 'RPOS7');

create table gft_web_prod_config (
  GPC_PROD_ID int not null primary key,
  GPC_CRNT_VERID varchar(50),
  GPC_INSTL_VERID varchar(50)
);
insert into gft_web_prod_config (GPC_PROD_ID, GPC_CRNT_VERID, GPC_INSTL_VERID) values (5, '7.0.1', '7.0.0');

create table if not exists dsname_info (CONN_TYPE varchar(50));
alter table dsname_info add column if not exists USER_NAME varchar(100), add column if not exists IPADDRESS varchar(100),
  add column if not exists PORTNO varchar(10), add column if not exists PASSWORD varchar(100),
  add column if not exists TNS_NAME varchar(100);
insert into dsname_info (CONN_TYPE, USER_NAME, IPADDRESS, PORTNO, PASSWORD, TNS_NAME) values ('my', 'sys', 'localhost', '1521', '', 'ORCL');

-- backup at 23:30, full on Sundays; the rman passwords of the catalog and target database
insert into hq_properties (PROP_NAME, PROP_VALUE) values ('ORACLE_BKP_TIME', '23|30'), ('DB_FULL_BACKUP_DAYS', 'Sun'),
  ('SEND_MAIL_ON_DB_FULL_BKP_FAIL', 'TRUE'), ('RMAN_CATALOG_PASSWORD', 'rmandb'), ('SYS_PASSWORD', 'oracle');

create table if not exists med_shop_mast (MSM_RAD_LIC_NO varchar(50));
alter table med_shop_mast add column if not exists MSM_RAD_LIC_NO varchar(50), add column if not exists MSM_CUSTOMERID varchar(50);

insert into project_properties (PROP_NAME, PROP_VALUE) values ('WR_PEER_GROUP_PORT', '7373'), ('PEER_GROUP_SITE', 'localhost:7373'),
  ('TRUEALERT_BASE_URL', ''), ('TRUEALERTS_URL', ''), ('ECOMMERCE_SAM_URL', '');

-- DatabaseBackup.startJob is reached through the scheduler (CommonSchedulerServlet): once a minute after start, then hourly
insert into auto_trigger_config_hdr (TRIGGER_ID, TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, LAYER_CODE, TRG_EXPRESSION,
  CHK_QRY, CHK_TYPE, STATUS, CPGM_PROCESS_GROUP_ID) values (1401, 'DatabaseBackupStart', 'DEFAULT', 'schedules the database backup',
  '1', 'HQ', '3600000', null, null, 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME, PARAM, IS_THREAD)
  values (1401, 1, 'com.rennero.raymedi.common.util.DatabaseBackup', 'startJob', null, 0);
