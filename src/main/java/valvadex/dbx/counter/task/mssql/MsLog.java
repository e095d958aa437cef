/*
 * Polls the SQL Server error log on a fixed cadence, sends the raw text as one log pack and, when
 * trace flag 1204 is on globally, parses its text deadlock reports into victim and related packs.
 * The three-argument process counts calls and only every 12 * mslog_interval calls reads the
 * window from lastLogDate to now. A trace-status check at most once per day sets logstatus, which
 * decides whether rows are parsed. Per-row parsing fills static node lists index-aligned per node,
 * and the victim section then walks those lists to build packs. Most state is static, so it is
 * shared by all instances and persists across rows and polls.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.Stop;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;

public class MsLog implements IDBCounterTask {
	/**
	 * The two %s are filled with the previous and current poll times, so each poll reads only
	 * entries between them, oldest first.
	 */
	static String sql = "EXEC xp_ReadErrorLog 0, 1, NULL, NULL, '%s', '%s', 'ASC'";
	static String Logsetting = "DBCC TRACESTATUS";
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * End of the previous window; set on the first call and after each poll, so consecutive
	 * windows meet.
	 */
	private static String lastLogDate;
	private static String sql2 = "";
	private static String sqldeadlock;
	private static boolean deadlockStart = false, deadlockEnd = false, deadlockNext = false;
	/**
	 * Entry i of each node list describes the i-th Node: of the current report; they are cleared
	 * only at a "Deadlock" line.
	 */
	private static List<String> nodeDbIds = new ArrayList<>();
	private static List<String> nodeHobtIds = new ArrayList<>();
	private static List<String> nodeModes = new ArrayList<>();
	private static List<String> nodeSpids = new ArrayList<>();
	private static List<String> nodeQueries = new ArrayList<>();
	private static List<String> nodeResTypeSpids = new ArrayList<>();
	/**
	 * logstatus is 1 when trace flag 1204 is on globally and 2 when 1222 is; if both are, the row
	 * read last wins. Only 1 turns on parsing.
	 */
	private static int logstatus = 0, nodecount = 0, deadcount = 0, prevdeadcount = 0, setcount = 1;
	/**
	 * last_check holds the pack time of the last trace check, last_date the day index it ran on.
	 */
	private static long last_check = 0, last_date = 0;
	private static String delimiter = "Input Buf: Language Event:";
	
	/**
	 * Call counter: with mslog_interval 5 the test passes on the 60th call, then n restarts at 1,
	 * so polls are 60 calls apart.
	 */
	int n = 1;
	boolean firstLoad = true;
	String lastDate = "";
	String start_time = "";
	int count = 0;
	boolean debugdetail = false;
	String nowLogDate = "";
	boolean nodelast = false;
	boolean victimcheck = false, log_status = true;
	
	/**
	 * Fields of the current deadlock; they start null and are first created at a "Deadlock" or
	 * "deadlock-list" line.
	 */
	ListValue tc_victim_dbidLv, tc_victim_hobtidLv, tc_victim_modeLv, tc_victim_spidLv, tc_victim_queryLv, tc_victim_waittimeLv, tc_victim_objectnameLv, tc_victim_indexnameLv,
	tc_related_dbidLv, tc_related_hobtidLv, tc_related_modeLv, tc_related_spidLv, tc_related_queryLv, tc_related_waittimeLv, tc_related_objectnameLv, tc_related_indexnameLv;

	/**
	 * One-shot switches re-armed at each Node: line; a fresh instance per poll clears them between
	 * polls.
	 */
	static class flag {
		boolean key, mode, spid, spid2, query, objectname, indexname, waittime;
	}
	
	public MsLog() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugDetail) != 0)
			this.debugdetail = true;
	}
	@Override
	public void init() {
		nodecount = 0;
		deadcount = 0;
		prevdeadcount = 0;
		setcount = 1;
		last_check = 0;
		last_date = 0;

		this.firstLoad = true;
		this.n = 1;
	}

	@Override
	public void process(TagCountPack pack) {

	}
	@Override
	public void process(DbRealCounterPack pack) {

	}
	@Override
	
	public void process(final DbRealCounterPack pack,TagCountPack[] tcList) {

		Configure conf = Configure.getInstance();

		// On first use the window starts now, so older log history is skipped.
		if (firstLoad) {
			nowLogDate = LocalDateTime.now().format(formatter);
			firstLoad = false;
			lastLogDate = nowLogDate;
		}

		if (this.n++ >= 12 * conf.mslog_interval) {
			final StringBuilder text_row = new StringBuilder();
			nowLogDate = LocalDateTime.now().format(formatter);

			this.n = 1;
			final flag flag1 = new flag();
			sql2 = String.format(sql, lastLogDate, nowLogDate);

			// Reset per poll, so deadcount numbers the deadlocks within one poll starting at 1.
			count = 0;
			prevdeadcount = 0;
			deadcount = 0;
			
			// Runs at most once per 600000 ms of pack time, and the status is re-read only when
			// the day index changed.
			if (pack.time - last_check > 600000) {

				last_check = pack.time;
				// Day index shifted by one hour, so the daily re-read happens at that shifted
				// boundary.
				long today = (DateUtil.now() + 1000 * 3600) / (1000 * 3600 * 24);
				if (last_date != today) {
					last_date = today;
					// Trace flag 1204 gives the text deadlock report parsed below, 1222 the XML one
					DaoProxy.read1(Logsetting,new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {

							int traceflag = rs.getInt(1);
							int status = rs.getInt(2);
							int global = rs.getInt(3);

							if (traceflag == 1204 && status == 1 && global == 1)
								logstatus = 1;

							if (traceflag == 1222 && status == 1 && global == 1)
								logstatus = 2;
						}
					});
					// Warns when 1222 was found or no row matched 1204 or 1222, since deadlock
					// parsing then stays off.
					if (logstatus == 2 || logstatus == 0)
						Logger.printlnf("WA917a", "Check your log trace status");
				}
			}

			Logger.printlnf("WA917", "MsLog query begin");
			DaoProxy.read_no_result(sql2,new H2<String, ResultSet>() {
				
				
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String text = rs.getString("Text");

					// Rows 1 to 10001 pass; the 10002nd raises Stop.inst.
					if (count++ > 10000) {
						Logger.sysout("Too many logs.");
						throw Stop.inst;
					}

					if (lastDate.compareTo(start_time) < 0) {
						lastDate = start_time;
					}

					// A null Text becomes a space, so it reads as a continuation line below and
					// the line break is still appended.
					if (text == null)
						text = " ";

					text_row.append(text).append("\n");

					if (logstatus == 1) {

						
						String db_id = "";
						String hobt_id = "";
						String mode = "";
						String query = "";
						
						
						// Either marker opens the victim section; the next row not starting with a
						// space closes it and halts node parsing until the next report.
						if (text.contains("resource-list") || text.contains("Victim Resource")) {
							deadlockNext = true;
							nodelast = true;
							victimcheck = true;
							
						} else if (deadlockNext && !text.startsWith(" ")) {
							deadlockStart = false;
							deadlockEnd = true;
							deadlockNext = false;
							victimcheck = false;
						}
						
						
						// Follow the chain of waiting SPIDs from the victim until it leads back to the victim
						if(victimcheck && text.contains("SPID")) {
							String value = "";
							String value2 = "";
							// The victim SPID is the first value after "SPID:" on this row.
							value = extractAfterValue(text,"SPID:");
							boolean found = true;
							// Local count shadows the field: 0 means the victim node is not yet
							// found, above 0 counts nodes followed.
							int count = 0;
							
							// Walk the waits-for chain: the first pass finds the victim SPID in
							// nodeSpids and sends its pack, then each pass follows nodeResTypeSpids to
							// the SPID that node waits on, until the chain returns to the victim.
							while(found) {
								found = false;
								for (int i = 0; i < nodeSpids.size(); i++) {
									if(count == 0) {
										if (value.equals(nodeSpids.get(i))) {
	
											tc_victim_dbidLv.add(nodeDbIds.get(i));
											tc_victim_hobtidLv.add(nodeHobtIds.get(i));
											tc_victim_modeLv.add(nodeModes.get(i));
											tc_victim_spidLv.add(nodeSpids.get(i));
											tc_victim_queryLv.add(nodeQueries.get(i));
											
											TagCountPack tc_deadlock = new TagCountPack();
		
											tc_deadlock.putTag("oname", DbInfo.oname);
											tc_deadlock.category = "db_mssql_deadlock";
											tc_deadlock.time = pack.time;
											tc_deadlock.putTag("_no_5m_hour_", "");
											tc_deadlock.putTag("deadcount", deadcount);
											tc_deadlock.put("victim_dbid", tc_victim_dbidLv);
											tc_deadlock.put("victim_hobtid", tc_victim_hobtidLv);
											tc_deadlock.put("victim_mode", tc_victim_modeLv);
											tc_deadlock.put("victim_spid", tc_victim_spidLv);
											tc_deadlock.put("victim_query", tc_victim_queryLv);
											tc_deadlock.put("state","victim");
											tc_deadlock.put("setcount",setcount);
											DataPackSender.send(tc_deadlock);
		
											value2 = nodeResTypeSpids.get(i);
		
											count++;
											found = true;
											break;
										}
									} else {

										// Example: nodeSpids [51, 52], nodeResTypeSpids [52, 51],
										// victim 51. Pass one sends the victim pack and sets
										// value2 to 52; pass two matches node 52 and sets value2
										// to 51; pass three sees value2 equal to the victim and
										// sends the related pack.
										if (!value2.equals(value) && value2.equals(nodeSpids.get(i))) {
		
											tc_related_dbidLv.add(nodeDbIds.get(i));
											tc_related_hobtidLv.add(nodeHobtIds.get(i));
											tc_related_modeLv.add(nodeModes.get(i));
											tc_related_spidLv.add(nodeSpids.get(i));
											tc_related_queryLv.add(nodeQueries.get(i));
		
											value2 = nodeResTypeSpids.get(i);
											count++;
											// Stops the walk after as many steps as there are
											// nodes; if value2 matches no node, found stays false
											// and no related pack is sent.
											found = count <= nodeSpids.size();
											break;
										} else if(value2.equals(value)) {

											TagCountPack tc_deadlock = new TagCountPack();

											tc_deadlock.putTag("oname", DbInfo.oname);
											tc_deadlock.category = "db_mssql_deadlock";
											tc_deadlock.time = pack.time;
											tc_deadlock.putTag("_no_5m_hour_", "");
											tc_deadlock.putTag("deadcount", deadcount);
											tc_deadlock.put("related_dbid", tc_related_dbidLv);
											tc_deadlock.put("related_hobtid", tc_related_hobtidLv);
											tc_deadlock.put("related_mode", tc_related_modeLv);
											tc_deadlock.put("related_spid", tc_related_spidLv);
											tc_deadlock.put("related_query", tc_related_queryLv);
											tc_deadlock.put("state","related");
											tc_deadlock.put("setcount",setcount);

											// Fresh lists after sending, so the next victim line
											// in the same report starts empty.
											tc_victim_dbidLv = new ListValue();
											tc_victim_hobtidLv = new ListValue();
											tc_victim_modeLv = new ListValue();
											tc_victim_spidLv = new ListValue();
											tc_victim_queryLv = new ListValue();
											tc_related_dbidLv = new ListValue();
											tc_related_hobtidLv = new ListValue();
											tc_related_modeLv = new ListValue();
											tc_related_spidLv = new ListValue();
											tc_related_queryLv = new ListValue();
		
											DataPackSender.send(tc_deadlock);
											
											setcount++;
											found = false;
											break;
										}
									}
								}
							}
						}

						// A "Deadlock" line begins a new text report: node lists and pack lists
						// restart, deadcount advances and setcount returns to 1.
						if (text.contains("Deadlock")) {

							tc_victim_dbidLv = new ListValue();
							tc_victim_hobtidLv = new ListValue();
							tc_victim_modeLv = new ListValue();
							tc_victim_spidLv = new ListValue();
							tc_victim_queryLv = new ListValue();
							tc_related_dbidLv = new ListValue();
							tc_related_hobtidLv = new ListValue();
							tc_related_modeLv = new ListValue();
							tc_related_spidLv = new ListValue();
							tc_related_queryLv = new ListValue();

							nodeDbIds.clear();
							nodeHobtIds.clear();
							nodeModes.clear();
							nodeSpids.clear();
							nodeQueries.clear();
							nodeResTypeSpids.clear();

							deadlockStart = true;
							deadcount++;
							nodecount = 0;
							setcount = 1;
						} else if (text.contains("deadlock-list")) {

							tc_victim_dbidLv = new ListValue();
							tc_victim_hobtidLv = new ListValue();
							tc_victim_modeLv = new ListValue();
							tc_victim_spidLv = new ListValue();
							tc_victim_queryLv = new ListValue();
							tc_victim_waittimeLv = new ListValue();
							tc_victim_objectnameLv = new ListValue();
							tc_victim_indexnameLv = new ListValue();

							tc_related_dbidLv = new ListValue();
							tc_related_hobtidLv = new ListValue();
							tc_related_modeLv = new ListValue();
							tc_related_spidLv = new ListValue();
							tc_related_queryLv = new ListValue();
							tc_related_waittimeLv = new ListValue();
							tc_related_objectnameLv = new ListValue();
							tc_related_indexnameLv = new ListValue();
							
			
		
							deadlockStart = true;
							deadcount++;
							nodecount = 0;
						}

						if (deadlockStart && logstatus == 1) {


							// Each "Node:" line opens one node, and each flag lets only the first
							// KEY, Mode, SPID and Input Buf line after it through, so nodeDbIds to
							// nodeQueries stay index-aligned per node.
							if (text.contains("Node:")) {
								flag1.key = true;
								flag1.mode = true;
								flag1.query = true;
								flag1.spid = true;
								nodecount++;
								nodeDbIds.add("");
								nodeHobtIds.add("");

							} else if (flag1.key && text.contains("KEY:")){
		
								
								// Example: "KEY: 7:1234 (ab12)" splits to db_id "7" and "1234
								// (ab12)", cut at "(" to hobt_id "1234".
								String[] parts = text.split(":");

								if (parts.length >= 3) {
									db_id = parts[1].trim();
									hobt_id = parts[2].trim();
									int index = hobt_id.indexOf("(");

									hobt_id = hobt_id.substring(0, index).trim();
								}
								// Stored even when the split gave fewer than three parts; the
								// entries are added at the Node: line, so the lists keep one entry per node.
								nodeDbIds.set(nodeDbIds.size() - 1, db_id);
								nodeHobtIds.set(nodeHobtIds.size() - 1, hobt_id);
								flag1.key = false;
							}
		
							else if (flag1.mode && text.contains("Mode:")){
								// Example: "Mode: X Flags: 0x0" gives "X".
								String value = "";
								value = extractAfterValue(text, "Mode:");
	
								nodeModes.add(value);
								flag1.mode = false;
							}
							else if (flag1.spid && text.contains("SPID:")) {
								String value = "";
								value = extractAfterValue(text, "SPID:");
		
								nodeSpids.add(value);
								flag1.spid = false;
							}
							else if (flag1.query && text.contains("Input Buf")) {
		
								// The query is the rest of the line after the delimiter, trimmed.
								int queryIndex = text.indexOf(delimiter);
								String value = "";
	
								if(queryIndex != -1)
									value = text.substring(queryIndex + delimiter.length()).trim();
								
								
								// Added even when the delimiter is missing, as an empty string, to
								// keep index alignment with nodeSpids.
								nodeQueries.add(value);								
								flag1.query = false;
							}
							
							// Once the victim section starts, ResType lines are no longer
							// collected, so nodeResTypeSpids holds only node entries.
							if(!victimcheck) {
								// The SPID on a ResType line is the next link the chain walk
								// follows from this node.
								if(text.contains("ResType")) {
									String value = "";
									value = extractAfterValue(text, "SPID:");
	
									nodeResTypeSpids.add(value);
								}
							}
						}
					}
				}
			});
			// Each row adds text and a newline, so this is empty only when the window returned no
			// rows.
			if (text_row.length() != 0) {
				LogSinkPack lsp = new LogSinkPack();
				
				lsp.tags.put("oname", DbInfo.oname);
				lsp.time = pack.time;
				lsp.category = "#DB";
				lsp.fields.put("file", "EXEC xp_ReadErrorLog");
	
				lsp.content = text_row.toString();
	
				DataPackSender.send(lsp);
			}
			// Advances the window so the next poll starts where this one ended.
			lastLogDate = nowLogDate;
		}
	}
	/**
	 * Returns the first run of word characters, dots or underscores after keyword and optional
	 * whitespace, or "" if none; e.g. "SPID: 52 ECID: 0" with "SPID:" gives "52". keyword goes
	 * into the regex as is, so regex metacharacters in it keep their meaning.
	 */
	public static String extractAfterValue(String input, String keyword) {
	    String value = "";

	    String valuePattern = "\\s*([\\w._]+)";

	    Pattern r = Pattern.compile(keyword + valuePattern);
	    Matcher m = r.matcher(input);

	    if (m.find()) {
	        value = m.group(1);
	    }

	    return value;
	}
}
