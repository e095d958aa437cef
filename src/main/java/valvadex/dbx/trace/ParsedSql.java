/*
 * Holds one SQL hash with its type character and parameter text; the int constructor fills sqlHash
 * and the long one fills sqlHashL.
 */
package valvadex.dbx.trace;

public class ParsedSql {

    public int sqlHash;
    public char type;
    public String param;
    public long sqlHashL;
    public ParsedSql(char type, int sqlHash, String param) {
        this.sqlHash = sqlHash;
        this.type = type;
        this.param = param;
    }
    public ParsedSql(char type, long sqlHashL, String param) {
        this.sqlHashL = sqlHashL;
        this.type = type;
        this.param = param;
    }
}
