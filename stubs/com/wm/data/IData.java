// Stand-in for the host's IData: an ordered list of key/value pairs (duplicate keys allowed).
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
