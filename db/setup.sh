#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it,
# creates database dks and user dks, and loads the schema.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS dks;
	CREATE USER IF NOT EXISTS 'dks'@'%' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
	GRANT ALL ON dks.* TO 'dks'@'%';"
mariadb dks < schema.sql
