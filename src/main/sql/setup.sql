-- Creates the database and the account that SharepointAuthJavaRequest's connection descriptor names.
-- Run as an administrator: mariadb -u root < src/main/sql/setup.sql
CREATE DATABASE IF NOT EXISTS cms_example_db;
CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON cms_example_db.* TO 'DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON cms_example_db.* TO 'DB_USER'@'127.0.0.1';
