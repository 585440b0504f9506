-- Instance control, on top of examples/instances.sql: ctl-1 (ship/Shipment) failed at its Label step, whose
-- start stored a pipeline, on server 127.0.1.7:5555; ctl-2 is running with two subprocess instances, ctl-2a
-- running and ctl-2b completed. Times are milliseconds (2026-03-09, UTC).
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, PARENTINSTANCEID, PARENTINSTANCEITERATION,
	PARENTSTEPTYPE, HASPARENT, CUSTOMID, STATUS, FIRSTSTATUS, FIRSTTIME, AUDITTIMESTAMP) VALUES
	('ctl-1', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-900', 4, 1, 1773043200000, 1773043500000),
	('ctl-2', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-910', 1, 1, 1773043200000, 1773043300000),
	('ctl-2a', 1, 'ship/Packing', '1', 'ctl-2', 1, 14, 'Y', 'PK-910', 1, 1, 1773043300000, 1773043300000),
	('ctl-2b', 1, 'ship/Packing', '1', 'ctl-2', 1, 14, 'Y', 'PK-911', 2, 1, 1773043300000, 1773043400000);
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, PARENTINSTANCEID, PARENTINSTANCEITERATION, PARENTSTEPID,
	PARENTSTEPITERATION, STATUS, AUDITTIMESTAMP) VALUES
	('ctl-1', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, 4, 1773043500000),
	('ctl-2', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, 1, 1773043200000),
	('ctl-2a', 1, 'ship/Packing', '1', 'ctl-2', 1, 'P2', '1', 1, 1773043300000),
	('ctl-2b', 1, 'ship/Packing', '1', 'ctl-2', 1, 'P2', '1', 2, 1773043400000);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, SERVERID,
	PIPELINEFLAG, PIPELINE, AUDITTIMESTAMP) VALUES
	('ctl-1', 'ctl-1', 1, 'R1', 1, '1', 2, '127.0.1.7:5555', 0, NULL, 1773043200000),
	('ctl-1', 'ctl-1', 1, 'L3', 1, '1', 1, '127.0.1.7:5555', 1, convert_to('<?xml version="1.0" encoding="UTF-8"?>
<record><value name="parcelId">P-900</value></record>', 'UTF8'), 1773043400000),
	('ctl-1', 'ctl-1', 1, 'L3', 1, '1', 4, '127.0.1.7:5555', 0, NULL, 1773043500000),
	('ctl-2', 'ctl-2', 1, 'P2', 1, '1', 1, '127.0.1.7:5555', 0, NULL, 1773043300000);
