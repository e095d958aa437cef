/*
 * Plain holder for the fields of one control request, read by name.
 */
package valvadex.dbx.control;

class CMSRequest {
	public String task;
	public String token;
	
	public String dbname;

	public String _DBPASSWD;
	
	public String type;
	public int parameter;

}
