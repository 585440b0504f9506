package com.wm.monitor.db;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class: BasicList.java
 * Package: com.wm.monitor.db.BasicList
 * The rows of a query, read into memory so they stay readable after the statement and its
 * connection are closed. A cursor walks the rows (beforeFirst, next, first, getRow); rows can be
 * sorted, filtered, removed, added and appended; a list shown in pages keeps its page
 * (setPageSize, setPage, nextInPage). The column labels of a query are kept in upper case (see
 * ListInfo).
 *
 * While the rows are read, columns are given their display form by label: a *STRING column that
 * holds a timestamp (milliseconds or a date) becomes a time string in the list's locale, a
 * STATUSDECODE column that holds a status code becomes its text (DbUtil.getStatusDecode), a
 * *KEYDECODE column that holds a process key becomes the process label (DbUtil.getLabelString).
 * A whole-number NUMERIC value becomes an Integer (precision up to 9) or a Long.
 */
public class BasicList implements Constants, Serializable {
	private static final long serialVersionUID = 1L;

	private static final int KIND_PLAIN = 0;
	private static final int KIND_TIMESTRING = 1;
	private static final int KIND_STATUSDECODE = 2;
	private static final int KIND_KEYDECODE = 3;

	private ListInfo info;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private final Locale locale;
	private int cursor = -1;
	private int pageSize = LIST_PAGE_SIZE;
	private int page = 0;

	/** An empty list without columns; getListInfo gives null until a list is appended. */
	public BasicList() {
		this.locale = Locale.getDefault();
	}

	/** An empty list with these columns. */
	public BasicList(String[] labels, int[] types, Locale locale) {
		this.info = new ListInfo(labels, types);
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	public BasicList(ResultSet rs) throws SQLException {
		this(rs, null, null);
	}

	/**
	 * Reads all rows of rs. A ListInfo of an earlier run of the same query may be given to skip
	 * reading the column information again; with null it is made from the result set.
	 */
	public BasicList(ResultSet rs, ListInfo li, Locale locale) throws SQLException {
		this.locale = locale == null ? Locale.getDefault() : locale;
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		String[] labels = new String[n];
		int[] types = new int[n];
		int[] kinds = new int[n];
		int[] precision = new int[n];
		int[] scale = new int[n];
		for (int i = 0; i < n; i++) {
			// Locale.ROOT keeps the upper-casing independent of the default locale, so label
			// lookups and the suffix tests in kindOf match everywhere.
			labels[i] = md.getColumnLabel(i + 1).toUpperCase(Locale.ROOT);
			types[i] = md.getColumnType(i + 1);
			precision[i] = md.getPrecision(i + 1);
			scale[i] = md.getScale(i + 1);
			kinds[i] = kindOf(labels[i]);
			// These columns end up holding strings, so the column information reports them as
			// VARCHAR whatever the database type is.
			if (kinds[i] != KIND_PLAIN)
				types[i] = Types.VARCHAR;
		}
		// A given ListInfo is used only when its column count matches; otherwise a fresh one is
		// built from this result set.
		this.info = li != null && li.getFieldCount() == n ? li : new ListInfo(labels, types);

		// One formatter per list, used only inside this constructor, because SimpleDateFormat must
		// not be shared across threads.
		SimpleDateFormat timeFormat = new SimpleDateFormat(TIMESTRING_FORMAT, this.locale);
		// Caches labels so DbUtil.getLabelString runs once per distinct key rather than once per
		// row.
		Map<String, String> keyLabels = new HashMap<String, String>();
		while (rs.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++) {
				// The conversion runs before the switch, so a scale-0 NUMERIC timestamp reaches
				// the time-string case as a Long and still passes the Number test.
				Object v = number(rs.getObject(i + 1), precision[i], scale[i]);
				switch (kinds[i]) {
				case KIND_TIMESTRING:
					// A number is taken as milliseconds since the epoch. Null and text values are
					// left as they are.
					if (v instanceof Number)
						v = timeFormat.format(new Date(((Number) v).longValue()));
					else if (v instanceof Date)
						v = timeFormat.format((Date) v);
					break;
				case KIND_STATUSDECODE:
					if (v instanceof Number)
						v = DbUtil.getStatusDecode(((Number) v).intValue());
					break;
				case KIND_KEYDECODE:
					if (v instanceof String) {
						String key = (String) v;
						if (!keyLabels.containsKey(key))
							keyLabels.put(key, DbUtil.getLabelString(key, key));
						v = keyLabels.get(key);
					}
					break;
				default:
				}
				row[i] = v;
			}
			rows.add(row);
		}
	}

	private static int kindOf(String label) {
		// Any label ending in STRING counts, but only number and date values in it are
		// reformatted.
		if (label.endsWith("STRING"))
			return KIND_TIMESTRING;
		if (label.endsWith("STATUSDECODE"))
			return KIND_STATUSDECODE;
		if (label.endsWith("KEYDECODE"))
			return KIND_KEYDECODE;
		return KIND_PLAIN;
	}

	/** A whole-number NUMERIC value as an Integer or a Long; other values as they are. */
	private static Object number(Object v, int precision, int scale) {
		if (!(v instanceof BigDecimal) || scale > 0)
			return v;
		BigDecimal d = (BigDecimal) v;
		try {
			// Nine digits always fit an int (999,999,999 < 2,147,483,647). An unknown precision of
			// 0 goes to Long, e.g. 12345678901 becomes a Long. A value too large for the target
			// type throws here and stays a BigDecimal.
			if (precision > 0 && precision <= 9)
				return Integer.valueOf(d.intValueExact());
			return Long.valueOf(d.longValueExact());
		} catch (ArithmeticException e) {
			return v;
		}
	}

	// ---------------------------------------------------------------- columns

	public ListInfo getListInfo() {
		return info;
	}

	/** The column labels (those of a query in upper case). */
	public String[] getFields() {
		return info == null ? new String[0] : info.getFieldLabels();
	}

	/** The index of a column by its label in any case, -1 if there is none. */
	public int getIndex(String label) {
		return info == null ? -1 : info.getIndex(label);
	}

	// ---------------------------------------------------------------- rows and cursor

	public int getRowCount() {
		return rows.size();
	}

	public void beforeFirst() {
		cursor = -1;
	}

	/** Moves to the first row; false if there is none. */
	public boolean first() {
		cursor = rows.isEmpty() ? -1 : 0;
		return !rows.isEmpty();
	}

	/** Moves to the next row; false past the last one. */
	public boolean next() {
		// The cursor stops at size, so repeated calls past the end leave it there.
		if (cursor < rows.size())
			cursor++;
		return cursor < rows.size();
	}

	/** The values of the current row (the list's own array: a change to it changes the list). */
	public Object[] getRow() {
		return cursor >= 0 && cursor < rows.size() ? rows.get(cursor) : null;
	}

	/** Removes the current row; the following row is then reached by next(). */
	public void remove() {
		if (cursor >= 0 && cursor < rows.size()) {
			rows.remove(cursor);
			// Steps back so that next() lands on the row that moved into this index. Removing row
			// 0 leaves the cursor at -1.
			cursor--;
		}
	}

	/** Adds a row at the end. */
	public void addRow(Object[] row) {
		addRow(row, false);
	}

	/**
	 * Adds a row at the end; with check, a row whose number of values is not the number of
	 * columns is refused with an IllegalArgumentException.
	 */
	public void addRow(Object[] row, boolean check) {
		// Without a check, or before the list has columns, a row of any length is accepted.
		if (check && info != null && (row == null || row.length != info.getFieldCount()))
			throw new IllegalArgumentException("row of " + (row == null ? 0 : row.length)
					+ " values for " + info.getFieldCount() + " columns");
		rows.add(row);
	}

	/**
	 * Adds the rows of another list at the end, each value under the column of the same label
	 * (null where this list has a column the other has not). A list without columns takes the
	 * columns of the other; a list without columns adds nothing.
	 */
	public void append(BasicList other) {
		if (other == null || other.info == null)
			return;
		if (info == null)
			info = other.info;
		String[] mine = info.getFieldLabels();
		// Rows are cloned so that a change made through getRow in one list does not show in the
		// other.
		if (Arrays.equals(mine, other.info.getFieldLabels())) {
			for (Object[] r : other.rows)
				rows.add(r.clone());
			return;
		}
		int[] from = new int[mine.length];
		for (int j = 0; j < mine.length; j++)
			from[j] = other.getIndex(mine[j]);
		for (Object[] r : other.rows) {
			Object[] row = new Object[mine.length];
			for (int j = 0; j < mine.length; j++)
				row[j] = from[j] < 0 || from[j] >= r.length ? null : r[from[j]];
			rows.add(row);
		}
	}

	/**
	 * Keeps only the rows whose value in the column is one of the allowed values. A null list,
	 * a list that holds INCLUDEALL (any case), or an unknown column keeps every row.
	 */
	public void filter(String column, List<?> allowed) {
		int i = getIndex(column);
		if (i < 0 || allowed == null)
			return;
		Set<String> keep = new HashSet<String>();
		for (Object a : allowed) {
			if (a == null)
				continue;
			// INCLUDEALL anywhere in the list keeps all rows, even if other values come before it.
			// Matches compare toString forms, so Integer 5 matches "5".
			if (a.toString().equalsIgnoreCase("INCLUDEALL"))
				return;
			keep.add(a.toString());
		}
		List<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] r : rows)
			if (r[i] != null && keep.contains(r[i].toString()))
				kept.add(r);
		rows.clear();
		rows.addAll(kept);
		cursor = -1;
		// The page is clamped because the list may now have fewer pages. 45 rows on page 2 (size
		// 20) filtered to 10 rows gives page 0.
		page = Math.max(0, Math.min(page, getTotalPages() - 1));
	}

	// ---------------------------------------------------------------- sorting

	/** Sorts by the column with that label (any case), text without regard to case. */
	public void sort(String column, boolean ascending) {
		int i = getIndex(column);
		if (i >= 0)
			sort(i, ascending, true);
	}

	/**
	 * Sorts by the column at that index; empty values come first in ascending order. The order of
	 * rows with equal values is kept. The cursor goes before the first row.
	 */
	public void sort(final int column, boolean ascending, final boolean ignoreCase) {
		Comparator<Object[]> c = new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return compareValues(a[column], b[column], ignoreCase);
			}
		};
		// Collections.sort is stable. Reversing the comparator still returns 0 for equal rows, so
		// they keep their order and nulls go last.
		Collections.sort(rows, ascending ? c : Collections.reverseOrder(c));
		cursor = -1;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b, boolean ignoreCase) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof String && b instanceof String)
			return ignoreCase ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
		if (a instanceof Number && b instanceof Number) {
			if (isWhole(a) && isWhole(b))
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			// Mixed number types are compared through BigDecimal of their text, so 3 (Integer) and
			// 2.5 (Double) compare exactly.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return ignoreCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
	}

	private static boolean isWhole(Object n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	// ---------------------------------------------------------------- pages

	/** Rows in a page (LIST_PAGE_SIZE until set). */
	public void setPageSize(int size) {
		// A size of zero or less goes back to the default.
		pageSize = size > 0 ? size : LIST_PAGE_SIZE;
		page = Math.max(0, Math.min(page, getTotalPages() - 1));
	}

	/**
	 * Goes to a page (0 is the first; a number past the last page gives the last page, a negative
	 * one the first) and puts the cursor before its first row.
	 */
	public void setPage(int p) {
		page = Math.max(0, Math.min(p, getTotalPages() - 1));
		// For example, page 2 with size 20 puts the cursor at 39, so the next row read is row 40.
		cursor = page * pageSize - 1;
	}

	/** Puts the cursor before the first row of the current page. */
	public void beforeFirstInPage() {
		cursor = page * pageSize - 1;
	}

	/** Moves to the next row of the current page; false past its last row. */
	public boolean nextInPage() {
		int start = page * pageSize;
		int end = Math.min(start + pageSize, rows.size());
		// A cursor before the page, such as after beforeFirst or sort, jumps to the page start. A
		// cursor at or past the page end makes this return false.
		if (cursor < start - 1)
			cursor = start - 1;
		if (cursor + 1 < end) {
			cursor++;
			return true;
		}
		return false;
	}

	public int getCurrentPage() {
		return page;
	}

	/** The number of pages; an empty list has one (empty) page. */
	public int getTotalPages() {
		// This is ceiling division: 41 rows with size 20 give 3 pages.
		return rows.isEmpty() ? 1 : (rows.size() + pageSize - 1) / pageSize;
	}

	public boolean hasNextPage() {
		return page < getTotalPages() - 1;
	}

	public boolean hasPreviousPage() {
		return page > 0;
	}

	public String toString() {
		String s = "BasicList(" + rows.size() + " rows, columns " + Arrays.toString(getFields());
		for (int i = 0; i < rows.size(); i++)
			s += (i == 0 ? ": " : ", ") + Arrays.toString(rows.get(i));
		return s + ")";
	}
}
