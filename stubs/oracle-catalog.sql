-- STAND-IN, not Oracle: the two views of Oracle's data dictionary that
-- HBConnection.tableExists/viewExists read, made on MariaDB from
-- information_schema, so that a config with DBConnection.Vendor=Oracle runs
-- here (user_tables also as USER_TABLES, since MariaDB tells the two apart).
-- Names are upper-cased, as Oracle keeps them. Load it into each
-- database that such a config names (it describes that database only).
-- Oracle's other statements (sequences, PURGE, synonyms) have no stand-in.
CREATE OR REPLACE VIEW user_tables AS
    SELECT UPPER(table_name) AS table_name FROM information_schema.tables
    WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE';

CREATE OR REPLACE VIEW USER_TABLES AS
    SELECT UPPER(table_name) AS table_name FROM information_schema.tables
    WHERE table_schema = DATABASE() AND table_type = 'BASE TABLE';

CREATE OR REPLACE VIEW user_views AS
    SELECT UPPER(table_name) AS view_name FROM information_schema.tables
    WHERE table_schema = DATABASE() AND table_type = 'VIEW';
