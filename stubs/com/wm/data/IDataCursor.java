// Stand-in for the host's IDataCursor: a position in an IData's ordered key/value list.
package com.wm.data;

public interface IDataCursor {
	boolean first();
	boolean first(String key);
	boolean next();
	boolean next(String key);
	void home();
	String getKey();
	Object getValue();
	void setValue(Object value);
	void insertAfter(String key, Object value);
	void insertBefore(String key, Object value);
	boolean delete();
	void destroy();
}
