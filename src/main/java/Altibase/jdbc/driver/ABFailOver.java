package Altibase.jdbc.driver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Connection 장애극복 기능을 수행하는 클래스.
 */
public class ABFailOver
{
	/** CTF인 경우 */
	public static final int FO_TYPE_CTF = 0;
	
	/** STF인 경우 */
	public static final int FO_TYPE_STF = 1;

	/** Admin Mode의 접속 에러시 */
	private final static int mAdminModeErrorCode = 266350;

	/**
	 * 장애극복 연결을 시도한다.  
	 * 
	 * 장애극복 접속이 성공한 경우 true, 
	 * 장애극복 접속이 실패한 경우 false를 return한다.
	 * 
	 * @param aConnection 현재 Connection 객체
	 * @param aDBName 접속할 DB 명
	 * @param aUser 접속 아이디
	 * @param aPassword 비밀번호
	 * @param aProp 접속 속성
	 * @param aFailOverType 장애 극복의 종류: FO_TYPE_CTF or FO_TYPE_STF
	 * @return 접속 성공 여부
	 */
	static boolean doCTF (ABConnection   aConnection,
	                      String         aDBName, 
	                      String         aUser, 
	                      String         aPassword, 
	                      Properties    aProp,
	                      int           aFailOverType)
	{
		ArrayList                   sAvailableServerLst     = null;
		boolean                     sCTFSuccess             = false;
		String                      sConnectionRetryStr     = null;  
		String                      sConnectionRetryDelayStr= null;     				
		int                         sMaxConnectionRetry     = 0;
		int                         sConnectionRetryDelay   = 0;
		ABAlternateServer           sServer                 = null;
		cmp                         sChannel                = null;		
		int                         sResponseTimeout        = Integer.parseInt(aProp.getProperty("response_timeout", "0"));		
		int							sLoginTimeout			= Integer.parseInt(aProp.getProperty("logintimeout", "-1"));

		ABAlternateServer           sPrimaryServerInfo = null;
		String                      sPrimaryServer = null;
		int                         sPrimaryPort = 0;

		ABAlternateServer           sPreviousServerInfo = null;
		String                      sPreviousServer = null;
		int                         sPreviousPort = 0;

		// Primary and current server are read before the current one is moved to the unavailable
		// list, so FAILOVER_SOURCE still names the server that failed.
		sPrimaryServerInfo = aConnection.getPrimaryServer();
		sPrimaryServer  = sPrimaryServerInfo.getServer();
		sPrimaryPort    = sPrimaryServerInfo.getPortNo();

		sPreviousServerInfo = aConnection.getCurrentServer();
		sPreviousServer         = sPreviousServerInfo.getServer();
		sPreviousPort         = sPreviousServerInfo.getPortNo();


		// Available Server List 에서 접속 실패한 서버를 삭제한다.  
		aConnection.moveFromAvlToUnAvl(aConnection.getCurrentServer());
		
		// The current server was just moved to the unavailable list, so this loop never retries
		// it. It can only come back through the health-check pass.
		sAvailableServerLst = aConnection.getAvailableServerList();
		sConnectionRetryStr = aProp.getProperty("connectionretrycount");
		sConnectionRetryDelayStr = aProp.getProperty("connectionretrydelay");
		
		// A logintimeout of -1, the default when unset, falls back to
		// DriverManager.getLoginTimeout().
		if ( sLoginTimeout == -1 )
			sLoginTimeout = DriverManager.getLoginTimeout();
		
		if ( sConnectionRetryStr != null )
			sMaxConnectionRetry = Integer.parseInt(sConnectionRetryStr);
		// The delay property is in seconds, so 3 becomes 3000 ms. When unset, count and delay stay
		// 0 and there is no sleep between attempts.
		if ( sConnectionRetryDelayStr != null )
			sConnectionRetryDelay = Integer.parseInt(sConnectionRetryDelayStr) * 1000;
			
		// IPv6 프로토콜 선호 여부를 prefer_ipv6 속성을 이용하여 확인한다.    
		boolean sPreferIPv6 = false;    		
    		String sPropValue = aProp.getProperty("prefer_ipv6", "FALSE");	    		
    		// Any case of "true", or any value starting with "1" such as "1" or "10", enables IPv6
    		// preference.
    		if( ( sPropValue.toUpperCase().equals("TRUE")) || sPropValue.startsWith("1") )
    				sPreferIPv6 = true;
    		
		// Available Server List 가 소진될 때까지 접속시도를 한다.  
		// 최대 시도 횟수를 넘기 전까지는 같은 서버에 다시 접속을 시도한다.
		int i = sAvailableServerLst.size() - 1;
		int sRetryCnt = 0;
		// Scanning from the last index down means removing index i never shifts servers still to
		// be tried. An empty list skips straight to the health-check pass.
		while (i >= 0)
		{
			sServer = (ABAlternateServer)sAvailableServerLst.get(i);
			try
			{
				// FAILOVER_SOURCE 프로퍼티 설정 
				if( aFailOverType == FO_TYPE_STF )
				{
					// This writes into the caller's Properties, and the value stays set after
					// return.
					aProp.setProperty( "FAILOVER_SOURCE", "STF " + sPreviousServer + ":" + sPreviousPort );
				}
				else
				{
					aProp.setProperty( "FAILOVER_SOURCE", "CTF " + sPrimaryServer + ":" +sPrimaryPort );
				}

 				sChannel = cmp.connect(sServer.getServer(), 
 						sServer.getPortNo(), sPreferIPv6);
				sChannel.connect(aDBName, aUser, aPassword, sLoginTimeout, sResponseTimeout, aProp);
				sCTFSuccess = true;
				// Connection 재설정 
				aConnection.setChannel(sServer, sChannel);							
				break;
			}
			catch(SQLException e)
			{
				// The same server is retried until the count exceeds the maximum, so each server
				// gets max + 2 attempts. With a count of 0 that is 2 attempts.
				if (sRetryCnt > sMaxConnectionRetry)
				{
					// 최대 시도 횟수를 넘은 경우 ,  
					// 접속 시도 실패한 서버를 Available Server List 에서 삭제한다.  
					aConnection.moveFromAvlToUnAvl(sServer, i);
					// Reset so the next server gets its own full set of attempts.
					sRetryCnt = 0;
					i--;
				}
				else
				{
					sRetryCnt++;
					if(sConnectionRetryDelay > 0)
					{
						try
						{
							// An interrupt only ends the wait early; the next attempt still runs.
							Thread.sleep(sConnectionRetryDelay);
						}
						catch( InterruptedException exSleep )
						{
						}
					}

				}								
			}
		}

		// 접속경로를 Available Server List 에서 찾지 못한 경우에는  
		// healthcheckDuration 이상 지난 것을 Unavilable Server List 에서 다시 얻어와  
		// 접속을 시도한다.
		if (sCTFSuccess == false)
		{
			sCTFSuccess = tryToGetServerFromUnableServerList(aConnection, 
					aDBName, 
					aUser, 
					aPassword, 
					aProp, 
					aFailOverType);		
		}
		return sCTFSuccess;
	}

	/**
	 * 접속이 실패한 서버 리스트를 순회하면서 healthcheckduration 만큼 시간이 지난 서버에 
	 * 접속을 시도한다.
	 */
	private static boolean tryToGetServerFromUnableServerList (ABConnection   aConnection, 
                                                    			String         aDBName, 
                                                    			String        aUser, 
                                                    			String        aPassword,
                                                    			Properties    aProp,
                                                    			int           aFailOverType)
	{
		ArrayList                 sUnAvailableServerLst   = null;
		ABAlternateServer         sServer                 = null;
		cmp                       sChannel                = null;
		boolean                   sCTFSuccess             = false;

		ABAlternateServer         sPrimaryServerInfo = null;
		String                    sPrimaryServer = null;
		int                       sPrimaryPort = 0;

		ABAlternateServer         sPreviousServerInfo = null;
		String                    sPreviousServer = null;
		int                       sPreviousPort = 0;
		

		sPrimaryServerInfo = aConnection.getPrimaryServer();
		sPrimaryServer  = sPrimaryServerInfo.getServer();
		sPrimaryPort    = sPrimaryServerInfo.getPortNo();

		sPreviousServerInfo = aConnection.getCurrentServer();
		sPreviousServer         = sPreviousServerInfo.getServer();
		sPreviousPort         = sPreviousServerInfo.getPortNo();

		sUnAvailableServerLst = aConnection.getUnAvailableServerList();

		String sHealthCheckDurationStr = aProp.getProperty("healthcheckduration");
		int sResponseTimeout = Integer.parseInt(aProp.getProperty("response_timeout", "0"));		
		int sLoginTimeout = Integer.parseInt(aProp.getProperty("logintimeout", "-1"));	    		
		long sHealthCheckDurationProp;

		// Value is in seconds and defaults to 30 when unset.
		if (sHealthCheckDurationStr != null)
			sHealthCheckDurationProp = Integer.parseInt(sHealthCheckDurationStr);
		else 
			sHealthCheckDurationProp = 30L;

		if ( sLoginTimeout == -1 )
			sLoginTimeout = DriverManager.getLoginTimeout();
		
		// IPv6 프로토콜 선호 여부를 prefer_ipv6 속성을 이용하여 확인한다.    
		boolean sPreferIPv6 = false;    		
    	String sPropValue = aProp.getProperty("prefer_ipv6", "FALSE");	    		
    	if( ( sPropValue.toUpperCase().equals("TRUE")) || sPropValue.startsWith("1") )
    		sPreferIPv6 = true;
		
		// Descending order lets moveFromUnAvltoAvl remove index i without shifting unvisited
		// entries. The scan continues after the first success, so every eligible server is probed.
		for (int i = sUnAvailableServerLst.size() - 1 ; i >=0 ; i--)
		{
			sServer = (ABAlternateServer)sUnAvailableServerLst.get(i);
			// Whole seconds since the failure, plus one. A server that failed at 1000 s, checked
			// at 1029 s, gives 30, which meets the default of 30.
			long sHealthCheckDuration = System.currentTimeMillis()/1000 + 
			1 -  
			sServer.getFailStartTime();				

			// healthcheckDuration의 시간이 되지 않은 곳은 접속을 시도하지 않는다.
			if (sHealthCheckDuration < sHealthCheckDurationProp)
			{
				// This stops the whole scan, so servers at lower indices are not tried even if
				// their time has passed.
				break;
			}
			try
			{
				// FAILOVER_SOURCE 프로퍼티 설정 
				if( aFailOverType == FO_TYPE_STF )
				{
					aProp.setProperty( "FAILOVER_SOURCE", "STF " + sPreviousServer + ":" + sPreviousPort );
				}
				else
				{
					aProp.setProperty( "FAILOVER_SOURCE", "CTF " + sPrimaryServer + ":" +sPrimaryPort );
				}

				sChannel = cmp.connect(sServer.getServer(), 
						sServer.getPortNo(), 
						 sPreferIPv6);
				sChannel.connect(aDBName, aUser, aPassword, sLoginTimeout, sResponseTimeout, aProp);

				// 접속에 성공하면 Unavilable Server List 에서 Server를 빼내어
				// Available Server List 에 삽입한다.
				aConnection.moveFromUnAvltoAvl(sServer, i);

				// Connection을 처음 찾은 서버로 설정하기 위하여 
				// 두번 째 이상 찾은 서버는 닫아주고, 
				// Connection은 재설정하지 않는다.
				if (sCTFSuccess == false)
				{
					sCTFSuccess = true;
					// Only the first reachable server becomes the connection's channel.
					aConnection.setChannel(sServer, sChannel);					
				}
				else
				{
					try
					{
						// 도달 가능한 서버라고 판단했으므로 그냥 무시
						sChannel.disconnect((byte)0);						
					}
					catch(SQLException e)
					{

					}
				}
			}
			catch(SQLException e)
			{
			}
		}
		return sCTFSuccess;
	}
 
	/**
	 * STF 장애극복을 수행하고, 그 결과를 FailOver 콜백으로 통보한다.
	 * 
	 * @param aConnection 현재 Connection 객체
	 * @param aProp 접속 정보
	 * @return 접속의 성공 여부
	 */
	static boolean doSTF (ABConnection aConnection, Properties aProp)
	{
		int sFailOverIntention = 3;
		boolean sFailOverSuccess = true;
		
		ABFailOverCallback sFailOverCallback = aConnection.getFailOverCallback();
		
		// Statements are closed before the callback receives the start event.
		aConnection.closeStatements4STF();
		// 콜백 호출 중 상태(11)로 설정한 뒤 시작 이벤트(0)를 통보한다.
		aConnection.setFailOverCallbackState( 11 );
		// If the callback returns intention 4, no reconnect is tried and false is returned.
		sFailOverIntention =  sFailOverCallback.failOverCallback( aConnection,
				                                aConnection.getAppContext(),
				                                0 );
		// 기본 상태(10)로 되돌린다.
		aConnection.setFailOverCallbackState( 10 );
		
		// 장애 극복 시도 
		if( sFailOverIntention == 4 )
		{
			// disconnect 등으로 인해 이곳으로 들어옴
			sFailOverSuccess = false;
		}
		else
		{
			// 재접속 
			sFailOverSuccess = doCTF(aConnection, aProp.getProperty("database"), 
					aProp.getProperty("user"), 
					aProp.getProperty("password"), 
					aProp,
					ABFailOver.FO_TYPE_STF);
	
			// 재접속 결과를 콜백으로 통보한다.
			if( sFailOverSuccess == true )
			{
				// 재접속 성공처리 (성공 이벤트: 1, 실패 이벤트: 2)
				int sFailOverEvent = 1;
				// Even after a successful reconnect, a failed XA reopen changes the event to 2.
				// The callback is told of failure, the connection is closed, and false is
				// returned.
				aConnection.setFailOverCallbackState( 11 );
				
				try
				{
					aConnection.tryXaReOpen();
				}
				catch ( SQLException e2 )
				{
					sFailOverEvent = 2;
				}

				sFailOverIntention = sFailOverCallback.failOverCallback( aConnection,
				                                                         aConnection.getAppContext(),
                                                                         sFailOverEvent);

				aConnection.setFailOverCallbackState( 10 );
				
				// 콜백에서 disconnect() || xa_start fails.
				if ( (sFailOverEvent == 2) ||
					 (sFailOverIntention == 4) )
				{
					sFailOverSuccess = false;
					
					try
					{
						// Close errors are ignored because the result is already false.
						aConnection.close();
					}
					catch( SQLException e )
					{
						// 발생하더라도 무시한다.
					}
				}				
			}
			else
			{
				// 재접속 실패 처리
				aConnection.setFailOverCallbackState( 11 );
				// A failed reconnect is reported as event 2; the intention returned here is not
				// used.
				sFailOverIntention =  sFailOverCallback.failOverCallback( aConnection,
                                                                          aConnection.getAppContext(),
                                                                          2);
				aConnection.setFailOverCallbackState( 10 );
			}
		}

		return sFailOverSuccess;
	}

	/**
	 * 장애극복을 필요로하는 접속 실패 에러인지를 판단한다.
	 * 
	 * SQLState가 접속 실패 관련 상태이거나 Admin Mode 접속 에러인 경우 true, 
	 * 아닌 경우 false를 return한다. 
	 * @param aException 발생한 SQLException
	 * @return 장애 극복이 필요한 에러인지의 여부
	 */
	static boolean isNeedToFailOver(SQLException aException)
	{
		String		sSQLState = aException.getSQLState();

		if (sSQLState == SQLStates.status[23] ||
			sSQLState == SQLStates.status[24] ||
			sSQLState == SQLStates.status[25]||
			sSQLState == SQLStates.status[26]||
			sSQLState == SQLStates.status[27]||
			sSQLState == SQLStates.status[28]||
			sSQLState == SQLStates.status[29]||
			aException.getErrorCode() == mAdminModeErrorCode)
			return true;
		else
			return false;
	}
}
