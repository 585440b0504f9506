// Stand-in for the host's Table: named columns and rows, each row a Values record.
package com.wm.util;

import com.wm.data.IData;
import java.util.ArrayList;
import java.util.List;

public class Table {
	private final String name;
	private String[] fields;
	private final List<Values> rows = new ArrayList<>();

	public Table() {
		this((String) null);
	}

	public Table(String name) {
		this.name = name;
		this.fields = new String[0];
	}

	public Table(String[] fields) {
		this.name = null;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public String[] getFields() {
		return fields;
	}

	public String[] getColumnNames() {
		return fields;
	}

	/** Adds a row given as values in column order. */
	public void addRow(Object[] row) {
		Values v = new Values();
		for (int i = 0; i < fields.length && i < row.length; i++)
			v.put(fields[i], row[i]);
		rows.add(v);
	}

	/** Adds a copy of the row (as the host's table keeps its own rows): later puts on the caller's record do not reach it. */
	public void addRow(Values row) {
		rows.add((Values) row.clone());
	}

	/** Puts a row at that position; the rows from there on move down. */
	public void insertRow(int i, Values row) {
		rows.add(i, row);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getSize() {
		return rows.size();
	}

	public void appendRows(Values[] more) {
		for (Values v : more)
			rows.add(v);
	}

	public Values getRow(int i) {
		return rows.get(i);
	}

	public void updateRow(int i, Values row) {
		rows.set(i, row);
	}

	public Values[] getValues() {
		return rows.toArray(new Values[0]);
	}

	/** The rows as records. */
	public IData[] getItems() {
		return rows.toArray(new IData[0]);
	}

	/** Removes the row at that position; the rows after it move up. */
	public void deleteRow(int i) {
		rows.remove(i);
	}

	public String toString() {
		return rows.toString();
	}
}
