/*
 * Turns a text of the form "(host:port, host:port, ...)" into a list of ABAlternateServer entries.
 * It keeps only the text between the first "(" and the last ")", splits it on commas, and splits
 * each entry at its last colon into host and port.
 */
package Altibase.jdbc.driver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * serverip, serverport에서 접속할 후보 서버의 리스트를 만들어 내는 클래스이다.
 * 
 */
public class ABFailOverServersBuilder
{
	/**
	 * 사용자가 지정한 접속 후보자의 정보를 기반으로 ArrayList를 리턴한다.
	 * 
	 * @param aAlternateServers 사용자가 지정한 접속 후보자의 정보
	 * @return Server 배열
	 * @throws SQLException
	 */
	public static ArrayList build(String aAlternateServers) throws SQLException
	{
		String         sLeftParenthesis  = "(";
		String         sRightParenthesis = ")";
		
		StringTokenizer      sAlternateServerTokens = null;
		String         sAlternateServer  = null;
		ArrayList      sServerList       = new ArrayList();
		
		int            sLeftParenthesisPos  = 0;
		int            sRightParenthesisPos = 0;
		

		sLeftParenthesisPos  = aAlternateServers.indexOf(sLeftParenthesis);
		sRightParenthesisPos = aAlternateServers.lastIndexOf(sRightParenthesis);
		
		// 간단한 유효성 검사
		if ((sLeftParenthesisPos == -1) || (sRightParenthesisPos == -1))
		{
			// If either parenthesis is absent, the result is an empty list, not an error.
			return sServerList;
		}
		
		aAlternateServers = aAlternateServers.substring(sLeftParenthesisPos + 1, sRightParenthesisPos);
		
		sAlternateServerTokens = new StringTokenizer(aAlternateServers, ",");

		sServerList = new ArrayList();
		
		while (sAlternateServerTokens.hasMoreTokens())
		{
			sAlternateServer = sAlternateServerTokens.nextToken();
			// Taking the last colon lets a bracketed IPv6 host keep its own colons: "[::1]:20300"
			// splits into "[::1]" and "20300".
			int sIdxColon = sAlternateServer.lastIndexOf( ':' );
			if ( sIdxColon == -1 )
			{
				throw new SQLException( SQLStates.mFixmsg[ 29 ] + sAlternateServer,
										"01S00" );
			}
			
			// The post-increment ends the host before the colon, and the port then starts just
			// after it.
			String sHost = sAlternateServer.substring( 0, sIdxColon++ );
			String sPortNumber = sAlternateServer.substring( sIdxColon );
			
			sHost = sHost.trim();
			sPortNumber = sPortNumber.trim();
			
			// IPv6 주소는 대괄호로 감싸야 한다.
			if ( ! sHost.startsWith( "[" ) && sHost.indexOf( ':' ) != -1 )
			{
				throw new SQLException( SQLStates.mFixmsg[ 47 ] + sHost,
										"01S00" );
			}
			
			// Inserting at index 0 reverses input order, so "(a:1,b:2)" yields [b:2, a:1]; a
			// non-numeric port throws NumberFormatException.
			sServerList.add( 0,
			                 new ABAlternateServer( sHost, Integer.parseInt( sPortNumber ) ) );
		}
		
		return sServerList;
	}	
}
