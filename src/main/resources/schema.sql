-- The tables that the back end reads and writes, for MariaDB/MySQL.
CREATE TABLE schema_info (schema_version BIGINT NOT NULL);
INSERT INTO schema_info (schema_version) VALUES (1);

CREATE TABLE table_registry (
    table_registry_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    table_name VARCHAR(255) NOT NULL,
    last_modified_date DATETIME
);

CREATE TABLE drop_table (
    drop_table_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    table_name VARCHAR(255) NOT NULL,
    drop_date DATETIME NOT NULL
);

CREATE TABLE packag (packag_id BIGINT PRIMARY KEY, insertion_order_id BIGINT NOT NULL);

CREATE TABLE publisher (publisher_id BIGINT PRIMARY KEY);

CREATE TABLE advertiser (advertiser_id BIGINT PRIMARY KEY);

CREATE TABLE ad_group_has_creative (ad_group_has_creative_id BIGINT PRIMARY KEY);
