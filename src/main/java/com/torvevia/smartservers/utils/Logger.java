package com.torvevia.smartservers.utils;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
* Wraps the logger from the base platform to allow for localized strings,
* integrate with string management, still allow for read-if-enabled.
 *  
 */
public class Logger {

	// Shared instance, created in the static initializer.
	public static Logger LOG = null;
	/**
	 * Private; the only instance is LOG, built in the static initializer.
	 */
	private Logger(ILogger logger, ResourceBundle resource) {
		m_logger = logger;
		m_resource = resource;
	}

	public static final String LOGLEVEL_DEBUG = "DEBUG";
	public static final String LOGLEVEL_INFO = "INFO";
	public static final String LOGLEVEL_WARN = "WARN";
	public static final String LOGLEVEL_ERROR = "ERROR";
	public static final String LOGLEVEL_FATAL = "FATAL";

	/**
	 * Enumeration of the message keys in the cadlogger resource bundle.
	 * 
	 */
	@SuppressWarnings("unused")
    public enum TEXT
	{
		// leave these at the top so their names are identical to the string references in the resource file.
		ECHO,
		/**
		 * Each constant name is looked up verbatim as a key in the cadlogger bundle, so renaming
		 * one breaks its message.
		 */
		EQUALS,
		
		USING,
		SETTING,
		UPDATING,
		CHANGING_TO,
		CHANGING_FROM_TO,
		ADDING,
		ADDING_TO,
		IS_NULL,
		IS_EMPTY,
		IS_A_DUPLICATE,
		NOT_FOUND,
		UNRECOGNIZED_VALUE,
		UNACCEPTED_VALUE,			
		UNRECOGNIZED_COMMAND_LINE_OPTION,
		IGNORED_COMMAND_LINE_OPTION,
		INVALID_BOOTSTRAP_LINE,
		WRITING_EMPTY_BOOTSTRAP_FILE,
		BOOTSTRAPFILE_MISSING_CADCUID,
		BOOTSTRAPFILE_MISSING_NODEAUTHID,
		BOOTSTRAPFILE_MISSING_REQUIRED_OBJECTS,				
		INITIALIZING,
		INIT_FAILED,
		INIT_FAILED_FROM,

		STARTING,
		STARTED,
		STOPPING,
		STOPPED,
		WAITING,
		EXITING,
		FATAL_CANT_START,
		SERVER_STOPPED_NORESTARTCALC,
		SERVER_STOPPED_YESRESTARTCALC,
		JXLIB_INIT_FAILURE,
		CAD_PID,
		REQUESTING_SHUTDOWN,
		REQUEST_SHUTDOWN_SUCCEEDED,
		REQUEST_SHUTDOWN_FAILED,
		INVALID_PATH,
		NO_PATH_FOR_CMS,
		NO_AUTOBOOT_CMSS_FOUND,
		NO_LOCAL_CMSS_FOUND,
		STOPPING_NATIVE_PROCESS,
		READING_FILE,
		READING_FILE_DONE,
		WRITING_FILE,
		WRITING_FILE_DONE,
		FILE_NON_EXISTANT,
		FILE_NOT_READ_WRITABLE,
		FILE_NOT_LOCKABLE,			
		NAME_IS_EMPTY,
		FRIENDLY_NAME_IS_EMPTY,
		SERVER_ABBREVIATION_IS_EMPTY,
		REMOTE_CMS_LIST_IS_EMPTY,
		ORPHANED_CMS_FOUND,
		ZERO_SERVERPROFILES,			
		PLACEHOLDERS_OBJECTS_NOT_FOUND, 
		RESTART_REQUESTED,
		PROCESS_CAME_ONLINE, 
		RECONCILING_PLACEHOLDER_CMS,

		ENV_DELETE,
		ENV_OVERWRITE,	// Current, to be overwritten.
		ENV_PREFIX,		// New, may precede Current.
		ENV_SUFFIX,		// New, may follow Current.			
		ENV_OVERWRITE_DUPLICATE,	// Duplicate overwrite, superfluous.
		CLOSING_STDIN,
		CLOSING_STDOUT,
		CLOSING_STDERR,

		TIMEDOUT_STARTING_TERMINATING,
		TIMEDOUT_STARTING_NOTTERMINATING,
		TIMEDOUT_STOPPING,
		TIMEDOUT_PLACEHOLDER_CMS,		
					
		SSL_USING_PROTOCOL,
		SSL_USING_CERTDIR,
		SSL_USING_CERT,
		SSL_USING_TRUSTED_CERT,
		SSL_USING_KEY,
		SSL_USING_KEY_PASSPHRASE,
		
		CMDLINE_AGGREGATED_JAVAARGS,
		CMDLINE_AGGREGATED_JAVAJOBSERVERARGS,
		CMDLINE_NOTAGGREGATED_JAVAARGS,
		CMDLINE_NOTAGGREGATED_JAVAJOBSERVERARGS,
		REQUESTING_PROCESS_TERMINATION,
		FORCING_PROCESS_TERMINATION,
		FILEPATH_IS_EMPTY,
		SERVER_STARTED,
		SERVER_START_FAILED,
		SERVER_STOPPED,
		SERVER_STOP_UNEXPECTED,
		SERVER_RECYCLED,
		PRELAUNCHED_SERVER_STOPPED,
		SERVER_FAILED,
		AUTOBOOTING_CMS,
		NO_AUTOBOOT_CMS_AVAILABLE,
		RESET_SERVER_FAILED_STATE,
		CAD_FAILED_TO_INIT_BAD_BINDSPEC,
		CAD_FAILED_TO_INIT_SERVANT,
		CAD_FAILED_TO_INIT_DBINFO_FILE_NOT_ACCESSIBLE,
		CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE,
		CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_NOT_ACCESSIBLE2,
		CAD_FAILED_TO_INIT_BOOTSTRAP_FILE_IS_INVALID,
		CAD_FAILED_TO_INIT_BOOTSTRAPFILE_MISSING_CMSINFORMATION,
		USING_BACKUP_BOOTSTRAP_FILE,
		MISSING_BACKUP_BOOTSTRAP_FILE,
		MISSING_SERVER_INTELLIGENCE_OBJECTS,
		CAD_RUNNING,
		CAD_STOPPING,			
		ESTABLISHED_CMS_CONNECTION,
		LOST_CMS_CONNECTION,
		CMS_FAILED_AND_NO_CMS_CONNECTION,
		NODENAME_PREFIX, 
		USERNAME_PREFIX, 
		PROCESS_LAUNCH_FAILURE_NUMBER, 
		PROCESS_LAUNCH_DELAY,
		SLD_UPDATE_FAILED,	
		FILE_READERROR,
		FILE_WRITEERROR,			
		NCSDIR_ERROR,
		NO_NCS_CONFIG,
		NO_AGENT_PROFILE,
		IGNORED_UNKNOWN_STREAM,
		LAST_ONE;
		
		@Override
		public String toString()
		{
			// Uses the static bundle, which is the base bundle loaded first in the static
			// initializer.
			return toString(s_resource);
		}

		// Output the string associated with the enum value
		// in the particular resource bundle.
		public String toString(ResourceBundle resource)
		{
			// Never throws: a null bundle gives this text and a missing key gives a message naming
			// the key.
			String s = "Missing resource file.";
			
			if ( null == resource ) return s;
			
			try 
			{
				s = resource.getString(this.name());
			}
			catch(MissingResourceException e)
			{
				s = "Missing resource entry for " + this.name()+ ": " + e.getLocalizedMessage();
			}
			catch(Throwable e)
			{
				s = e.getLocalizedMessage(); 
			}

			return s;
		}
	} // enum TEXT
	
	/** Returns whether or not debugging is enabled or not. 
	 *  Use this to decide whether or not to construct expensive debugging messages.
	 */
	public boolean isDebugEnabled() { return m_logger.isDebugEnabled(); }
	
	/**
	 * If debug is enabled, log the description of the throwable as a debug message.
	 * @param th the throwable object
	 */
	public void debug(Throwable th) {
		debug(TEXT.ECHO, StringUtils.toString(th));
	}
	
	/**
	 * If debug is enabled, issue a debug message based on the type and arguments passed in.
	 * @param text the debug string or <CODE>null</CODE>
	 */
	public void debug(String text) { debug(TEXT.ECHO, text); }
	/**
	 * Level is checked before formatting so disabled levels cost no resource lookup or
	 * MessageFormat work.
	 */
	public void debug(TEXT type, Object... args)
	{
		if (!m_logger.isDebugEnabled()) return;
		
		try 
		{
			// Any failure in lookup or formatting is dropped so a logging call never throws into
			// the caller.
			String text = formatLogMessage(type, args);
			m_logger.debug(text);
		}
		catch(Throwable e) 
		{ /* ignore errors */ }
	}
	
	/** Returns whether or not informational messages are enabled or not. 
	 *  Use this to decide whether or not to construct expensive informational messages.
	 */
	public boolean isInfoEnabled() { return m_logger.isInfoEnabled(); }
	
	/**
	 * If information is enabled, log an info message.
	 * @param text the debug string
	 */
	public void info(String text) { info(TEXT.ECHO, text); }
	public void info(TEXT type, Object... args)
	{
		if (!m_logger.isInfoEnabled()) return;
		
		try 
		{
			String text = formatLogMessage(type, args);
			m_logger.info(text);
		}
		catch(Throwable e) 
		{ /* ignore errors */ }
	}
	
	/**
	 * If warnings are enabled, log an warning message.
	 * @param text the debug string or <CODE>null</CODE>
	 */
	public void warn(String text) { warn(TEXT.ECHO, text); }
	public void warn(TEXT type, Object... args)
	{
		if (!m_logger.isWarnEnabled()) return;
		
		try 
		{
			String text = formatLogMessage(type, args);
			m_logger.warn(text);
		}
		catch(Throwable e) 
		{ /* ignore errors */ }
	}
	
	/**
	 * If errors are enabled, log an error message.
	 * @param text the debug string or <CODE>null</CODE>
	 */
	public void error(String text) { error(TEXT.ECHO, text); }
	public void error(TEXT type, Object... args)
	{
		if (!m_logger.isErrorEnabled()) return;
		
		try 
		{
			String text = formatLogMessage(type, args);
			m_logger.error(text);
		}
		catch(Throwable e) 
		{ /* ignore errors */ }
	}
	
	/**
	 * If fatal messages are enabled, log a fatal message.
	 * @param text the debug string or <CODE>null</CODE>
	 */
	public void fatal(String text) { fatal(TEXT.ECHO, text); }
	public void fatal(TEXT type, Object... args)
	{
		if (!m_logger.isFatalEnabled()) return;
		
		try 
		{
			String text = formatLogMessage(type, args);
			m_logger.fatal(text);
		}
		catch(Throwable e) 
		{ /* ignore errors */ }
	}
	
	public void assertTrue(boolean condition, String text)
	{
		if ( condition ) return;
		
		m_logger.assertTrue(condition, text);
	}

	private String formatLogMessage(TEXT type, Object... args)
	{
		return formatString(type, args);
	}

	/**
	 * MessageFormat treats single quotes and braces in the pattern specially. The String overloads
	 * pass text as an argument to ECHO, so braces in the text itself are not parsed.
	 */
	private String formatString(TEXT type, Object... args)
	{
		String pattern = type.toString(m_resource);
		return MessageFormat.format(pattern, args);
	}

	private ILogger m_logger = null;
	private ResourceBundle m_resource = null;


	////////////////////////////////////////////////////////////////////////////////
	//// Resource Files Code ///////////////////////////////////////////////////////

	// Use a special classloader so language-pack jars next to our jar can supply
	// localized string resources.

	// Loaded resources.
	private static ResourceBundle s_resource = null;

	static
	{
		try 
		{			
			// The empty-language locale selects the base bundle with no language suffix, which
			// holds every key.
			Locale dev_locale = new Locale("");

			// Always load this otherwise there will be missing keys.
			ResourceBundle dev_resources 
			= ResourceBundle.getBundle(
				"com.torvevia.smartservers.utils.cadlogger", 
				dev_locale);

			// Set before the language-pack lookup, so TEXT.toString() still works if that lookup
			// throws.
			s_resource = dev_resources;

			ClassLoader cl = getLangPackClassLoader();
			Locale locale = Locale.getDefault();

			// Get the initial values for effective loaded resources.
			ResourceBundle localized_resources 
			= ResourceBundle.getBundle(
				"com.torvevia.smartservers.utils.cadlogger", 
				locale, cl);		
			
			if ( null == localized_resources ) localized_resources = dev_resources;			
			
			// If anything above throws, LOG stays null and the error goes only to stderr.
			LOG = new Logger(LoggerManager.getLogger("com.torvevia.smartservers.log"), localized_resources);	
		}
		
		catch(Throwable e)
		{
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
		} 
	}

	/**
	 * Returns the appropriate multiple URL classloader for language-specific message files.. 
	 * Assumes files composed of:
	 *   <dir> + <jarname(no .jar)> + _ + <language id> + .jar
	 * where dir and jarname come from the first entry of the class path.
	 * 
	 * @return The classloader to use for localized strings, or this class's classloader
	 * if no language jars can be located.
	 */
	private static ClassLoader getLangPackClassLoader()
	{
		// Fallback result for every early return: no classpath, empty first entry, or an
		// unlistable directory.
		ClassLoader cl = Logger.class.getClassLoader();

		String classpath = System.getProperty("java.class.path");

		if ( null == classpath || 0 == classpath.length() ) return cl;

		String [] jars = classpath.split(File.pathSeparator);
		if ( null == jars || 0 == jars.length ) return cl;

		// Parse first segment as file path for simplicty.
		if ( null == jars[0] || 0 == jars[0].length() ) return cl;

		// Classpath first entry "/opt/app/lib/cad.jar" gives dir "/opt/app/lib/", jarname "cad"
		// and the pattern "^cad_.+[.]jar$", which matches "cad_fr.jar".
		File thisjar = new File(jars[0]);
		String dir = thisjar.getParent();

		// getParent() is null for a bare file name, which then resolves against the working
		// directory.
		if ( null == dir || 0 == dir.length() ) dir = "./";
		else if ( !dir.endsWith("/") && !dir.endsWith("\\") ) dir += "/";

		String jarname = thisjar.getName();

		if ( null == jarname ) return cl;

		String jarext = ".jar";
		if ( jarname.endsWith(jarext) ) 
			jarname = jarname.substring(0, jarname.length() - jarext.length());

		String regex_pattern = "^" + jarname + "_.+[.]jar$"; 		

		// Get full list of all files.
		String [] fileNames = new File(dir).list();

		// File.list() returns null when the path is not a directory or cannot be read.
		if ( null == fileNames ) return cl;

		List<URL> urls = new ArrayList<URL>();

		// For each file name, get the language id string for that lang pack.
		// Save the full file path in the result array.
		for(String fileName : fileNames)
		{
			if ( Pattern.matches(regex_pattern, fileName) == false ) continue;

			try 
			{
				// On Windows, must replace backslash with forward slash for the resulting jar: URL to be valid.
				String s = "file:" + new File(dir + fileName).getAbsolutePath();				
				// Backslashes in Windows paths would give an invalid file: URL.
				s = s.replace('\\', '/');					
				urls.add(new URL(s));
			} 
			catch (MalformedURLException e) { /* no jar to add */ }
		}

		URL [] url_arr = {};
		url_arr = urls.toArray(url_arr);
		// Parent is this class's loader, so anything not in a language jar still resolves there;
		// with no matching jars this loader only delegates.
		return new URLClassLoader(url_arr, cl);
	}
	
} // class Logger
