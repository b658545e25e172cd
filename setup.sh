#!/usr/bin/env bash
# Installs and starts what the programs and their tests need on Debian, as root: MariaDB (the
# reference database, the judge's database and the stand-in for the engine under test) and 7z.
set -e
cd "$(dirname "$0")"
if ! command -v mariadb >/dev/null || ! command -v 7z >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server p7zip-full
fi
service mariadb start
mkdir -p testsuit submissions
# root keeps its socket login and takes the password written in Pooling.java over TCP;
# fatworm is the user of test.conf
mariadb <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('PASSWORD_PLACEHOLDER');
CREATE DATABASE IF NOT EXISTS fatworm_reference;
CREATE DATABASE IF NOT EXISTS fatworm_engine;
CREATE USER IF NOT EXISTS 'fatworm'@'localhost' IDENTIFIED BY 'fatworm';
GRANT ALL ON fatworm_reference.* TO 'fatworm'@'localhost';
GRANT ALL ON fatworm_engine.* TO 'fatworm'@'localhost';
SQL
mariadb < schema.sql
