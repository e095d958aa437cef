/*
 * Jackson maps a kill reply's note and status, ignoring unknown fields.
 */
package valvadex.dbx.control;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class KillTransaction {
	public String note;
	public String status;
}
