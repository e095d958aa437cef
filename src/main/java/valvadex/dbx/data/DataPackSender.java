/*
 * Stamps outgoing monitoring packs with PCODE and OID from SecurityMaster and queues them on the
 * TcpRequestMgr singleton, choosing the first argument of add or addProfile from
 * Configure.encrypt_level on every call. Most overloads follow the same steps: an optional null
 * guard, field stamping, then a switch. Three mappings are used. The database, OS, counter, stack
 * and log packs map 1→0, 2→1 and anything else →2. The text, boot, response and event packs map
 * 1→1 and anything else →2. The component version pack maps 1 and 2 to 1 and anything else to 2.
 * The boolean argument is fixed per pack type, except for the stack pack, where the caller
 * supplies it.
 */
package valvadex.dbx.data;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.net.TcpRequestMgr;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.HvTextPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.db.DbAWRSqlStatPack;
import valvadex.lang.pack.db.DbAWRSysEventPack;
import valvadex.lang.pack.db.DbAWRSysStatPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbAgentInfoPack;
import valvadex.lang.pack.db.DbCloudWatchPack;
import valvadex.lang.pack.db.DbDeadLockInfoPack;
import valvadex.lang.pack.db.DbIndex2Pack;
import valvadex.lang.pack.db.DbIndexPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbPqInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.pack.db.DbSgaPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.pack.db.DbStatementsPack;
import valvadex.lang.pack.db.DbTablesPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.lang.pack.db.DbVacuumRunningPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.lang.pack.os.XosDiskUsagePack;
import valvadex.lang.pack.os.XosFilePack;
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.pack.os.XosProcessListPack;
import valvadex.util.DateUtil;

/**
 * 
 * 모든 data pack 을 여기서 pcode/oid 를 채운 뒤 encrypt_level 에 맞춰 전송한다. 
 *
 */
public class DataPackSender {
	/**
	 * PCODE and OID are read from this singleton at the moment of each send, so a pack carries
	 * whatever values it holds then, not values captured when the class loaded.
	 */
	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	/**
	 * encrypt_level is read inside every switch rather than cached, so a configuration change
	 * applies to the next pack queued.
	 */
	private static Configure conf = Configure.getInstance();

    /**
     * A null pack is silently dropped. Otherwise the pack is stamped and queued with flag true.
     * For example, encrypt_level 0 or 3 falls to the default branch and queues with level index 2.
     */
    public static void send(TagCountPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}
	}
    
    /**
     * Same null guard, stamping and 1→0, 2→1, other→2 mapping as the TagCountPack overload, with
     * flag true.
     */
    public static void send(DbRealCounterPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
    
    /**
     * Identical route to the counter overloads: null dropped, stamped, queued with flag true.
     */
    public static void send(DbActiveSessionPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
    
    /**
     * Queued with flag true under the 1→0, 2→1, other→2 mapping.
     */
    public static void send(DbVacuumRunningPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
    
    /**
     * Queued with flag true; the DbIndex2Pack overload below takes the same route.
     */
    public static void send(DbIndexPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
    
    public static void send(DbIndex2Pack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
    
    /**
     * Settings packs share the flag-true route of the counter and session packs.
     */
    public static void send(DbSettingsPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}    
    
    /**
     * Lock info is queued with flag true, unlike the deadlock pack further down, which uses false.
     */
    public static void send(DbLockInfoPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}    
    
    /**
     * Last of the flag-true data packs; the same mapping applies.
     */
    public static void send(DbPqInfoPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, true,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}    
    
    /**
     * There is no null guard, so the caller must pass a non-null pack or the first assignment
     * throws NullPointerException. It goes through addProfile instead of add, and the flush value
     * is forwarded unchanged, so the caller decides it per call.
     */
    public static void send(ActiveStackPack1 pack, boolean flush) {
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().addProfile(0, flush,  pack); break;
		case 2: TcpRequestMgr.getInstance().addProfile(1, flush,  pack); break;
		default: TcpRequestMgr.getInstance().addProfile(2, flush,  pack); break;
    	}    	
	}

    
	/**
	 * The time field is overwritten with the current time, replacing any value the caller set.
	 * Level index 0 is never chosen here: encrypt_level 1 gives 1, and every other value gives 2.
	 * No null guard is present.
	 */
	public static void sent(TextPack pack) {
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	pack.time = DateUtil.currentTime();

    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
	
	/**
	 * Same stamping, time overwrite and 1→1, other→2 route as the TextPack overload.
	 */
	public static void sent(HvTextPack pack) {
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	pack.time = DateUtil.currentTime();

    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
    	}    	
	}
	
    /**
     * First of the flag-false data packs. Null is dropped, and the mapping is 1→0, 2→1, other→2.
     */
    public static void send(DbSqlStatPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    /**
     * Agent info follows the flag-false route of the SQL stat pack.
     */
    public static void send(DbAgentInfoPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
   
    /**
     * Flag false, same mapping as the other database snapshot packs.
     */
    public static void send(DbDeadLockInfoPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    /**
     * Flag false; the statements, name, tablespace, SGA and wait-class overloads below repeat this
     * route exactly.
     */
    public static void send(DbTablesPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(DbStatementsPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break; 
    	}    	
	}
    
    public static void send(DbNamePack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(DbTablespacePack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(DbSgaPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(DbWaitClassPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    /**
     * The three AWR overloads here share the flag-false route and the 1→0, 2→1, other→2 mapping.
     */
    public static void send(DbAWRSysStatPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(DbAWRSysEventPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(DbAWRSqlStatPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(0, false,  pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    /**
     * Flag false, stamped and guarded like the AWR packs.
     */
    public static void send(DbCloudWatchPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    /**
     * General stat packs are also queued with flag false.
     */
    public static void send(StatGeneralPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false, pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}
	}
    
    /**
     * The Xos process, disk, slow-query, counter and file overloads all use flag false and the
     * 1→0, 2→1, other→2 mapping.
     */
    public static void send(XosProcessListPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(XosDiskUsagePack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(XosMySlowQueryPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(XosCounterPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    public static void send(XosFilePack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	switch(conf.encrypt_level){
    	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
    	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
    	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
    	}    	
	}
    
    /**
     * Besides PCODE and OID, the pack's tags receive an "oname" entry from SecurityMaster.ONAME
     * before queuing, so the tag reflects the current ONAME.
     */
    public static void send(LogSinkPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;

		pack.tags.put("oname",secuMaster.ONAME);
		
       	switch(conf.encrypt_level){
       	case 1: TcpRequestMgr.getInstance().add(0, false, pack); break;
       	case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
       	default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
       	}    	
    }

    /**
     * The id is forced to 2 and the time to now, whatever the caller set. The pack is queued with
     * flag true on the 1→1, other→2 route. There is no null guard.
     */
    public static void sendBoot(ParamPack pack) {
    	pack.id=2;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	pack.time=DateUtil.currentTime();

		switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
		case 2: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		}
    }

    /**
     * The id is forced to 5. This is the only overload where encrypt_level 2 yields index 1 on the
     * text-style path: levels 1 and 2 both give 1, and any other level gives 2. The flag is false.
     */
    public static void sendCompVer(ParamPack pack) {
    	pack.id=5;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	pack.time=DateUtil.currentTime();

		switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(1, false, pack); break;
		case 2: TcpRequestMgr.getInstance().add(1, false,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, false,  pack); break;
		}        	
    }
    
    /**
     * Unlike sendBoot, the time is not touched, so the caller's time goes out as set. The route is
     * 1→1, other→2 with flag true, and there is no null guard.
     */
    public static void sendResponse(ParamPack pack) {
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;

		switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
		case 2: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		}
    }

    /**
     * Queued exactly as sendResponse: same stamping, same mapping and flag true.
     */
    public static void sendResponseHide(ParamPack pack) {
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;

		switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
		case 2: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		}
    }
    
    /**
     * A null pack is dropped. Otherwise the pack is stamped with PCODE, OID and the current time,
     * and setUuid is called before queuing, so each send gets its uuid at this point. The route is
     * 1→1, other→2 with flag true.
     */
    public static void send(EventPack pack) {
    	if(pack==null)return ;
    	pack.pcode = secuMaster.PCODE;
    	pack.oid = secuMaster.OID;
    	pack.time=DateUtil.currentTime();
    	pack.setUuid();
    	
		switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
		case 2: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		}    
    }
    
    /**
     * Only the time and the uuid are set here. PCODE and OID are left as the caller supplied them,
     * and there is no null guard. encrypt_level 1 gives index 1, and any other value, including 2,
     * gives 2.
     */
    public static void sendDownEvent(EventPack pack) {

    	pack.time=DateUtil.currentTime();
    	pack.setUuid();
    	
		switch(conf.encrypt_level){
		case 1: TcpRequestMgr.getInstance().add(1, true, pack); break;
		default: TcpRequestMgr.getInstance().add(2, true,  pack); break;
		}    
    }
    

    
}
