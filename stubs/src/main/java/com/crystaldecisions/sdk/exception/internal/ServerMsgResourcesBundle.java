// Stand-in for the platform's ServerMsgResourcesBundle class, written from this program's calls.
package com.crystaldecisions.sdk.exception.internal;

public class ServerMsgResourcesBundle
{
	private ServerMsgResourcesBundle()
	{
	}

	/**
	 * Returns the text of a server message: a generic text naming the message id, followed by
	 * the argument when one is given.
	 */
	public static String getString(int id, Object arg)
	{
		String text = "Server message " + id + ".";
		if (arg != null)
			text += " " + arg;
		return text;
	}
}
