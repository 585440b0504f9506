/*
 * Exercises the wm.monitor.edit services through one session. Each test first puts a record into
 * the session under IDataEditIn. editIData with action edit starts an edit of that record. Later
 * editIData calls from editIData.dsp each change one key, and saveEdited or cancelEdited ends the
 * edit. The tests check the rendered page, the saved result, the unchanged input and the messages
 * for bad requests.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditTest {
	Session session;
	IData record;

	@BeforeEach
	void putRecordInSession() {
		session = Services.newSession();
		IData customer = IDataFactory.create(new Object[][] { { "name", "Ann" } });
		IData line = IDataFactory.create(new Object[][] { { "item", "pen" } });
		// The record mixes a plain value, a nested record, a record array and a string list, so
		// the page and the edits meet each kind of value.
		record = IDataFactory.create(new Object[][] { { "orderId", "A-100" }, { "customer", customer },
				{ "lines", new IData[] { line } }, { "tags", new String[] { "new", "paid" } } });
		session.put("IDataEditIn", record);
	}

	@Test
	void editIDataShowsTheRecordForEditing() throws Exception {
		// Coming from svc_detail.dsp with action edit copies the session record and renders it as
		// form fields, nested keys included.
		IData out = Services.invoke("wm.monitor.edit:editIData", "pageName", "svc_detail.dsp", "contextID", "c1", "action", "edit");
		String page = ValuesEmulator.getString(out, "IDataPageOut");
		assertTrue(page.contains("NAME=\"orderId\" VALUE=\"A-100\""), page);
		assertTrue(page.contains("NAME=\"name\" VALUE=\"Ann\"") && page.contains("lines"), page);
		assertEquals("Service Pipeline", ValuesEmulator.getString(out, "pipelineType"));
	}

	@Test
	void saveEditedKeepsTheChangesAndLeavesTheInputAlone() throws Exception {
		Services.invoke("wm.monitor.edit:editIData", "pageName", "svc_detail.dsp", "action", "edit");
		// Each call after the first changes one key of the record copied by the edit action; with
		// editType String the new value is the one passed under the key's own name.
		Services.invoke("wm.monitor.edit:editIData", "orderId", "B-200", "pageName", "editIData.dsp", "editType", "String");
		// wmMonitorBookmark names the nested record to edit in, so name changes inside customer
		// rather than at the top level.
		Services.invoke("wm.monitor.edit:editIData", "name", "Bo", "pageName", "editIData.dsp", "editType", "String",
				"wmMonitorBookmark", "customer");
		// With editType StringList the array under tagsList is what gets stored: tags ends up as
		// {old}, not x.
		Services.invoke("wm.monitor.edit:editIData", "tags", "x", "tagsList", new String[] { "old" }, "pageName",
				"editIData.dsp", "editType", "StringList");
		Services.invoke("wm.monitor.edit:saveEdited");
		IData saved = (IData) session.get("IDataEditOut");
		assertEquals("B-200", ValuesEmulator.getString(saved, "orderId"));
		assertEquals("Bo", ValuesEmulator.getString((IData) ValuesEmulator.get(saved, "customer"), "name"));
		assertArrayEquals(new String[] { "old" }, ValuesEmulator.getStringArray(saved, "tags"));
		// The input record still holds A-100, so the edits went to a copy, and the copy's session
		// key internalEditRecord is removed by saving.
		assertEquals("A-100", ValuesEmulator.getString(record, "orderId"));
		assertNull(session.get("internalEditRecord"));
	}

	@Test
	void cancelEditedDropsTheRecordBeingEdited() throws Exception {
		Services.invoke("wm.monitor.edit:editIData", "pageName", "svc_detail.dsp", "action", "edit");
		Services.invoke("wm.monitor.edit:cancelEdited");
		assertNull(session.get("internalEditRecord"));
		// After cancelling, an edit has no record to apply to and the page says so instead of
		// failing.
		IData out = Services.invoke("wm.monitor.edit:editIData", "orderId", "B-200", "pageName", "editIData.dsp", "editType", "String");
		assertTrue(ValuesEmulator.getString(out, "IDataPageOut").contains("No record is being edited"));
	}

	@Test
	void unknownPageOrMissingRecordNameIsReported() throws Exception {
		IData out = Services.invoke("wm.monitor.edit:editIData", "action", "edit");
		assertTrue(ValuesEmulator.getString(out, "IDataPageOut").contains("page to edit from"));
		// A recordName that is not in the session cannot be copied for editing.
		out = Services.invoke("wm.monitor.edit:editIData", "recordName", "noSuchRecord", "pageName", "svc_detail.dsp");
		assertTrue(ValuesEmulator.getString(out, "IDataPageOut").contains("could not be copied"), ValuesEmulator.getString(out, "IDataPageOut"));
		Services.invoke("wm.monitor.edit:editIData", "pageName", "svc_detail.dsp", "action", "edit");
		// A key the record lacks is reported rather than added.
		out = Services.invoke("wm.monitor.edit:editIData", "nope", "x", "pageName", "editIData.dsp", "editType", "String");
		assertTrue(ValuesEmulator.getString(out, "IDataPageOut").contains("has no such key"), ValuesEmulator.getString(out, "IDataPageOut"));
	}
}
