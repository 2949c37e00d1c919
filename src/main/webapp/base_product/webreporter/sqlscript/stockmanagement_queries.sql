-- The stored queries of stock management (com.rennero.stockmanagement.db.DBQueries), each after a
-- line "-- name: <id>". The category queries end with a filter so that more can be appended.

-- name: api.fetch_main_categories
select MCH_CAT_CODE as main_category_code, MCH_CAT_ANAME as main_category_name, MTM_TYPE_CODE as department_code
from main_category_hdr where 1 = 1

-- name: api.fetch_sub_categories
select MCD_CAT_CODE as category_code, MCD_CAT_NAME as category_name, MCD_MCH_CAT_CODE as main_category_code,
  MCD_EMP_ID as assignee_id
from main_category_dtl where MCD_MCH_CAT_CODE = :mainCategoryCode

-- name: sub_category_employee_update_query
update main_category_dtl set MCD_EMP_ID = ? where MCD_CAT_CODE = ?

-- name: save_delium_raised_po_query
insert into temp_med_po_dtl (tmpod_po_no, tmpod_po_dist_code, tmpod_remarks, tmpod_exp_date, tmpod_item_code,
  tmpod_order_qty, tmpod_uom_type, tmpod_conv_factor, tmpod_cost, tmpod_selling_price, tmpod_mrp, tmpod_item_disc_perc)
values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)

-- name: api.fetch_sync_details_query
select id, table_meta_name, last_sync_time, last_sync_status from pos_data_sync order by id

-- name: api.reset_sync_update_query
update pos_data_sync set last_sync_time = null, last_sync_status = null where table_meta_name in (:tableNames)

-- name: grn.fetch_purchase_formula_query
select formula_id, formula_name, formula_description, is_default from purchase_formula order by formula_id

-- name: posdata.fetch_config_value
select config_value from pos_data_push_config where config_key = ?

-- name: posdata.fetch_tables_to_push
select id, table_meta_name from pos_data_sync where last_sync_status is null or last_sync_status <> 'SUCCESS'

-- name: posdata.update_sync_status
update pos_data_sync set last_sync_time = ?, last_sync_status = ? where id = ?
