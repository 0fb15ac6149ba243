// Stand-in for the platform's foundation ILogger interface, written from this program's calls.
package com.torvevia.foundation.logging;

/**
 * A named logger with five levels: debug, info, warn, error and fatal.
 */
public interface ILogger
{
	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	boolean isFatalEnabled();

	void debug(String text);

	void info(String text);

	void warn(String text);

	void error(String text);

	void error(String text, Throwable th);

	void fatal(String text);

	/**
	 * Logs text as an error when condition is false.
	 */
	void assertTrue(boolean condition, String text);
}
