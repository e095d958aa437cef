/*
 * Checks how EscapeLiteralDbSQL turns literals into ? marks, keeping them as a comma-joined
 * parameter and setting a statement type from the first keyword. It also checks that TraceSQL's
 * two escape paths send each normalized text to the collector only once after a flush.
 */
package valvadex.dbx.counter.task.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.dbx.net.QueuedPacks;
import valvadex.dbx.trace.EscapeLiteralDbSQL;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.pack.HvTextPack;
import valvadex.lang.pack.TextPack;

/**
 * The SQL texts of the session lists: literals replaced by marks and kept as the parameter, and
 * each normalized text sent to the collector once, through DataTextAgent (32-bit hash) and
 * DataTextAgentV2 (64-bit).
 */
public class EscapeLiteralTest {

	static EscapeLiteralDbSQL escape(String sql) {
		EscapeLiteralDbSQL e = new EscapeLiteralDbSQL(sql);
		e.process();
		return e;
	}

	@Test
	public void literalsBecomeMarksNamesCommentsAndBindsStay() {
		// The doubled quote stays inside one literal, and a leading minus stays outside the mark
		// with only 2.5e3 kept. Hex numbers and numbers that start with a dot are also marked, and
		// parameters are joined in the order they appear.
		EscapeLiteralDbSQL e = escape(" (select * from t1 where a = 'it''s' and b=10 and c = -2.5e3 and d = 0x1F and e = .5)");
		assertEquals(" (select * from t1 where a = ? and b=? and c = -? and d = ? and e = ?)", e.getParsedSql());
		assertEquals("'it''s',10,2.5e3,0x1F,.5", e.getParameter());
		assertEquals('S', e.sqlType);

		// Quoted and bracketed names, backtick text, comments and $1 or :2 binds are kept as
		// written, and the digit in n.c3 is not taken as a number. The unclosed 'open still
		// becomes a mark, and its text goes into the parameter.
		e = escape("update \"t2 9\" set x = $1, [c 1] = `7` /* 5 */ where y = :2 and n.c3 = 3 -- 'z'\n and s = 'open");
		assertEquals("update \"t2 9\" set x = $1, [c 1] = `7` /* 5 */ where y = :2 and n.c3 = ? -- 'z'\n and s = ?", e.getParsedSql());
		assertEquals("3,'open", e.getParameter());
		assertEquals('U', e.sqlType);
		assertEquals('*', escape("vacuum t1").sqlType);
	}

	@Test(timeout = 20000)
	public void eachNormalizedTextIsSentOnce() throws Exception {
		AgentHome.create("escape-literal", "dbms=postgresql\n");
		QueuedPacks packs = QueuedPacks.start(10000);
		ParsedSql a = TraceSQL.escapeLiteral("select * from t where id = 1");
		ParsedSql b = TraceSQL.escapeLiteral("select * from t where id = 22");
		// Both statements normalize to the same text, so they share one hash, and only the literal
		// differs in the parameter.
		assertEquals(a.sqlHash, b.sqlHash);
		assertEquals("22", b.param);
		assertNull(TraceSQL.escapeLiteral("select now()").param);
		assertEquals('S', a.type);
		ParsedSql v2 = TraceSQL.escapeLiteralV2("delete from t where id = 3");
		TraceSQL.escapeLiteralV2("delete from t where id = 4");
		assertEquals("3", v2.param);
		Thread.sleep(300);
		DataTextAgent.getInstance().flush();
		DataTextAgentV2.getInstance().flush();
		assertTrue(packs.await(HvTextPack.class, 1, 5000) && packs.await(TextPack.class, 1, 5000));

		List<String> sent = new ArrayList<String>();
		for (TextPack p : packs.of(TextPack.class))
			for (TextPack.TextRec r : p.records)
				sent.add(r.type + ":" + r.text);
		for (HvTextPack p : packs.of(HvTextPack.class))
			for (HvTextPack.Record r : p.records)
				sent.add(r.type + ":" + r.text + ":" + (r.hash == v2.sqlHashL));
		// The 32-bit path records "select now()" even though it has no literal, with type 2. The
		// 64-bit path sends its one delete text, with type SQL, under the hash from
		// escapeLiteralV2, although that text was escaped twice.
		assertEquals("[2:select * from t where id = ?, 2:select now(), SQL:delete from t where id = ?:true]", sent.toString());
	}
}
