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
