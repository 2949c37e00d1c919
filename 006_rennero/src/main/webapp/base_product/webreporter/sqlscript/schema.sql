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

-- issue 6: e-mailing reports
create table MED_REPORT_SCHEDULE (
  MRS_REPORT_ID int not null primary key,
  MRS_MAIL_TYPE char(1),
  MRS_MAIL_LIST varchar(1000),
  MRS_EXPORT_TYPE varchar(10),
  MRS_PERFORM int,
  MRS_FROM_DATE date,
  MRS_NEXT_DATE date,
  MRS_FROM_TIME varchar(10),
  MRS_TYPE varchar(10),
  MRS_LOGIN_ID varchar(50),
  MRS_STOP_DATE date,
  MRS_REPEAT int,
  MRS_TEMPLATE_ID int
);

create table sr_schedule_templete (
  SST_SCHEDULE_ID int not null primary key,
  SST_MESSAGE text
);

create table SEND_REPORT_AUDIT_DTL (
  EMAIL_FROM varchar(255),
  EMAIL_TO varchar(1000),
  EMAIL_SENT_BY varchar(50),
  EMAIL_REPORT_NAME varchar(500),
  EMAIL_REPORT_SIZE varchar(20),
  EMAIL_SMTP_ADDRESS varchar(255),
  EMAIL_SUBJECT varchar(500),
  EMAIL_MESSAGE text,
  EMAIL_SENT_DATE datetime,
  EMAIL_STATUS varchar(50),
  EMAIL_SNAP_SHOT text
);

create table SEND_REPORT_HISTORY (
  SRH_REPORT_ID int,
  SRH_MAIL_TO varchar(1000),
  SRH_MESSAGE text,
  SRH_LOGIN_ID varchar(50),
  SRH_MODE char(1),
  SRH_SENT_DATE datetime
);

-- ScheduledEMailProcess.startJob through CommonSchedulerServlet: every 5 minutes, from 1 minute after the start
create table if not exists auto_trigger_config_hdr (
  TRIGGER_ID int not null primary key,
  TRIGGER_NAME varchar(100),
  TRG_GROUP_NAME varchar(100),
  TRIGGER_DESC varchar(255),
  TRIGGER_TYPE varchar(2),
  LAYER_CODE varchar(20),
  TRG_EXPRESSION varchar(100),
  CHK_QRY varchar(1000),
  CHK_TYPE varchar(2),
  STATUS varchar(10),
  CPGM_PROCESS_GROUP_ID int
);

create table if not exists auto_trigger_config_dtl (
  TRIGGER_ID int not null,
  SNO int not null,
  CLASS_NAME varchar(255),
  METHOD_NAME varchar(100),
  PARAM varchar(255),
  IS_THREAD char(1),
  primary key (TRIGGER_ID, SNO)
);

insert into auto_trigger_config_hdr (TRIGGER_ID, TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, TRG_EXPRESSION, STATUS, CPGM_PROCESS_GROUP_ID)
  values (6, 'SCHEDULED_EMAIL', 'AUTO_TRIGGER', 'E-mailed reports of MED_REPORT_SCHEDULE', '1', '300000', 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME, IS_THREAD)
  values (6, 1, 'com.rennero.raymedi.commonweb.util.ScheduledEMailProcess', 'startJob', 'N');
