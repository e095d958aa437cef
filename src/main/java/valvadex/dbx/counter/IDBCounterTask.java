/*
 * Callback contract for tasks that receive database counter packs, tag count packs, or both
 * together.
 */
package valvadex.dbx.counter;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

public interface IDBCounterTask {

	public void init();

	public void process(DbRealCounterPack counter);

	public void process(TagCountPack tag);

	public void process(DbRealCounterPack counter, TagCountPack[] tags);
}
