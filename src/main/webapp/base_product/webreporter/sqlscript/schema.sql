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

-- the DB-configured scheduler (CommonSchedulerServlet): triggers and the class methods they call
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

-- web reporter start, session filter, outlet look-up, customer database statistics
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

create table med_shop_mast (MSM_RAD_LIC_NO varchar(50), MSM_CUSTOMERID varchar(50), MSM_CUSTOMER_ID varchar(30));
insert into med_shop_mast (MSM_RAD_LIC_NO, MSM_CUSTOMERID, MSM_CUSTOMER_ID) values ('WR-1001', 'CUST-1001', 'CUST001');
create view view_database_size as
  select table_schema as database_name, sum(data_length + index_length) as database_size_bytes, 'ROWS' as database_type_desc
  from information_schema.tables where table_schema = database() group by table_schema;
create table trans_audit (company_id int, tran_year varchar(10), trans_date datetime);
create view view_trans_audit_summary as
  select company_id, tran_year, date_format(trans_date, '%Y-%m-%d') as transaction_date, count(*) as transaction_count
  from trans_audit group by company_id, tran_year, date_format(trans_date, '%Y-%m-%d');
create table gosecure_cmplist (company_code varchar(20), company_name varchar(100), tran_year varchar(10), database_name varchar(100));

insert into auto_trigger_config_hdr (TRIGGER_ID, TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, TRG_EXPRESSION, STATUS, CPGM_PROCESS_GROUP_ID)
  values (1201, 'StockLookUp', 'WebReporter', 'Outlet list of the stock look-up', '2', '0 0 * * * ?', 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME)
  values (1201, 1, 'com.rennero.raymedi.webreporter.util.StockLookUp', 'initService');
-- API read handlers (Items, OrganizationRead)
create table item_mast (
  itemId int not null primary key, itemName varchar(100), itemTimeStamp datetime default current_timestamp,
  shortName varchar(50), description varchar(200), detailedDescription varchar(1000), supplierName varchar(100),
  weightGrams decimal(12,3), itemMastMRP decimal(12,2), itemMastSalePrice decimal(12,2), taxpercentage decimal(5,2),
  itemReferenceCode varchar(30), Manufacturer varchar(100),
  Cat1 varchar(50), Cat2 varchar(50), Cat3 varchar(50), Cat4 varchar(50), Cat5 varchar(50),
  Cat6 varchar(50), Cat7 varchar(50), Cat8 varchar(50), Cat9 varchar(50), Cat10 varchar(50),
  appliesOnline char(1) default 'Y', length decimal(10,2), breadth decimal(10,2), height decimal(10,2),
  weight decimal(10,3), itemProductType int default 1, itemTaxType varchar(10), itemEANcode varchar(30),
  iBarU int not null default 0, hsnCode varchar(20), packing varchar(30), freeQty decimal(12,3),
  discountType varchar(10), discount decimal(12,2), others varchar(100), recommended char(1),
  food_type varchar(10), taxId int, imgurl varchar(300), decimalqty char(1) default 'N',
  uom varchar(10), repackValue decimal(12,3), subItemAppliesOnline char(1), aliasCode varchar(30),
  min_Qty decimal(12,3), max_Qty decimal(12,3), reOrderQty decimal(12,3)
);
create table item_stock (
  itemId int not null, locationId int not null, outletId int, stock decimal(12,3), bufferStock decimal(12,3),
  mrp decimal(12,2), saleprice decimal(12,2), purchasePrice decimal(12,2), storePickup char(1),
  rack varchar(20), shelf varchar(20), box varchar(20), primary key (itemId, locationId)
);
create table item_prodset (itemId int not null, setItemId int not null, setQty decimal(12,3), primary key (itemId, setItemId));
create view vuItemMaster as select itemId, itemReferenceCode from item_mast;
create view vuItemMasterv2 as select * from vuItemMaster;
create view vuOrderItemList as
  select i.*, s.locationId, s.outletId, s.stock, s.bufferStock, s.mrp, s.saleprice, s.purchasePrice, s.storePickup,
         s.rack, s.shelf, s.box
  from item_mast i left join item_stock s on s.itemId = i.itemId;
create view vuOrderItemListv2 as select * from vuOrderItemList;
create table ecommerce_api_user (api_key varchar(100) not null primary key, user_id varchar(50) not null, location_id int);
create table sam_ecommerce_analytics (
  customer_id varchar(30), user_id varchar(50), api_name varchar(50), log_time datetime, remarks varchar(200),
  api_version varchar(10), page_no int, page_limit int, search_text varchar(1000), select_all varchar(5)
);
create table COMPANYMAST (
  CMPCODE varchar(20) not null primary key, Retail_Outlet_Id int, id int, name varchar(100), contact varchar(30),
  email varchar(100), currencySymbol varchar(5), address varchar(300), countryName varchar(50), state varchar(50),
  city varchar(50), pincode varchar(10), Faxno varchar(30), companyid int, taxId varchar(30), weburl varchar(100),
  shopCstNo varchar(30), drugNo varchar(30), addDrugNo varchar(30), billPrintMsg varchar(200),
  addBillPrintMsg varchar(200), narration varchar(200), addNarration varchar(200), financialYearStart date,
  financialYearEnd date, stateCode varchar(5), gstNo varchar(20), syncTS datetime default current_timestamp,
  Vertical_Name varchar(50), Vertical_Id int, cin_no varchar(30), tax_type varchar(10), calamity_cess_start_date date
);
create view Vw_Organizations as select c.*, c.CMPCODE as companycode from COMPANYMAST c;
create table RSM_EMPLOYEE_MASTER (Retail_Outlet_Id int, REM_JOBTITLE varchar(30), REM_EMP_USERID varchar(50));

insert into item_mast (itemId, itemName, shortName, description, supplierName, weightGrams, itemMastMRP,
  itemMastSalePrice, taxpercentage, itemReferenceCode, Manufacturer, Cat1, Cat2, appliesOnline, itemProductType,
  itemTaxType, hsnCode, packing, taxId, uom, repackValue, subItemAppliesOnline, aliasCode, min_Qty, max_Qty, reOrderQty) values
 (1001, 'Paracetamol 500mg', 'PCM500', 'Pain relief tablets', 'Medisupply', 10, 25.00, 22.50, 12, 'R1001', 'Acme Pharma', 'Medicines', 'Tablets', 'Y', 1, 'GST', '3004', '10x10', 1, 'STRIP', 10, 'Y', 'PCM', 5, 50, 10),
 (1002, 'Cough Syrup 100ml', 'CS100', 'Cough syrup', 'Medisupply', 120, 85.00, 80.00, 12, 'R1002', 'Acme Pharma', 'Medicines', 'Syrups', 'Y', 1, 'GST', '3004', '1x100ml', 1, 'BOTTLE', 1, 'Y', 'CSY', 2, 20, 5),
 (1003, 'Vitamin C 500mg', 'VITC', 'Vitamin C tablets', 'Healthwell', 15, 60.00, 55.00, 5, 'R1003', 'Nutri Labs', 'Wellness', 'Tablets', 'Y', 1, 'GST', '2936', '1x30', 2, 'BOX', 1, 'N', 'VTC', 1, 10, 2),
 (1004, 'First Aid Kit', 'FAK', 'Kit of tablets and bandage', 'Medisupply', 400, 199.00, 189.00, 12, 'R1004', 'Rennero', 'Care', 'Kits', 'Y', 103, 'GST', '3006', '1 kit', 1, 'KIT', 1, 'Y', 'FAK', 1, 5, 1),
 (1005, 'Bandage Roll', 'BND', 'Cotton bandage', 'Healthwell', 50, 30.00, 28.00, 5, 'R1005', 'Nutri Labs', 'Care', 'Dressings', 'N', 1, 'GST', '3005', '1 roll', 2, 'ROLL', 1, 'N', 'BND', 5, 100, 20);
insert into item_stock (itemId, locationId, outletId, stock, bufferStock, mrp, saleprice, purchasePrice, storePickup, rack, shelf, box) values
 (1001, 1, 1, 40, 5, 25.00, 22.50, 15.00, 'Y', 'R1', 'S1', 'B1'),
 (1001, 2, 2, 15, 2, 25.00, 23.00, 15.00, 'N', 'R4', 'S2', 'B7'),
 (1002, 1, 1, 10, 1, 85.00, 80.00, 60.00, 'Y', 'R2', 'S1', 'B3'),
 (1003, 2, 2, 25, 3, 60.00, 55.00, 40.00, 'Y', 'R5', 'S3', 'B2'),
 (1004, 1, 1, 5, 0, 199.00, 189.00, 140.00, 'Y', 'R3', 'S2', 'B9'),
 (1005, 1, 1, 100, 10, 30.00, 28.00, 18.00, 'Y', 'R6', 'S1', 'B4');
insert into item_prodset values (1004, 1001, 2), (1004, 1005, 1);
insert into ecommerce_api_user values ('demo-key-outlet1', 'shop1', 1), ('demo-key-all', 'web', null);
insert into COMPANYMAST (CMPCODE, Retail_Outlet_Id, id, name, contact, email, currencySymbol, address, countryName,
  state, city, pincode, companyid, gstNo, financialYearStart, financialYearEnd, stateCode) values
 ('C01', 1, 1, 'Rennero Pharmacy North', '9000000001', 'north@example.com', 'Rs', '1 North Road', 'India', 'Kerala', 'Kochi', '682001', 1, '32AAAAA0001A1Z1', '2024-04-01', '2025-03-31', '32'),
 ('C02', 2, 2, 'Rennero Pharmacy South', '9000000002', 'south@example.com', 'Rs', '2 South Road', 'India', 'Kerala', 'Kollam', '691001', 2, '32AAAAA0002A1Z2', '2024-04-01', '2025-03-31', '32'),
 ('C03', 3, 3, 'Rennero Pharmacy East', '9000000003', 'east@example.com', 'Rs', '3 East Road', 'India', 'Tamil Nadu', 'Coimbatore', '641001', 3, '33AAAAA0003A1Z3', '2024-04-01', '2025-03-31', '33');
insert into RSM_EMPLOYEE_MASTER values (1, 'SALESMAN', 'sm1'), (2, 'REP', 'sm1'), (3, 'SALESMAN', 'sm2'), (1, 'CASHIER', 'cs1');

-- API save handlers (purchase order, PO approval, sales order)
create table temp_med_po_dtl (
  tmpod_po_no varchar(30) not null, tmpod_po_dist_code varchar(30), tmpod_remarks varchar(200), tmpod_exp_date date,
  tmpod_item_code varchar(30) not null, tmpod_order_qty decimal(12,3), tmpod_uom_type varchar(10),
  tmpod_conv_factor decimal(12,3), tmpod_cost decimal(12,2), tmpod_selling_price decimal(12,2), tmpod_mrp decimal(12,2),
  tmpod_item_disc_perc decimal(5,2)
);
create table med_po_hdr (
  mph_po_id int not null auto_increment primary key, mph_po_no varchar(30) not null unique, mph_dist_code varchar(30),
  mph_remarks varchar(200), mph_exp_date date, mph_po_date datetime, mph_status char(1) default 'P'
);
create table med_po_dtl (
  mpd_po_id int not null, mpd_item_code varchar(30) not null, mpd_order_qty decimal(12,3), mpd_uom_type varchar(10),
  mpd_conv_factor decimal(12,3), mpd_cost decimal(12,2), mpd_selling_price decimal(12,2), mpd_mrp decimal(12,2),
  mpd_item_disc_perc decimal(5,2), mpd_approved_qty decimal(12,3)
);
create table po_approval_hdr (pah_po_no int not null, pah_approved_by varchar(50), pah_approval_date date, pah_remarks varchar(200));
create table po_approval_dtl (pad_po_no int not null, pad_item_code varchar(30) not null, pad_approved_qty decimal(12,3));
create table po_approval_ded_dtl (padd_po_no int not null, padd_item_code varchar(30), padd_ded_code varchar(20), padd_ded_amount decimal(12,2));
create table po_approval_ded_hdr (padh_po_no int not null, padh_ded_code varchar(20), padh_ded_amount decimal(12,2));
create table seq_master (seq_type varchar(30) not null primary key, seq_no int not null);
create table sales_order_hdr (
  soh_seq_no int not null primary key, soh_max_seq_no int, soh_customer_code varchar(30) not null,
  soh_order_date datetime, soh_remarks varchar(200)
);
create table sales_order_dtl (
  sod_seq_no int not null, sod_max_seq_no int, sod_item_code varchar(30) not null, sod_qty decimal(12,3) not null,
  sod_rate decimal(12,2), sod_customer_code varchar(30)
);
create table sales_order_pending (
  sop_seq_no int not null, sop_item_code varchar(30) not null, sop_pending_qty decimal(12,3), sop_customer_code varchar(30)
);
insert into seq_master values ('SALES_ORDER', 0), ('SALES_ORDER_SQNO', 0);

delimiter //
-- Moves the staged lines of RefPoNo (temp_med_po_dtl) into med_po_hdr/med_po_dtl; POId is the new
-- PO id. The staged lines are removed in any case. POStatus is 'success' or the reason of the refusal.
create procedure Usp_PurchaseOrderSave(in RefPoNo varchar(30), out POStatus varchar(200), out POId varchar(20))
begin
  if not exists (select 1 from temp_med_po_dtl where tmpod_po_no = RefPoNo) then
    set POStatus = 'No items staged for the purchase order';
  elseif exists (select 1 from med_po_hdr where mph_po_no = RefPoNo) then
    set POStatus = 'Purchase order already exists';
  else
    insert into med_po_hdr (mph_po_no, mph_dist_code, mph_remarks, mph_exp_date, mph_po_date)
      select tmpod_po_no, max(tmpod_po_dist_code), max(tmpod_remarks), max(tmpod_exp_date), now()
      from temp_med_po_dtl where tmpod_po_no = RefPoNo group by tmpod_po_no;
    set POId = last_insert_id();
    insert into med_po_dtl (mpd_po_id, mpd_item_code, mpd_order_qty, mpd_uom_type, mpd_conv_factor, mpd_cost,
        mpd_selling_price, mpd_mrp, mpd_item_disc_perc)
      select POId, tmpod_item_code, tmpod_order_qty, tmpod_uom_type, tmpod_conv_factor, tmpod_cost,
        tmpod_selling_price, tmpod_mrp, tmpod_item_disc_perc
      from temp_med_po_dtl where tmpod_po_no = RefPoNo;
    set POStatus = 'success';
  end if;
  delete from temp_med_po_dtl where tmpod_po_no = RefPoNo;
end //
-- Applies the approval of PO id p_po_no (po_approval_hdr/dtl): the approved quantities go to med_po_dtl
-- and the PO is marked approved ('A'). p_status is 'success' or the reason of the refusal.
create procedure Usp_PO_approval(in p_po_no int, out p_status varchar(200))
begin
  if not exists (select 1 from med_po_hdr where mph_po_id = p_po_no) then
    set p_status = 'Purchase order not found';
  elseif not exists (select 1 from po_approval_hdr where pah_po_no = p_po_no) then
    set p_status = 'No approval for the purchase order';
  else
    update med_po_dtl d join po_approval_dtl a on a.pad_po_no = d.mpd_po_id and a.pad_item_code = d.mpd_item_code
      set d.mpd_approved_qty = a.pad_approved_qty where d.mpd_po_id = p_po_no;
    update med_po_hdr set mph_status = 'A' where mph_po_id = p_po_no;
    set p_status = 'success';
  end if;
end //
delimiter ;
-- stock management REST API and its scheduled jobs
create table main_category_hdr (
  MCH_CAT_CODE varchar(20) not null primary key,
  MCH_CAT_ANAME varchar(100),
  MTM_TYPE_CODE int
);
insert into main_category_hdr values ('MC1', 'Medicines', 1), ('MC2', 'Cosmetics', 2), ('MC3', 'Baby care', 2);

create table main_category_dtl (
  MCD_CAT_CODE bigint not null primary key,
  MCD_CAT_NAME varchar(100),
  MCD_MCH_CAT_CODE varchar(20),
  MCD_EMP_ID bigint
);
insert into main_category_dtl values (101, 'Tablets', 'MC1', 7), (102, 'Syrups', 'MC1', 8), (103, 'Injections', 'MC1', 7),
  (201, 'Creams', 'MC2', 8);


-- purchase formulas; Usp_PurchaseFormulaUpdate sets a supplier's formula and, on request, the default one
create table purchase_formula (
  formula_id bigint not null primary key, formula_name varchar(100), formula_description varchar(500),
  is_default bit not null default 0
);
insert into purchase_formula values (1, 'MRP less discount', 'Cost is the MRP less the purchase discount', 1),
  (2, 'Cost plus tax', 'Cost is the cost price plus tax', 0);
create table dist_purchase_formula (dpf_dist_code varchar(20) not null primary key, dpf_formula_id bigint);
delimiter //
create procedure Usp_PurchaseFormulaUpdate(in m_Formula_Config_Id bigint, in DistCode varchar(20), in `default` int)
begin
  if not exists (select 1 from purchase_formula where formula_id = m_Formula_Config_Id) then
    signal sqlstate '45000' set message_text = 'Unknown purchase formula';
  end if;
  if DistCode is not null then
    replace into dist_purchase_formula values (DistCode, m_Formula_Config_Id);
  end if;
  if `default` = 1 then
    update purchase_formula set is_default = (formula_id = m_Formula_Config_Id);
  end if;
end//
delimiter ;

-- POS data push to InStock: the tables pushed and their last push; the push settings
create table pos_data_sync (
  id bigint auto_increment primary key, table_meta_name varchar(100) not null, last_sync_time datetime,
  last_sync_status varchar(1000)
);
insert into pos_data_sync (table_meta_name, last_sync_time, last_sync_status)
  values ('main_category_hdr', '2024-01-01 10:00:00', 'SUCCESS'), ('main_category_dtl', null, null);
create table pos_data_push_config (config_key varchar(100) not null primary key, config_value varchar(500));
insert into pos_data_push_config values ('config.pos_data_sync_interval', '10');

-- InStock (its services and its purchase service) and the base product's service: the stand-ins (README)
insert into project_properties values ('INSTOCK_URL', 'http://localhost:8099/instock'),
  ('INSTOCK_PURCHASE_URL', 'http://localhost:8098/instock/purchase'), ('BASE_PRODUCT_URL', 'http://localhost:8099/baseproduct');
-- OpenID sign-in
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

-- MFW and JSON write servlets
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
-- e-mailing reports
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
insert into auto_trigger_config_hdr (TRIGGER_ID, TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, TRG_EXPRESSION, STATUS, CPGM_PROCESS_GROUP_ID)
  values (6, 'SCHEDULED_EMAIL', 'AUTO_TRIGGER', 'E-mailed reports of MED_REPORT_SCHEDULE', '1', '300000', 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME, IS_THREAD)
  values (6, 1, 'com.rennero.raymedi.commonweb.util.ScheduledEMailProcess', 'startJob', 0);
-- command-line tools and the database backup job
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

create table dsname_info (CONN_TYPE varchar(50), USER_NAME varchar(100), IPADDRESS varchar(100), PORTNO varchar(10),
  PASSWORD varchar(100), TNS_NAME varchar(100));
insert into dsname_info (CONN_TYPE, USER_NAME, IPADDRESS, PORTNO, PASSWORD, TNS_NAME) values ('my', 'sys', 'localhost', '1521', '', 'ORCL');

-- backup at 23:30, full on Sundays; the rman passwords of the catalog and target database
insert into hq_properties (PROP_NAME, PROP_VALUE) values ('ORACLE_BKP_TIME', '23|30'), ('DB_FULL_BACKUP_DAYS', 'Sun'),
  ('SEND_MAIL_ON_DB_FULL_BKP_FAIL', 'TRUE'), ('RMAN_CATALOG_PASSWORD', 'rmandb'), ('SYS_PASSWORD', 'oracle');

insert into project_properties (PROP_NAME, PROP_VALUE) values ('WR_PEER_GROUP_PORT', '7373'), ('PEER_GROUP_SITE', 'localhost:7373'),
  ('TRUEALERT_BASE_URL', ''), ('TRUEALERTS_URL', ''), ('ECOMMERCE_SAM_URL', '');

-- DatabaseBackup.startJob is reached through the scheduler (CommonSchedulerServlet): once a minute after start, then hourly
insert into auto_trigger_config_hdr (TRIGGER_ID, TRIGGER_NAME, TRG_GROUP_NAME, TRIGGER_DESC, TRIGGER_TYPE, LAYER_CODE, TRG_EXPRESSION,
  CHK_QRY, CHK_TYPE, STATUS, CPGM_PROCESS_GROUP_ID) values (1401, 'DatabaseBackupStart', 'DEFAULT', 'schedules the database backup',
  '1', 'HQ', '3600000', null, null, 'ACTIVE', -1);
insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME, PARAM, IS_THREAD)
  values (1401, 1, 'com.rennero.raymedi.common.util.DatabaseBackup', 'startJob', null, 0);
-- DB-configured scheduler and outbound file generation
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

-- NetTrade start and inbound file import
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
