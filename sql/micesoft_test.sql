-- Schema of the stress test's table (test.micesoft.data.DBWrapper), and the account that
-- data/db_properties.dat names. Load as the database's administrator:
--   mariadb -u root < sql/micesoft_test.sql
CREATE DATABASE IF NOT EXISTS micesoft_test;

CREATE TABLE IF NOT EXISTS micesoft_test.test_msg (
    msg_id        VARCHAR(64)   NOT NULL PRIMARY KEY,
    msg_data      TEXT          NOT NULL,
    inst_t        BIGINT        NOT NULL,
    ro_device_id  VARCHAR(64)   NOT NULL,
    device_os     INT           NOT NULL,
    is_sent       CHAR(1)       NOT NULL DEFAULT 'N',
    send_t        BIGINT        NOT NULL DEFAULT 0,
    ro_msg_id     VARCHAR(64)   NULL,
    is_track      CHAR(1)       NOT NULL DEFAULT 'N',
    ro_state      INT           NOT NULL DEFAULT 0,
    mice_state    INT           NOT NULL DEFAULT 0,
    noti_t        BIGINT        NOT NULL DEFAULT 0,
    read_t        BIGINT        NOT NULL DEFAULT 0
);

CREATE USER IF NOT EXISTS 'micesoft'@'localhost' IDENTIFIED BY 'micesoft';
CREATE USER IF NOT EXISTS 'micesoft'@'127.0.0.1' IDENTIFIED BY 'micesoft';
GRANT ALL PRIVILEGES ON micesoft_test.* TO 'micesoft'@'localhost';
GRANT ALL PRIVILEGES ON micesoft_test.* TO 'micesoft'@'127.0.0.1';
FLUSH PRIVILEGES;
