// Stand-in for the platform's InetAddressHelper class, written from this program's calls.
package com.crystaldecisions.celib.misc;

public class InetAddressHelper
{
	private InetAddressHelper()
	{
	}

	/**
	 * Returns the index of the ':' that separates the port from the host in a "host:port" spec,
	 * so the port is the text after it: "cms:6401" gives 3, "[::1]:6401" gives 5. Returns -1 when
	 * there is no port: null, "cms", "cms:" (nothing after the colon), "[::1]", or a bare IPv6
	 * address such as "::1" (more than one colon without brackets).
	 */
	public static int findPortIndex(String spec)
	{
		if (spec == null)
			return -1;
		int idx;
		if (spec.startsWith("["))
		{
			int end = spec.indexOf(']');
			if (end == -1 || end + 1 >= spec.length() || spec.charAt(end + 1) != ':')
				return -1;
			idx = end + 1;
		}
		else
		{
			idx = spec.indexOf(':');
			if (idx == -1 || spec.indexOf(':', idx + 1) != -1)
				return -1;
		}
		return (idx + 1 < spec.length()) ? idx : -1;
	}
}
