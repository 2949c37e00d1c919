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

-- issue 12: web reporter start, session filter, outlet look-up, customer database statistics
insert into project_properties (PROP_NAME, PROP_VALUE) values
  ('SAM_URL', 'http://localhost:8099'),
  ('GOSECURE_URL', 'http://localhost:8099'),
  ('WEBREPORTER_VERSION', '1.0');

create table wr_user_mast (
  LOGIN_ID varchar(50) not null primary key,
  USER_ID varchar(50),
  USER_TYPE varchar(20),
  ROLE_ID varchar(20),
  ADMIN_RIGHTS char(1),
  REP_CODE varchar(20),
  REP_TYPE varchar(20),
  CUST_CODE varchar(20)
);
insert into wr_user_mast values
  ('admin', '1', 'ADMIN', '1', 'Y', null, null, null),
  ('rep1', '2', 'USER', '2', 'N', 'R01', 'REP', null),
  ('cust1', '3', 'CUSTOMER', '3', 'N', null, null, 'C001');

create database if not exists nettrade;
create or replace table nettrade.ftp_settings (
  nt_lic varchar(50),
  url varchar(200),
  name varchar(100),
  trans_type char(1),
  ptype varchar(5)
);
insert into nettrade.ftp_settings values
  ('HQ-0001', 'hq.local', 'Head office', 'F', 'H'),
  ('WB-0002', 'outlet2.local', 'Web outlet', 'W', 'O'),
  ('OT-0003', 'outlet3.local', 'Outlet three', 'F', 'O');
create table nt_ver_update (nt_ver varchar(20));
insert into nt_ver_update values ('1');
create or replace view sys.objects as
  select table_name as name from information_schema.tables where table_schema = database();

create table if not exists med_shop_mast (MSM_RAD_LIC_NO varchar(50), MSM_CUSTOMERID varchar(50));
insert into med_shop_mast (MSM_RAD_LIC_NO, MSM_CUSTOMERID) values ('WR-1001', 'CUST-1001');
create view view_database_size as
  select table_schema as database_name, sum(data_length + index_length) as database_size_bytes, 'ROWS' as database_type_desc
  from information_schema.tables where table_schema = database() group by table_schema;
create table trans_audit (company_id int, tran_year varchar(10), trans_date datetime);
create view view_trans_audit_summary as
  select company_id, tran_year, date_format(trans_date, '%Y-%m-%d') as transaction_date, count(*) as transaction_count
  from trans_audit group by company_id, tran_year, date_format(trans_date, '%Y-%m-%d');
create table gosecure_cmplist (company_code varchar(20), company_name varchar(100), tran_year varchar(10), database_name varchar(100));

create table if not exists auto_trigger_config_hdr (
  TRIGGER_ID int not null primary key, TRIGGER_NAME varchar(100), TRG_GROUP_NAME varchar(100), TRIGGER_DESC varchar(200),
  TRIGGER_TYPE varchar(5), LAYER_CODE varchar(20), TRG_EXPRESSION varchar(100), CHK_QRY varchar(1000), CHK_TYPE varchar(5),
  STATUS varchar(20), CPGM_PROCESS_GROUP_ID int
);
create table if not exists auto_trigger_config_dtl (
  TRIGGER_ID int not null, SNO int not null, CLASS_NAME varchar(200), METHOD_NAME varchar(100), PARAM varchar(500), IS_THREAD varchar(5)
);
insert into auto_trigger_config_hdr (TRIGGER_ID, TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, TRG_EXPRESSION, STATUS, CPGM_PROCESS_GROUP_ID)
  values (1201, 'StockLookUp', 'WebReporter', 'Outlet list of the stock look-up', '2', '0 0 * * * ?', 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME)
  values (1201, 1, 'com.rennero.raymedi.webreporter.util.StockLookUp', 'initService');
