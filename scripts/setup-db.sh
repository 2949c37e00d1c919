#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts a server on the port of
# dev_help/db_config.ini (own data folder, case-insensitive table names as on SQL Server), creates
# the database and its user, and loads sqlscript/schema.sql afresh.
set -euo pipefail
cd "$(dirname "$0")/.."
APP=src/main/webapp/base_product/webreporter
ini() { sed -n "s/^$1=//p" "$APP/dev_help/db_config.ini" | tr -d '\r'; }
PORT=$(ini PortNo); DB=$(ini Database_Name); USER_NAME=$(ini User_Name); PASS=$(ini Password)
DATA=${MARIADB_DATA:-/var/lib/mysql-$PORT}
SOCK=/run/mysqld/mysqld-$PORT.sock

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
if ! mysqladmin --socket="$SOCK" ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA" && chown mysql:mysql "$DATA"
    mysql_install_db --user=mysql --datadir="$DATA" --lower-case-table-names=1 >/dev/null
  fi
  (setsid mysqld_safe --user=mysql --datadir="$DATA" --port="$PORT" --socket="$SOCK" \
     --pid-file="$DATA/mysqld.pid" --lower-case-table-names=1 --skip-log-bin >/dev/null 2>&1 &)
  for _ in $(seq 60); do mysqladmin --socket="$SOCK" ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql --socket="$SOCK" -u root <<SQL
drop database if exists \`$DB\`;
create database \`$DB\`;
create user if not exists '$USER_NAME'@'localhost' identified by '$PASS';
create user if not exists '$USER_NAME'@'%' identified by '$PASS';
grant all on *.* to '$USER_NAME'@'localhost';
grant all on *.* to '$USER_NAME'@'%';
SQL
mysql --socket="$SOCK" -u root "$DB" < "$APP/sqlscript/schema.sql"
echo "MariaDB on port $PORT: database $DB loaded"
