/*
 * JSON reply of a login request; unknown fields are ignored when deserializing.
 */
package valvadex.dbx.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class CubLoginR {
	public String status;
	public String __EXEC_TIME;
	public String task;
	public String token;
}
