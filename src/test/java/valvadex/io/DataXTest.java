/*
 * Round-trips packs and values through DataOutputX and DataInputX. The cases are one ParamPack
 * carrying each value kind at its edge cases, and every pack type PackEnum declares, both plain
 * and padded to a 16-byte block. Two more cases are a length-prefixed frame over its limit and
 * text written with writeObfusText.
 */
package valvadex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongArray;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class DataXTest {

	@Test
	public void everyValueKindComesBackWhole() {
		ParamPack p = new ParamPack();
		p.id = 212;
		p.pcode = 77;
		p.oid = 9;
		p.time = 1700000000123L;
		p.put("text", "name \uD55C\uAE00");
		// Range edges: Long.MIN_VALUE, an int over 65535, a 300-byte blob, a negative int-map key,
		// and a long past 32 bits.
		p.put("long", Long.MIN_VALUE);
		p.put("int", 70000);
		p.put("bool", new BooleanValue(true));
		BlobValue blob = new BlobValue();
		blob.value = new byte[300];
		p.put("blob", blob);
		MapValue m = new MapValue();
		m.put("f", 1.5f).put("d", 2.25d);
		m.newList("l").add("a").add(3).add(true);
		p.put("map", m);
		IntMapValue im = new IntMapValue();
		im.put(-5, 12L).put(7, "x");
		ListValue lv = new ListValue();
		lv.add(im);
		LongArray la = new LongArray();
		la.value = new long[] { 1, 1L << 40 };
		lv.add(la);
		p.put("list", lv);

		ParamPack r = (ParamPack) new DataInputX(DataOutputX.toBytes(p)).readPack();
		assertEquals(212, r.id);
		assertEquals(77, r.pcode);
		assertEquals(9, r.oid);
		assertEquals(1700000000123L, r.time);
		assertEquals("name \uD55C\uAE00", r.getText("text"));
		assertEquals(Long.MIN_VALUE, r.getLong("long"));
		assertEquals(70000, r.getInt("int"));
		assertEquals(60, r.get("blob").getValueType());
		assertEquals(300, ((BlobValue) r.get("blob")).value.length);
		MapValue rm = (MapValue) r.get("map");
		assertEquals(2.25d, rm.getDouble("d"), 0);
		assertEquals("[a, 3, true]", rm.getList("l").toString());
		ListValue rl = (ListValue) r.get("list");
		assertEquals("x", ((IntMapValue) rl.get(0)).getText(7));
		assertEquals(12L, ((IntMapValue) rl.get(0)).getLong(-5));
		assertArrayEquals(la.value, ((LongArray) rl.get(1)).value);
		// Encoding the read pack again gives the same length, so no value was lost or changed in
		// size on the way.
		assertEquals(DataOutputX.toBytes(p).length, DataOutputX.toBytes(r).length);
	}

	@Test
	public void everyPackReadsBackPlainAndBlockPadded() throws Exception {
		// Each public static int field of PackEnum is taken as a pack type code for create; all
		// other fields are skipped.
		for (Field f : PackEnum.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class)
				continue;
			Pack p = PackEnum.create(f.getInt(null));
			byte[] plain = DataOutputX.toBytes(p);
			// Padded output must be a multiple of 16 and no shorter than the plain bytes, and the
			// reader must skip the padding, since the read pack re-encodes to the plain bytes.
			byte[] padded = DataOutputX.toBytes(p, 16);
			assertEquals(0, padded.length % 16);
			assertTrue(padded.length >= plain.length);
			Pack r = new DataInputX(padded).readPack();
			assertEquals(f.getName(), p.getClass(), r.getClass());
			assertArrayEquals(f.getName(), plain, DataOutputX.toBytes(r));
		}
	}

	@Test(expected = DataIOException.class)
	public void oversizedFrameIsRefused() {
		// A 2000-byte frame read with a 1024-byte limit must throw DataIOException.
		new DataInputX(new DataOutputX().writeIntBytes(new byte[2000]).toByteArray()).readIntBytes(1024);
	}

	@Test
	public void obfuscatedTextIsNotPlainAndReadsBack() {
		byte[] b = new DataOutputX().writeObfusText("secret-user").toByteArray();
		// The plain text must not appear in the written bytes, and readObfusText must give it
		// back.
		assertTrue(new String(b).indexOf("secret-user") < 0);
		assertEquals("secret-user", new DataInputX(b).readObfusText());
	}
}
