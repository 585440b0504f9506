// The library calls of the newer instance layer (com.wm.imonitor) as a caller in the host makes them, on
// examples/instanceLibrary.sql: the session and startup as the start does them, the model lib/Orders kept in
// the runtime repository stand-in (as the engine's deployment would), then counts, a search, steps with
// loops, custom data and the DAO list, printed. Not part of the build; see the README for its command.
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.builtin.RuntimeRepositoryBuiltins;
import com.wm.app.dbo.model.definition.*;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.app.InstanceCountData;
import com.wm.imonitor.app.Instance;
import com.wm.imonitor.app.InstancesContainer;
import com.wm.imonitor.daoimpl.ProcessInstanceDAOImpl;
import com.wm.util.Table;
import com.wm.util.Values;
import java.util.Locale;
import java.util.Map;

public class InstanceLibrary {
	/**
	 * The id and label are set before the step is added, so the model holds the step with both
	 * already in place.
	 */
	static void step(ModelDef m, RunnableStep s, String id, String label) {
		s.setId(id);
		s.setLabel(label);
		m.addStep(s);
	}

	/** A count or search input for lib/Orders (all versions), first page of 10, with custom field criteria {alias, type, operator, value}. */
	static IData input(String[]... criteria) {
		// Each criteria array fills one row in this column order, so it must be {alias, type,
		// operator, value}. No criteria still passes an empty customData table.
		Table custom = new Table(new String[] { "fieldAlias", "fieldType", "fieldOp", "fieldValue" });
		for (String[] c : criteria)
			custom.addRow(c);
		return IDataFactory.create(new Object[][] { { "processKey", Map.of("lib/Orders", new String[0]) }, { "fromDate", 0L },
				{ "toDate", 0L }, { "pageNumber", 1 }, { "pageSize", 10 }, { "isAnd", Boolean.TRUE }, { "customData", custom } });
	}

	static void counts(String title, IData in) {
		for (InstancesContainer c : new Instance().getCounts(in).getContainers()) {
			InstanceCountData d = c.getInstanceCountData();
			System.out.println(title + ": " + d.getModelId() + " (" + d.getProcessLabel() + ") all " + d.getAll() + ", running " + d.getRunning()
					+ ", completed " + d.getCompleted() + ", needs attention " + d.getNeedsAttention());
		}
	}

	/**
	 * Prints one line per row with key=value for each key asked for, in the order given; a key the
	 * row lacks prints as null.
	 */
	static void print(String title, Table t, String... keys) {
		System.out.println(title + ":");
		for (Values v : t.getValues()) {
			StringBuilder b = new StringBuilder(" ");
			for (String k : keys)
				b.append(' ').append(k).append('=').append(v.get(k));
			System.out.println(b);
		}
	}

	public static void main(String[] args) throws Exception {
		// The session comes first, as the start makes it, so the startup service below runs inside
		// it.
		InvokeState.login();
		Service.doInvoke("wm.monitor.admin", "startup", IDataFactory.create());
		ModelDef orders = new ModelDef(new ModelIdentifier("lib", "Orders", "1"), "Order intake");
		step(orders, new StartEvent(), "S1", "Receive");
		step(orders, new ServiceTask(), "S2", "Label parcels");
		// Registers version 1 of lib/Orders before the queries below, all of which name that
		// model.
		RuntimeRepositoryBuiltins.putModel("lib", "Orders", "1", orders);

		// A count with no custom field criteria, to compare with the filtered count on the next
		// line.
		counts("counts", input());
		counts("counts, Customer contains acme", input(new String[] { "Customer", "String", "Contains", "acme" }));
		for (IData i : new Instance().getInstanceParameterSearch(input(new String[] { "Weight", "Number", ">", "5" })).getInstances())
			System.out.println("search, Weight > 5: " + ValuesEmulator.get(i, "instanceId") + " " + ValuesEmulator.get(i, "customId"));
		// Steps of one instance for model version 1, with each step's loop iteration.
		print("steps of lib-2", new Instance().getInstanceStepsNewRepo("lib-2", "lib/Orders", "1", Locale.US), "stepName", "loopIteration", "status",
				"startTime", "endTime");
		print("custom data of lib-2", Instance.getInstanceCustomData("lib-2", null, null, null, null, null, Locale.US), "STEPLABEL",
				"LOOPITERATION", "FIELDALIAS", "STRINGVALUE", "INPUTFIELD");
		// The DAO takes processKey as plain text, not the model-to-versions map that input()
		// builds.
		for (IData i : new ProcessInstanceDAOImpl().getInstanceList(IDataFactory.create(new Object[][] { { "processKey", "lib/Orders" } })))
			System.out.println("DAO list: " + ValuesEmulator.get(i, "instanceId") + " " + ValuesEmulator.get(i, "processName") + " status "
					+ ValuesEmulator.get(i, "status"));
		// Ends the process explicitly rather than by returning from main.
		System.exit(0);
	}
}
