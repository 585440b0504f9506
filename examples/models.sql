-- Two process models with two deployed versions each (Invoice is disabled), their steps,
-- transitions, custom fields, business field values and instances; for the model services.
INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, PROCESSPATH, DESCRIPTION, CREATEDBY,
	TYPE, ENABLED, TRACKINGENABLED, INSTANCELOGGING, STOPCOUNT, SINGLESTOP, TOOLVERSION, DEPLOYMENTTIME, THRESHOLD_NUMBER, PROCESSXML) VALUES
	('orders/OrderProcess', '1', 1, 'Order Process', 'orders', 'Takes orders', 'Administrator', 1, 1, 1, 0, 1, 1, '9.0', 1767225600000, 10, convert_to('<process id="orders/OrderProcess" version="1"/>', 'UTF8')),
	('orders/OrderProcess', '2', 2, 'Order Process', 'orders', 'Takes orders, checked', 'Administrator', 1, 1, 1, 0, 1, 1, '9.0', 1769904000000, 10, convert_to('<process id="orders/OrderProcess" version="2"/>', 'UTF8')),
	('billing/Invoice', '1', 1, 'Invoice', 'billing', 'Bills orders', 'developer', 1, 0, 1, 0, 1, 1, '9.0', 1767225600000, 5, NULL),
	('billing/Invoice', '2', 2, 'Invoice', 'billing', 'Bills orders twice a month', 'developer', 1, 0, 0, 0, 1, 1, '9.0', 1769904000000, 5, NULL);
INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL, DESCRIPTION, TYPE, COMPONENT, SERVER,
	ICON_X, ICON_Y, ICON_WIDTH, ICON_HEIGHT) VALUES
	('orders/OrderProcess', '1', 1, 'S1', 'Receive', 'Order arrives', 50, NULL, 'lsEast', 10, 10, 40, 40),
	('orders/OrderProcess', '1', 1, 'S2', 'Approve', 'A clerk approves', 31, 'TASKID||T-APPROVE', 'lsEast', 80, 10, 40, 40),
	('orders/OrderProcess', '1', 1, 'S3', 'Done', NULL, 110, NULL, 'lsEast', 150, 10, 40, 40),
	('orders/OrderProcess', '2', 2, 'S1', 'Receive', 'Order arrives', 50, NULL, 'lsEast', 10, 10, 40, 40),
	('orders/OrderProcess', '2', 2, 'S2', 'Approve', 'A clerk approves', 31, 'TASKID||T-APPROVE', 'lsWest', 80, 10, 40, 40),
	('orders/OrderProcess', '2', 2, 'S4', 'Check stock', 'Stock is checked', 30, 'TASKID||T-STOCK', 'lsWest', 150, 10, 40, 40),
	('orders/OrderProcess', '2', 2, 'S3', 'Done', NULL, 110, NULL, 'lsWest', 220, 10, 40, 40),
	('billing/Invoice', '1', 1, 'B1', 'Bill', 'Send the bill', 1, NULL, 'lsEast', 10, 10, 40, 40),
	('billing/Invoice', '2', 2, 'B1', 'Bill', 'Send the bill', 1, NULL, 'lsEast', 10, 10, 40, 40),
	('billing/Invoice', '2', 2, 'B2', 'Remind', 'Send a reminder', 1, NULL, 'lsEast', 80, 10, 40, 40);
INSERT INTO WMSTEPTRANSITIONDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, SOURCESTEPID, TARGETSTEPID, LEVELCHANGE) VALUES
	('orders/OrderProcess', '1', 1, 'S1', 'S2', 0),
	('orders/OrderProcess', '1', 1, 'S2', 'S3', 0),
	('orders/OrderProcess', '2', 2, 'S1', 'S2', 0),
	('orders/OrderProcess', '2', 2, 'S2', 'S4', 0),
	('orders/OrderProcess', '2', 2, 'S4', 'S3', 0),
	('billing/Invoice', '2', 2, 'B1', 'B2', 0);
INSERT INTO WMCUSTOMFIELDDEFINITION (PROCESSKEY, DEPLOYMENTVERSION, STEPID, DOCUMENTTYPE, DOCUMENTNAME, FIELDALIAS, FIELDNAME, FIELDTYPE, TYPE) VALUES
	('orders/OrderProcess', 1, 'S1', 'docs:Order', 'Order', 'total', 'total', 'float', 1),
	('orders/OrderProcess', 2, 'S1', 'docs:Order', 'Order', 'total', 'total', 'float', 1),
	('orders/OrderProcess', 2, 'S2', 'docs:Order', 'Order', 'region', 'region', 'string', 1);
INSERT INTO PRA_PROCESS_CUSTOM (PROCESSKEY, FIELDNAME, STRINGVALUE, AUDITTIMESTAMP) VALUES
	('orders/OrderProcess', 'region', 'EU', 1767225600000);
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, FIRSTSTATUS, FIRSTTIME, AUDITTIMESTAMP, HASPARENT) VALUES
	('o-1', 1, 'orders/OrderProcess', '1', 2, 1, 1767300000000, 1767300500000, 'N'),
	('o-2', 1, 'orders/OrderProcess', '1', 2, 1, 1767400000000, 1767400500000, 'N'),
	('o-3', 1, 'orders/OrderProcess', '1', 4, 1, 1767500000000, 1767500500000, 'N'),
	('o-4', 1, 'orders/OrderProcess', '2', 1, 1, 1770000000000, 1770000000000, 'N'),
	('i-1', 1, 'billing/Invoice', '1', 2, 1, 1767300000000, 1767300900000, 'N');
