-- Audited services on this server (localhost:5555): a failed top-level service with its saved
-- pipeline, the service it called (failed, with an error, activity log entries, a custom field and
-- a resubmission), and a failed service whose pipeline was not saved; for the service jobs.
INSERT INTO WMSERVICE (ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVERID, SERVICENAME, STATUS, AUDITTIMESTAMP, CUSTOMCONTEXTID,
	USERID, RESUBMITTABLE, PIPELINE) VALUES
	('svc-order-1', NULL, 'svc-order-1', 'localhost:5555', 'orders.flow:processOrder', 1, 1767258000000, 'PO-77', 'Administrator', 1,
	 convert_to('<?xml version="1.0" encoding="UTF-8"?><record><value name="orderId">A-100</value>'
		|| '<record name="customer"><value name="name">Ann</value><value name="city">Oslo</value></record>'
		|| '<array name="tags" type="java.lang.String"><value>new</value><value>paid</value></array></record>', 'UTF8')),
	('svc-order-1', NULL, 'svc-order-1', 'localhost:5555', 'orders.flow:processOrder', 4, 1767258002000, 'PO-77', 'Administrator', 1, NULL),
	('svc-order-1', 'svc-order-1', 'svc-ship-1', 'localhost:5555', 'orders.ship:send', 1, 1767258001000, 'PO-77', 'Administrator', 0, NULL),
	('svc-order-1', 'svc-order-1', 'svc-ship-1', 'localhost:5555', 'orders.ship:send', 4, 1767258001500, 'PO-77', 'Administrator', 0, NULL),
	('svc-bill-1', NULL, 'svc-bill-1', 'localhost:5555', 'billing.invoice:send', 1, 1767261600000, NULL, 'developer', 1, NULL),
	('svc-bill-1', NULL, 'svc-bill-1', 'localhost:5555', 'billing.invoice:send', 4, 1767261601000, NULL, 'developer', 1, NULL);
INSERT INTO WMERROR (ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVERID, SERVICENAME, ERRORMSG, ERRORSTACKTRACE, AUDITTIMESTAMP) VALUES
	('svc-order-1', 'svc-order-1', 'svc-ship-1', 'localhost:5555', 'orders.ship:send', 'Carrier not reachable', 'at orders.ship.send', 1767258001500),
	('svc-order-1', NULL, 'svc-order-1', 'localhost:5555', 'orders.flow:processOrder', 'Shipping failed', 'at orders.flow.processOrder', 1767258002000);
INSERT INTO WMSERVICEACTIVITYLOG (CONTEXTID, ENTRYTYPE, BRIEFMESSAGE, FULLMESSAGE, AUDITTIMESTAMP) VALUES
	('svc-ship-1', 3, 'Calling carrier', 'Calling carrier NorthPost for order A-100', 1767258001100),
	('svc-ship-1', 1, 'Carrier timeout', 'NorthPost did not answer in 30 seconds', 1767258001400);
INSERT INTO WMSERVICECUSTOMFLDS (CONTEXTID, FIELDNAME, STRINGVALUE, NUMBERVALUE, DATEVALUE, AUDITTIMESTAMP) VALUES
	('svc-order-1', 'region', 'north', NULL, NULL, 1767258000000),
	('svc-order-1', 'amount', NULL, 120.5, NULL, 1767258000000);
INSERT INTO WMSERVICECONTROL (CONTEXTID, SERVICENAME, ACTION, USERNAME, SERVERID, AUDITTIMESTAMP) VALUES
	('svc-order-1', 'orders.flow:processOrder', 1, 'Administrator', 'localhost:5555', 1767262000000);
-- a process step of instance order-i7 that ran the top-level service
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, SERVERID,
	AUDITTIMESTAMP, CONTEXTID) VALUES
	('order-i7', 'order-i7', 1, 'S1', 1, '1', 4, 'localhost:5555', 1767258002000, 'svc-order-1');
