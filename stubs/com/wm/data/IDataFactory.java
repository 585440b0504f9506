// Stand-in for the host's IDataFactory: makes the ordered key/value IData of this stand-in.
package com.wm.data;

public class IDataFactory {
	public static IData create() {
		return new ISMemDataImpl();
	}

	public static IData create(Object[][] pairs) {
		ISMemDataImpl d = new ISMemDataImpl();
		if (pairs != null)
			for (Object[] p : pairs)
				d.entries.add(new Object[] { p[0], p[1] });
		return d;
	}
}
