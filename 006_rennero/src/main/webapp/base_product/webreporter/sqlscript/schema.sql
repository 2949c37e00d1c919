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

-- issue 11: stock management REST API and its scheduled jobs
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

-- purchase orders: rows staged per PO number, moved by Usp_PurchaseOrderSave into med_po_hdr/med_po_dtl
create table temp_med_po_dtl (
  tmpod_po_no varchar(50), tmpod_po_dist_code varchar(20), tmpod_remarks varchar(500), tmpod_exp_date datetime,
  tmpod_item_code varchar(20), tmpod_order_qty decimal(18,3), tmpod_uom_type varchar(20), tmpod_conv_factor decimal(18,3),
  tmpod_cost decimal(18,4), tmpod_selling_price decimal(18,4), tmpod_mrp decimal(18,4), tmpod_item_disc_perc decimal(9,4)
);
create table med_po_hdr (
  mph_po_id bigint auto_increment primary key, mph_ref_po_no varchar(50), mph_dist_code varchar(20),
  mph_remarks varchar(500), mph_exp_date datetime, mph_po_date datetime
);
create table med_po_dtl (
  mpd_po_id bigint, mpd_item_code varchar(20), mpd_order_qty decimal(18,3), mpd_uom_type varchar(20),
  mpd_conv_factor decimal(18,3), mpd_cost decimal(18,4), mpd_selling_price decimal(18,4), mpd_mrp decimal(18,4),
  mpd_item_disc_perc decimal(9,4)
);
delimiter //
create procedure Usp_PurchaseOrderSave(in RefPoNo varchar(50), out POStatus varchar(200), out POId varchar(20))
begin
  if not exists (select 1 from temp_med_po_dtl where tmpod_po_no = RefPoNo) then
    set POStatus = concat('No items staged for PO ', ifnull(RefPoNo, ''));
  else
    insert into med_po_hdr (mph_ref_po_no, mph_dist_code, mph_remarks, mph_exp_date, mph_po_date)
      select tmpod_po_no, max(tmpod_po_dist_code), max(tmpod_remarks), max(tmpod_exp_date), now()
      from temp_med_po_dtl where tmpod_po_no = RefPoNo group by tmpod_po_no;
    set POId = last_insert_id();
    insert into med_po_dtl select POId, tmpod_item_code, tmpod_order_qty, tmpod_uom_type, tmpod_conv_factor, tmpod_cost,
      tmpod_selling_price, tmpod_mrp, tmpod_item_disc_perc from temp_med_po_dtl where tmpod_po_no = RefPoNo;
    delete from temp_med_po_dtl where tmpod_po_no = RefPoNo;
    set POStatus = 'success';
  end if;
end//
delimiter ;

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
