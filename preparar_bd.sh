#!/usr/bin/env bash
# Instala MariaDB si falta, lo arranca en esta máquina, carga el esquema de BiopolisDB y crea el
# usuario que garnovio.Main usa por defecto (biopolis / biopolis).
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
mariadb < src/main/resources/BiopolisDB.sql
mariadb -e "CREATE USER IF NOT EXISTS 'biopolis'@'localhost' IDENTIFIED BY 'biopolis';
GRANT ALL PRIVILEGES ON BiopolisDB.* TO 'biopolis'@'localhost';"
