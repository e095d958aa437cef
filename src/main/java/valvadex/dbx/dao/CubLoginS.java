/*
 * Plain field holder for a login request: task, id, password, clientver.
 */
package valvadex.dbx.dao;

class CubLoginS {
	public String task;
	public String id;
	public String password;
	public String clientver;
}
