-- The host's core audit tables (functional alias ISCoreAudit), as the package reads them.
-- Plain PostgreSQL, no keys; times in milliseconds, as in ProcessAudit.sql.

-- the audited service invocations
CREATE TABLE WMSERVICE (
	ROOTCONTEXTID VARCHAR(255),
	PARENTCONTEXTID VARCHAR(255),
	CONTEXTID VARCHAR(255),
	SERVERID VARCHAR(255),
	SERVICENAME VARCHAR(1024),
	STATUS INTEGER,
	AUDITTIMESTAMP BIGINT
);
