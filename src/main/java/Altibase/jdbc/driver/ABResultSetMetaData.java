package Altibase.jdbc.driver;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *	ResultSetMetaData implementation
 */
public class ABResultSetMetaData implements ResultSetMetaData, SQLStates 
{
	static final long serialVersionUID = 1L; 
	protected ABStatement mStatement;
	protected int 		mCurrentBufferNo;
	protected boolean	mExecuteReady;
	protected short		mLastGetterColPos;

	protected short     mCurrentPos;
	protected short	    mCurrentSize;
	protected HashMap	mLobUpdater;
	protected boolean	mChangedBindInfo;
	protected String	mCatalog;
	/**
	Store meta data information bound to the buffer which was allocated by 
	ResultSet and ParametorMetaData.
	*/
	protected ArrayList mBindMetaList;
	ABResultSetMetaData(ABStatement aStatement) throws SQLException 
	{
		// The 0th entry is unused, so that metaData.getBindMeta(i).mColumnNo equals i.
		mBindMetaList 	= new ArrayList();
		mBindMetaList.add(null);	
		
		mStatement 			= aStatement;		
		mLastGetterColPos 	= 0;
		mCurrentPos			= 0;
		mCurrentSize		= 0;
		mExecuteReady		= false;
		mChangedBindInfo 	= false;
		mLobUpdater			= new HashMap();
		// The catalog is read once here, and getCatalogName returns this value for every column
		// without checking the index.
		mCatalog			= aStatement.getConnection().getCatalog();
	}

	final void allocAndAddMetaColumn(BindMeta bm) throws SQLException {
		bm.reAlloc();
		bm.setEncoder(mStatement.getEncoder());
		addMetaColumn(bm);	
	}
	
	final void addMetaColumn(BindMeta aBindMeta) throws SQLException {
		// ArrayList.add(index, element) needs mColumnNo to be at most the current size, so columns
		// must arrive in order 1, 2, 3, and so on. Adding at an index already in use shifts the
		// later entries up rather than replacing one.
		mBindMetaList.add(aBindMeta.mColumnNo, aBindMeta);
	}
	
	/**
	 * get the catalog name of the table on which the nth column is defined
	 */
	public String getCatalogName(int column) throws SQLException {
		return mCatalog;
	}
	
	/**
	 * get a fully-qualified Java class name that should be passed to
	 * the method associated with a parameter of that typ
	 */
    public String getColumnClassName (int column) throws SQLException {
		return getMetaColumn(column).getClassName();
	}
	
	
	/**
	 * get the number of columns defined on the table column
	 */
	public int getColumnCount() {
		// Slot 0 is the unused placeholder, so a list of size 4 holds 3 columns.
		return mBindMetaList.size() - 1;
	}
	
	/**
	 * get the maximum number of characters to display on the nth column
	 */
	public int getColumnDisplaySize (int column) throws SQLException {
		return getMetaColumn(column).getDisplaySize();
	}

	
	/**
	 * get the 'suggested display label' for the nth column
	 */
	public String getColumnLabel (int column) throws SQLException {
		return getMetaColumn(column).getLable();
	}
	
	
	/**
	 * get the name of the nth column
	 */
	public String getColumnName (int column) throws SQLException {
		return getMetaColumn(column).getName();
	}
	
	/**
	 * get sql type of nth column
	 * @return sql type of a column
	 * @exception SQLException 
	 *		An invalid index number causes an exception.
	 */
	public int getColumnType (int column) throws SQLException {
		return getMetaColumn(column).getType();
	}
	
	/**
	 * get the name of nth column's data source-specific type
	 */
	public String getColumnTypeName (int column) throws SQLException {
		return getMetaColumn(column).getTypeName();
	}
		
	
	/**
	 * get the number of decimal digits constituting nth column's data
	 */
	public int getPrecision (int column) throws SQLException {
		return getMetaColumn(column).getPrecision();
	}
	
	
	/**
	 * get the number of digits to the right of the decimal point of the
	 * nth column
	 */
	public int getScale (int column) throws SQLException {
		return getMetaColumn(column).getScale();
	}
	
	
	/**
	 * get the schema name of the table on which the nth column is defined
	 */
	public String getSchemaName (int column) throws SQLException {
		// The column index is not checked here. Every column reports the connection's user as its
		// schema.
		return ((ABConnection)mStatement.getConnection()).getUser();
	}
	
	
	/**
	 * get the table name of the nth column
	 */
	public String getTableName (int column) throws SQLException {
		// The column index is not checked here. Every column reports the statement's single base
		// table.
		return mStatement.getBaseTableName();
	}
	
	
	/**
	 * return true if nth column is atomatically numbered, thus
	 * read-only
	 */
	public boolean isAutoIncrement (int column) throws SQLException {
		return false;
	}
	
	/**
	 * return true if nth column is case sensitive
	 */
	public boolean isCaseSensitive (int column) throws SQLException {
        return true;
	}
	
	
	/**
	 * return true if nth column contains  a cash value
	 */
	public boolean isCurrency (int column) throws SQLException {
		return false;
	}
	
	
	/**
	 * return true if a write on nth column will definitely succeed
	 */
	public boolean isDefinitelyWritable (int column) throws SQLException {
		return getMetaColumn(column).isWritable();		
	}
	

	/**
	 * distinquishes nullable consists from non-nullable columns
	 * @return nullable level
	 */
	public int isNullable (int column) throws SQLException {
		return getMetaColumn(column).isNullable();
	}
	
	/**
	 * return true nth column is not writable
	 */
	public boolean isReadOnly (int column) throws SQLException {
		return !getMetaColumn(column).isWritable();
	}
	
	/**
	 * Return true if nth column can be used in where clause.
	 */
	public boolean isSearchable (int column) throws SQLException {
		return true;
	}

	/**
	 * return true if values of nth column is signed
	 */
	public boolean isSigned (int column) throws SQLException {
		// An invalid index raises error 21 through getColumnType, rather than returning false.
		switch (getColumnType(column)) {
			case java.sql.Types.BIGINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				return true;
		}
		return false;
	}
	
	/**
	 * return true if a write on nth column will succeed
	 */
	public boolean isWritable (int column) throws SQLException {
		return getMetaColumn(column).isWritable();		
	}
	
	/**
	 * Executes and frees every pending lob update.
	 */
	void executeLobUpdate() throws SQLException 
	{
		// For each updater, doExecute runs before freeLob, so the LOB is released only after its
		// update has been sent.
		Iterator		e = mLobUpdater.values().iterator();
		LobUpdater	updater;
		while (e.hasNext()) {
			updater = (LobUpdater)e.next();
 			updater.doExecute();
 			updater.freeLob();
		}
		mCurrentPos  = 0;
	}
	
	/**
	 * Allocate a new buffer which contains a copy of mBindMetaList.<br>
	 */
	final void allocNewFetchBuffer(ArrayList aResultSetDataList) throws SQLException 
	{
		// Create new buffer
		Object[] 	sNewBuffer = new Object[ getColumnCount() + 1 ];
		// Copy mBindMetaList
		sNewBuffer[0] = mBindMetaList.set(0,null);			
		for (int i = 1; i < sNewBuffer.length; i++) {
			// Each column's reAlloc result becomes that column's storage in this buffer. Slots
			// 1..n line up with column numbers.
			sNewBuffer[i] = ((BindMeta)mBindMetaList.get(i)).reAlloc();
		}
		
		aResultSetDataList.add(sNewBuffer);
		// This holds the list size after the add. The first buffer, stored at index 0, leaves it
		// at 1.
		mCurrentBufferNo = aResultSetDataList.size();
	}

	/** 
	 * Set the mData to mBindMetaList.<br>
	 */
	final void readBufferIntoMetaData(ArrayList aResultSetDataList, int aBufferNo) throws SQLException
	{
		// Reloading is skipped when the requested buffer is already the current one.
		if ( mCurrentBufferNo != aBufferNo ) {
			Object[] row = (Object[]) aResultSetDataList.get(aBufferNo);
			mBindMetaList.set(0, row[0]);			
			// Each column's data is swapped for the list stored in the row. The row length must be
			// the column count plus one.
			for (int i = 1; i < row.length; i++)
				((BindMeta)mBindMetaList.get(i)).replaceData((ArrayList)row[i]);
		}
	}	
	boolean sendBindInfo(Channel aChn) throws SQLException 
	{
		// The return value tells the caller whether bind info was written. It is false when no
		// out-mode column has set mExecuteReady.
		boolean sUpdate = mExecuteReady;
		if (mExecuteReady) {			
			// When the bind info has changed, every column is flagged before any column is
			// written.
			if (mChangedBindInfo) 
				for (int i = 1; i <= getColumnCount(); i++)
					getMetaColumn(i).mIsBindInfoParam = true;

			for (int i = 1; i <= getColumnCount(); i++) {
				// ErrorHandler.test raises when its condition is true, so a column whose in/out
				// type is 0 stops the send with error 97.
				ErrorHandler.test(getMetaColumn(i).getInOutType() == 0, (short) 97);
				getMetaColumn(i).writeBindProtocol(aChn, getStmtID());
			}
			
			// Once cleared, later calls write nothing until getModeOut sets the flag again.
			mExecuteReady = false;
		}

		return sUpdate;
	}
		
	void getModeOut(int column) throws SQLException 
	{
		// The |= keeps the flag set once any column reports out mode.
		mExecuteReady |= getMetaColumn(column).modeOut();
	}

	final short reset() 
	{
		mCurrentPos = 0;
		return mCurrentSize;
	}

	void clearArray() throws SQLException 
	{
		mCurrentPos = 0;
		mCurrentSize = 0;
		// mCurrentPos is already 0, so each column gets setNull(0).
		for (int i = getColumnCount(); i > 0; i--) {
			getMetaColumn(i).setNull(mCurrentPos);
		}
	}

	final  short  getCurrentSize() {
		return mCurrentSize;
	}
	
	final short getNextPos() {
		// This wraps around: with mCurrentSize 3, the position goes 0→1→2→0. mCurrentSize must be
		// nonzero, or the modulo throws ArithmeticException.
		return mCurrentPos = (short)(++mCurrentPos%mCurrentSize);
	}

	final ABEncoder getEncoder() {
		return mStatement.getEncoder();
	}

	void registerOutParameter(int parameterIndex, int type) throws SQLException 
	{
		BindMeta bm=getMetaColumn(parameterIndex);
		bm.setSQLType(type);
		bm.modeOut();
		// The size becomes the current position plus one, so position 2 gives size 3.
		mCurrentSize = mCurrentPos;
		mCurrentSize++;
		bm.setEncoder(mStatement.getEncoder());
	}

	final short getCurrentPos() {
		return mCurrentPos;
	}

	void setColumnName(int column, String name) throws SQLException {
		getMetaColumn(column).setColumnName(name);
	}

	final int getStmtID() 
	{
		return mStatement.getID();
	}
	
	BindMeta getMetaColumn(int aColNo) throws SQLException
	{
		BindMeta ret;
		if (aColNo == 0)
			ErrorHandler.exception((short) 21);
		try{
			// Index 0 is the placeholder and raises error 21. Any exception from the
			// lookup, including an out-of-range index, becomes error 21.
			ret = (BindMeta)mBindMetaList.get(aColNo);
			// This records the last column looked up, and getLastGetterColPos reports it.
			mLastGetterColPos = (short)aColNo;
			return ret;
		}catch(Exception e){
			ErrorHandler.exception((short) 21);
			return null;
		}
	}
	
	int getColumnNo(String name) throws SQLException {
		// The search starts at 1 to skip the placeholder. Names match case-insensitively and the
		// first match wins, so a duplicate name resolves to the lower index. Each step also
		// updates mLastGetterColPos.
		for(int i = 1; i < mBindMetaList.size(); i++){
			if(name.equalsIgnoreCase(getMetaColumn(i).getName())){
				return i;
			}
		}
		ErrorHandler.exception((short) 21,mFixmsg[22]+name+mFixmsg[23]);
		return -1;
	}
	
	final void initLastGetterColPos() {
		mLastGetterColPos = 0;
	}
	
	final short getLastGetterColPos() {
		return mLastGetterColPos;
	}
	/**
	 * Returns the bind meta at the given index.
	 */
	public BindMeta getBindMeta(int aIndex) {
		return (BindMeta)mBindMetaList.get(aIndex);
	}
	public int size(){
		return mBindMetaList.size();
	}
}
