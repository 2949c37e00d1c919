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

-- issue 4: DB-configured scheduler and outbound file generation
create table auto_trigger_config_hdr (
  TRIGGER_ID int not null auto_increment primary key,
  TRIGGER_NAME varchar(100) not null,
  TRG_GROUP_NAME varchar(100) not null,
  TRIGGER_DESC varchar(200),
  TRIGGER_TYPE int not null,
  LAYER_CODE varchar(20),
  TRG_EXPRESSION varchar(100),
  CHK_QRY varchar(2000),
  CHK_TYPE int,
  STATUS varchar(10) not null,
  CPGM_PROCESS_GROUP_ID int not null
);

create table auto_trigger_config_dtl (
  TRIGGER_ID int not null,
  SNO int not null,
  CLASS_NAME varchar(200) not null,
  METHOD_NAME varchar(100) not null,
  PARAM varchar(1000),
  IS_THREAD int,
  primary key (TRIGGER_ID, SNO)
);

create table comm_process_group_mast (
  CPGM_PROCESS_GROUP_ID int not null primary key,
  CPGM_INBOUND_DIR varchar(500),
  CPGM_OUTBOUND_DIR varchar(500)
);
insert into comm_process_group_mast (CPGM_PROCESS_GROUP_ID) values (0);

create table comm_properties (
  PROP_NAME varchar(100) not null,
  PROP_VALUE varchar(500),
  CPGM_PROCESS_GROUP_ID int not null
);

insert into auto_trigger_config_hdr (TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, TRG_EXPRESSION, STATUS, CPGM_PROCESS_GROUP_ID)
  values ('TransactionDir', 'COMM', 'Import/Export folders into comm_process_group_mast, hourly', 1, '3600000', 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME)
  values (last_insert_id(), 1, 'com.rennero.common.fw.base.util.CommDefaultValuePost', 'setTransactionDir');

create table erp_outbound_master (
  OUT_MASTER_ID int not null primary key,
  OUT_FILENAME_PATTERN varchar(200) not null,
  OUT_TYPE varchar(10) not null,
  OUT_DESC varchar(200),
  CONNECTION_INFO_FILENAME varchar(200) not null default 'default',
  BASE_TAG varchar(100),
  CSV_GEN_TYPE varchar(2),
  SEND_XML varchar(2),
  PROCESS_INBOUND_TYPE varchar(2),
  PARAM_MASTER_ID int,
  CHK_QRY varchar(2000),
  CHK_TYPE int,
  TRANSACTION_ID int,
  WRITE_METADATA varchar(2),
  INBOUND_TYPE varchar(10)
);

create table hq_nt_trans_info (
  TRANSACTION_ID int not null primary key,
  TRANSACTION_TYPE varchar(50)
);

create table erp_last_trg_info (
  ERP_ID int,
  ERP_PROCESS_TYPE int,
  UPDATED_DATE_TIME datetime,
  UPDATED_ID varchar(50),
  TSINT bigint,
  OB_IB_ID int,
  OUTLET_ID varchar(50)
);

create table erp_outbound_segment (
  OUT_MASTER_ID int not null,
  OUT_SEGMENT_ID int not null,
  PARENT_SEGMENT_ID int,
  SEGMENT_NAME varchar(200),
  SEGMENT_DESC varchar(200),
  SQL_QUERY text,
  SEG_MAP_KEY_COL varchar(200),
  EXPORT_COLS_LIST varchar(500),
  IS_MANDATORY varchar(2),
  SEGMENT_TYPE varchar(2) default '1',
  TRANS_TABLE_NAME varchar(100),
  TRANS_PROP_ID varchar(100),
  TRANS_PROP_NAME varchar(100),
  TRANS_COL_ORDER varchar(100),
  TRANS_PROP_VALUE varchar(100),
  TRANS_TABLE_MAP varchar(200),
  TRANS_MAP_KEY_COL varchar(200),
  TRANS_WHERE_CONDITION varchar(1000),
  IB_POSTING_TYPE varchar(2),
  IB_TARGET_TABLE varchar(200),
  IB_MIG_TYPE varchar(2),
  primary key (OUT_MASTER_ID, OUT_SEGMENT_ID)
);

create table erp_outbound_seg_field (
  OUT_MASTER_ID int not null,
  OUT_SEGMENT_ID int not null,
  COLUMN_NO int not null,
  OUT_GEN_TYPE varchar(20) not null,
  DISP_COLUMN_NAME varchar(100),
  OUT_COLUMN_NAME varchar(100) not null,
  FIELD_QUERY varchar(1000),
  OUT_DEFAULT_VALUE varchar(200),
  XML_GEN_TYPE varchar(2),
  OUT_DATA_TYPE varchar(20),
  OUT_DATA_FORMAT varchar(100),
  OUT_DATA_SIZE int,
  CHK_QRY varchar(2000),
  CHK_TYPE int,
  IB_IN_TYPE varchar(10),
  IS_KEY varchar(2),
  COLUMN_INPUT_TYPE varchar(20),
  OUT_TITLE varchar(100),
  OUT_OPT_VALUE varchar(500),
  OUT_MAXLENGTH int,
  IS_MANDATORY varchar(2),
  MANDATORY_TYPE varchar(10),
  MANDATORY_QRY varchar(1000),
  OUT_CLASSNAME varchar(100),
  OUT_ID varchar(100),
  AJAX_ID varchar(100),
  TEXT_TYPE varchar(20),
  HREF_LINK varchar(500)
);

create table erp_outbound_logs (
  OB_TRAN_ID int not null auto_increment primary key,
  CALLING_TYPE varchar(20),
  FILE_NAME varchar(1000),
  FILE_OUT_TYPE varchar(10),
  FILE_SIZE bigint,
  AHD_TRAN_ID varchar(20),
  OB_MASTER_ID int,
  CRT_BY varchar(50),
  CRT_DT_TIME datetime,
  STATUS varchar(20),
  TSINT bigint,
  PROCESS_TIME bigint,
  POST_PROCESS_TIME bigint,
  REMARKS text,
  RECORD_COUNT int
);

create table erp_ob_pre_migration (
  OUT_MASTER_ID int not null,
  SQL_QUERY text,
  DB_TYPE varchar(10),
  POSTING_TYPE varchar(2),
  CHK_QRY varchar(2000),
  CHK_TYPE varchar(2),
  QRY_ORDER int
);
create table erp_ob_post_migration like erp_ob_pre_migration;

create table erp_outbound_log_info (
  OB_TRAN_ID int,
  NO_ROWS_AFFECTED int,
  CALLING_TYPE varchar(2),
  OB_MASTER_ID int,
  QRY_ORDER varchar(10),
  PROCESS_TIME datetime,
  STATUS varchar(20),
  REMARKS text
);

create table xml_audit_data_info (
  XML_TRANS_ID varchar(20),
  MASTER_ID int,
  SEGMENT_ID int,
  COL_VALUE text
);

create table xfw_param_config (
  PARAM_MASTER_ID int not null,
  PARAM_NAME varchar(100) not null,
  PARAM_QUERY varchar(2000) not null,
  PARAM_ORDER int
);

create table comm_send_trans (
  cst_send_id int not null auto_increment primary key,
  cst_trans_type varchar(50),
  cst_trans_id varchar(20),
  cst_company_code varchar(20),
  cst_branch_id varchar(50),
  cst_filename varchar(1000),
  cst_status char(1),
  cpgm_process_group_id int,
  cst_trans_ref_no varchar(20),
  cst_crt_time datetime
);

-- the outlet's item stock, sent as xml (9001) and csv (9002) for the outlet given as OUTLET_ID
create table nt_item_stock (
  OUTLET_ID varchar(20) not null,
  ITEM_CODE varchar(20) not null,
  ITEM_NAME varchar(100),
  STOCK decimal(12,2),
  SENT_FLAG int not null default 0
);
insert into erp_outbound_master (OUT_MASTER_ID, OUT_FILENAME_PATTERN, OUT_TYPE, OUT_DESC, BASE_TAG, CSV_GEN_TYPE, SEND_XML, PROCESS_INBOUND_TYPE, PARAM_MASTER_ID, CHK_QRY, CHK_TYPE) values
  (9001, 'ITEMSTOCK_$OUTLET_ID', 'xml', 'Item stock (xml)', 'ItemStock', '1', '0', '0', 0, 'select 1 from nt_item_stock where OUTLET_ID=''$OUTLET_ID''', 1),
  (9002, 'ITEMSTOCK_$OUTLET_ID', 'csv', 'Item stock (csv)', null, '2', '0', '0', 0, 'select 1 from nt_item_stock where OUTLET_ID=''$OUTLET_ID''', 1);
insert into erp_outbound_segment (OUT_MASTER_ID, OUT_SEGMENT_ID, PARENT_SEGMENT_ID, SEGMENT_NAME, SQL_QUERY, SEGMENT_TYPE) values
  (9001, 1, 0, 'Item', 'select ITEM_CODE, ITEM_NAME, STOCK from nt_item_stock where OUTLET_ID=''$OUTLET_ID'' order by ITEM_CODE', '1'),
  (9002, 1, 0, 'Item', 'select ITEM_CODE, ITEM_NAME, STOCK from nt_item_stock where OUTLET_ID=''$OUTLET_ID'' order by ITEM_CODE', '1');
insert into erp_outbound_seg_field (OUT_MASTER_ID, OUT_SEGMENT_ID, COLUMN_NO, OUT_GEN_TYPE, DISP_COLUMN_NAME, OUT_COLUMN_NAME, XML_GEN_TYPE, OUT_DATA_TYPE) values
  (9001, 1, 1, 'PARAM', null, 'OUTLET_ID', null, null),
  (9001, 1, 2, 'FIELD', 'code', 'ITEM_CODE', '1', 'varchar'),
  (9001, 1, 3, 'FIELD', 'name', 'ITEM_NAME', '2', 'varchar'),
  (9001, 1, 4, 'FIELD', 'stock', 'STOCK', '2', 'decimal'),
  (9002, 1, 1, 'PARAM', null, 'OUTLET_ID', null, null),
  (9002, 1, 2, 'FIELD', 'code', 'ITEM_CODE', null, 'varchar'),
  (9002, 1, 3, 'FIELD', 'name', 'ITEM_NAME', null, 'varchar'),
  (9002, 1, 4, 'FIELD', 'stock', 'STOCK', null, 'decimal');
insert into erp_ob_post_migration (OUT_MASTER_ID, SQL_QUERY, POSTING_TYPE, QRY_ORDER) values
  (9001, 'update nt_item_stock set SENT_FLAG=1 where OUTLET_ID=''$OUTLET_ID''', '1', 1),
  (9002, 'update nt_item_stock set SENT_FLAG=1 where OUTLET_ID=''$OUTLET_ID''', '1', 1);

-- issue 13: NetTrade start and inbound file import
create table shop_mast (
  shop_code varchar(20),
  nt_ver varchar(20),
  ext_verid varchar(20),
  sw_ver varchar(10),
  edition varchar(2),
  nt_lic varchar(50)
);
insert into shop_mast values ('OUT01', '7.2.1', '15', '2024', '5', 'NTLIC-0001');

create table transconfig (
  url varchar(200),
  transfer_type char(1)
);
insert into transconfig values ('localhost:7373', 'C');

create table nt_config (
  nc_tran_type varchar(50) not null primary key,
  nc_tran_slno int,
  nc_tran_entry varchar(200)
);
insert into nt_config values ('WEBPORT', 7373, null), ('HTTP_PROXY_HOST', 0, ''), ('HTTP_PROXY_PORT', 0, ''),
  ('FTPTIMEOUT', 120, null), ('FILESPLITCOUNT', 20, null), ('AFTERERPPATCH', 1, null), ('DELETELOGDAYS', 30, null),
  ('POSTABLEVERSION', 0, '72'), ('DATASYNC', 9001, '0 0/30 * * * ?'), ('STOCKSYNC', 9002, '0 0/15 * * * ?');

-- the HQ this outlet is registered with
create table ftp_settings (
  code varchar(20) not null,
  ptype varchar(2),
  reg_status char(1),
  mycustcode varchar(20),
  company_code varchar(10)
);
insert into ftp_settings values ('HQ01', 'H', 'R', 'OUT01', 'C1');

create table comm_recv_trans (
  crt_recv_id int not null auto_increment primary key,
  crt_filename varchar(1000) not null,
  crt_contact_id varchar(20),
  crt_company_code int,
  crt_f_name varchar(200),
  crt_status char(1) not null,
  cpgm_process_group_id int not null,
  crt_remark varchar(500),
  crt_tran_comp_time datetime
);
-- the NetTrade configuration received from the HQ: inbound files are imported only after it
insert into comm_recv_trans (crt_filename, crt_contact_id, crt_company_code, crt_f_name, crt_status, cpgm_process_group_id, crt_remark)
  values ('NT.CFG', 'HQ01', 1, 'NT.CFG', 'C', 0, 'Completed');
create database if not exists nettrade;
create or replace view nettrade.comm_recv_trans as select * from comm_recv_trans;
-- product patch state of the base schema (RPOS7, edition 5): a row holds the sync and the import
create database if not exists rpos7;
create table if not exists rpos7.VU_CONNECTPLUS_SPACK_STATE (SPACK_ID int, SPACK_STATE varchar(20));

insert into auto_trigger_config_hdr (TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, TRG_EXPRESSION, STATUS, CPGM_PROCESS_GROUP_ID)
  values ('InboundImport', 'NetTrade', 'Imports the received files, every minute', 1, '60000', 'ACTIVE', 0);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME)
  values (last_insert_id(), 1, 'com.rennero.nettrade.util.NTInboundProcessor', 'importFiles');

-- outbound transaction 900418, sent once after an ERP patch: the versions of this outlet
insert into hq_nt_trans_info values (900418, 'AFTERPATCH');
insert into erp_outbound_master (OUT_MASTER_ID, OUT_FILENAME_PATTERN, OUT_TYPE, OUT_DESC, BASE_TAG, SEND_XML, PROCESS_INBOUND_TYPE, PARAM_MASTER_ID, TRANSACTION_ID)
  values (900418, 'AFTERPATCH_$NT_VER', 'xml', 'Versions after an ERP patch', 'AfterPatch', '1', '0', 900418, 900418);
insert into erp_outbound_segment (OUT_MASTER_ID, OUT_SEGMENT_ID, PARENT_SEGMENT_ID, SEGMENT_NAME, SQL_QUERY)
  values (900418, 1, 0, 'Shop', 'select shop_code, nt_ver, ext_verid, sw_ver, edition from shop_mast');
insert into erp_outbound_seg_field (OUT_MASTER_ID, OUT_SEGMENT_ID, COLUMN_NO, OUT_GEN_TYPE, OUT_COLUMN_NAME, XML_GEN_TYPE) values
  (900418, 1, 1, 'FIELD', 'shop_code', '1'), (900418, 1, 2, 'FIELD', 'nt_ver', '1'), (900418, 1, 3, 'FIELD', 'ext_verid', '1'),
  (900418, 1, 4, 'FIELD', 'sw_ver', '1'), (900418, 1, 5, 'FIELD', 'edition', '1');
insert into xfw_param_config values (900418, 'NT_VER', 'select nt_ver from shop_mast', 1), (9000, 'OUTLET_ID', 'select shop_code from shop_mast', 1);
-- the data sync (9001) and stock sync (9002) send this outlet's stock
update erp_outbound_master set PARAM_MASTER_ID=9000 where OUT_MASTER_ID in (9001, 9002);

-- item master files received from the HQ (ITEMMAST*.xml, ITEMMAST*.csv) are imported into nt_item_master
create table nt_item_master (
  ITEM_CODE varchar(20) not null,
  ITEM_NAME varchar(100),
  MRP decimal(12,2)
);
insert into erp_outbound_master (OUT_MASTER_ID, OUT_FILENAME_PATTERN, OUT_TYPE, OUT_DESC, BASE_TAG, CSV_GEN_TYPE, SEND_XML, PROCESS_INBOUND_TYPE, PARAM_MASTER_ID) values
  (9101, 'ITEMMAST', 'xml', 'Item master (xml)', 'ItemMaster', '1', '0', '0', 0),
  (9102, 'ITEMMAST', 'csv', 'Item master (csv)', null, '2', '0', '0', 0);
insert into erp_outbound_segment (OUT_MASTER_ID, OUT_SEGMENT_ID, PARENT_SEGMENT_ID, SEGMENT_NAME, SQL_QUERY, IB_TARGET_TABLE) values
  (9101, 1, 0, 'Item', 'select ITEM_CODE, ITEM_NAME, MRP from nt_item_master', 'nt_item_master'),
  (9102, 1, 0, 'Item', 'select ITEM_CODE, ITEM_NAME, MRP from nt_item_master', 'nt_item_master');
insert into erp_outbound_seg_field (OUT_MASTER_ID, OUT_SEGMENT_ID, COLUMN_NO, OUT_GEN_TYPE, DISP_COLUMN_NAME, OUT_COLUMN_NAME, XML_GEN_TYPE, OUT_DATA_TYPE) values
  (9101, 1, 1, 'FIELD', 'ITEM_CODE', 'ITEM_CODE', '1', 'varchar'), (9101, 1, 2, 'FIELD', 'ITEM_NAME', 'ITEM_NAME', '2', 'varchar'),
  (9101, 1, 3, 'FIELD', 'MRP', 'MRP', '2', 'decimal'),
  (9102, 1, 1, 'FIELD', 'ITEM_CODE', 'ITEM_CODE', null, 'varchar'), (9102, 1, 2, 'FIELD', 'ITEM_NAME', 'ITEM_NAME', null, 'varchar'),
  (9102, 1, 3, 'FIELD', 'MRP', 'MRP', null, 'decimal');
