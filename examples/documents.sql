-- Audited documents: an order that was published (type 0), audited twice (the second time
-- without the document), and an invoice that was delivered (type 1) to the client billing_trigger,
-- with the envelope it was sent with; an action taken on the order; for the document jobs.
INSERT INTO WMDOCUMENT (DOCUMENTID, DOCUMENTNAME, SERVERID, STATUS, AUDITTIMESTAMP, DOCUMENT) VALUES
	('doc-order-1', 'orders.docs:Order', 'localhost:5555', 0, 1767258000000,
	 convert_to('<?xml version="1.0" encoding="UTF-8"?><record><value name="orderId">A-100</value>'
		|| '<record name="customer"><value name="name">Ann</value><value name="city">Oslo</value></record></record>', 'UTF8')),
	('doc-order-1', 'orders.docs:Order', 'localhost:5555', 0, 1767258005000, NULL),
	('doc-inv-1', 'billing.docs:Invoice', 'billing_trigger', 1, 1767261600000,
	 convert_to('<?xml version="1.0" encoding="UTF-8"?><record><value name="invoiceNo">INV-9</value><value name="amount">120.50</value>'
		|| '<record name="_env"><value name="destId">billing_trigger</value><value name="pubId">orders_client</value></record></record>', 'UTF8'));
INSERT INTO WMDOCUMENTCONTROL (DOCUMENTID, DOCUMENTNAME, ACTION, USERNAME, SERVERID, AUDITTIMESTAMP) VALUES
	('doc-order-1', 'orders.docs:Order', 1, 'Administrator', 'localhost:5555', 1767262000000);
