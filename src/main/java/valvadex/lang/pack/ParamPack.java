/*
 * Holds a command id, a reply flag and a map of named values after the common pack fields. The
 * getters and put methods read and write that map, reponse builds the reply, and write and read
 * carry the id, the flag and the map in that order.
 */
package valvadex.lang.pack;

import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A request from the collector, or a reply to one: a command id and named values. A reply keeps
 * the request's id, time and values, and is marked as a reply.
 */
public class ParamPack extends AbstractPack {
	public int id;
	/**
	 * Only reponse sets this to true, and read restores it from the stream.
	 */
	private boolean response;
	private MapValue body = new MapValue();

	public int getPackType() {
		return PackEnum.PARAM_PACK;
	}

	public Value get(String key) {
		return body.get(key);
	}

	public int getInt(String key) {
		return body.getInt(key);
	}

	public long getLong(String key) {
		return body.getLong(key);
	}

	public String getText(String key) {
		return body.getText(key);
	}

	public void put(String key, Value v) {
		body.put(key, v);
	}

	public void put(String key, String v) {
		body.put(key, v);
	}

	public void put(String key, long v) {
		body.put(key, v);
	}

	/**
	 * The reply gets its own body map holding the request's entries, so later puts on the reply
	 * add no keys to the request.
	 */
	public ParamPack reponse() {
		ParamPack p = new ParamPack();
		p.pcode = pcode;
		p.oid = oid;
		p.time = time;
		p.id = id;
		p.response = true;
		p.body.putAll(body);
		return p;
	}

	/**
	 * Gives, for example, "ParamPack id=3 (reply) time=..." followed by one tab-indented "key =
	 * value" line per body entry.
	 */
	public String toFormatString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ParamPack id=").append(id).append(response ? " (reply)" : "").append(" time=").append(time);
		for (Map.Entry<String, Value> e : body.table.entrySet())
			sb.append("\n\t").append(e.getKey()).append(" = ").append(e.getValue());
		return sb.toString();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(id);
		out.writeBoolean(response);
		body.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		id = (int) in.readDecimal();
		response = in.readBoolean();
		body.read(in);
		return this;
	}
}
