-- Schema of the stand-in for the CRM's Oracle database: the tables and columns that
-- CRMLookupImpl reads, loaded into MariaDB in sql_mode=ORACLE by crm-db.sh.
create table client (client_id bigint primary key, master_db varchar(1), first_name varchar(64),
  last_name varchar(64), email_address varchar(128));
create table account_lvl_attr (client_id bigint primary key, account_nbr varchar(32), cust_client_id bigint);
create table sub_lvl_attr (client_id bigint, sub_id varchar(32), account_client_id bigint);
create table customer_lvl_attr (client_id bigint primary key);
-- Atlys number assignments; dates as yyyyMMdd
create table access_line_nbr_asgm (sbscrp_id varchar(32), access_nbr varchar(32), person_id varchar(32),
  access_nbr_eff_dt varchar(8), access_nbr_asgm_expr_dt varchar(8));
-- BRM MDN history
create table mdn_history1 (account_no varchar(32), name varchar(32), startt datetime(1));
