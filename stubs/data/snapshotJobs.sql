-- Sample rows for the snapshot jobs on the database stand-in (README: load before jobs 8-12); the
-- tickers are in feed.txt. Run again, it replaces them.
DELETE FROM MERGENT_CORPORATE_DATA WHERE PRIMARY_TICKER IN ('ABCD', 'WXYZ', 'NEWCO');
DELETE FROM EXCHANGE_TICKERS WHERE EXCHANGE IN ('BBO', 'XTSE', 'XTSX');
DELETE FROM INDICES_TICKERS;
DELETE FROM MF_TICKERS;
DELETE FROM OTCBB_DUALLY_QUOTED WHERE TICKER = 'ABCD';
-- Job 8: today's exchange change (ABCD leaves OTC as ABCE), ticker change (WXYZ becomes WXYA), new issue
INSERT INTO MERGENT_CORPORATE_DATA VALUES ('ABCD', 'ABCE', 'ABCD', 'OTC', 'NAS', 'Exchange Change', TO_CHAR(SYSDATE, 'MM/DD/YYYY'));
INSERT INTO MERGENT_CORPORATE_DATA VALUES ('WXYZ', 'WXYA', 'WXYZ', 'OTC', NULL, 'Ticker Change', TO_CHAR(SYSDATE, 'MM/DD/YYYY'));
INSERT INTO MERGENT_CORPORATE_DATA VALUES (NULL, NULL, 'NEWCO', 'OTC', NULL, 'New Issue', TO_CHAR(SYSDATE, 'MM/DD/YYYY'));
-- ABCD is dually quoted: job 8 takes it out, job 11 puts it back
INSERT INTO OTCBB_DUALLY_QUOTED VALUES ('ABCD');
-- Jobs 9 and 11: feed tickers by exchange; job 9: index and fund tickers; job 12: index tickers
INSERT INTO EXCHANGE_TICKERS VALUES ('BBO', 'IBM'), ('BBO', 'MSFT'), ('BBO', 'ABCD'), ('BBO', 'WXYZ'), ('XTSE', 'REI.UN'), ('XTSX', 'BAM.PR.B');
INSERT INTO INDICES_TICKERS VALUES ('I:SPX'), ('I:DJI');
INSERT INTO MF_TICKERS VALUES ('VFIAX');
