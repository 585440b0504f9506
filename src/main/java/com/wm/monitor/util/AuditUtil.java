/*
 * Turns process and step details into IData audit records and publishes them through the
 * IAuditRuntime that MonitorUtil supplies. The make methods gather values from a service pipeline
 * or a step row into an intermediate IData under short keys such as rcid, ppid, iid and action.
 * publishAudit(IData) then reads those keys back, copies them into a ControlRecordType record and
 * pushes the root, parent and current context ids before publishing. The other publishAudit and
 * publishDocAudit build and publish a record directly from their arguments. Publishing failures
 * are logged through Debug rather than thrown to the caller.
 */
package com.wm.monitor.util;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.TableConstants;

import java.sql.Date;

public class AuditUtil implements Constants, TableConstants

/*
 * Class: AuditUtil.java Package: com.wm.monitor.util. AuditUtil Builds audit
 * records and publishes them through the audit runtime, pushing the context
 * stack for each record.
 */

{
	/**
	 * Written into the AuditRecordType field; both publishAudit overloads use the control type and
	 * publishDocAudit uses the document type.
	 */
	public static final String RECTYPE_CONTROL = "com.wm.monitor.util.schema."
			+ "ControlRecordType";

	public static final String RECTYPE_DOCUMENT = "com.wm."
			+ "app.b2b.server.audit.type.DocumentRecordType";

	/*
	 * Method: publishAudit Params: rcid, pcid, cid - the root, parent and
	 * current context ids. servicename, username, serverid - the values
	 * logged. Returns: void. This method publishes an audit record of type
	 * com.wm.monitor.util.schema.ControlRecordType
	 */
	public static void publishAudit(String rcid, String pcid, String cid,
			String servicename, String username, String serverid) {
		// Build IData for the application.

		IData d = IDataFactory.create();
		IDataCursor cursor = d.getCursor();
		cursor.insertAfter("AuditRecordType", RECTYPE_CONTROL);
		cursor.insertAfter("ServiceName", servicename);
		cursor.insertAfter("UserName", username);
		cursor.insertAfter("ServerID", serverid);
		cursor.insertAfter("Action", new Integer(1));
		// Only the cursor is released; the IData keeps its fields for publishing below.
		cursor.destroy();

		// send to IAuditRuntime
		try {
			IAuditRuntime rt = MonitorUtil.getRuntime();

			// Build context stack. Note we need at least one context in the
			// stack.
			rt.pushContext(rcid);
			if (pcid != null && pcid.equals("")) {
				// blank pcid
			}
			// The root id is always pushed first; the parent id is pushed only when it is present
			// and differs from the root.
			if ((pcid != null && !pcid.equals(rcid))) {
				rt.pushContext(pcid);
			}
			// The current id is pushed only when it differs from both the root and the parent,
			// e.g. rcid "A", pcid "A", cid "B" pushes A then B.
			if ((cid != null && !cid.equals(rcid)
					&& !cid.equals(pcid))) {
				rt.pushContext(cid);
			}

			rt.publishAudit(d, false);
		} catch (Exception e) {
			// Any exception from getting the runtime, pushing contexts or publishing is logged and
			// its stack trace printed, and the method then returns normally.
			Debug.logError(229, 119, e.toString());
			e.printStackTrace();
		}
	} // end publishAudit

	public static void publishDocAudit(String docname, String docid,
			byte[] document, String serverid, String username) {
		// Build IData for the application.

		IData d = IDataFactory.create();
		IDataCursor cursor = d.getCursor();
		cursor.insertAfter("AuditRecordType", RECTYPE_DOCUMENT);
		cursor.insertAfter("DocumentID", docid);
		cursor.insertAfter("DocumentName", docname);
		cursor.insertAfter("Document", document);
		cursor.insertAfter("ServerID", serverid);
		cursor.insertAfter("UserName", username);
		cursor.insertAfter("Status", new Integer(32768)); // complete

		// The enqueue time is the moment of this call, stored as a java.sql.Date built from the
		// current milliseconds.
		cursor.insertAfter("EnqueueTimestamp", new Date( (new java.util.Date())
				.getTime()));

		cursor.destroy();

		// send to IAuditRuntime
		try {
			IAuditRuntime rt = MonitorUtil.getRuntime();
			// Build context stack. Note we need at least one context in the
			// stack.
			rt.pushContext();

			rt.publishAudit(d, false);
		} catch (Exception e) {
			// Unlike the control publisher, failures here are only logged, with no stack trace
			// printed.
			Debug.logError(229, 119, e.toString());
		}
	} // end publishDocAudit

	public static void publishAudit(IData logObject) {
		try {
			IDataCursor logCursor = logObject.getCursor();
			IData d = IDataFactory.create();
			IDataCursor cursor = d.getCursor();
			cursor.insertAfter("AuditRecordType",
					"com.wm.monitor.util.schema.ControlRecordType");

			// The parent instance id is taken from piid when present, otherwise from ppid, which
			// is the key the make methods write.
			if (logCursor.first("piid") || logCursor.first("ppid"))
				cursor.insertAfter("ParentInstanceID", (String) logCursor
						.getValue());
			// Each optional key is copied only if present; values are cast to String, which is why
			// the make methods store iterations as strings.
			if (logCursor.first("piiter"))
				cursor.insertAfter("ParentInstanceIteration", (String) logCursor
						.getValue());
			if (logCursor.first("iid"))
				cursor.insertAfter("InstanceID",
						(String) logCursor.getValue());
			if (logCursor.first("iiter"))
				cursor.insertAfter("InstanceIteration", (String) logCursor
						.getValue());
			if (logCursor.first("stepid"))
				cursor.insertAfter("StepID", (String) logCursor.getValue());
			if (logCursor.first("stepiter"))
				cursor.insertAfter("StepIteration", (String) logCursor
						.getValue());

			// Read as an Integer, matching the Integer objects the make methods insert.
			if (logCursor.first("action"))
				cursor.insertAfter("Action", (Integer) logCursor.getValue());

			if (logCursor.first("username"))
				cursor.insertAfter("UserName", (String) logCursor
						.getValue());
			if (logCursor.first("serverid"))
				cursor.insertAfter("ServerID", (String) logCursor
						.getValue());

			// send to IAuditRuntime
			try {
				IAuditRuntime rt = MonitorUtil.getRuntime();

				// Build context stack. Note we need at least one context in the
				// stack.
				String rcid = null;
				String pcid = null;
				String cid = null;

				// Each context id stays null when its key is absent, as in records built with
				// newSchema true.
				if (logCursor.first("rcid"))
					rcid = (String) logCursor.getValue();
				if (logCursor.first("pcid"))
					pcid = (String) logCursor.getValue();
				if (logCursor.first("cid"))
					cid = (String) logCursor.getValue();
				rt.pushContext(rcid);
				if (pcid != null && pcid.equals("")) {
					// blank pcid
				}
				// Same push rule as the other publishAudit: the parent only when it differs from
				// the root, the current id only when it differs from both.
				if ((pcid != null && !pcid.equals(rcid))) {
					rt.pushContext(pcid);
				}
				if ((cid != null && !cid.equals(rcid)
						&& !cid.equals(pcid))) {
					rt.pushContext(cid);
				}

				rt.publishAudit(d, false);
			} catch (AuditException e) {
				// An AuditException from the runtime is caught here, so both cursors below are
				// still destroyed.
				Debug.logError(37, 119, e.toString());
			}

			logCursor.destroy();
			cursor.destroy();
		} catch (Exception e) {
			// Any other exception lands here, such as a ClassCastException from a value of an
			// unexpected type.
			Debug.logError(37, 119, e.toString());
		}
	} // end publishAudit

	/**
	 * Copies context and instance ids from the pipeline into the keys publishAudit(IData) reads,
	 * with the action mapped by translateAction; no step or server id is stored. On an exception
	 * it logs it and returns whatever was inserted so far.
	 */
	static public IData makeAuditLogControlObject(IData pipe, String user,
			String action) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		try {
			cursor.insertAfter("rcid", ValuesEmulator.getString(pipe, "rootContextID"));
			cursor.insertAfter("pcid", ValuesEmulator.getString(pipe, "parentContextID"));
			cursor.insertAfter("cid", ValuesEmulator.getString(pipe, "contextID"));
			// Stored under ppid, which publishAudit reads as the parent instance id.
			cursor.insertAfter("ppid", ValuesEmulator.getString(pipe, "parentInstanceID"));
			cursor.insertAfter("piiter", ValuesEmulator.getString(pipe, "parentInstanceIteration"));
			cursor.insertAfter("iid", ValuesEmulator.getString(pipe, "instanceID"));
			cursor.insertAfter("iiter", ValuesEmulator.getString(pipe, "instanceIteration"));
			cursor.insertAfter("username", user);
			// For example "CANCEL" stores 6 and a null action stores -1.
			cursor.insertAfter("action", new Integer(translateAction(action)));
			cursor.destroy();
		} catch (Exception e) {
			Debug.logError(79, 119, Debug.stackTraceToString(e));
		}
		return data;
	} // end makeAuditLogControlObject

	/**
	 * Stores the same keys as the control object plus step id, step iteration and server id, with
	 * the action always 3.
	 */
	static public IData makeAuditLogObject(IData pipe, String username) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		try {
			cursor.insertAfter("rcid", ValuesEmulator.getString(pipe, "rootContextID"));
			cursor.insertAfter("pcid", ValuesEmulator.getString(pipe, "parentContextID"));
			cursor.insertAfter("cid", ValuesEmulator.getString(pipe, "contextID"));
			cursor.insertAfter("ppid", ValuesEmulator.getString(pipe, "parentInstanceID"));
			cursor.insertAfter("piiter", ValuesEmulator.getString(pipe, "parentInstanceIteration"));
			cursor.insertAfter("iid", ValuesEmulator.getString(pipe, "instanceID"));
			cursor.insertAfter("iiter", ValuesEmulator.getString(pipe, "instanceIteration"));
			cursor.insertAfter("stepid", ValuesEmulator.getString(pipe, "stepID"));
			cursor.insertAfter("stepiter", ValuesEmulator.getString(pipe, "stepIteration"));
			cursor.insertAfter("action", new Integer(3));
			cursor.insertAfter("username", username);
			cursor.insertAfter("serverid", ValuesEmulator.getString(pipe, "serverID"));
			cursor.destroy();
		} catch (Exception e) {
			Debug.logError(79, 119, Debug.stackTraceToString(e));
		}
		return data;
	} // makeAuditLogObject - Return IData for audit logging

	/*
	 * Builds the audit log object from a step row, using the basic list to
	 * locate each column in the row
	 */
	static public IData makeAuditLogObject(BasicList bl, Object[] stepRow,
			String username) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		try {
			// A null row leaves the returned IData empty.
			if (stepRow != null) {
				// Each column is found by name through the BasicList, so the row must follow that
				// list's column layout.
				cursor.insertAfter("rcid", (String) stepRow[bl
						.getIndex("ROOTCONTEXTID")]);
				cursor.insertAfter("pcid", (String) stepRow[bl
						.getIndex("PARENTCONTEXTID")]);
				cursor.insertAfter("cid", (String) stepRow[bl
						.getIndex("CONTEXTID")]);
				cursor.insertAfter("ppid", (String) stepRow[bl
						.getIndex("PARENTINSTANCEID")]);
				// Iterations are concatenated into strings, so a null column becomes the text
				// "null" and the String casts in publishAudit succeed.
				cursor.insertAfter("piiter", ""
						+ stepRow[bl.getIndex("PARENTINSTANCEITERATION")]);
				cursor.insertAfter("iid", (String) stepRow[bl
						.getIndex("INSTANCEID")]);
				cursor.insertAfter("iiter", ""
						+ stepRow[bl.getIndex("INSTANCEITERATION")]);
				cursor.insertAfter("stepid", (String) stepRow[bl
						.getIndex("STEPID")]);
				cursor.insertAfter("stepiter", ""
						+ stepRow[bl.getIndex("STEPITERATION")]);
				cursor.insertAfter("action", new Integer(3));
				cursor.insertAfter("username", username);
				cursor.insertAfter("serverid", (String) stepRow[bl
						.getIndex("SERVERID")]);
			}
			cursor.destroy();
		} catch (Exception e) {
			Debug.logError(79, 119, Debug.stackTraceToString(e));
		}
		return data;
	} // end makeAuditLogObject From BasicList
	
	
	/**
	 * Behaves like the three-argument overload, except that newSchema true leaves out the root,
	 * parent and current context ids, so publishAudit(IData) later pushes a null root id.
	 */
	static public IData makeAuditLogObject(BasicList bl, Object[] stepRow,
            String username,boolean newSchema) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        try {
            if (stepRow != null) {
                // context ids are only added for the old schema
                if(!newSchema){
	                cursor.insertAfter("rcid", (String) stepRow[bl
	                        .getIndex("ROOTCONTEXTID")]);
	                cursor.insertAfter("pcid", (String) stepRow[bl
	                        .getIndex("PARENTCONTEXTID")]);
	                cursor.insertAfter("cid", (String) stepRow[bl
	                        .getIndex("CONTEXTID")]);
                }
                cursor.insertAfter("ppid", (String) stepRow[bl
                        .getIndex("PARENTINSTANCEID")]);
                cursor.insertAfter("piiter", ""
                        + stepRow[bl.getIndex("PARENTINSTANCEITERATION")]);
                cursor.insertAfter("iid", (String) stepRow[bl
                        .getIndex("INSTANCEID")]);
                cursor.insertAfter("iiter", ""
                        + stepRow[bl.getIndex("INSTANCEITERATION")]);
                cursor.insertAfter("stepid", (String) stepRow[bl
                        .getIndex("STEPID")]);
                cursor.insertAfter("stepiter", ""
                        + stepRow[bl.getIndex("STEPITERATION")]);
                cursor.insertAfter("action", new Integer(3));
                cursor.insertAfter("username", username);
                cursor.insertAfter("serverid", (String) stepRow[bl
                        .getIndex("SERVERID")]);
            }
            cursor.destroy();
        } catch (Exception e) {
            Debug.logError(79, 119, Debug.stackTraceToString(e));
        }
        return data;
    } // end makeAuditLogObject From BasicList
	
	
	/**
	 * Maps an action name to its code: SUSPEND 4, RESUME 5, CANCEL 6, CHANGE_VERSION 7, any other
	 * non-null name 3, null -1. Matching is case sensitive, so "cancel" gives 3.
	 */
	static public int translateAction(String action) {
		// SUSPEND, RESUME, CANCEL, CHANGE_VERSION
		if (action != null) {
			if (action.equals("SUSPEND")) {
				return 4;
			} else if (action.equals("RESUME")) {
				return 5;
			} else if (action.equals("CANCEL")) {
				return 6;
			} else if (action.equals("CHANGE_VERSION")) {
				return 7;
			} else {
				return 3;
			}
		} else {
			return -1;
		}
	}
}
