package Altibase.jdbc.driver;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Statement implementation
 */
public class ABStatement implements Statement, SQLStates, CmConstants, CmOperation
{
    static final long serialVersionUID = 1L;

    // stmt의 상태 정의
    static final byte ALLOCATED_STATE = 0;    ///< Statement Allocated State
    static final byte PREPARED_STATE = 1;    ///< Statement Prepared State
    static final byte EXECUTED_STATE = 2;    ///< Statement Executed State

    static final short FETCH_MIN = 0;
    static final short FETCH_DEF = 0;          // default ToBeFetched rows in ABStatement (mFetchSize)
    static final short FETCH_MAX = Short.MAX_VALUE;
    
    protected byte mState;                          ///< Sateement State

    /**
     * Major query string. set on execution.
     */
    protected String mQueryString;  
    protected ErrorHandler mErrorHandler;
    
    /**
     * batch query string. set on addBatch().
     */
    protected ArrayList mBatch;             
    
    /**
     * This value indicates its result set. 
     * default value is 0.
     */
    protected int mResultSetID;
    
    protected int id;
    
    protected long mUpdateCount;   
    
    /**
     *	Connection that created this object 
     */
    protected ABConnection mConnection;
    
    /**
     * stores the connection's UID when the statement was created
     */
    private int mCnUID;
    
    /**
     * Major query's Stmt Type.
     */
	protected int mStmtType;

    protected int maxFieldSize;

    /**
     * Max. rows number for statement execution   
     */
    protected int mRowsMax;                        
    
    /**
     * the number of rows for each fetch.
     */
    protected short mFetchSize;
    
    /**
     * ResultSet's tablename and table owner.
     */
	protected String mTableOwnerName;
	protected String mBaseTableName;

    /**
     * mResultSetType, mResultSetConcurrency, mResultSetHoldability
     */
    protected int mResultSetType = ResultSet.TYPE_FORWARD_ONLY;
    protected int mResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    protected int mResultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    static final int SCROLL_INSENSITIVE_DEFAULT_FETCH_SIZE = 1024;

    // 모든 ResultSet을 가지고 있다.
    private List mResultSetList = new ArrayList(1);      //Store ABResultSet list

    /**
     * constructor
     */
    ABStatement(ABConnection aConnection) throws SQLException {
        // This runs before mConnection is set. The field initializer has already made
        // mResultSetType TYPE_FORWARD_ONLY, so the property value is applied.
        setFetchSize(aConnection.getProperty("FETCH_ENOUGH", FETCH_DEF));
        
        mConnection = aConnection;
        // The statement is registered with the connection, and the connection's UID is captured so
        // that close frees it only on that same connection.
        mConnection.addStatement(this);
        mCnUID = mConnection.getUID();
                
        mState = ALLOCATED_STATE;       //stmt 상태
        
        mErrorHandler = new ErrorHandler();

        mUpdateCount = -1;
        mResultSetID = 0;
        mRowsMax = 0;
    }

    ABStatement(ABConnection aConnection,
                int aResultSetType,
                int aResultSetConcurrency,
                int aResultSetHoldability) throws SQLException {
        this(aConnection);
        switch (aResultSetType) {
            // This falls through on purpose so the type is also recorded. The fetch size stays at
            // 1024 because setFetchSize ignores types other than forward-only.
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                mFetchSize = SCROLL_INSENSITIVE_DEFAULT_FETCH_SIZE;
            case ResultSet.TYPE_FORWARD_ONLY:
                mResultSetType = aResultSetType;
                break;
            // Scroll-sensitive and unknown types raise error 30.
            case ResultSet.TYPE_SCROLL_SENSITIVE:
            default:
                ErrorHandler.exception((short) 30, mFixmsg[25]);
        }

        switch (aResultSetConcurrency) {
            case ResultSet.CONCUR_READ_ONLY:
                mResultSetConcurrency = aResultSetConcurrency;
                break;
            case ResultSet.CONCUR_UPDATABLE:
            default:
                // Only read-only concurrency is accepted.
                ErrorHandler.exception((short) 30, mWarmsg[0]);
        }

        switch (aResultSetHoldability) {
            case ResultSet.HOLD_CURSORS_OVER_COMMIT:
                mResultSetHoldability = aResultSetHoldability;
                break;
            case ResultSet.CLOSE_CURSORS_AT_COMMIT:
            default:
                // Only HOLD_CURSORS_OVER_COMMIT is accepted.
                ErrorHandler.exception((short) 30, mFixmsg[0]);
        }
    }


    /**
     * Adds a string to the current list of sql commands for batched update
     * @param aSql a sql command string
     */
    public void addBatch(String aSql)throws SQLException
    {
        // The first addBatch clears mQueryString, so the single-query string and the batch are not
        // held at once.
        if(mBatch == null){
            mQueryString = null;
            mBatch = new ArrayList();
        }
        // Commands are stored trimmed. A null command throws NullPointerException.
        mBatch.add(aSql.trim());
    }

    /**
     * Cancles this statement
     */
    public void cancel()throws SQLException
    {
        mResultSetID = 0;
        mErrorHandler.clearWarnings();
        mUpdateCount = -1;        
        
        // Only an executed statement asks the connection to cancel and drops its result sets.
        // Every state ends as ALLOCATED, and the update count goes back to -1.
        switch(mState){
            case ALLOCATED_STATE : 
                mQueryString = null;
                break;
            case EXECUTED_STATE : 
                mConnection.cancel(this);
                mResultSetList.clear();
                break;
        }        
        mState = ALLOCATED_STATE;        
    }

    /**
     * Clears the current list of sql commands for batched update
     */
    public void clearBatch()throws SQLException
    {
        if(mBatch != null){
            mBatch.clear();
            mBatch = null;
        }
    }

    public void clearWarnings()throws SQLException{mErrorHandler.clearWarnings();}
    
    /**
     * Release a database and jdbc resources immediately
     */
    public synchronized void close() throws SQLException{
        // remove the statement in the connection's statements list
        closeAllResultSets();
        try{
            if(mCnUID == mConnection.getUID())
                mConnection.free(this);
        } finally {
            // These fields are reset even if freeing on the connection throws.
            mBatch = null;
            mQueryString = null;
            id = 0;
            mState = ALLOCATED_STATE;
        }
    }

    /**
     * Closes every result set of this statement.
     */
    private void closeAllResultSets() throws SQLException
    {
        ABResultSet sRs;
        // The size is read once before the loop, so the list must not change while result sets
        // close.
        for(int i = 0, size = mResultSetList.size(); i< size; i++)
        {
            sRs = (ABResultSet)mResultSetList.get(i);
            sRs.close();
        }
    }

        
    /**
     * Release a database and jdbc resources immediately, STF convenient way
     */
    public synchronized void close4STF() 
    {
        // Unlike close, this neither closes result sets nor frees the statement on the connection.
        mBatch = null;
        mQueryString = null;
        id = 0;
        mState = ALLOCATED_STATE;
    }

    /**
     * Execute sql string.
     * @param aSqlString sql string to be executed.
     */
    public boolean execute(String aSqlString)throws SQLException
    {
        // Calling cancel first discards the previous results and state before the new request.
        cancel();
        mQueryString = aSqlString.trim();
        mState = EXECUTED_STATE;      
        mConnection.writeDirectExecuteFetchReq(this);
        return isSelect();
    }
    
    /**
     * Execture sql string.
     * @param autogeneratedKeys
     * If this argument is not Statement.NO_GENERATED_KEYS then it raises an exception
     * @return true if result set was returned
     */
    public boolean execute(String aSqlString, int autoGeneratedKeys) throws SQLException {
        cancel();

        mQueryString = aSqlString.trim();

        switch (autoGeneratedKeys) {
            case RETURN_GENERATED_KEYS:
                ErrorHandler.exception((short) 30);
                break;
            case NO_GENERATED_KEYS:
                mState = EXECUTED_STATE;
                mConnection.writeDirectExecuteFetchReq(this);
                break;
            default:
                ErrorHandler.exception((short) 84);
        }
        return isSelect();
    }

    /**
     * not implemented
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        ErrorHandler.exception((short) 30);
        return false;
    }
    /**
     * not implemented
     */
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        ErrorHandler.exception((short) 30);
        return false;
    }


    /** 
     * executes the batched sql commands
     */
    public int[] executeBatch() throws SQLException
    {
        SQLException sException = null;
        // With no batch, the result is an empty array, but cancel still runs.
        int size = (mBatch!=null)? mBatch.size(): 0;
        int[] counts = new int[size];
        cancel();
        mState = EXECUTED_STATE;

        if(mConnection.getAutoCommit())
            mErrorHandler.warning((short) 1, mWarmsg[1]);
        // Every command is tried even after a failure. The first exception heads the chain and
        // later ones are appended to it.
        for(int i = 0; i < size; i++)
        {
            try{
                mQueryString = (String)mBatch.get(i);
                // A command that throws gets EXECUTE_FAILED in its slot.
                counts[i] = SUCCESS_NO_INFO;
                mConnection.exec(this);

                // The long count is narrowed to int.
                counts[i] = (int)mUpdateCount;
            } catch (SQLException e) {
                counts[i] = EXECUTE_FAILED;
                if(sException == null){
                    sException = e;
                } else {
                    sException.setNextException(e);
                }
            }
        }
        clearBatch();
        if(sException != null)
        {
            // The BatchUpdateException carries the counts for all commands, with the original
            // exception chain linked behind it.
            BatchUpdateException sExceptBatch =
                new BatchUpdateException(sException.getMessage(), status[65],counts);
            sExceptBatch.setNextException(sException);
            throw sExceptBatch;
        }
        return counts;
    }

    /**
     *  Executes a SQL statement that returns a single ResultSet.
     * @param aSqlString SQL to be execued
     * @return ResultSet the current result as a ResultSet object
     */
    public synchronized ResultSet executeQuery(String aSqlString)throws SQLException
    {
        cancel();
        mQueryString = aSqlString.trim();
        mState = EXECUTED_STATE;
        mConnection.writeDirectExecuteFetchReq(this);
        // The statement has already run on the server when a non-select raises error 72.
        ErrorHandler.test(!isSelect(), (short) 72,mFixmsg[26]);
        return getDefaultResultSet();
    }
    
    
    public synchronized ABResultSet getDefaultResultSet() throws SQLException
    {
    	// This needs at least one result set. An empty list makes get(0) throw
    	// IndexOutOfBoundsException.
    	ABResultSet rst = (ABResultSet)mResultSetList.get(0);
    	return rst;
    }


    /**
     * Executes a SQL statement that may be an INSERT,UPDATE, or DELETE
     * @param aSql SQL to be execued
     * @exception SQLException when contained sql is an qeury statement
     * @return an update count or 0 for statements that return nothing.
     */
    public synchronized int executeUpdate(String aSql) throws SQLException {
        cancel();

        mQueryString = aSql.trim();
        mState = EXECUTED_STATE;
        mConnection.exec(this);
        // A select has already been executed when it raises error 72 here.
        ErrorHandler.test(isSelect(),(short) 72,mFixmsg[27]);

        return (int)mUpdateCount;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        ErrorHandler.exception((short) 30);
        return 0;
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        ErrorHandler.exception((short) 30);
        return 0;
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        ErrorHandler.exception((short) 30);
        return 0;
    }

    public Connection getConnection() {return mConnection;}

    public String getExplainPlan() throws SQLException { return mConnection.getExplainPlan(this); }

    /**
     * get fetch direction that this statement has
     */
    public int getFetchDirection() throws SQLException{
        return ResultSet.FETCH_FORWARD;
    }


    /**
     * get fetch size
     * @return fetch size that this statement has
     */
    public int getFetchSize(){return mFetchSize;}

    /**
     * not implemented
     */
    public ResultSet getGeneratedKeys() throws SQLException 
    {
        
        ErrorHandler.exception((short) 30);
        return null;
    }

	
	/**
     * get max field size that this statement has
     */
    public int getMaxFieldSize()throws SQLException{
        return maxFieldSize;
    }

    /**
     * get max rows that this statement has
     */
    public int getMaxRows(){
        return mRowsMax;
    }

    /**
     * gets next statement result
     */
    public boolean getMoreResults() throws SQLException
    {
        // The index moves only when another result set exists. Otherwise it stays on the last one.
        if (mResultSetID + 1 < getResultSetCount()) {
            mResultSetID++;
            return true;
        }
        return false;
    }

    /**
     * moves to the next result
     */
    public boolean getMoreResults(int current) throws SQLException
    {
        // The argument is a result handling flag, not an index; the index advances as in
        // getMoreResults().
        return getMoreResults();
    }


    /**
     * get time out seconds
     */
    public int getQueryTimeout() throws SQLException {
        return mConnection.getQueryTimeout();
    }

    /**
     * gets ResuletSet that this statement has
     */
    public ResultSet getResultSet() throws SQLException
    {
        if(mResultSetList.isEmpty())
            return null;
        ABResultSet rst = (ABResultSet)mResultSetList.get(mResultSetID);
        return rst;
    }

    /**
     * get concurrency of result set
     */
    public int getResultSetConcurrency() throws SQLException{return ResultSet.CONCUR_READ_ONLY;}

    /**
     * get result set holdability of result set
     */
    public int getResultSetHoldability()throws SQLException{return mResultSetHoldability;}

    /**
     * get result set type of result set
     */
    public int getResultSetType()throws SQLException{return mResultSetType;}

    /**
     * gets results set's update count
     * @return current result as an update count;<br>
     * -1 if the current result is a ResultSet object or there are no more result
     */
    public int getUpdateCount() throws SQLException
    {
        int sResult;
        // An update count is reported only when there are no result sets. Resetting to -1 makes a
        // second call return -1.
        sResult = mResultSetList.isEmpty()?(int)mUpdateCount:-1;
        mUpdateCount = -1;
        return sResult;
    }

    /**
     * get warnings
     */
    public final SQLWarning getWarnings()  throws SQLException {return mErrorHandler.getWarnings();}

    /**
     * sets cursor name
     */
    public void setCursorName(String unused) throws SQLException{
        ErrorHandler.exception((short) 30);
    }

    /**
     * sets escape processing, not implemented.
     */
    public void setEscapeProcessing(boolean enable)throws SQLException{
    }

    /**
     * sets fetch direction
     */
    public void setFetchDirection(int direction)throws SQLException{
        ErrorHandler.test(direction!=ResultSet.FETCH_FORWARD, (short) 84);
    }

    /**
     * sets fetch size which each fetch have to fetch
     */
    public void setFetchSize(int rows)throws SQLException{
        // Sizes 0 to 32766 are accepted, so the cast to short cannot overflow. FETCH_MAX itself
        // raises error 84.
        ErrorHandler.test(rows<FETCH_MIN || rows >= FETCH_MAX,(short) 84);
        // Other result set types keep their fixed fetch size and silently ignore this call.
        if ( mResultSetType == ResultSet.TYPE_FORWARD_ONLY )
        	mFetchSize = (short)rows;
    }

    /**
     * sets max field size to fetch this statement
     */
    public void setMaxFieldSize(int max) throws SQLException{
        ErrorHandler.test(max<0,(short) 84);
        maxFieldSize = max;
    }

    /**
     * sets max rows to fetch this statement
     */
    public void setMaxRows(int max) throws SQLException{
        mRowsMax = max;
    }

    /**
     * set out time value
     *
     * @param timeout time out value
     */
    public void setQueryTimeout(int timeout) throws SQLException {
        // Error 26 is raised when there is no connection.
        ErrorHandler.test(mConnection == null, (short) 26);
        mConnection.setQueryTimeout(id, timeout);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The output looks like "[7:E]" followed by the query text, if one is set.
        sb.append('[').append(id).append(':');
        switch (mState) {
            case ALLOCATED_STATE : sb.append("A"); break;
            case PREPARED_STATE  : sb.append("P"); break;
            case EXECUTED_STATE  : sb.append("E"); break;
        }
        sb.append(']');
        if(mQueryString != null) sb.append(mQueryString);
        return sb.toString();
    }

    final ABEncoder getEncoder(){return mConnection.getEncoder();}
    final ABEncoder getEncoderNChar(){return mConnection.getEncoderNChar();}    
    int getID(){return id;}
    void setID(int stmtId){ id = stmtId;}    
    // statement types that produce a result set
    boolean isSelect(){return  (mStmtType ==  65536
    							|| mStmtType ==  65545 
    							|| mStmtType ==  65544
								)? true: false;
    }

    /**
     * Save ResultSet meta
     */
    void setResultSetCount(short aResultSetCount) throws SQLException {
        // The old result sets are discarded, and one new ABResultSet is made per count, numbered
        // from 0. A count of 0 leaves the list empty, so getResultSet returns null.
        mResultSetList.clear();
        for (short i = 0; aResultSetCount > i; i++) {
            ABResultSet sResultSet = new ABResultSet(this, i);
            sResultSet.clear();
            mResultSetList.add(sResultSet);
        }
    }
    
    int getResultSetCount() throws SQLException {
        return mResultSetList.size();
    }

    int getCurrentResultSetID()throws SQLException
    {
    	return mResultSetID;
    }

    /**
     * Executing after parameter exists, raises exceptin
     */
    void setParamsCount(short params)throws SQLException{
        // Any parameter count above 0 raises error 106.
        ErrorHandler.test(params>0,(short) 106,mFixmsg[28]);
    }

    /**
     * set statememnt's type.
     * @return the given type
     */
    final int setStmtType(int type){return mStmtType = type;}

    void setUpdateCount(long count, int row)throws SQLException
    {
        mUpdateCount = count;
    }

    void setTableOwnerName(String ownerName) {
    	mTableOwnerName = ownerName;
    }

    void setBaseTableName(String tableName) {
			// A null name is stored as "", so getTableName returns null only before the first
			// call.
			if (tableName == null)
				mBaseTableName = "";
			else
      		mBaseTableName = tableName;
    }    
    
    String getTableOwnerName() {
    	return mTableOwnerName;
    }
    
    String getBaseTableName() {
   		return mBaseTableName;
    }
    
	 /*
	 * List interface for statement resultset management
	 */
	 // mResultSetList 값이 변경되지 않음.
	 int size(){return mResultSetList.size();}
	 boolean isEmpty(){return mResultSetList.isEmpty();}
	 Object get(int aIndex){return mResultSetList.get(aIndex);}
}
