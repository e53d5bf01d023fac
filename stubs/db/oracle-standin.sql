-- Stand-in for the Oracle database's functions and DATA_FEEDS_PKG package (Java methods in
-- stubs.oracle.OracleStandIn). Run after db/schema.sql on every connect; needs
-- MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE in the URL for the TO_DATE override.
CREATE ALIAS IF NOT EXISTS TO_DATE FOR 'stubs.oracle.OracleStandIn.toDate';

-- CALL DATA_FEEDS_PKG.X(...) resolves as alias X in schema DATA_FEEDS_PKG
CREATE SCHEMA IF NOT EXISTS DATA_FEEDS_PKG;
CREATE ALIAS IF NOT EXISTS DATA_FEEDS_PKG.OTC_PINK FOR 'stubs.oracle.OracleStandIn.otcPink';
CREATE ALIAS IF NOT EXISTS DATA_FEEDS_PKG.INSERT_EXCHANGE FOR 'stubs.oracle.OracleStandIn.insertExchange';
CREATE ALIAS IF NOT EXISTS DATA_FEEDS_PKG.INSERT_INDICES_FUND_DATA FOR 'stubs.oracle.OracleStandIn.insertIndicesFundData';
CREATE ALIAS IF NOT EXISTS DATA_FEEDS_PKG.INSERT_INDICES_DESCRIPTION FOR 'stubs.oracle.OracleStandIn.insertIndicesDescription';
