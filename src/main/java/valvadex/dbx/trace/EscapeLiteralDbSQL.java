/*
 * process scans the text once from left to right. At each position one branch picks the token that
 * starts there and sets end just past it. It then either copies the token to parsed or hands it to
 * literal, and resumes at end. After the scan, typeOf sets sqlType from the text's first word.
 * Example: WHERE a = 'x' AND b = 10 becomes WHERE a = ? AND b = ? with the parameter 'x',10.
 */
package valvadex.dbx.trace;

/**
 * Replaces each literal of a SQL text (a single-quoted string or a number) with '?' and keeps the
 * literals, comma-separated in their order, as the parameter. Comments, double-quoted, backquoted
 * and bracketed names and bind markers such as $1 or :1 are left as they are. sqlType is 'S'
 * (SELECT, WITH), 'I', 'U', 'D' (INSERT, UPDATE, DELETE) or '*'.
 */
public class EscapeLiteralDbSQL {
	private final String sql;
	private final StringBuilder parsed;
	private final StringBuilder param = new StringBuilder();
	public char sqlType = '*';

	public EscapeLiteralDbSQL(String sql) {
		this.sql = sql;
		this.parsed = new StringBuilder(sql.length());
	}

	public void process() {
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			char next = i + 1 < n ? sql.charAt(i + 1) : 0;
			int end;
			if (c == '\'') {
				end = i + 1;
				while (end < n) {
					if (sql.charAt(end) == '\'') {
						// A doubled quote is an escaped quote inside the string, so 'it''s' is one
						// literal. A string with no closing quote runs to the end of the text.
						if (end + 1 < n && sql.charAt(end + 1) == '\'') {
							end += 2;
							continue;
						}
						end++;
						break;
					}
					end++;
				}
				literal(i, end);
			} else if (c == '-' && next == '-') {
				end = skipTo(i + 2, "\n");
				parsed.append(sql, i, end);
			} else if (c == '/' && next == '*') {
				end = skipTo(i + 2, "*/");
				parsed.append(sql, i, end);
			} else if (c == '"' || c == '`' || c == '[') {
				end = skipTo(i + 1, c == '[' ? "]" : String.valueOf(c));
				parsed.append(sql, i, end);
			} else if (isNumberStart(i, c, next)) {
				end = i + 1;
				if (c == '0' && (next == 'x' || next == 'X')) {
					end++;
					while (end < n && Character.digit(sql.charAt(end), 16) >= 0)
						end++;
				}
				while (end < n) {
					char d = sql.charAt(end);
					if (Character.isDigit(d) || d == '.') {
						end++;
					} else if ((d == 'e' || d == 'E') && end + 1 < n) {
						int k = end + 1;
						if ((sql.charAt(k) == '+' || sql.charAt(k) == '-') && k + 1 < n)
							k++;
						if (!Character.isDigit(sql.charAt(k)))
							break;
						end = k + 1;
					} else {
						break;
					}
				}
				literal(i, end);
			} else {
				parsed.append(c);
				end = i + 1;
			}
			i = end;
		}
		sqlType = typeOf();
	}

	public String getParsedSql() {
		return parsed.toString();
	}

	public String getParameter() {
		return param.toString();
	}

	private void literal(int from, int to) {
		if (param.length() > 0)
			param.append(',');
		param.append(sql, from, to);
		parsed.append('?');
	}

	/**
	 * Returns the index just past close, or the text's length when close is missing, so an
	 * unclosed comment or name is copied through to the end.
	 */
	private int skipTo(int from, String close) {
		int k = sql.indexOf(close, from);
		return k < 0 ? sql.length() : k + close.length();
	}

	private boolean isNumberStart(int i, char c, char next) {
		if (!Character.isDigit(c) && !(c == '.' && Character.isDigit(next)))
			return false;
		if (i == 0)
			return true;
		char p = sql.charAt(i - 1);
		// A digit right after a letter, digit, '_', '$', '#', '@', ':' or '.' belongs to a name or
		// bind marker such as t1, $1 or :1. It is copied, not replaced.
		return !(Character.isLetterOrDigit(p) || p == '_' || p == '$' || p == '#' || p == '@' || p == ':' || p == '.');
	}

	private char typeOf() {
		int i = 0;
		int n = sql.length();
		// Leading whitespace and parentheses are skipped, so (SELECT ...) is 'S'. A leading
		// comment gives an empty word and '*'.
		while (i < n && (Character.isWhitespace(sql.charAt(i)) || sql.charAt(i) == '('))
			i++;
		int j = i;
		while (j < n && Character.isLetter(sql.charAt(j)))
			j++;
		String word = sql.substring(i, j).toUpperCase();
		if (word.equals("SELECT") || word.equals("WITH"))
			return 'S';
		if (word.equals("INSERT"))
			return 'I';
		if (word.equals("UPDATE"))
			return 'U';
		if (word.equals("DELETE"))
			return 'D';
		return '*';
	}
}
