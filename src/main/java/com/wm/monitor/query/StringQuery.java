package com.wm.monitor.query;

/**
 * Class: StringQuery.java
 * Package: com.wm.monitor.query.StringQuery
 * A query kept as its SQL text, e.g. a user's saved search. The text splits at its WHERE (the
 * first one outside parentheses and quotes) into a select clause and a where clause that starts
 * with WHERE; the two put together give the text again.
 */
public class StringQuery {
	private String query;

	public StringQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/** Everything before the WHERE, or the whole text when it has none. */
	public String getSelectClause() {
		return text().substring(0, whereIndex());
	}

	/** The text from the WHERE on, or "" when it has none. */
	public String getWhereClause() {
		return text().substring(whereIndex());
	}

	private String text() {
		// A null query is treated as "", so both clauses are "" while getQuery and toString still
		// return null.
		return query == null ? "" : query;
	}

	/**
	 * For "SELECT * FROM t WHERE id IN (SELECT id FROM u WHERE v=1)" this returns 16; the inner
	 * WHERE is skipped because it sits at depth 1.
	 */
	private int whereIndex() {
		String s = text();
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A doubled quote inside a literal toggles twice, so 'it''s' still ends outside the
			// quotes.
			if (c == '\'')
				quoted = !quoted;
			else if (quoted)
				continue;
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && s.regionMatches(true, i, "WHERE", 0, 5)
					&& (i == 0 || !isWordChar(s.charAt(i - 1)))
					&& (i + 5 == s.length() || !isWordChar(s.charAt(i + 5))))
				return i;
		}
		// With no WHERE found, the select clause is the whole text and the where clause is "".
		return s.length();
	}

	private static boolean isWordChar(char c) {
		// Dots, dollar signs and double quotes count as part of a word, so qualified or quoted
		// names are not read as the keyword.
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '"';
	}

	public String toString() {
		return query;
	}
}
