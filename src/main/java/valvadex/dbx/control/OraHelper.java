/*
 * Runs read-only lookups and one administrative statement against an Oracle database for
 * request-reply calls, and returns the rows in a form the caller can send on. Each public static
 * method builds its SQL, passes it to DaoProxy together with a row callback, and appends each
 * column of a delivered row to its own ListValue inside a MapValue, so position i across all lists
 * describes one row. Dictionary lookups choose between a container-database query and a
 * single-database query based on a dbMulti flag. The container query joins v$containers and takes
 * the container name as a bind parameter. The session and top statistic methods keep the previous
 * sample in static fields and turn cumulative counters into per-second rates, clearing that
 * baseline when the target changes or the calls are too far apart. All state is static, so every
 * caller shares it.
 */
package valvadex.dbx.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.oracle.OraActiveSessionList;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Only static members, so there is no instance state; any baseline one caller leaves behind is
 * what the next caller's deltas are computed from.
 */
public class OraHelper {

    /**
     * parameter() reads this by position, name at index 1 and value at index 2, so the select list
     * order must stay as it is.
     */
    static String SQL_PARAMETER = "select /* ValvaDex3R#1 */ name,value from v$parameter";
    /**
     * The hidden parameters are read from valvadex_vw_ksppi and valvadex_vw_ksppcv, which must exist
     * in the monitored database. Names and values are paired on indx.
     */
    static String SQL_HIDDEN_PARAMETER = "SELECT i.ksppinm name, v.ksppstvl VALUE FROM valvadex_vw_ksppi i, valvadex_vw_ksppcv v WHERE i.indx = v.indx";
    /**
     * The %d is filled by String.format with the session id; since the argument is an int, only
     * digits reach the statement text. Because of the value > 0 filter, statistics still at zero
     * are left out of the result, and sessionStat never sees them.
     */
    static String SQL_SESSION_STAT = "select /* ValvaDex3R#2 */ statistic#, value from v$sesstat where sid = %d and value > 0";
    /**
     * Formatted with the session id like SQL_SESSION_STAT but without a value filter, so events
     * whose counters are all zero still come back as rows.
     */
    static String SQL_SESSION_EVENT = "select /* ValvaDex3R#3 */ event, total_waits, total_timeouts, time_waited from v$session_event where sid = %d";
    /**
     * The statistic name is placed inside a quoted literal through %s; topStat doubles any single
     * quote in the name before formatting. An unknown name returns no row, which leaves topStat's
     * stat_id at -1.
     */
    static String SQL_STAT_ID = "select /* ValvaDex3R#2 */ statistic# from v$statname where name = '%s'";
    /**
     * Takes the statistic number resolved through SQL_STAT_ID and lists every session holding a
     * value above 0 for it; topStat turns these into per-session rates.
     */
    static String SQL_TOP_STAT = "select /* ValvaDex3R#2 */ sid, value from v$sesstat where statistic# = %d and value > 0";
    /**
     * The event name goes into a quoted literal; topEvent strips a metric suffix and doubles
     * quotes before formatting.
     */
    static String SQL_TOP_EVENT = "select /* ValvaDex3R#3 */ sid, total_waits, total_timeouts, time_waited from v$session_event where event = '%s'";
    /**
     * Both the session id and the serial number are formatted with %d, so the target reads as two
     * integers separated by a comma inside the quoted session string.
     */
    static String SQL_KILL_SESSION = "alter /* ValvaDex3R#4 */ system kill session '%d,%d'";

    /**
     * Three binds in the order plan_hash_value, sql_id, child_number; planHash adds its parameters
     * in exactly that order. The leading constant column takes the place of the container name so
     * both variants put the same thing at column 1.
     */
    static String SQL_PLAN_HASH = "select /* ValvaDexAR#4 */ '',sql_id,id,parent_id,depth,position,operation,options,object_name,cardinality,cost,access_predicates,filter_predicates,object_owner,plan_hash_value"
            + " from v$sql_plan where plan_hash_value=? and sql_id=? and child_number=?";
    /**
     * Same columns and binds as SQL_PLAN_HASH, except that column 1 is the container name from
     * v$containers, matched on con_id.
     */
    static String SQL_PLAN_HASH_PDB = "select /* ValvaDexAR#4 */ c.name,sql_id,id,parent_id,depth,position,operation,options,object_name,cardinality,cost"
            + ",access_predicates,filter_predicates,object_owner,plan_hash_value"
            + " from v$sql_plan p,v$containers c" + " where p.con_id=c.con_id"
            + " and plan_hash_value=? and sql_id=? and child_number=?";

    /**
     * Bind order is container name, owner, object name; objectType adds the container name first
     * only when this variant is chosen. Every bind goes through upper(), so callers may pass
     * lower-case names.
     */
    static String SQL_OBJECT_TYPE_PDB = "SELECT /* ValvaDex3R#6 */ cols.object_type FROM cdb_objects cols,v$containers c "
            + "WHERE c.name = upper(?) "
            + "AND cols.owner = upper(?) "
            + "AND cols.object_name = upper(?) "
            + "AND cols.con_id = c.con_id";

    /**
     * Two binds, owner then object name. One owner can hold several objects of different types
     * under the same name, so more than one row can match.
     */
    static String SQL_OBJECT_TYPE = "SELECT /* ValvaDex3R#6 */ object_type FROM dba_objects "
            + "WHERE owner = upper(?) "
            + "AND object_name = upper(?)";

    /**
     * Bind order is container name, owner, table. The table argument is trimmed before upper(), so
     * surrounding spaces in it are ignored. last_analyzed is returned as text in the 'YYYYMMDD
     * HH24MISS' pattern rather than as a date.
     */
    static String SQL_TABLE_INFO_PDB = "select /* ValvaDex3R#7 */ owner\n"
            + ", table_name\n"
            + ", num_rows\n"
            + ", blocks\n"
            + ", empty_blocks\n"
            + ", avg_space\n"
            + ", chain_cnt\n"
            + ", avg_row_len\n"
            + ", avg_space_freelist_blocks\n"
            + ", num_freelist_blocks\n"
            + ", sample_size\n"
            + ", to_char(last_analyzed, 'YYYYMMDD HH24MISS') as last_analyzed\n"
            + ", partitioned\n"
            + ", tablespace_name\n"
            + ", logging\n"
            + ", ini_trans\n"
            + ", max_trans\n"
            + "from cdb_tables t,v$containers c\n"
            + "where t.con_id = c.con_id\n"
            + "and c.name=upper(?)\n"
            + "and owner = upper(?)\n" + "and table_name = upper(trim(?))";

    /**
     * Same seventeen columns as the container variant, with two binds, owner then table; tableInfo
     * reads the columns by position 1 to 17.
     */
    static String SQL_TABLE_INFO = "select /* ValvaDex3R#7 */ owner\n, table_name\n, num_rows\n, blocks\n, empty_blocks\n, avg_space\n, chain_cnt\n, avg_row_len\n, avg_space_freelist_blocks\n, num_freelist_blocks\n, sample_size\n, to_char(last_analyzed, 'YYYYMMDD HH24MISS') as last_analyzed\n, partitioned\n, tablespace_name\n, logging\n, ini_trans\n, max_trans\nfrom dba_tables\nwhere owner = upper(?)\nand table_name = upper(trim(?))";

    /**
     * The data type text is built in SQL. NUMBER with precision 10 and scale 2 becomes
     * NUMBER(10,2), scale 0 gives NUMBER(10), and no precision gives plain NUMBER. CHAR and
     * VARCHAR-family types take their char_length, for example VARCHAR2(30). In this variant
     * data_default is a constant rather than the dictionary column. Binds are container name,
     * owner, table.
     */
    static String SQL_COLUMN_INFO_PDB = "SELECT /* ValvaDex3R#8 */ column_id\n"
            + "     , column_name\n"
            + "\t , nullable\n"
            + "\t , case when data_type = 'DATE'   then 'DATE'\n"
            + "\t        when data_type = 'CLOB'   then 'CLOB'\n"
            + "\t\t\twhen data_type = 'NUMBER' then case when data_precision is null then 'NUMBER'\n"
            + "\t\t\t\t\t\t\t\t\t\t   else 'NUMBER(' || data_precision || (case when data_scale = 0 then ')' else ',' || data_scale || ')' end)\n"
            + "\t\t\t\t\t\t\t\t\t  end\n"
            + "\t\t\telse data_type || '(' || nchar_length || ')'\n"
            + "\t   end as data_type\n"
            + "\t , data_default\n"
            + "\t , CHAR_USED\n"
            + "\t , histogram\n"
            + "\t , num_distinct\n"
            + "\t , num_BUCKETS\n"
            + "FROM (\n"
            + "\tSelect cols.column_id\n"
            + "\t\t , cols.column_name\n"
            + "\t\t , nullable\n"
            + "\t\t , data_type\n"
            + "\t\t , decode(data_type, 'CHAR',      char_length,\n"
            + "\t\t\t\t\t\t\t 'VARCHAR',   char_length,\n"
            + "\t\t\t\t\t\t\t 'VARCHAR2',  char_length,\n"
            + "\t\t\t\t\t\t\t 'NCHAR',     char_length,\n"
            + "\t\t\t\t\t\t\t 'NVARCHAR',  char_length,\n"
            + "\t\t\t\t\t\t\t 'NVARCHAR2', char_length,\n"
            + "\t\t\t\t\t\t\t null) as nchar_length\n"
            + "\t\t , Decode( data_type, 'NUMBER', data_precision + data_scale, data_length ) as Length\n"
            + "\t\t , data_precision\n"
            + "\t\t , data_scale\n"
            + "\t\t , data_length\n"
            + "\t\t , '' as data_default\n"
            + "\t\t , cols.CHAR_USED\n"
            + "\t\t , decode(cols.density, null, 'No', 'Yes') as histogram\n"
            + "\t\t , NUM_DISTINCT\n"
            + "\t\t , NUM_BUCKETS\n"
            + "\tFROM sys.cdb_TAB_COLUMNS cols, v$containers c\n"
            + "\twhere cols.con_id=c.con_id\n"
            + "    and c.name=upper(?)\n"
            + "\tand cols.owner = upper(?)\n"
            + "\tand cols.table_name = upper(?)) order by column_id";

    /**
     * Single-database form of the column query: binds owner then table, and data_default does come
     * from DBA_TAB_COLUMNS. Rows are ordered by column_id, so the result lists follow the table's
     * column order.
     */
    static String SQL_COLUMN_INFO = "SELECT /* ValvaDex3R#8 */ column_id\n"
            + "     , column_name\n"
            + "\t , nullable\n"
            + "\t , case when data_type = 'DATE'   then 'DATE'\n"
            + "\t        when data_type = 'CLOB'   then 'CLOB'\n"
            + "\t\t\twhen data_type = 'NUMBER' then case when data_precision is null then 'NUMBER'\n"
            + "\t\t\t\t\t\t\t\t\t\t   else 'NUMBER(' || data_precision || (case when data_scale = 0 then ')' else ',' || data_scale || ')' end)\n"
            + "\t\t\t\t\t\t\t\t\t  end\n"
            + "\t\t\telse data_type || '(' || nchar_length || ')'\n"
            + "\t   end as data_type\n"
            + "\t , data_default\n"
            + "\t , CHAR_USED\n"
            + "\t , histogram\n"
            + "\t , num_distinct\n"
            + "\t , num_BUCKETS\n"
            + "FROM (\n"
            + "\tSelect cols.column_id\n"
            + "\t\t , cols.column_name\n"
            + "\t\t , nullable\n"
            + "\t\t , data_type\n"
            + "\t\t , decode(data_type, 'CHAR',      char_length,\n"
            + "\t\t\t\t\t\t\t 'VARCHAR',   char_length,\n"
            + "\t\t\t\t\t\t\t 'VARCHAR2',  char_length,\n"
            + "\t\t\t\t\t\t\t 'NCHAR',     char_length,\n"
            + "\t\t\t\t\t\t\t 'NVARCHAR',  char_length,\n"
            + "\t\t\t\t\t\t\t 'NVARCHAR2', char_length,\n"
            + "\t\t\t\t\t\t\t null) as nchar_length\n"
            + "\t\t , Decode( data_type, 'NUMBER', data_precision + data_scale, data_length ) as Length\n"
            + "\t\t , data_precision\n"
            + "\t\t , data_scale\n"
            + "\t\t , data_length\n"
            + "\t\t , data_default\n"
            + "\t\t , cols.CHAR_USED\n"
            + "\t\t , decode(cols.density, null, 'No', 'Yes') as histogram\n"
            + "\t\t , NUM_DISTINCT\n"
            + "\t\t , NUM_BUCKETS\n"
            + "\tFROM sys.DBA_TAB_COLUMNS cols\n"
            + "\twhere cols.owner = upper(?)\n"
            + "\tand cols.table_name = upper(?)) order by column_id\n";

    /**
     * LISTAGG joins the index columns in column_position order and adds ' desc' to descending
     * ones. Two columns with the second descending give "A, B desc". The GROUP BY collapses the
     * per-column rows into one row per index. Binds are container name, owner, table.
     */
    static String SQL_TABLE_INDEX_PDB = "select /* ValvaDex3R#7 */ \n"
            + "x.index_name\n"
            + ", x.index_type\n"
            + ", x.uniqueness\n"
            + ", ListAgg(decode(y.DESCEND, 'DESC', y.COLUMN_NAME || ' desc', y.COLUMN_NAME), ', ') within group(order by y.column_position) as collist\n"
            + ", x.tablespace_name\n" + ", x.ini_trans\n"
            + ", x.logging\n" + ", x.VISIBILITY\n"
            + " from cdb_indexes x\n" + " , cdb_ind_columns y\n"
            + "\t, v$containers c\n" + " where x.con_id=c.con_id\n"
            + " and y.con_id=c.con_id\n"
            + " and c.name=upper(?)\n" + " and x.owner = y.index_owner\n"
            + " and x.index_name = y.index_name\n"
            + " and x.owner = upper(?)\n"
            + " and x.table_name = upper(trim(?))\n"
            + " group by x.index_name, x.index_type, x.uniqueness,  x.tablespace_name, x.ini_trans, x.logging, x.VISIBILITY";

    /**
     * Same index listing without containers; two binds, owner then table. tableIndex reads the
     * eight columns by position.
     */
    static String SQL_TABLE_INDEX = "select /* ValvaDex3R#7 */ \n"
            + "       x.index_name\n"
            + "     , x.index_type\n"
            + "     , x.uniqueness\n"
            + "     , ListAgg(decode(y.DESCEND, 'DESC', y.COLUMN_NAME || ' desc', y.COLUMN_NAME), ', ') within group(order by y.column_position) as collist\n"
            + "     , x.tablespace_name\n" + "     , x.ini_trans\n"
            + "     , x.logging\n" + "     , x.VISIBILITY\n"
            + " from dba_indexes x\n" + "    , dba_ind_columns y\n"
            + " where x.owner = y.index_owner\n"
            + " and x.index_name = y.index_name\n"
            + " and x.owner = upper(?)\n"
            + " and x.table_name = upper(trim(?))\n"
            + " group by x.index_name, x.index_type, x.uniqueness,  x.tablespace_name, x.ini_trans, x.logging, x.VISIBILITY";

    /**
     * UNION ALL of one table-level row and one row per partition. Partitions take their degree
     * from the parent table through the scalar subquery. Extents show as megabytes when at least 1
     * MB, otherwise kilobytes: 65536 bytes gives floor(0.0625)=0, so round(64)||'k' = "64k", and
     * 8388608 gives "8m". Binds run container, table, owner, then the subquery's table, then
     * container, table, owner again.
     */
    static String SQL_TABLE_PARTITION_STAT_PDB = "select /* ValvaDex3R#7 */ "
            + "owner\n, table_name \n" + ", tablespace_name \n"
            + ", trunc(num_rows)\n" + ", avg_row_len\n" + ", blocks\n"
            + ", empty_blocks\n" + ", trim(degree) as degree\n"
            + ", avg_space\n" + ", chain_cnt\n"
            + ", pct_free\n" + ", pct_used\n"
            + ", pct_increase\n" + ", ini_trans\n"
            + ", max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024))   ,1,round(next_extent/1024/1024)   ||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extents ||'/'|| decode(max_extents,2147483645,'Unlimit',max_extents) as min_extent\n"
            + ", freelists\n" + ", freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from cdb_tables t,v$containers c\n"
            + "where t.con_id=c.con_id\n" + "  and c.name=upper(?)\n"
            + "  and table_name  = upper(trim(?))\n"
            + "  and owner       = upper(trim(?))\n" + "union all\n"
            + "select\n" + "table_owner\n" + ", table_name \n"
            + ", tablespace_name \n" + ", trunc(num_rows)\n"
            + ", avg_row_len\n" + ", blocks\n" + ", empty_blocks\n"
            + ", (select trim(degree) degree from cdb_tables t where table_name=trim(upper(?)) and t.con_id = c.con_id and t.owner = p.table_owner)\n"
            + ", avg_space\n" + ", chain_cnt\n" + ", pct_free\n"
            + ", pct_used\n" + ", pct_increase\n" + ", ini_trans\n"
            + ", max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024))   ,1,round(next_extent/1024/1024)   ||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extent ||'/'|| decode(max_extent,2147483645,'Unlimit',max_extent) as min_extent\n"
            + ", freelists\n" + ", freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from cdb_tab_partitions p,v$containers c\n"
            + "where p.con_id=c.con_id\n" + "  and c.name=upper(?)\n"
            + "  and table_name = upper(trim(?))\n"
            + "  and table_owner = upper(trim(?))";

    /**
     * Five binds in this order: table, owner, the degree subquery's table, table, owner. The loop
     * in tablePartitionStat produces exactly this sequence. The max extent value named in the
     * decode is shown as 'Unlimit'.
     */
    static String SQL_TABLE_PARTITION_STAT = "select /* ValvaDex3R#7 */ owner\n, table_name \n, tablespace_name \n"
            + ", trunc(num_rows)\n, avg_row_len\n, blocks\n, empty_blocks\n, trim(degree) as degree\n, avg_space\n, chain_cnt\n"
            + ", pct_free\n, pct_used\n, pct_increase\n, ini_trans\n, max_trans as tran\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024))   ,1,round(next_extent/1024/1024)   ||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extents ||'/'|| decode(max_extents,2147483645,'Unlimit',max_extents) as min_extent\n, freelists\n, freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from dba_tables\n" + "where table_name  = upper(trim(?))\n"
            + "  and owner       = upper(trim(?))\n" + "union all\n"
            + "select table_owner\n, table_name \n, tablespace_name \n"
            + ", trunc(num_rows)\n, avg_row_len\n, blocks\n, empty_blocks\n"
            + ", (select trim(degree) degree from dba_tables t where t.table_name=trim(upper(?)) and t.owner=dba_tab_partitions.table_owner)\n"
            + ", avg_space\n, chain_cnt\n, pct_free\n, pct_used\n"
            + ", pct_increase\n, ini_trans\n, max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024))   ,1,round(next_extent/1024/1024)   ||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extent ||'/'|| decode(max_extent,2147483645,'Unlimit',max_extent) as min_extent\n, freelists\n, freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from dba_tab_partitions\n"
            + "where table_name = upper(trim(?))\n"
            + "  and table_owner = upper(trim(?))";

    /**
     * The first branch lists every index on the table. The second lists the partitions of indexes
     * whose own tablespace_name is null, named INDEX:PARTITION. Six binds follow: container,
     * table, owner, once for each branch.
     */
    static String SQL_TABLE_INDEX_PARTITION_PDB = "select /* ValvaDex3R#7 */ "
            + "owner\n, index_name\n, uniqueness\n, tablespace_name\n, num_rows\n, distinct_keys\n, clustering_factor\n, leaf_blocks\n, blevel\n, avg_leaf_blocks_per_key\n, avg_data_blocks_per_key\n, ini_trans\n, max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024)),1 ,round(next_extent/1024/1024)\t   ||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extents ||'/'|| decode(max_extents,2147483645,'unlimit',max_extents) as min_extent\n, freelists\n, freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from cdb_indexes i,v$containers c\n"
            + "where i.con_id=c.con_id\n" + "  and c.name=upper(?)\n"
            + "  and table_name  = upper(?)\n"
            + "  and table_owner = upper(?)\n" + "union all\n"
            + "select /*+ ordered */ ai.owner\n"
            + ", ai.index_name || ':' || aip.partition_name as index_name\n"
            + ", ai.uniqueness\n"
            + ", aip.tablespace_name, aip.num_rows\n"
            + ", aip.distinct_keys\n"
            + ", aip.clustering_factor\n"
            + ", aip.leaf_blocks\n"
            + ", aip.blevel\n"
            + ", aip.avg_leaf_blocks_per_key\n"
            + ", aip.avg_data_blocks_per_key\n"
            + ", aip.ini_trans\n"
            + ", aip.max_trans as tran\n"
            + ", decode(sign(floor(aip.initial_extent/1024/1024)),1 ,round(aip.initial_extent/1024/1024)|| 'm',round(aip.initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(aip.next_extent/1024/1024)),1 ,round(aip.next_extent/1024/1024)||'m',round(aip.next_extent/1024)||'k') as next_extent\n"
            + ", aip.min_extent ||'/'|| decode(aip.max_extent,2147483645,'Unlimit',max_extent) as min_extent\n, aip.freelists\n, aip.freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss') as last_anal\n"
            + "from\n"
            + "     (select degree, uniqueness, owner, index_name, tablespace_name, partitioned, temporary, c.con_id\n"
            + "        from cdb_indexes i,v$containers c\n"
            + "       where i.con_id=c.con_id\n"
            + "         and c.name=upper(?)\n"
            + "         and table_name=upper(?)\n"
            + "         and table_owner=upper(?)\n"
            + "         and tablespace_name is null\n     ) ai\n"
            + "   , cdb_ind_partitions aip\n"
            + "where ai.index_name=aip.index_name\n"
            + "  and ai.owner=aip.index_owner and ai.con_id = aip.con_id";

    /**
     * Single-database form with four binds: table, owner, table, owner. In the partition branch,
     * partitions of temporary indexes get '*Temporary ' appended to the tablespace text.
     */
    static String SQL_TABLE_INDEX_PARTITION = "select /* ValvaDex3R#7 */ owner\n, index_name\n, uniqueness\n, tablespace_name\n"
            + ",num_rows\n, distinct_keys\n, clustering_factor\n, leaf_blocks\n, blevel\n, avg_leaf_blocks_per_key\n"
            + ", avg_data_blocks_per_key\n, ini_trans\n, max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1 ,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024)),1 ,round(next_extent/1024/1024)||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extents ||'/'|| decode(max_extents,2147483645,'unlimit',max_extents) as min_extent\n"
            + ", freelists\n"
            + ", freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from dba_indexes\n" + "where table_name  = upper(?)\n"
            + "  and table_owner = upper(?)\n" + "union all\n"
            + "select /*+ ordered */ ai.owner\n"
            + ", ai.index_name || ':' || aip.partition_name as index_name\n"
            + ", ai.uniqueness\n"
            + ", aip.tablespace_name||decode(temporary,'Y','*Temporary ','') as tablespace\n"
            + ", aip.num_rows\n"
            + ", aip.distinct_keys\n"
            + ", aip.clustering_factor\n"
            + ", aip.leaf_blocks\n"
            + ", aip.blevel\n"
            + ", aip.avg_leaf_blocks_per_key\n"
            + ", aip.avg_data_blocks_per_key\n"
            + ", aip.ini_trans\n"
            + ", aip.max_trans\n"
            + ", decode(sign(floor(aip.initial_extent/1024/1024)),1 ,round(aip.initial_extent/1024/1024)|| 'm',round(aip.initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(aip.next_extent/1024/1024)),1 ,round(aip.next_extent/1024/1024)||'m',round(aip.next_extent/1024)||'k') as next_extent\n"
            + ", aip.min_extent ||'/'|| decode(aip.max_extent,2147483645,'Unlimit',max_extent) as min_extent\n, aip.freelists\n, aip.freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from\n" + "     (select degree, uniqueness, owner, index_name, tablespace_name, partitioned, temporary\n"
            + "        from dba_indexes\n"
            + "       where table_name=upper(?)\n"
            + "         and table_owner=upper(?)\n"
            + "         and tablespace_name is null\n     ) ai\n"
            + "   , dba_ind_partitions aip\n"
            + "where ai.index_name=aip.index_name\n"
            + "  and ai.owner=aip.index_owner";

    /**
     * Like SQL_TABLE_INDEX_PDB but selects one index by owner and name and puts table_name first,
     * so every later column sits one position further right than in the table query. Binds are
     * container, owner, index.
     */
    static String SQL_INDEX_INFO_PDB = "select /* ValvaDex3R#9 */ \n"
            + "  x.table_name, x.index_name\n, x.index_type\n"
            + ", uniqueness\n"
            + ", ListAgg(decode(y.DESCEND, 'DESC', y.COLUMN_NAME || ' desc', y.COLUMN_NAME), ', ') within group(order by y.column_position) as collist\n"
            + ", x.tablespace_name\n" + ", x.ini_trans\n"
            + ", x.logging\n" + ", x.VISIBILITY\n"
            + " from cdb_indexes x\n" + ", cdb_ind_columns y\n"
            + ", v$containers c\n" + " where x.con_id=c.con_id\n"
            + " and y.con_id=c.con_id\n" + " and c.name=upper(?)\n"
            + " and x.owner = y.index_owner\n"
            + " and x.index_name = y.index_name\n"
            + " and x.owner = upper(?)\n"
            + " and x.index_name = upper(?)\n"
            + " group by x.table_name, x.index_name, x.index_type, x.uniqueness,  x.tablespace_name, x.ini_trans, x.logging, x.VISIBILITY";

    /**
     * Two binds, owner then index name; the column order matches SQL_INDEX_INFO_PDB, so indexInfo
     * reads both the same way.
     */
    static String SQL_INDEX_INFO = "select /* ValvaDex3R#9 */ \n"
            + "  x.table_name, x.index_name\n" + ", x.index_type\n"
            + ", uniqueness\n"
            + ", ListAgg(decode(y.DESCEND, 'DESC', y.COLUMN_NAME || ' desc', y.COLUMN_NAME), ', ') within group(order by y.column_position) as collist\n"
            + ", x.tablespace_name\n" + ", x.ini_trans\n"
            + ", x.logging\n" + ", x.VISIBILITY\n"
            + " from dba_indexes x\n" + ", dba_ind_columns y\n"
            + " where 1=1\n" + " and x.owner = y.index_owner\n"
            + " and x.index_name = y.index_name\n"
            + " and x.owner = upper(?)\n"
            + " and x.index_name = upper(?)\n"
            + " group by x.table_name, x.index_name, x.index_type, x.uniqueness,  x.tablespace_name, x.ini_trans, x.logging, x.VISIBILITY";

    /**
     * Six binds: container, index name, owner for each branch. The first branch matches the owner
     * against table_owner, the second against the index owner. Partition rows are named
     * INDEX:PARTITION and joined on con_id as well as name and owner.
     */
    static String SQL_INDEX_PARTITION_STAT_PDB = "select /* ValvaDex3R#9 */ "
            + "owner\n, table_name, index_name\n, uniqueness\n, tablespace_name\n, num_rows\n"
            + ",distinct_keys\n, clustering_factor\n, leaf_blocks\n"
            + ", blevel\n, avg_leaf_blocks_per_key\n, avg_data_blocks_per_key\n, ini_trans\n, max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1 ,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024)),1 ,round(next_extent/1024/1024)||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extents ||'/'|| decode(max_extents,2147483645,'unlimit',max_extents) as min_extent\n, freelists\n, freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from cdb_indexes i,v$containers c\n"
            + "where i.con_id=c.con_id\n"
            + "  and c.name=upper(?)\n"
            + "  and index_name  = upper(?)\n"
            + "  and table_owner = upper(?)\n" + "union all\n"
            + "select /*+ ordered */ ai.owner, ai.table_name\n"
            + ", ai.index_name || ':' || aip.partition_name as index_name\n"
            + ", ai.uniqueness\n"
            + ", aip.tablespace_name||decode(temporary,'Y','*Temporary ','') as tablespace\n"
            + ", aip.num_rows\n"
            + ", aip.distinct_keys\n"
            + ", aip.clustering_factor\n"
            + ", aip.leaf_blocks\n"
            + ", aip.blevel\n"
            + ", aip.avg_leaf_blocks_per_key\n"
            + ", aip.avg_data_blocks_per_key\n"
            + ", aip.ini_trans\n"
            + ", aip.max_trans\n"
            + ", decode(sign(floor(aip.initial_extent/1024/1024)),1 ,round(aip.initial_extent/1024/1024)|| 'm',round(aip.initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(aip.next_extent/1024/1024)),1 ,round(aip.next_extent/1024/1024)||'m',round(aip.next_extent/1024)||'k') as next_extent\n"
            + ", aip.min_extent ||'/'|| decode(aip.max_extent,2147483645,'Unlimit',max_extent) as min_extent\n"
            + ", aip.freelists\n"
            + ", aip.freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from\n"
            + "     (select degree, uniqueness, owner, table_name, index_name, tablespace_name, partitioned, temporary, c.con_id\n"
            + "        from cdb_indexes i,v$containers c\n"
            + "       where i.con_id=c.con_id\n"
            + "         and c.name=upper(?)\n"
            + "         and index_name=upper(?)\n"
            + "         and owner=upper(?)\n"
            + "         and tablespace_name is null\n     ) ai\n"
            + "   , cdb_ind_partitions aip\n"
            + "where aip.con_id=ai.con_id\n"
            + "  and ai.index_name=aip.index_name\n"
            + "  and ai.owner=aip.index_owner";

    /**
     * Four binds: index name, owner, index name, owner. The column order is the same as the
     * container variant, so indexPartitionStat reads either by the same positions.
     */
    static String SQL_INDEX_PARTITION_STAT = "select /* ValvaDex3R#9 */"
            + "owner\n, table_name, index_name\n, uniqueness\n, tablespace_name\n, num_rows\n"
            + ", distinct_keys\n, clustering_factor\n, leaf_blocks\n, blevel\n"
            + ", avg_leaf_blocks_per_key\n, avg_data_blocks_per_key\n, ini_trans\n, max_trans\n"
            + ", decode(sign(floor(initial_extent/1024/1024)),1 ,round(initial_extent/1024/1024)||'m',round(initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(next_extent/1024/1024)),1 ,round(next_extent/1024/1024)||'m',round(next_extent/1024)||'k') as next_extent\n"
            + ", min_extents ||'/'|| decode(max_extents,2147483645,'unlimit',max_extents) as min_extent\n, freelists\n, freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from dba_indexes\n" + "where index_name  = upper(?)\n"
            + "  and table_owner = upper(?)\n" + "union all\n"
            + "select /*+ ordered */ ai.owner, ai.table_name\n"
            + ", ai.index_name || ':' || aip.partition_name as index_name\n"
            + ", ai.uniqueness\n"
            + ", aip.tablespace_name||decode(temporary,'Y','*Temporary ','') as tablespace\n"
            + ", aip.num_rows\n"
            + ", aip.distinct_keys\n"
            + ", aip.clustering_factor\n"
            + ", aip.leaf_blocks\n"
            + ", aip.blevel\n"
            + ", aip.avg_leaf_blocks_per_key\n"
            + ", aip.avg_data_blocks_per_key\n"
            + ", aip.ini_trans\n"
            + ", aip.max_trans\n"
            + ", decode(sign(floor(aip.initial_extent/1024/1024)),1 ,round(aip.initial_extent/1024/1024)|| 'm',round(aip.initial_extent/1024)||'k') as initial_extent\n"
            + ", decode(sign(floor(aip.next_extent/1024/1024)),1 ,round(aip.next_extent/1024/1024)||'m',round(aip.next_extent/1024)||'k') as next_extent\n"
            + ", aip.min_extent ||'/'|| decode(aip.max_extent,2147483645,'Unlimit',max_extent) as min_extent\n"
            + ", aip.freelists\n"
            + ", aip.freelist_groups\n"
            + ", to_char(last_analyzed,'yyyymmdd hh24miss')  as last_anal\n"
            + "from\n"
            + "     (select degree, uniqueness, owner, table_name, index_name, tablespace_name, partitioned, temporary\n"
            + "        from dba_indexes\n"
            + "       where index_name=upper(?)\n"
            + "         and owner=upper(?)\n"
            + "         and tablespace_name is null\n     ) ai\n"
            + "   , dba_ind_partitions aip\n"
            + "where ai.index_name=aip.index_name\n"
            + "  and ai.owner=aip.index_owner";

    /**
     * Binds owner then sequence name. The sequence name is not selected, so sequenceInfo fills
     * that list from its own argument.
     */
    static String SQL_SEQUENCE_INFO = "select /* ValvaDex3R#10 */ "
            + "sequence_owner, min_value, max_value, increment_by, cycle_flag, order_flag, cache_size, last_number from dba_sequences where sequence_owner = upper(?) and sequence_name = upper(?)";

    /**
     * Same columns as SQL_SEQUENCE_INFO, with the container name as the first bind.
     */
    static String SQL_SEQUENCE_INFO_PDB = "select /* ValvaDex3R#10 */ "
            + "cs.sequence_owner, cs.min_value, cs.max_value, cs.increment_by, cs.cycle_flag, cs.order_flag, cs.cache_size, cs.last_number from cdb_sequences cs,v$containers c where c.name = upper(?) and cs.con_id = c.con_id and cs.sequence_owner = upper(?) and cs.sequence_name = upper(?)";

    /**
     * Statistic names for which topStat reports the raw value instead of a per-second rate; a name
     * matches only by exact string equality.
     */
    static String[] currentValueIndex = { "logons current", "opened cursors current", "pinned cursors current", "session connect time", "process last non-idle time" };
    /**
     * Set by topStat only when the statistic name changes, and read in its row callback to choose
     * between raw value and rate.
     */
    static boolean bTopstatCurrent = false;
    /**
     * Keyed by statistic number. sessionStat reports the raw value as the delta when the entry
     * equals 1, and a per-second rate for any other entry.
     */
    static public IntMapValue statCurrMap = new IntMapValue();

    /**
     * Runs the full parameter query on each call, with no caching, and returns a map from
     * parameter name to its value text.
     */
    public static MapValue parameter() {
        if (debug)
            Logger.printlnf("WA957", "(rr)Ora parameter begin");

        final MapValue m = new MapValue();

        // The callback's first argument is a database name that is not used here; the map is
        // filled one row at a time.
        DaoProxy.read1(SQL_PARAMETER, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String name = rs.getString(1);
                String value = rs.getString(2);
                m.put(name, value);

            }
        });
        if (debug)
            Logger.printlnf("WA957", "(rr)Ora parameter end");

        return m;
    }

    /**
     * Returns the same name-to-value map shape as parameter(), built from the hidden parameter
     * views.
     */
    public static MapValue hidden_parameter() {
        if (debug)
            Logger.printlnf("WA957", "(rr)Ora hidden parameter begin");

        final MapValue m = new MapValue();

        DaoProxy.read1(SQL_HIDDEN_PARAMETER, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String name = rs.getString(1);
                String value = rs.getString(2);
                m.put(name, value);

            }
        });
        if (debug)
            Logger.printlnf("WA957", "(rr)Ora hidden parameter end");

        return m;
    }

    /**
     * Shared by sessionStat, sessionEvent and topEvent: each call overwrites it, and topEvent's
     * callback may change it again for each row. topStat declares its own local of the same name
     * and never touches this field.
     */
    static long timeDelta;
    /**
     * Last cumulative value per statistic number for the single session sessionStat is following;
     * switching to another sid clears it.
     */
    static IntMapValue mapSessionStat = new IntMapValue();
    /**
     * Time of the previous sessionStat call, in the same milliseconds as the time argument; it
     * starts at 0.
     */
    static long timeSessionStat = 0;
    /**
     * The sid of the previous sessionStat call, compared on each call to decide whether the
     * baseline still applies.
     */
    static int prevSessionStatSid = 0;

    /**
     * Returns three parallel lists: statistic number, cumulative value ("sigma") and per-second
     * change ("delta"). The rate needs the previous call's values, so calls for the same sid are
     * expected to repeat regularly; the first call after a reset yields deltas of 0.
     */
    public static MapValue sessionStat(int sid, long time) {
        final MapValue m = new MapValue();
        final ListValue statNoLv = m.newList("stat no");
        final ListValue valueLv = m.newList("sigma");
        final ListValue deltaLv = m.newList("delta");
        if (debug)
            Logger.printlnf("WA952", "(rr)session detail stat begin. sid: " + sid);

        // The baseline is dropped when the sid changes or more than 11000 ms have passed: a call
        // at 0 followed by one at 12000 clears the map, so every delta in the second call is 0.
        if (prevSessionStatSid != sid || time - timeSessionStat > 11000) {
            mapSessionStat.clear();
        }
        prevSessionStatSid = sid;
        timeDelta = time - timeSessionStat;
        // Two calls with the same timestamp, or a clock going backwards, would divide by zero or
        // flip signs; with 1000 the rate equals the raw difference.
        if (timeDelta <= 0) {
            timeDelta = 1000;
        }
        // The time is stored before the query runs, so the next call measures its interval from
        // this call's timestamp.
        timeSessionStat = time;

        String sql = String.format(SQL_SESSION_STAT, sid);
        DaoProxy.read1(sql, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {

                int stat_no = rs.getInt(1);
                long value = rs.getLong(2);
                statNoLv.add(stat_no);
                valueLv.add(value);
                // Chooses between reporting the value as it stands and computing a rate, by the
                // flag recorded in statCurrMap.
                int currValue = statCurrMap.getInt(stat_no);
                if (currValue == 1) { // CURRVAL와 같은 값
                    deltaLv.add(value);
                    if (debug)
                        Logger.sysout("OraHelper session stat CURRVAL : " + stat_no + " : " + value);
                } else {
                    long lastValue = mapSessionStat.getLong(stat_no);
                    // Multiplying before dividing keeps integer precision. A value of 5000 against
                    // a previous 2000 over 3000 ms gives 3000 * 1000 / 3000 = 1000 per second.
                    // Only values above 0 are stored, so 0 means no baseline yet and the delta is 0.
                    long delta = lastValue == 0 ? 0 : (value - lastValue) * 1000 / timeDelta;
                    deltaLv.add(delta);
                    // Only statistics that get a rate are stored. Because the query skips zero
                    // values, a statistic missing from this round keeps its old entry until the
                    // map is cleared.
                    mapSessionStat.put(stat_no, value);
                    if (debug)
                        Logger.sysout("OraHelper session stat delta: " + stat_no + " : " + delta + "  sigma: " + value);
                }
            }
        });

        if (debug)
            Logger.printlnf("WA952", "(rr)session detail stat end");
        return m;
    }

    /**
     * Snapshot of one event's cumulative counters. timeLast is written only by topEvent;
     * sessionEvent never sets it.
     */
    static class Events {
        long timeLast;
        long total_waits;
        long total_timeouts;
        long time_waited;
    }

    /**
     * Previous snapshot per event name for the single session sessionEvent follows; a new sid or a
     * long gap clears it.
     */
    static StringKeyLinkedMap<Events> mapSessionEvent = new StringKeyLinkedMap<Events>();
    static long timeSessionEvent = 0;
    static int prevSessionEventSid = 0;

    /**
     * Wait-event counterpart of sessionStat: it returns seven lists, the event name plus the
     * cumulative and per-second values of waits, timeouts and time waited. The sid-change and
     * 11000 ms reset rules are the same.
     */
    public static MapValue sessionEvent(int sid, long time) {
        final MapValue m = new MapValue();
        final ListValue eventLv = m.newList("event");
        final ListValue totalWaitsLv = m.newList("total_waits_sigma");
        final ListValue totalTimeOutsLv = m.newList("total_timeouts_sigma");
        final ListValue timeWaitedLv = m.newList("time_waited_sigma");
        final ListValue totalWaitsDeltaLv = m.newList("total_waits_delta");
        final ListValue totalTimeOutsDeltaLv = m.newList("total_timeouts_delta");
        final ListValue timeWaitedDeltaLv = m.newList("time_waited_delta");

        if (debug)
            Logger.printlnf("WA953", "(rr)session detail event begin. sid: " + sid);

        if (prevSessionEventSid != sid || time - timeSessionEvent > 11000) {
            mapSessionEvent.clear();
        }
        prevSessionEventSid = sid;
        timeDelta = time - timeSessionEvent;
        if (timeDelta <= 0) {
            timeDelta = 1000;
        }
        timeSessionEvent = time;
        // Printed on every call, whether or not debug output is on.
        Logger.sysout("OraHelp sess stat time delta: " + timeDelta);

        String sql = String.format(SQL_SESSION_EVENT, sid);
        DaoProxy.read1(sql, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {

                String event = rs.getString(1);
                long total_waits = rs.getLong(2);
                long total_timeouts = rs.getLong(3);
                long time_waited = rs.getLong(4);
                eventLv.add(event);
                totalWaitsLv.add(total_waits);
                totalTimeOutsLv.add(total_timeouts);
                timeWaitedLv.add(time_waited);

                Events lastValue = mapSessionEvent.get(event);
                long total_waits_delta;
                long total_timeouts_delta;
                long time_waited_delta;
                // An event seen for the first time since the last reset has no baseline, so all
                // three rates are 0.
                if (lastValue == null) {
                    total_waits_delta = 0;
                    total_timeouts_delta = 0;
                    time_waited_delta = 0;
                    if (debug)
                        Logger.sysout("OraHelper sess event delta (" + event + "): last value NULL.  sigma: " + total_waits + "/" + total_timeouts + "/" + time_waited);
                } else {
                    // A difference of zero or less, as after a counter reset, is clamped to 0.
                    // Example: total_waits 150 against 100 over 2000 ms gives 50 * 1000 / 2000 =
                    // 25 per second.
                    long l = total_waits - lastValue.total_waits;
                    total_waits_delta = (l <= 0 ? 0 : l * 1000 / timeDelta);
                    l = total_timeouts - lastValue.total_timeouts;
                    total_timeouts_delta = (l <= 0 ? 0 : l * 1000 / timeDelta);
                    l = time_waited - lastValue.time_waited;
                    time_waited_delta = (l <= 0 ? 0 : l * 1000 / timeDelta);
                    if (debug)
                        Logger.sysout("OraHelper sess event delta (" + event + "): " + total_waits_delta + "/" + total_timeouts_delta + "/" + time_waited_delta + "  sigma: " + total_waits + "/" + total_timeouts + "/" + time_waited);
                }

                // A fresh snapshot replaces the old one for this event, so the next call compares
                // against these values.
                Events currValue = new Events();
                currValue.total_waits = total_waits;
                currValue.total_timeouts = total_timeouts;
                currValue.time_waited = time_waited;
                mapSessionEvent.put(event, currValue);

                totalWaitsDeltaLv.add(total_waits_delta);
                totalTimeOutsDeltaLv.add(total_timeouts_delta);
                timeWaitedDeltaLv.add(time_waited_delta);

            }
        });
        if (debug)
            Logger.printlnf("WA953", "(rr)session detail event end");

        return m;
    }

    /**
     * Statistic number for prevStat, or -1 while the name lookup has found nothing.
     */
    static int stat_id = 0;
    /**
     * Name of the statistic topStat last resolved; a different name forces a new lookup and a
     * reset.
     */
    static String prevStat = "";
    /**
     * Keyed by sid: time of that session's last sample, which the callback compares with
     * timeTopStat.
     */
    static IntMapValue mapTopStatTime = new IntMapValue();
    /**
     * Keyed by sid: that session's value at its last sample.
     */
    static IntMapValue mapTopStatValue = new IntMapValue();
    static long timeTopStat = 0;
    /**
     * Row count for objectType's last query, reset at the start of each call.
     */
    static int objectCnt = 0;

    /**
     * Lists sessions whose chosen statistic grew since the last call, as parallel lists of sid,
     * cumulative value and per-second delta. Repeated calls with the same name build the baseline;
     * after a name change or reset, only current-value statistics show rows.
     */
    public static MapValue topStat(String stat, long time) {
        final MapValue m = new MapValue();
        final ListValue sidLv = m.newList("sid");
        final ListValue valueLv = m.newList("sigma");
        final ListValue deltaLv = m.newList("delta");

        if (debug)
            Logger.printlnf("WA950", "(rr)top stat begin. " + stat);

        // A gap of more than 30000 ms discards all per-session history. The per-session 11000 ms
        // check inside the callback is finer and still applies when this one does not fire.
        if (time - timeTopStat > 30000) {
            mapTopStatTime.clear();
            mapTopStatValue.clear();
        }
        timeTopStat = time;

        // A new name means the stored values belong to another statistic, so the number is looked
        // up again and both maps are cleared.
        if (!prevStat.equals(stat)) {
            prevStat = stat;
            if (Arrays.asList(currentValueIndex).contains(stat)) {
                bTopstatCurrent = true;
            } else {
                bTopstatCurrent = false;
            }
            // Setting -1 before the lookup makes an unknown name skip the rate query, instead of
            // reusing the previous statistic's number.
            stat_id = -1;
            // quotes are doubled so the name stays inside the SQL literal
            String sql = String.format(SQL_STAT_ID, stat == null ? null : stat.replace("'", "''"));
            DaoProxy.read1(sql, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {

                    stat_id = rs.getInt(1);
                }
            });
            mapTopStatTime.clear();
            mapTopStatValue.clear();
        }

        // With no resolved number, the method returns the three lists empty.
        if (stat_id != -1) {
            String sql = String.format(SQL_TOP_STAT, stat_id);
            DaoProxy.read1(sql, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {

                    int sid = rs.getInt(1);
                    long value = rs.getLong(2);
                    long delta = 0;

                    long valueLast = mapTopStatValue.getLong(sid);
                    long timeLast = mapTopStatTime.getLong(sid);

                    // Local variable that shadows the static timeDelta; it is measured per session
                    // from that session's own last sample.
                    long timeDelta = timeTopStat - timeLast;
                    if (timeDelta <= 0)
                        timeDelta = 1000;

                    // The value is itself the delta, and the query only returns values above 0, so
                    // every returned session is listed for these statistics.
                    if (bTopstatCurrent) { // CURRVAL용 처리
                        delta = value;
                    } else if (timeLast == 0 || timeDelta > 11000) {
                        delta = 0;
                    } else {
                        delta = (value - valueLast) * 1000 / timeDelta;
                    }

                    // Only sessions with a positive delta are listed, but every session's baseline
                    // is stored below so it can be listed next time.
                    if (delta > 0) {
                        sidLv.add(sid);
                        valueLv.add(value);
                        deltaLv.add(delta);
                    }

                    mapTopStatTime.put(sid, timeTopStat);
                    mapTopStatValue.put(sid, value);
                    if (debug)
                        Logger.sysout("TOPSTAT :" + "  sid: " + sid + " , value: " + value);
                }
            });
        }

        if (debug)
            Logger.printlnf("WA950", "(rr)top stat end");

        return m;
    }

    /**
     * Event name topEvent last queried, after its suffix was removed; a change clears mapTopEvent.
     */
    static String prevEvent = "";
    /**
     * Keyed by sid: the last snapshot per session for prevEvent. Its entries are updated in place
     * by topEvent's callback.
     */
    static IntKeyLinkedMap<Events> mapTopEvent = new IntKeyLinkedMap<Events>();
    static long timeTopEvent = 0;
    /**
     * Holds the snapshot of the row being processed; it is reassigned for each row inside
     * topEvent's callback.
     */
    static Events eventLast;

    /**
     * Lists sessions whose waits on one event grew since the last call, with the cumulative and
     * per-second values of waits, timeouts and time waited. The name may arrive with a metric
     * suffix attached.
     */
    public static MapValue topEvent(String event, long time) {
        final MapValue m = new MapValue();
        final ListValue sidLv = m.newList("sid");
        final ListValue totalWaitsLv = m.newList("total_waits_sigma");
        final ListValue totalTimeoutsLv = m.newList("total_timeouts_sigma");
        final ListValue timeWaitedLv = m.newList("time_waited_sigma");
        final ListValue totalWaitsDeltaLv = m.newList("total_waits_delta");
        final ListValue totalTimeOutsDeltaLv = m.newList("total_timeouts_delta");
        final ListValue timeWaitedDeltaLv = m.newList("time_waited_delta");

        // Removes a metric suffix so only the event name reaches the SQL: "log file sync total
        // waits" becomes "log file sync". " time waited" is tried first, then the others, and only
        // the first suffix found is cut, at its last occurrence.
        int ntrim = event.lastIndexOf(" time waited");
        if (ntrim == -1)
            ntrim = event.lastIndexOf(" total timeouts");
        if (ntrim == -1)
            ntrim = event.lastIndexOf(" total waits");
        if (ntrim != -1)
            event = event.substring(0, ntrim);

        if (debug)
            Logger.printlnf("WA951", "(rr)top event begin: " + event);

        // History is discarded after 30000 ms without a call or when the event changes, because
        // the stored counters would belong to another event.
        if (time - timeTopEvent > 30000 || !prevEvent.equals(event)) {
            mapTopEvent.clear();
        }
        timeTopEvent = time;
        prevEvent = event;

        // quotes are doubled so the name stays inside the SQL literal
        String sql = String.format(SQL_TOP_EVENT, event.replace("'", "''"));
        DaoProxy.read1(sql, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {

                int sid = rs.getInt(1);
                long total_waits = rs.getLong(2);
                long total_timeouts = rs.getLong(3);
                long time_waited = rs.getLong(4);
                eventLast = mapTopEvent.get(sid);
                long timeLast;
                // With no earlier snapshot, timeLast stays 0, so the rate branch below is skipped
                // and whatever timeDelta holds is never used for division.
                if (eventLast == null) {
                    timeLast = 0;
                } else {
                    timeLast = eventLast.timeLast;
                    timeDelta = timeTopEvent - timeLast;
                    if (timeDelta <= 0) {
                        timeDelta = 1000;
                    }
                }

                long total_waits_delta;
                long total_timeouts_delta;
                long time_waited_delta;
                // Stale or missing baselines give zero rates. Otherwise, total_waits 400 against
                // 100 over 3000 ms gives 300 * 1000 / 3000 = 100 per second.
                if (timeLast == 0 || timeDelta > 11000) {
                    total_waits_delta = 0;
                    total_timeouts_delta = 0;
                    time_waited_delta = 0;
                } else {
                    total_waits_delta = (total_waits - eventLast.total_waits) * 1000 / timeDelta;
                    total_timeouts_delta = (total_timeouts - eventLast.total_timeouts) * 1000 / timeDelta;
                    time_waited_delta = (time_waited - eventLast.time_waited) * 1000 / timeDelta;
                }
                // A session is listed when the sum of its three rates is positive; its baseline is
                // stored either way.
                if (total_waits_delta + total_timeouts_delta + time_waited_delta > 0) {
                    sidLv.add(sid);
                    totalWaitsLv.add(total_waits);
                    totalTimeoutsLv.add(total_timeouts);
                    timeWaitedLv.add(time_waited);
                    totalWaitsDeltaLv.add(total_waits_delta);
                    totalTimeOutsDeltaLv.add(total_timeouts_delta);
                    timeWaitedDeltaLv.add(time_waited_delta);
                }

                // An existing snapshot object is overwritten in place, so the map entry changes
                // with it; a new object is created only for a sid seen for the first time.
                if (eventLast == null)
                    eventLast = new Events();

                eventLast.timeLast = timeTopEvent;
                eventLast.total_waits = total_waits;
                eventLast.total_timeouts = total_timeouts;
                eventLast.time_waited = time_waited;
                mapTopEvent.put(sid, eventLast);

            }
        });
        if (debug)
            Logger.printlnf("WA951", "(rr)top event end");

        return m;
    }

    /**
     * Builds the kill statement from the two integers and returns the count DaoProxy.update
     * reports. The result line goes to sysout even when debug output is off.
     */
    public static int killSession(int sid, int serial) {
        if (debug)
            Logger.printlnf("WA955", "(rr)kill session begin. sid " + sid + ',' + serial);

        String sql = String.format(SQL_KILL_SESSION, sid, serial);
        int rowcnt = DaoProxy.update(sql);
        Logger.sysout("========================= after kill session. rowcnt: " + rowcnt);
        if (debug)
            Logger.printlnf("WA955", "(rr)kill session end");

        return rowcnt;
    }

    /**
     * Runs EXPLAIN PLAN for arbitrary SQL on a connection opened with the given database, user and
     * password, then reads the plan rows back from plan_table. On any failure the result is a map
     * with [Code], [Error] and [SQL] lists instead of plan rows.
     */
    public static MapValue plan(String db, String sql, String user, String password) {
        if (debug)
            Logger.printlnf("WA956", "(rr)plan begin. [" + sql.length() + ':' + (sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql) + ']');
        Logger.sysout("");
        MapValue result;
        Connection conn = DaoProxy.open(db, user, password);
        // When no connection opens, the result is built by hand in the same [Code]/[Error]/[SQL]
        // key layout the check below looks for, so callers handle both failures the same way. Long
        // SQL is cut to 100 characters plus " ...".
        if (conn == null) {
            result = new MapValue();
            ListValue lvCode = result.newList("[Code]");
            lvCode.add(DaoProxy.lastErrorCode);
            ListValue lvError = result.newList("[Error]");
            lvError.add(DaoProxy.lastError);
            ListValue lvSql = result.newList("[SQL]");
            lvSql.add(sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql);
        } else {
            // The statement id is "dbx_" plus the current time in seconds, and the plan_table
            // query below selects by that same id.
            int idVal = (int) (System.currentTimeMillis() / 1000);
            result = DaoProxy.getSqlResult(conn, "explain plan set statement_id='dbx_" + idVal + "' for " + sql, -1);
            String keys[] = result.keyArray();
            // A failed EXPLAIN is recognized only by its first three keys appearing in exactly
            // this order; in that case the error map itself is returned.
            if (keys.length >= 3 && keys[0].equals("[Code]") && keys[1].equals("[Error]") && keys[2].equals("[SQL]")) {
                Logger.sysout("Explain plan error");
            } else {
                result = DaoProxy.getSqlResult(conn, "select plan_id,id,parent_id,depth,position,operation,options,object_name,cardinality,cost,access_predicates,filter_predicates,other_xml from plan_table where statement_id='dbx_" + idVal + "'", 0);
            }
            // Closed on both the success and the error path once a connection exists.
            DaoProxy.close(conn, true);
        }

        if (debug)
            Logger.printlnf("(rr)WA956", "plan end.");
        return result;
    }

    /**
     * Reads the cached execution plan lines for one sql_id, child number and plan hash from
     * v$sql_plan, returning one list per plan column in query order. The container name is empty
     * when the single-database query runs.
     */
    public static MapValue planHash(long plan_hash_value, String sql_id, int child_number) {
        MapValue result = new MapValue();
        final ListValue con_nameLv = result.newList("con_name");
        final ListValue sql_idLv = result.newList("sql_id");
        final ListValue idLv = result.newList("id");
        final ListValue parent_idLv = result.newList("parent_id");
        final ListValue depthLv = result.newList("depth");
        final ListValue positionLv = result.newList("position");
        final ListValue cardinalityLv = result.newList("cardinality");
        final ListValue costLv = result.newList("cost");
        final ListValue operationLv = result.newList("operation");
        final ListValue optionsLv = result.newList("options");
        final ListValue object_nameLv = result.newList("object_name");
        final ListValue access_predicatesLv = result.newList("access_predicates");
        final ListValue filter_predicatesLv = result.newList("filter_predicates");
        final ListValue object_ownerLv = result.newList("object_owner");
        final ListValue plan_hash_valueLv = result.newList("plan_hash_value");

        String sql = "";
        // The variant is chosen by DbInfo.dbMulti, whereas the dictionary lookups below read
        // OraInfo.dbMulti.
        if (DbInfo.dbMulti) {
            sql = SQL_PLAN_HASH_PDB;
        } else {
            sql = SQL_PLAN_HASH;
        }
        // Parameters must be added in the placeholder order plan_hash_value, sql_id, child_number,
        // each tagged with the type code that selects which field holds its value.
        LinkedList<DaoProxy.sqlParam> sqlParam1 = new LinkedList<DaoProxy.sqlParam>();

        // sqlParam.type: 1 = str, 2 = n, 3 = l
        DaoProxy.sqlParam p_plan_hash_value = new DaoProxy.sqlParam();
        p_plan_hash_value.type = 3;
        p_plan_hash_value.l = plan_hash_value;
        sqlParam1.add(p_plan_hash_value);

        DaoProxy.sqlParam p_sql_id = new DaoProxy.sqlParam();
        p_sql_id.type = 1;
        p_sql_id.str = sql_id;
        sqlParam1.add(p_sql_id);

        DaoProxy.sqlParam p_child_number = new DaoProxy.sqlParam();
        p_child_number.type = 2;
        p_child_number.n = child_number;
        sqlParam1.add(p_child_number);

        DaoProxy.read1Param(sql, sqlParam1, new H2<String, ResultSet>() {
            public void process(String dummydname, ResultSet rs) throws Exception {

                String con_name;
                // Read by position because column 1 is named differently in the two variants: a
                // constant in one and c.name in the other.
                con_name = rs.getString(1);
                if (con_name == null)
                    con_name = "";
                String sql_id = rs.getString("sql_id");
                int id = rs.getInt("id");
                int parent_id = rs.getInt("parent_id");
                // The top plan line has a null parent. getInt returns 0 for NULL, which could be
                // taken for operation id 0, so wasNull maps it to -1.
                if (rs.wasNull()) {
                    parent_id = -1;
                }
                int depth = rs.getInt("depth");
                long position = rs.getLong("position");
                String operation = rs.getString("operation");
                String options = rs.getString("options");
                String object_name = rs.getString("object_name");
                int cardinality = rs.getInt("cardinality");
                long cost = rs.getLong("cost");

                String access_predicates = rs.getString("access_predicates");
                String filter_predicates = rs.getString("filter_predicates");
                String object_owner = rs.getString("object_owner");
                long plan_hash_value = rs.getLong("plan_hash_value");

                con_nameLv.add(con_name);
                sql_idLv.add(sql_id);
                idLv.add(id);
                parent_idLv.add(parent_id);
                depthLv.add(depth);
                positionLv.add(position);

                operationLv.add(operation);
                optionsLv.add(options);
                object_nameLv.add(object_name);
                cardinalityLv.add(cardinality);
                costLv.add(cost);

                access_predicatesLv.add(access_predicates);
                filter_predicatesLv.add(filter_predicates);
                object_ownerLv.add(object_owner);
                plan_hash_valueLv.add(plan_hash_value);

            }
        });
        // The parameter list is local and is emptied once the query has run.
        sqlParam1.clear();

        return result;
    }

    /**
     * Delegates to OraActiveSessionList.getActiveSession with no elapsed-time map, then stores
     * each database's rows in the result under that database's name. The pack and tag counter
     * exist only to receive the session rows for this call.
     */
    static public MapValue sessionList(long ptime) {
        MapValue result = new MapValue();
        DbActiveSessionPack actPack = new DbActiveSessionPack();
        TagCountPack tc = new TagCountPack();

        if (debug)
            Logger.printlnf("WA954", "(rr)active session list begin.");

        Map<String, Integer> elapse_time_map = null;
        OraActiveSessionList.getActiveSession(ptime, OraActiveSessionList.holderPidParam, actPack, 0, false, tc, elapse_time_map);
        String[] dbs = actPack.getDBNames();
        // One entry per database name the pack reports; the raw row list is wrapped as a ListValue
        // unchanged.
        for (int i = 0; i < dbs.length; i++) {
            List rr = actPack.get(dbs[i]);
            ListValue rows = new ListValue(rr);
            result.put(dbs[i], rows);
        }
        if (debug)
            Logger.printlnf("WA954", "(rr)active session list end. count: " + dbs.length);

        return result;
    }

    /**
     * Type from objectType's latest query; it keeps its value between calls, so it alone cannot
     * tell whether the latest query matched anything.
     */
    static String object_type = "";
    /**
     * Computed once when the class loads: true only if every bit of debugRequestReply is set in
     * the configured debug mask. A later configuration change is not seen.
     */
    static boolean debug = (Configure.getInstance().debug & Configure.debugRequestReply) == Configure.debugRequestReply;

    /**
     * Returns the dictionary object type for owner and name, with the container name as a filter
     * when dbMulti is set. Returns an empty result when nothing matches.
     */
    public static String objectType(String owner, String object, String db) {
        String sql = "";
        LinkedList<DaoProxy.sqlParam> object_type_list = new LinkedList<DaoProxy.sqlParam>();
        if (OraInfo.dbMulti) {
            DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
            db_param.type = 1;
            db_param.str = db;
            object_type_list.add(db_param);
            sql = SQL_OBJECT_TYPE_PDB;
        } else
            sql = SQL_OBJECT_TYPE;

        DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
        owner_param.type = 1;
        owner_param.str = owner;
        object_type_list.add(owner_param);

        DaoProxy.sqlParam object_param = new DaoProxy.sqlParam();
        object_param.type = 1;
        object_param.str = object;
        object_type_list.add(object_param);

        // Resetting the count lets the method tell a query with no rows from one that matched.
        objectCnt = 0;
        DaoProxy.read1Param(sql, object_type_list, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                object_type = rs.getString(1);
                objectCnt++;
                // The return ends only this row's callback. Each row still overwrites object_type
                // first, so with several matches the last row's type is what the method returns.
                if (!object_type.equalsIgnoreCase("TABLE PARTITION")
                        && !object_type.equalsIgnoreCase("INDEX PARTITION")) {
                    return;
                }
            }
        });
        object_type_list.clear();

        if (debug)
            Logger.sysout("view plan object_type : " + object_type);
        // Checked because object_type would otherwise still hold an earlier call's type when this
        // query finds no row.
        if (objectCnt == 0)
            return "";
        return object_type;
    }

    /**
     * Returns the optimizer statistics and storage settings of one table as seventeen single-value
     * lists, empty when the table is not found. getLong and getDouble return 0 for SQL NULL, so a
     * never-analyzed table shows 0 rows rather than no value.
     */
    public static MapValue tableInfo(String db, String owner, String table) {
        MapValue m = new MapValue();
        final ListValue ownerLv = m.newList("owner");
        final ListValue table_nameLv = m.newList("table_name");
        final ListValue num_rowsLv = m.newList("num_rows");
        final ListValue blocksLv = m.newList("blocks");
        final ListValue empty_blocksLv = m.newList("empty_blocks");
        final ListValue avg_spaceLv = m.newList("avg_space");
        final ListValue chain_cntLv = m.newList("chain_cnt");
        final ListValue avg_row_lenLv = m.newList("avg_row_len");
        final ListValue avg_space_freelist_blocksLv = m.newList("avg_space_freelist_blocks");
        final ListValue num_freelist_blocksLv = m.newList("num_freelist_blocks");
        final ListValue sample_sizeLv = m.newList("sample_size");
        final ListValue last_analyzedLv = m.newList("last_analyzed");
        final ListValue partitionedLv = m.newList("partitioned");
        final ListValue tablespace_nameLv = m.newList("tablespace_name");
        final ListValue loggingLv = m.newList("logging");
        final ListValue ini_transLv = m.newList("ini_trans");
        final ListValue max_transLv = m.newList("max_trans");

        if (debug)
            Logger.printlnf("WA958", "(rr)table info begin.");

        String sql = "";
        // The container name, when used, must come first because its placeholder precedes owner
        // and table in the container query.
        LinkedList<DaoProxy.sqlParam> table_info_list = new LinkedList<DaoProxy.sqlParam>();

        if (OraInfo.dbMulti) {
            DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
            db_param.type = 1;
            db_param.str = db;
            table_info_list.add(db_param);
            sql = SQL_TABLE_INFO_PDB;

        } else {
            sql = SQL_TABLE_INFO;
        }
        DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
        owner_param.type = 1;
        owner_param.str = owner;
        table_info_list.add(owner_param);

        DaoProxy.sqlParam table_param = new DaoProxy.sqlParam();
        table_param.type = 1;
        table_param.str = table;
        table_info_list.add(table_param);

        DaoProxy.read1Param(sql, table_info_list, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                // Columns are read by position 1 to 17, matching the select list; adding a column
                // to either query requires renumbering here.
                String owner = rs.getString(1);
                String table_name = rs.getString(2);
                long num_rows = rs.getLong(3);
                long blocks = rs.getLong(4);
                long empty_blocks = rs.getLong(5);
                double avg_space = rs.getDouble(6);
                long chain_cnt = rs.getLong(7);
                long avg_row_len = rs.getLong(8);
                long avg_space_freelist_blocks = rs.getLong(9);
                long num_freelist_blocks = rs.getLong(10);
                long sample_size = rs.getLong(11);
                String last_analyzed = rs.getString(12);
                String partitioned = rs.getString(13);
                String tablespace_name = rs.getString(14);
                String logging = rs.getString(15);
                long ini_trans = rs.getLong(16);
                long max_trans = rs.getLong(17);

                ownerLv.add(owner);
                table_nameLv.add(table_name);
                num_rowsLv.add(num_rows);
                blocksLv.add(blocks);
                empty_blocksLv.add(empty_blocks);
                avg_spaceLv.add(avg_space);
                chain_cntLv.add(chain_cnt);
                avg_row_lenLv.add(avg_row_len);
                avg_space_freelist_blocksLv.add(avg_space_freelist_blocks);
                num_freelist_blocksLv.add(num_freelist_blocks);
                sample_sizeLv.add(sample_size);
                last_analyzedLv.add(last_analyzed);
                partitionedLv.add(partitioned);
                tablespace_nameLv.add(tablespace_name);
                loggingLv.add(logging);
                ini_transLv.add(ini_trans);
                max_transLv.add(max_trans);

            }
        });
        table_info_list.clear();

        if (debug)
            Logger.printlnf("WA958", "(rr)table info end");

        return m;
    }

    /**
     * Returns the column definitions of one table in column_id order: id, name, nullable flag,
     * computed type text, default, distinct count and bucket count.
     */
    public static MapValue tableColumnInfo(String db, String owner, String table) {
        MapValue m = new MapValue();
        final ListValue cidLv = m.newList("column_id");
        final ListValue cnameLv = m.newList("column_name");
        final ListValue nullableLv = m.newList("nullable");
        final ListValue typeLv = m.newList("data_type");
        final ListValue defaultLv = m.newList("data_default");
        final ListValue distinctLv = m.newList("num_distinct");
        final ListValue bucketsLv = m.newList("num_buckets");

        if (debug)
            Logger.printlnf("WA958", "(rr)column info begin.");

        String sql = "";
        LinkedList<DaoProxy.sqlParam> table_column_list = new LinkedList<DaoProxy.sqlParam>();

        if (OraInfo.dbMulti) {
            DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
            db_param.type = 1;
            db_param.str = db;
            table_column_list.add(db_param);
            sql = SQL_COLUMN_INFO_PDB;
        } else {
            sql = SQL_COLUMN_INFO;
        }
        DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
        owner_param.type = 1;
        owner_param.str = owner;
        table_column_list.add(owner_param);

        DaoProxy.sqlParam table_param = new DaoProxy.sqlParam();
        table_param.type = 1;
        table_param.str = table;
        table_column_list.add(table_param);

        DaoProxy.read1Param(sql, table_column_list, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                int cid = rs.getInt(1);
                String cName = rs.getString(2);
                String nullable = rs.getString(3);
                String type = rs.getString(4);
                // In the container query this column is a constant, so defaults come back filled
                // only in the single-database mode.
                String data_default = rs.getString(5);
                // Positions 6 and 7, CHAR_USED and the histogram flag, are selected but not read,
                // which is why this jumps to 8.
                long distinct = rs.getLong(8);
                long buckets = rs.getLong(9);
                cidLv.add(cid);
                cnameLv.add(cName);
                nullableLv.add(nullable);
                typeLv.add(type);
                defaultLv.add(data_default);
                distinctLv.add(distinct);
                bucketsLv.add(buckets);
            }
        });
        table_column_list.clear();

        if (debug)
            Logger.printlnf("WA958", "(rr)column info end");

        return m;
    }

    /**
     * Returns one row per index on the table, with its columns joined into one string under the
     * key "columns" and its visibility under "visibility".
     */
    public static MapValue tableIndex(String db, String owner, String table) {
        MapValue m = new MapValue();
        final ListValue index_nameLv = m.newList("index_name");
        final ListValue index_typeLv = m.newList("index_type");
        final ListValue uniquenessLv = m.newList("uniqueness");
        final ListValue collistLv = m.newList("columns");
        final ListValue tbsnameLv = m.newList("tablespace_name");
        final ListValue ini_transLv = m.newList("ini_trans");
        final ListValue loggingLv = m.newList("logging");
        final ListValue visibleLv = m.newList("visibility");

        if (debug)
            Logger.printlnf("WA958", "(rr)table index begin.");
        String sql = "";
        LinkedList<DaoProxy.sqlParam> table_index_list = new LinkedList<DaoProxy.sqlParam>();

        // The container name must be the first parameter for the container query; the other two
        // follow in owner, table order in both modes.
        if (OraInfo.dbMulti) {
            DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
            db_param.type = 1;
            db_param.str = db;
            table_index_list.add(db_param);
            sql = SQL_TABLE_INDEX_PDB;
        } else {
            sql = SQL_TABLE_INDEX;
        }

        DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
        owner_param.type = 1;
        owner_param.str = owner;
        table_index_list.add(owner_param);

        DaoProxy.sqlParam table_param = new DaoProxy.sqlParam();
        table_param.type = 1;
        table_param.str = table;
        table_index_list.add(table_param);

        DaoProxy.read1Param(sql, table_index_list, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String index_name = rs.getString(1);
                String index_type = rs.getString(2);
                String uniqueness = rs.getString(3);
                String collist = rs.getString(4);
                String tbsname = rs.getString(5);
                long ini_trans = rs.getLong(6);
                String logging = rs.getString(7);
                String visible = rs.getString(8);

                index_nameLv.add(index_name);
                index_typeLv.add(index_type);
                uniquenessLv.add(uniqueness);
                collistLv.add(collist);
                tbsnameLv.add(tbsname);
                ini_transLv.add(ini_trans);
                loggingLv.add(logging);
                visibleLv.add(visible);
            }
        });
        table_index_list.clear();

        if (debug)
            Logger.printlnf("WA958", "(rr)table index end");
        return m;
    }

    /**
     * Returns the table-level storage row followed by one row per partition, all in the same
     * lists. Bind order matters because the partition branch has an extra placeholder for the
     * degree subquery.
     */
    public static MapValue tablePartitionStat(String db, String owner, String table) {
        MapValue m = new MapValue();
        final ListValue ownerLv = m.newList("owner");
        final ListValue tablespace_nameLv = m.newList("tablespace_name");
        final ListValue num_rowsLv = m.newList("num_rows");
        final ListValue avg_row_lenLv = m.newList("avg_row_len");
        final ListValue blocksLv = m.newList("blocks");
        final ListValue empty_blocksLv = m.newList("empty_blocks");
        final ListValue degreeLv = m.newList("degree");
        final ListValue avg_spaceLv = m.newList("avg_space");
        final ListValue chain_cntLv = m.newList("chain_cnt");
        final ListValue pct_freeLv = m.newList("pct_free");
        final ListValue pct_usedLv = m.newList("pct_used");
        final ListValue pct_increaseLv = m.newList("pct_increase");
        final ListValue ini_transLv = m.newList("ini_trans");
        final ListValue max_transLv = m.newList("max_trans");
        final ListValue initial_extentLv = m.newList("initial_extent");
        final ListValue next_extentLv = m.newList("next_extent");
        final ListValue min_extentLv = m.newList("min_extent");
        final ListValue freelistsLv = m.newList("freelists");
        final ListValue freelist_groupsLv = m.newList("freelist_groups");
        final ListValue last_analLv = m.newList("last_analyzed");

        if (debug)
            Logger.printlnf("WA958", "(rr)table partition stat begin.");

        String sql = "";
        LinkedList<DaoProxy.sqlParam> table_partition_stat_list = new LinkedList<DaoProxy.sqlParam>();

        if (OraInfo.dbMulti)
            sql = SQL_TABLE_PARTITION_STAT_PDB;
        else
            sql = SQL_TABLE_PARTITION_STAT;

        // The loop builds the binds for both UNION ALL branches. Pass 0 gives [container,] table,
        // owner. Pass 1 first adds the table name for the degree subquery, whose placeholder comes
        // before the second branch's own placeholders, then [container,] table, owner. That makes
        // 5 binds, or 7 with the container name.
        for (int i = 0; i <= 1; i++) {
            if (i == 1) {
                // table name for the degree subquery of the partition part
                DaoProxy.sqlParam degree_param = new DaoProxy.sqlParam();
                degree_param.type = 1;
                degree_param.str = table;
                table_partition_stat_list.add(degree_param);
            }

            if (OraInfo.dbMulti) {
                DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
                db_param.type = 1;
                db_param.str = db;
                table_partition_stat_list.add(db_param);
            }

            DaoProxy.sqlParam table_param = new DaoProxy.sqlParam();
            table_param.type = 1;
            table_param.str = table;
            table_partition_stat_list.add(table_param);

            DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
            owner_param.type = 1;
            owner_param.str = owner;
            table_partition_stat_list.add(owner_param);
        }

        DaoProxy.read1Param(sql, table_partition_stat_list, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String owner = rs.getString(1);
                // Column 2, the table name, is skipped, so the result has no table_name list and
                // rows are told apart only by the order of the union.
                String tablespace_name = rs.getString(3);
                // Read with getInt and widened to long, so the stored list holds long values while
                // the database value is limited to int range.
                long num_rows = rs.getInt(4);
                long avg_row_len = rs.getInt(5);
                long blocks = rs.getLong(6);
                long empty_blocks = rs.getLong(7);
                String degree = rs.getString(8);
                double avg_space = rs.getDouble(9);
                long chain_cnt = rs.getInt(10);
                long pct_free = rs.getInt(11);
                long pct_used = rs.getInt(12);
                long pct_increase = rs.getInt(13);
                long ini_trans = rs.getInt(14);
                long max_trans = rs.getInt(15);
                String initial_extent = rs.getString(16);
                String next_extent = rs.getString(17);
                String min_extent = rs.getString(18);
                long freelists = rs.getInt(19);
                long freelist_groups = rs.getInt(20);
                String last_anal = rs.getString(21);

                ownerLv.add(owner);
                tablespace_nameLv.add(tablespace_name);
                num_rowsLv.add(num_rows);
                avg_row_lenLv.add(avg_row_len);
                blocksLv.add(blocks);
                empty_blocksLv.add(empty_blocks);
                degreeLv.add(degree);
                avg_spaceLv.add(avg_space);
                chain_cntLv.add(chain_cnt);
                pct_freeLv.add(pct_free);
                pct_usedLv.add(pct_used);
                pct_increaseLv.add(pct_increase);
                ini_transLv.add(ini_trans);
                max_transLv.add(max_trans);
                initial_extentLv.add(initial_extent);
                next_extentLv.add(next_extent);
                min_extentLv.add(min_extent);
                freelistsLv.add(freelists);
                freelist_groupsLv.add(freelist_groups);
                last_analLv.add(last_anal);
            }
        });
        table_partition_stat_list.clear();

        if (debug)
            Logger.printlnf("WA958", "(rr)table partition stat end");

        return m;
    }

    /**
     * Returns each index on the table plus each partition of its partitioned indexes, in one set
     * of lists. The loop adds [container,] table, owner once for each branch.
     */
    public static MapValue tableIndexPartitionStat(String db, String owner, String table) {
        MapValue m = new MapValue();
        final ListValue ownerLv = m.newList("owner");
        final ListValue index_nameLv = m.newList("index_name");
        final ListValue uniquenessLv = m.newList("uniqueness");
        final ListValue tablespace_nameLv = m.newList("tablespace_name");
        final ListValue num_rowsLv = m.newList("num_rows");
        final ListValue distinct_keysLv = m.newList("distinct_keys");
        final ListValue clustering_factorLv = m.newList("clustering_factor");
        final ListValue leaf_blocksLv = m.newList("leaf_blocks");
        final ListValue blevelLv = m.newList("blevel");
        final ListValue avg_leaf_blocks_per_keyLv = m.newList("avg_leaf_blocks_per_key");
        final ListValue avg_data_blocks_per_keyLv = m.newList("avg_data_blocks_per_key");
        // The keys here are "ini_tran" and "max_tran", not the "ini_trans"/"max_trans" used by
        // tableInfo, and callers must ask for them under these names.
        final ListValue ini_transLv = m.newList("ini_tran");
        final ListValue max_transLv = m.newList("max_tran");
        final ListValue initial_extentLv = m.newList("initial_extent");
        final ListValue next_extentLv = m.newList("next_extent");
        final ListValue min_extentLv = m.newList("min_extent");
        final ListValue freelistsLv = m.newList("freelists");
        final ListValue freelist_groupsLv = m.newList("freelist_groups");
        final ListValue last_analLv = m.newList("last_analyzed");

        if (debug)
            Logger.printlnf("WA958", "(rr)table index partition stat begin.");

        String sql = "";
        LinkedList<DaoProxy.sqlParam> table_index_partition_stat_list = new LinkedList<DaoProxy.sqlParam>();

        if (OraInfo.dbMulti)
            sql = SQL_TABLE_INDEX_PARTITION_PDB;
        else
            sql = SQL_TABLE_INDEX_PARTITION;

        for (int i = 0; i <= 1; i++) {
            if (OraInfo.dbMulti) {
                DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
                db_param.type = 1;
                db_param.str = db;
                table_index_partition_stat_list.add(db_param);
            }

            DaoProxy.sqlParam table_param = new DaoProxy.sqlParam();
            table_param.type = 1;
            table_param.str = table;
            table_index_partition_stat_list.add(table_param);

            DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
            owner_param.type = 1;
            owner_param.str = owner;
            table_index_partition_stat_list.add(owner_param);
        }
        DaoProxy.read1Param(sql, table_index_partition_stat_list, new H2<String, ResultSet>() {

            public void process(String dummydbname, ResultSet rs) throws Exception {
                // Nineteen columns are read by position. The averages per key are kept as doubles
                // here.
                String owner = rs.getString(1);
                String index_name = rs.getString(2);
                String uniqueness = rs.getString(3);
                String tablespace_name = rs.getString(4);
                long num_rows = rs.getLong(5);
                long distinct_keys = rs.getLong(6);
                long clustering_factor = rs.getLong(7);
                long leaf_blocks = rs.getLong(8);
                long blevel = rs.getLong(9);
                double avg_leaf_blocks_per_key = rs.getDouble(10);
                double avg_data_blocks_per_key = rs.getDouble(11);
                long ini_trans = rs.getLong(12);
                long max_trans = rs.getLong(13);
                String initial_extent = rs.getString(14);
                String next_extent = rs.getString(15);
                String min_extent = rs.getString(16);
                long freelists = rs.getLong(17);
                long freelist_groups = rs.getLong(18);
                String last_anal = rs.getString(19);

                ownerLv.add(owner);
                index_nameLv.add(index_name);
                uniquenessLv.add(uniqueness);
                tablespace_nameLv.add(tablespace_name);
                num_rowsLv.add(num_rows);
                distinct_keysLv.add(distinct_keys);
                clustering_factorLv.add(clustering_factor);
                leaf_blocksLv.add(leaf_blocks);
                blevelLv.add(blevel);
                avg_leaf_blocks_per_keyLv.add(avg_leaf_blocks_per_key);
                avg_data_blocks_per_keyLv.add(avg_data_blocks_per_key);
                ini_transLv.add(ini_trans);
                max_transLv.add(max_trans);
                initial_extentLv.add(initial_extent);
                next_extentLv.add(next_extent);
                min_extentLv.add(min_extent);
                freelistsLv.add(freelists);
                freelist_groupsLv.add(freelist_groups);
                last_analLv.add(last_anal);
            }
        });
        table_index_partition_stat_list.clear();

        if (debug)
            Logger.printlnf("WA958", "(rr)table index partition stat end");

        return m;
    }

    /**
     * Returns one index's definition like tableIndex but adds its table name. The visibility key
     * here is "visible" rather than "visibility".
     */
    public static MapValue indexInfo(String db, String owner, String index) {
        MapValue m = new MapValue();
        final ListValue table_nameLv = m.newList("table_name");
        final ListValue index_nameLv = m.newList("index_name");
        final ListValue collistLv = m.newList("columns");
        final ListValue index_typeLv = m.newList("index_type");
        final ListValue uniquenessLv = m.newList("uniqueness");
        final ListValue tbsnameLv = m.newList("tablespace_name");
        final ListValue ini_transLv = m.newList("ini_trans");
        final ListValue loggingLv = m.newList("logging");
        final ListValue visibleLv = m.newList("visible");

        if (debug)
            Logger.printlnf("WA959", "(rr index info begin.");

        String sql = "";
        LinkedList<DaoProxy.sqlParam> index_info_list = new LinkedList<DaoProxy.sqlParam>();

        if (OraInfo.dbMulti) {
            DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
            db_param.type = 1;
            db_param.str = db;
            index_info_list.add(db_param);
            sql = SQL_INDEX_INFO_PDB;
        } else {
            sql = SQL_INDEX_INFO;
        }
        DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
        owner_param.type = 1;
        owner_param.str = owner;
        index_info_list.add(owner_param);

        DaoProxy.sqlParam index_param = new DaoProxy.sqlParam();
        index_param.type = 1;
        index_param.str = index;
        index_info_list.add(index_param);

        DaoProxy.read1Param(sql, index_info_list, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                // Every position is one higher than in tableIndex's callback, because table_name
                // is selected first.
                String table_name = rs.getString(1);
                String index_name = rs.getString(2);
                String index_type = rs.getString(3);
                String uniqueness = rs.getString(4);
                String collist = rs.getString(5);
                String tbsname = rs.getString(6);
                long ini_trans = rs.getLong(7);
                String logging = rs.getString(8);
                String visible = rs.getString(9);

                table_nameLv.add(table_name);
                index_nameLv.add(index_name);
                index_typeLv.add(index_type);
                uniquenessLv.add(uniqueness);
                collistLv.add(collist);
                tbsnameLv.add(tbsname);
                ini_transLv.add(ini_trans);
                loggingLv.add(logging);
                visibleLv.add(visible);
            }
        });
        index_info_list.clear();

        if (debug)
            Logger.printlnf("WA959", "(rr)index info stat end");

        return m;
    }

    /**
     * Returns an index's own storage row followed by its partitions. The loop adds [container,]
     * index, owner for each of the two branches, 4 or 6 binds in total.
     */
    public static MapValue indexPartitionStat(String db, String owner, String index) {
        MapValue m = new MapValue();
        final ListValue ownerLv = m.newList("owner");
        final ListValue table_nameLv = m.newList("table_name");
        final ListValue index_nameLv = m.newList("index_name");
        final ListValue uniquenessLv = m.newList("uniqueness");
        final ListValue tablespace_nameLv = m.newList("tablespace_name");
        final ListValue num_rowsLv = m.newList("num_rows");
        final ListValue distinct_keysLv = m.newList("distinct_keys");
        final ListValue clustering_factorLv = m.newList("clustering_factor");
        final ListValue leaf_blocksLv = m.newList("leaf_blocks");
        final ListValue blevelLv = m.newList("blevel");
        final ListValue avg_leaf_blocks_per_keyLv = m.newList("avg_leaf_blocks_per_key");
        final ListValue avg_data_blocks_per_keyLv = m.newList("avg_data_blocks_per_key");
        final ListValue ini_transLv = m.newList("ini_tran");
        final ListValue max_transLv = m.newList("max_tran");
        final ListValue initial_extentLv = m.newList("initial_extent");
        final ListValue next_extentLv = m.newList("next_extent");
        final ListValue min_extentLv = m.newList("min_extent");
        final ListValue freelistsLv = m.newList("freelists");
        final ListValue freelist_groupsLv = m.newList("freelist_groups");
        final ListValue last_analLv = m.newList("last_analyzed");

        if (debug)
            Logger.printlnf("WA959", "(rr)index partition stat begin.");

        String sql = "";
        LinkedList<DaoProxy.sqlParam> index_partition_stat_list = new LinkedList<DaoProxy.sqlParam>();

        if (OraInfo.dbMulti)
            sql = SQL_INDEX_PARTITION_STAT_PDB;
        else
            sql = SQL_INDEX_PARTITION_STAT;

        for (int i = 0; i <= 1; i++) {
            if (OraInfo.dbMulti) {
                DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
                db_param.type = 1;
                db_param.str = db;
                index_partition_stat_list.add(db_param);
            }

            DaoProxy.sqlParam index_param = new DaoProxy.sqlParam();
            index_param.type = 1;
            index_param.str = index;
            index_partition_stat_list.add(index_param);

            DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
            owner_param.type = 1;
            owner_param.str = owner;
            index_partition_stat_list.add(owner_param);
        }
        DaoProxy.read1Param(sql, index_partition_stat_list, new H2<String, ResultSet>() {


            public void process(String dummydbname, ResultSet rs) throws Exception {

                String owner = rs.getString(1);
                String table_name = rs.getString(2);
                String index_name = rs.getString(3);
                String uniqueness = rs.getString(4);
                String tablespace_name = rs.getString(5);
                long num_rows = rs.getLong(6);
                long distinct_keys = rs.getLong(7);
                long clustering_factor = rs.getLong(8);
                long leaf_blocks = rs.getLong(9);
                long blevel = rs.getLong(10);
                // The per-key averages are read with getLong here, so any fraction is dropped;
                // tableIndexPartitionStat reads the same columns as doubles.
                long avg_leaf_blocks_per_key = rs.getLong(11);
                long avg_data_blocks_per_key = rs.getLong(12);
                long ini_trans = rs.getLong(13);
                long max_trans = rs.getLong(14);
                String initial_extent = rs.getString(15);
                String next_extent = rs.getString(16);
                String min_extent = rs.getString(17);
                long freelists = rs.getLong(18);
                long freelist_groups = rs.getLong(19);
                String last_anal = rs.getString(20);

                ownerLv.add(owner);
                table_nameLv.add(table_name);
                index_nameLv.add(index_name);
                uniquenessLv.add(uniqueness);
                tablespace_nameLv.add(tablespace_name);
                num_rowsLv.add(num_rows);
                distinct_keysLv.add(distinct_keys);
                clustering_factorLv.add(clustering_factor);
                leaf_blocksLv.add(leaf_blocks);
                blevelLv.add(blevel);
                avg_leaf_blocks_per_keyLv.add(avg_leaf_blocks_per_key);
                avg_data_blocks_per_keyLv.add(avg_data_blocks_per_key);
                ini_transLv.add(ini_trans);
                max_transLv.add(max_trans);
                initial_extentLv.add(initial_extent);
                next_extentLv.add(next_extent);
                min_extentLv.add(min_extent);
                freelistsLv.add(freelists);
                freelist_groupsLv.add(freelist_groups);
                last_analLv.add(last_anal);
            }
        });
        index_partition_stat_list.clear();

        if (debug)
            Logger.printlnf("WA959", "(rr)index partition stat end.");

        return m;
    }

    /**
     * Returns the settings and high-water number of one sequence; an unknown sequence gives empty
     * lists.
     */
    public static MapValue sequenceInfo(String db, String owner, String sequence) {

        if (debug)
            Logger.printlnf("WA959", "(rr)sequence info begin.");

        MapValue m = new MapValue();
        final ListValue sequence_ownerLv = m.newList("sequence_owner");
        final ListValue sequence_nameLv = m.newList("sequence_name");
        final ListValue min_valueLv = m.newList("min_value");
        final ListValue max_valueLv = m.newList("max_value");
        final ListValue increment_byLv = m.newList("increment_by");
        final ListValue cycLv = m.newList("cycle_flag");
        final ListValue ordLv = m.newList("order_flag");
        final ListValue cache_sizeLv = m.newList("cache_size");
        final ListValue last_numberLv = m.newList("last_number");

        String sql = "";
        LinkedList<DaoProxy.sqlParam> object_param_list = new LinkedList<DaoProxy.sqlParam>();

        // In container mode the container name must precede owner and sequence name, matching the
        // placeholder order of SQL_SEQUENCE_INFO_PDB.
        if (OraInfo.dbMulti) {
            sql = SQL_SEQUENCE_INFO_PDB;

            DaoProxy.sqlParam db_param = new DaoProxy.sqlParam();
            db_param.type = 1;
            db_param.str = db;
            object_param_list.add(db_param);
        } else {
            sql = SQL_SEQUENCE_INFO;
        }

        DaoProxy.sqlParam owner_param = new DaoProxy.sqlParam();
        owner_param.type = 1;
        owner_param.str = owner;
        object_param_list.add(owner_param);

        DaoProxy.sqlParam sequence_param = new DaoProxy.sqlParam();
        sequence_param.type = 1;
        sequence_param.str = sequence;
        object_param_list.add(sequence_param);

        DaoProxy.read1Param(sql, object_param_list, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                // Read by column label rather than position, so reordering the select list does
                // not affect this callback.
                String sequence_owner = rs.getString("SEQUENCE_OWNER");
                long min_value = rs.getLong("MIN_VALUE");
                // max_value and last_number are kept as text because sequence limits can exceed
                // the range of a Java long.
                String max_value = rs.getString("MAX_VALUE");
                long increment_by = rs.getLong("INCREMENT_BY");
                String cyc = rs.getString("CYCLE_FLAG");
                String ord = rs.getString("ORDER_FLAG");
                long cache_size = rs.getLong("CACHE_SIZE");
                String last_number = rs.getString("LAST_NUMBER");

                sequence_ownerLv.add(sequence_owner);
                // The sequence name comes from the method argument, since the query does not
                // select it.
                sequence_nameLv.add(sequence);
                min_valueLv.add(min_value);
                max_valueLv.add(max_value);
                increment_byLv.add(increment_by);
                cycLv.add(cyc);
                ordLv.add(ord);
                cache_sizeLv.add(cache_size);
                last_numberLv.add(last_number);

            }
        });
        object_param_list.clear();

        if (debug)
            Logger.printlnf("WA959", "(rr)sequence info end.");

        return m;
    }

}
