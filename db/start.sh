#!/bin/bash
# Starts the MariaDB that GAIA runs on: installs Debian's mariadb-server when missing, starts mariadbd
# as root on 127.0.0.1:${GAIA_DB_PORT:-3306} with its data under ${GAIA_DB_DATA:-/tmp/gaia-mariadb},
# creates the database and user, and (re)loads db/schema.sql and db/seed.sql.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${GAIA_DB_PORT:-3306}
data=${GAIA_DB_DATA:-/tmp/gaia-mariadb}
sock=$data/mysqld.sock
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb -uroot -S "$sock" -e 'select 1' >/dev/null 2>&1; then
	if [ ! -d "$data/mysql" ]; then
		mkdir -p "$data"
		mariadb-install-db --user=root --datadir="$data" --auth-root-authentication-method=normal >/dev/null
	fi
	nohup mariadbd --user=root --datadir="$data" --bind-address=127.0.0.1 --port="$port" --socket="$sock" \
		--pid-file="$data/mysqld.pid" --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci > "$data/mysqld.log" 2>&1 &
	for i in $(seq 1 60); do
		mariadb -uroot -S "$sock" -e 'select 1' >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -uroot -S "$sock" <<SQL
DROP DATABASE IF EXISTS gaia;
CREATE DATABASE gaia DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'gaia'@'127.0.0.1' IDENTIFIED BY 'gaia';
CREATE USER IF NOT EXISTS 'gaia'@'localhost' IDENTIFIED BY 'gaia';
GRANT ALL PRIVILEGES ON gaia.* TO 'gaia'@'127.0.0.1';
GRANT ALL PRIVILEGES ON gaia.* TO 'gaia'@'localhost';
GRANT SELECT ON mysql.* TO 'gaia'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mariadb -uroot -S "$sock" --default-character-set=utf8mb4 gaia < "$here/schema.sql"
mariadb -uroot -S "$sock" --default-character-set=utf8mb4 gaia < "$here/seed.sql"
echo "MariaDB ready on 127.0.0.1:$port, database gaia (user gaia/gaia)"
