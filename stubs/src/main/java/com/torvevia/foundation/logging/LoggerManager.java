// Stand-in for the platform's foundation LoggerManager class, written from this program's calls.
package com.torvevia.foundation.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that pass their messages on to java.util.logging: debug is FINE, info is
 * INFO, warn is WARNING, error and fatal are SEVERE.
 * <p>
 * The program echoes every console message to its logger as well, so by default (no
 * java.util.logging.config.file or java.util.logging.config.class system property) these loggers
 * do not hand records up to the root logger, whose console handler would print each message a
 * second time on stderr. Handlers added to these loggers, or a logging configuration given by one
 * of those properties, receive the records as usual.
 */
public class LoggerManager
{
	private LoggerManager()
	{
	}

	public static ILogger getLogger(String name)
	{
		Logger logger = Logger.getLogger(name);
		if (System.getProperty("java.util.logging.config.file") == null
			&& System.getProperty("java.util.logging.config.class") == null)
		{
			logger.setUseParentHandlers(false);
		}
		return new JulLogger(logger);
	}

	public static ILogger getLogger(Class<?> c)
	{
		return getLogger(c.getName());
	}

	private static class JulLogger implements ILogger
	{
		// Held here so the java.util.logging logger and its settings are not garbage collected.
		private final Logger m_logger;

		JulLogger(Logger logger)
		{
			m_logger = logger;
		}

		public boolean isDebugEnabled() { return m_logger.isLoggable(Level.FINE); }

		public boolean isInfoEnabled() { return m_logger.isLoggable(Level.INFO); }

		public boolean isWarnEnabled() { return m_logger.isLoggable(Level.WARNING); }

		public boolean isErrorEnabled() { return m_logger.isLoggable(Level.SEVERE); }

		public boolean isFatalEnabled() { return m_logger.isLoggable(Level.SEVERE); }

		public void debug(String text) { log(Level.FINE, text, null); }

		public void info(String text) { log(Level.INFO, text, null); }

		public void warn(String text) { log(Level.WARNING, text, null); }

		public void error(String text) { log(Level.SEVERE, text, null); }

		public void error(String text, Throwable th) { log(Level.SEVERE, text, th); }

		public void fatal(String text) { log(Level.SEVERE, text, null); }

		public void assertTrue(boolean condition, String text)
		{
			if (!condition)
				log(Level.SEVERE, text, null);
		}

		private void log(Level level, String text, Throwable th)
		{
			// Source class and method are left out, so formatters show the logger name instead of
			// this class.
			if (th == null)
				m_logger.logp(level, null, null, text);
			else
				m_logger.logp(level, null, null, text, th);
		}
	}
}
