package com.torvevia.smartservers.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class NetUtils 
{

	/**
	 * Used as the fallback name when local host lookup fails.
	 */
	public static final String UNKNOWN_HOSTNAME = "localhost";

	private static InetAddress s_localhost = null;
	private static String s_fqhostname = UNKNOWN_HOSTNAME;
	private static String s_hostname = UNKNOWN_HOSTNAME;

	/**
	 * Runs once per class load; the names are never refreshed afterwards.
	 */
	static
	{
		try 
		{
			s_localhost = InetAddress.getLocalHost();
			s_fqhostname = s_localhost.getCanonicalHostName();
			s_hostname = s_localhost.getHostName();
		} 		
		catch(UnknownHostException e) 
		{		
			// ignore; will return the default
		}		
	}
	
	/**
	 * Returns the fully-qualified network name of this machine
	 * @return "localhost" in the case of an error.
	 */
	public static String getCanonicalHostName()
	{
		return s_fqhostname;
	}

	/** 
	 * Returns the unqualified network name of this machine.
	 * @return "localhost" in the case of an error.
	 */	
	public static String getHostName()
	{
		return s_hostname;
	}

	/**
	 * Returns the unqualified network name, with a default value.
	 * @return "localhost" in case of an error.
	 */	
	public static String getHostNameOrDefault()
	{
		return ( null == s_hostname ? UNKNOWN_HOSTNAME : s_hostname );
	}

	/**
	 * Determines if the host is pingable on the indicated port.
	 * 
	 * @param address an address in the format hostname or hostname:portnum
	 * @param defaultPort the port to connect to if the address does not indicate a port
	 * @return true iff the server at <code>address</code> is reachable 
	 */
	public static boolean pingHostAddress(String address, int defaultPort)
	{
		if (address == null)
		{
			return false;
		}
		
		String hostname = null;
		String portStr = null;
		int    port = 0;
		
		// in case there is an IPv6 address in the DB, make sure we skip a ':' that is IN that string. 
		
		int startidx = address.lastIndexOf(']') + 1;
		
		// either find first colon, or the first colon after an IPv6 string.
		int idx = address.indexOf(':', startidx);

		// An unbracketed IPv6 literal such as "::1" has a colon at index 0, which leaves an empty
		// hostname and returns false.
		if (idx == -1)
		{
			hostname = address;
			port     = defaultPort;
		}
		else 
		{
			hostname = address.substring(0, idx);
			portStr = address.substring(idx+1);
			
			try {
				// "host:" leaves an empty port string, which fails to parse and returns false.
				port = Integer.parseInt(portStr);
			} 
			catch (NumberFormatException e) 
			{
				return false; // invalid number
			}
		}
		// Ports above 65535 pass this check; InetSocketAddress rejects them later and the
		// Throwable handler turns that into false.
		if (hostname.length() == 0 || port <= 0)
		{
			return false;
		}
		
		return pingAllInetAddressesAndPort(hostname, port);
	}
	
	/** 
	 * Tries each address the host name resolves to.
	 * @return true if any of them accepts a connection on the port.
	 */
	public static boolean pingAllInetAddressesAndPort(String hostname, int port)
	{
		if ( null == hostname 
			|| 0 == hostname.length()
			|| port <= 0 ) return false;

		try 
		{
			InetAddress [] addresses = InetAddress.getAllByName(hostname);

			// Stops at the first address that accepts a connection; later addresses are not tried.
			for(int i=0; i < addresses.length; i++)
			{
				boolean isAlive = pingInetAddressAndPort(addresses[i], port);
				if (isAlive) return true;
			}
		} 
		catch (UnknownHostException e) 
		{ 
			Logger.LOG.debug(e);
		}
		catch (Throwable e) 
		{ 
			Logger.LOG.debug(e);
		}

		return false;
	}

	/**
	 * Socket.connect takes its timeout in milliseconds, so each attempt waits up to 2000 ms.
	 */
	public static final int DEFAULT_PING_TIMEOUTMILLIS = 2000;
	
	/**
	 * Tries to connect to a TCP port on the specified address.
	 * @param address 
	 * @param port
	 * @return true - if the remote port is accessible. 
	 */	
	public static boolean pingInetAddressAndPort(InetAddress address, int port)
	{
		Logger.LOG.debug("Trying to ping using " + address + " at port " + port);

		boolean isAlive = false;
						
		try {			
			SocketAddress sockaddr = new InetSocketAddress(address, port);
			
			Socket socket = new Socket();
			socket.connect(sockaddr, DEFAULT_PING_TIMEOUTMILLIS);
			// Set only after connect returns, so any failure to connect leaves the result false.
			isAlive = true;
			socket.close();
		}
		catch (IOException e) 
		{
			Logger.LOG.debug(e);
		}
		catch (Throwable e) 
		{
			Logger.LOG.debug(e);
		}
		
		return isAlive;		
	}	
	
	/**
	 * Tries to connect to a TCP port on the specified host.  
	 * 
	 * @param hostname 
	 * @param port
	 * @return true if the remote port is accessible 
	 */
	public static boolean pingByHostnameAndPort(String hostname, int port)
	{
		if ( null == hostname 
			|| 0 == hostname.length()
			|| port <= 0 ) return false;
		
		try 
		{	
			InetAddress address = InetAddress.getByName(hostname);
			return pingInetAddressAndPort(address, port);
		} 
		catch (Throwable e) 
		{ 
			Logger.LOG.debug(e);
		}

		return false;
	}
}
