/*
 * Defines the message keys of a localised command-line tool, each with a severity and optionally a
 * linked help message. init must run before any text resolves. It takes the locale from the
 * "locale" argument and loads the bundle through a class loader that also sees language pack jars
 * beside the first classpath entry. It then reports on stderr any mismatch between bundle keys and
 * enum constants. toString looks up the constant's own name in the loaded bundle and fills
 * placeholders with MessageFormat, and returns a fixed fallback text until a bundle is loaded.
 */
package com.torvevia.smartservers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Resource of Messages for localisation
 * goto {@link #toString(Object...)} to get a formatted message
 * note:
 * uses com.torvevia.smartservers.initsmartservers bundle, with language pack jars if present
 * 
 */
public enum RESID		
{
	// conditional texts
	VALID_NODENAME_HELP(LOG_LEVEL.INFO),
	/**
	 * The help constants come first because an enum constant's constructor arguments cannot name a
	 * constant declared after it; a new help text must also be placed above every message that
	 * refers to it.
	 */
	UNRECOGNIZED_PLATFORM_HELP(LOG_LEVEL.INFO),
	NO_CMS_CONNECTION_HELP(LOG_LEVEL.INFO),
	CAD_BOOTFILE_ALREADY_EXISTS_HELP(LOG_LEVEL.INFO),
	CAD_OBJECT_ALREADY_EXISTS_HELP(LOG_LEVEL.INFO),
	CAD_BOOTFILE_DOES_NOT_EXIST_HELP(LOG_LEVEL.INFO),
	CAD_OBJECT_DOES_NOT_EXIST_HELP(LOG_LEVEL.INFO),
	CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL_HELP(LOG_LEVEL.INFO),
	CAD_OBJECT_IS_NOT_LOCAL_HELP(LOG_LEVEL.INFO),
	NODE_IS_ALIVE_HELP(LOG_LEVEL.INFO),
	CMS_TERMINATED_UNEXPECTEDLY_HELP(LOG_LEVEL.INFO),
	FILE_UNACCEPTED_BY_FILTERS_HELP(LOG_LEVEL.INFO),
	DFOFILE_MISSING_CUID_HELP(LOG_LEVEL.INFO),
	
	// Usage texts	
	USAGE_INITNODE(LOG_LEVEL.INFO),
	USAGE_ADDNODE(LOG_LEVEL.INFO),
	USAGE_REMOVENODE(LOG_LEVEL.INFO),
	USAGE_BACKUP(LOG_LEVEL.INFO),
	USAGE_RESTORE(LOG_LEVEL.INFO),
	USAGE_MOVENODE(LOG_LEVEL.INFO),
	
	// addnode related messages	
	ADDNODE_SUCCEEDED(LOG_LEVEL.INFO),
	ADDNODE_COMPLETED_WITH_ERRORS(LOG_LEVEL.INFO),
	ADDNODE_FAILED(LOG_LEVEL.INFO),
	/**
	 * Passing a help constant selects the two-argument constructor, so this message ends up at
	 * ERROR whatever level is written, and getHelpResId returns VALID_NODENAME_HELP.
	 */
	VALID_NODENAME(LOG_LEVEL.ERROR,VALID_NODENAME_HELP),
	UNRECOGNIZED_PLATFORM(LOG_LEVEL.ERROR,UNRECOGNIZED_PLATFORM_HELP),
	LOGGING_IN(LOG_LEVEL.INFO),
	LOGGING_IN_WITH_TOKEN(LOG_LEVEL.INFO),
	LOGGED_IN(LOG_LEVEL.INFO),
	NO_CMS_CONNECTION(LOG_LEVEL.ERROR,NO_CMS_CONNECTION_HELP),
	FOUND_N_DEPLOYMENTFILES(LOG_LEVEL.INFO),
	INSTALL_ID_ALREADY_CREATED(LOG_LEVEL.INFO),
	CANNOT_WRITE_INSTALL_ID(LOG_LEVEL.ERROR),
	NO_INSTALL_ID_FOUND(LOG_LEVEL.ERROR),
	NO_INSTALL_OBJECT_FOUND(LOG_LEVEL.ERROR),
	USING_INSTALL_ID_FILE(LOG_LEVEL.INFO),
	USING_INSTALL_OBJECT(LOG_LEVEL.INFO),
	DUPLICATED_INSTALL_OBJECTS_FOUND(LOG_LEVEL.ERROR),
	ADOPTING_NODE(LOG_LEVEL.INFO),
	GENERATING_DFO_FILES(LOG_LEVEL.INFO),
	COMMITTING_INFOOBJECT(LOG_LEVEL.INFO),
	COMMITTING_DFOFILES(LOG_LEVEL.INFO),
	COMMIT_INFOOBJECT_SUCCESS(LOG_LEVEL.INFO),
	COMMIT_DFOFILES_SUCCESS(LOG_LEVEL.INFO),
	COMMIT_DFOFILES_ABORT(LOG_LEVEL.ERROR),	
	PREPARING_TO_DELETE_DEPFILE(LOG_LEVEL.INFO),
	COMMITTING(LOG_LEVEL.INFO),
	COMMIT_SUCCESS(LOG_LEVEL.INFO),
	COMPARE_REPOSITORY_WITH_DEPFILES(LOG_LEVEL.INFO),
	REPOSITORY_MATCH_DEPFILES(LOG_LEVEL.INFO),
	SKIPPING_RUNNING_SERVER(LOG_LEVEL.INFO),
	PREPARING_TO_DELETE_SERVER(LOG_LEVEL.INFO),
	GENERATING_DFO_FILE(LOG_LEVEL.INFO),
	UPDATING_DFO_FILE(LOG_LEVEL.INFO),
	DUPLICATED_CMS_OBJECTS(LOG_LEVEL.WARNING),
	CREATING_CMS_OBJECT(LOG_LEVEL.INFO),
	USING_CMS_OBJECT(LOG_LEVEL.INFO),
	CANNOT_CREATE_NODE(LOG_LEVEL.ERROR),
	CANNOT_UPDATE_NODE(LOG_LEVEL.ERROR),
	CAD_BOOTFILE_ALREADY_EXISTS(LOG_LEVEL.ERROR,CAD_BOOTFILE_ALREADY_EXISTS_HELP),
	CAD_OBJECT_ALREADY_EXISTS(LOG_LEVEL.ERROR,CAD_OBJECT_ALREADY_EXISTS_HELP),
	CAD_BOOTFILE_DOES_NOT_EXIST(LOG_LEVEL.ERROR,CAD_BOOTFILE_DOES_NOT_EXIST_HELP),
	CAD_OBJECT_DOES_NOT_EXIST(LOG_LEVEL.ERROR,CAD_OBJECT_DOES_NOT_EXIST_HELP),
	DUPLICATED_NODE_OBJECTS_FOUND(LOG_LEVEL.ERROR),
	CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL(LOG_LEVEL.ERROR,CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL_HELP),
	CAD_OBJECT_IS_NOT_LOCAL(LOG_LEVEL.ERROR,CAD_OBJECT_IS_NOT_LOCAL_HELP),
	NODE_IS_ALIVE(LOG_LEVEL.ERROR,NODE_IS_ALIVE_HELP),
	/**
	 * A help constant may be shared: this message and NODE_IS_ALIVE both return NODE_IS_ALIVE_HELP
	 * from getHelpResId.
	 */
	NODE_IS_ALIVE_WITH_DETAIL(LOG_LEVEL.ERROR,NODE_IS_ALIVE_HELP),
	ADOPT_UPDATE_COMBO_DISALLOWED(LOG_LEVEL.ERROR),
	DEVMODE_UPDATE_COMBO_DISALLOWED(LOG_LEVEL.ERROR),
	DEVMODE_ADOPT_COMBO_DISALLOWED(LOG_LEVEL.ERROR),
	BOOTSTRAP_WRITE_SUCCESS(LOG_LEVEL.INFO),
	BOOTSTRAP_WRITE_FAILURE(LOG_LEVEL.ERROR),
	REGISTER_CAD_WITH_CCM_SUCCESS(LOG_LEVEL.INFO),
	REGISTER_CAD_WITH_CCM_FAILURE(LOG_LEVEL.INFO),
	NO_SUCH_RESOURCE_BUNDLE(LOG_LEVEL.ERROR),
	NO_SUCH_RESOURCE(LOG_LEVEL.ERROR),
	USING_WORKDIR(LOG_LEVEL.INFO),
	STARTING_CMS(LOG_LEVEL.INFO),
	STOPPING_CMS(LOG_LEVEL.INFO),
	CMS_ALL_NOT_REACHABLE(LOG_LEVEL.ERROR),
	CMS_TERMINATED_UNEXPECTEDLY(LOG_LEVEL.ERROR,CMS_TERMINATED_UNEXPECTEDLY_HELP),
	/**
	 * WARNING is kept here only because no help constant is passed; adding one would route it
	 * through the two-argument constructor and turn it into ERROR.
	 */
	CMS_TERMINATED_UNEXPECTEDLY_WARN(LOG_LEVEL.WARNING),
	CMS_FAILED_TO_LAUNCH(LOG_LEVEL.ERROR),
	ADDING_LICENSE_KEY(LOG_LEVEL.INFO),
	SLEEPING(LOG_LEVEL.INFO),
	FILE_UNACCEPTED_BY_FILTERS(LOG_LEVEL.ERROR,FILE_UNACCEPTED_BY_FILTERS_HELP),
	IMPORTDIR_IS_EMPTY_OR_INVALID(LOG_LEVEL.ERROR),
	TEMPDIR_IS_NOTACCESSIBLE(LOG_LEVEL.ERROR),		
	FAILED_TO_GENERATE_DFOFILE(LOG_LEVEL.ERROR),
	FAILED_TO_READ_DFOFILE(LOG_LEVEL.ERROR),
	DFOFILE_MISSING_CUID(LOG_LEVEL.ERROR,DFOFILE_MISSING_CUID_HELP),
	INSTALL_CAPTION(LOG_LEVEL.INFO),
	ENTERPRISENODE_CAPTION(LOG_LEVEL.INFO),
	SERVICECATEGORY_CAPTION(LOG_LEVEL.INFO),
	SERVICECONTAINER_CAPTION(LOG_LEVEL.INFO),
	SERVICE_CAPTION(LOG_LEVEL.INFO),
	OUTOFBOXSERVER_CAPTION(LOG_LEVEL.INFO),
	DUP_SERVICE_AND_CONTAINER_EDGE(LOG_LEVEL.WARNING),
	SERVER_USING_MULTIPLE_CONTAINERS(LOG_LEVEL.ERROR),
	SERVER_USING_SUPPORT_SERVICE_DIRECTLY(LOG_LEVEL.ERROR),
	PULLING_IN_PARENT_SERVICE(LOG_LEVEL.INFO),
	SERVER_USING_NONINSTALLED_CONTAINER(LOG_LEVEL.ERROR),
	SERVER_USING_NONINSTALLED_UNHOSTABLE_SERVICE(LOG_LEVEL.ERROR),
	SERVER_USING_UNHOSTABLE_SERVICE(LOG_LEVEL.ERROR),
	SERVER_USING_NONINSTALLED_SERVICE(LOG_LEVEL.ERROR),
	CONTAINER_HOSTS_NONINSTALLED_SERVICE(LOG_LEVEL.ERROR),
	SERVICE_DEPENDS_ON_NONINSTALLED_SERVICE(LOG_LEVEL.ERROR),
	SERVICE_DEPENDS_ON_CONTAINER_SUPPORT_SERVICE(LOG_LEVEL.ERROR),
	SERVICE_HOSTED_BY_NONINSTALLED_CONTAINER(LOG_LEVEL.ERROR),
	SERVICE_SHOULD_BE_HOSTED_BY_1_CONTAINER(LOG_LEVEL.ERROR),
	SERVICE_HOSTED_BY_0_CONTAINERS(LOG_LEVEL.ERROR),
	SERVICE_CLASS_UNRECOGNIZED(LOG_LEVEL.ERROR),
	SUPPORT_SERVICE_REQUIRED_BY_0_SERVICES(LOG_LEVEL.ERROR),
	SERVICE_HAS_UNEXPECTED_SERVICE_CATEGORY_COUNT(LOG_LEVEL.ERROR),
	PULLING_IN_CONTAINER_SUPPORT_SERVICE(LOG_LEVEL.INFO),
	PULLING_IN_NONINSTALLED_PARENT_SERVICE(LOG_LEVEL.ERROR),
	BOOTSTRAP_FIND_FAILURE(LOG_LEVEL.ERROR),
	BOOTSTRAP_INACCESSIBLE(LOG_LEVEL.ERROR),
	REMOVE_ERROR_SIA_RUNNING(LOG_LEVEL.ERROR),
	REMOVE_ERROR_SERVER_RUNNING(LOG_LEVEL.ERROR),
	NODE_OBJECT_NOT_FOUND(LOG_LEVEL.ERROR),
	REMOVING_NODE_OBJECTS_FILES(LOG_LEVEL.INFO),
	REMOVE_NODE_OBJECTS_FILES_SUCCESS(LOG_LEVEL.INFO),
	REMOVE_NODE_OBJECTS_FILES_FAILURE(LOG_LEVEL.ERROR),
	DELETING_BOOTSTRAP_FILES(LOG_LEVEL.INFO),
	DELETE_BOOTSTRAP_FILES_SUCCESS(LOG_LEVEL.INFO),
	DELETE_BOOTSTRAP_FILES_FAILURE(LOG_LEVEL.ERROR),
	REMOVING_CCMENTRY(LOG_LEVEL.INFO),
	REMOVE_CCMENTRY_SUCCESS(LOG_LEVEL.INFO),
	REMOVE_CCMENTRY_FAILURE(LOG_LEVEL.ERROR),
	REMOVE_NODE_SUCCESS(LOG_LEVEL.INFO),
	REMOVE_NODE_COMPLETED_WITH_ERRORS(LOG_LEVEL.INFO),
	REMOVE_NODE_FAILURE(LOG_LEVEL.INFO),
	CANT_WRITE_FILE(LOG_LEVEL.ERROR),
	INITIALIZING_BACKUP(LOG_LEVEL.INFO),
	BACKINGUP(LOG_LEVEL.INFO),
	BACKEDUP_TO_FILE(LOG_LEVEL.INFO),
	BACKUP_SUCCEEDED(LOG_LEVEL.INFO),
	BACKUP_COMPLETED_WITH_ERRORS(LOG_LEVEL.INFO),
	BACKUP_FAILED(LOG_LEVEL.INFO),
	BACKUP_OBJECT_SUCCESS(LOG_LEVEL.INFO),
	BACKUP_OBJECT_FAILURE(LOG_LEVEL.ERROR),
	INFOOBJECT_ID(LOG_LEVEL.INFO),
	INITIALIZING_RESTORE(LOG_LEVEL.INFO),
	RESTORED_FROM_FILE(LOG_LEVEL.INFO),
	RESTORE_SUCCEEDED(LOG_LEVEL.INFO),
	RESTORE_COMPLETED_WITH_ERRORS(LOG_LEVEL.INFO),
	RESTORE_FAILED(LOG_LEVEL.INFO),
	IMPORTING(LOG_LEVEL.INFO),
	IMPORTED_OBJECTS(LOG_LEVEL.INFO),
	DISREGARD_OBJECTS(LOG_LEVEL.INFO),
	IMPORT_PROGRESS(LOG_LEVEL.INFO),
	RESTORING(LOG_LEVEL.INFO),
	INITIALIZING_RESTORE_SHOWCONTENT(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_SUCCEEDED(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_COMPLETED_WITH_ERRORS(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_FAILED(LOG_LEVEL.INFO),
	READING(LOG_LEVEL.INFO),
	READ_OBJECTS(LOG_LEVEL.INFO),
	READ_PROGRESS(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_LABEL_HEADER(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_LABEL_NODE(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_LABEL_HOSTNAME(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_LABEL_INSTALL_LOCATION(LOG_LEVEL.INFO),
	RESTORE_SHOWCONTENT_LABEL_SERVERS(LOG_LEVEL.INFO),
	EXPECTED_OBJECTS_NOT_EXPORTED(LOG_LEVEL.INFO),
	RETRIEVED_OBJECT_SUCCESS(LOG_LEVEL.INFO),
	RETRIEVED_OBJECT_FAILURE(LOG_LEVEL.ERROR),
	RETRIEVED(LOG_LEVEL.INFO),
	MOVING(LOG_LEVEL.INFO),
	MOVENODE_IMPORT_PROGRESS(LOG_LEVEL.INFO),
	MOVENODE_EXPORT_PROGRESS(LOG_LEVEL.INFO),
	MOVENODE_EXECUTION_FAILURE(LOG_LEVEL.ERROR),
	MOVENODE_CANCELLED(LOG_LEVEL.INFO),
	FAILED_TO_COMMIT(LOG_LEVEL.ERROR),
	INITIALIZING_MOVENODE(LOG_LEVEL.INFO),
	MOVED(LOG_LEVEL.INFO),	
	MOVENODE_SUCCEEDED(LOG_LEVEL.INFO),
	MOVENODE_COMPLETED_WITH_ERRORS(LOG_LEVEL.INFO),
	MOVENODE_FAILED(LOG_LEVEL.INFO),
	CLUSTER_GUID_NOT_FOUND(LOG_LEVEL.ERROR),
	SOURCE_DEST_CLUSTERS_MUST_BE_DIFFERENT(LOG_LEVEL.ERROR),
	BOBJSLDDS_FAILED(LOG_LEVEL.INFO),
	BOBJSLDDS_FAILED_TO_LAUNCH(LOG_LEVEL.ERROR),
	BOBJSLDDS_STARTING(LOG_LEVEL.INFO),
	BOBJSLDDS_SUCCEEDED(LOG_LEVEL.INFO),
	BOBJSLDDS_USAGE(LOG_LEVEL.INFO),
	CCMSELECTDB_FAILED(LOG_LEVEL.INFO),
	CCMSELECTDB_FAILED_TO_LAUNCH(LOG_LEVEL.ERROR),
	CCMSELECTDB_STARTING(LOG_LEVEL.INFO),
	CCMSELECTDB_SUCCEEDED(LOG_LEVEL.INFO),
	CCMSELECTDB_USAGE(LOG_LEVEL.INFO),
	DEFAULT_ARGUMENT_USED(LOG_LEVEL.INFO),
	ERRORS_OCCURRED(LOG_LEVEL.INFO),
	LOG_AS_ERROR(LOG_LEVEL.ERROR),
	LOG_AS_INFO(LOG_LEVEL.INFO),
	HELP_ACTION(LOG_LEVEL.INFO),
	SCANNING_REMOTE_CMS(LOG_LEVEL.INFO),
	BOOTSTRAP_SCANNING(LOG_LEVEL.INFO),
	BOOTSTRAP_NAME_INVALID(LOG_LEVEL.ERROR),
	BOOTSTRAP_NAME_VALID(LOG_LEVEL.INFO),
	BOOTSTRAPFILE_PARSE_ERROR(LOG_LEVEL.WARNING),
	BOOTSTRAPFILE_MISSING_DATA(LOG_LEVEL.WARNING),
	BOOTSTRAP_NO_VALID_NODES(LOG_LEVEL.ERROR),
	BOOTSTRAP_VERIFY_NODE_PRESENCE(LOG_LEVEL.INFO),
	BOOTSTRAP_IGNORE_NODE_AUTOUPDATE(LOG_LEVEL.WARNING),
	BOOTSTRAP_IGNORE_NODE_DFUPLOAD(LOG_LEVEL.WARNING),
	BOOTSTRAP_DIFFERENT_CLUSTERS(LOG_LEVEL.ERROR),
	BOOTSTRAP_CREATESTYLE_HEURISTIC(LOG_LEVEL.INFO),
	BOOTSTRAP_CREATESTYLE_NONE(LOG_LEVEL.INFO),
	BOOTSTRAP_CREATESTYLE_CMS(LOG_LEVEL.INFO),
	BOOTSTRAP_CREATESTYLE_DEFAULT(LOG_LEVEL.INFO),
	AUTOUPDATE_NODE(LOG_LEVEL.INFO),
	DFUPLOAD_SUCCEEDED(LOG_LEVEL.INFO),
	DFUPLOAD_COMPLETED_WITH_ERRORS(LOG_LEVEL.ERROR),
	DFUPLOAD_FAILED(LOG_LEVEL.ERROR),
	DEPLOYDIR_IS_EMPTY_OR_INVALID(LOG_LEVEL.ERROR),
	/**
	 * Each constant's name is also its bundle key, so a new constant needs a matching entry in
	 * every bundle, or init reports it and toString returns the missing-entry text.
	 */
	USAGE_DFUPLOAD(LOG_LEVEL.INFO)

	;
	
	/**
	 * Available resource severity
	 */
	enum LOG_LEVEL
	{
		ERROR,
		WARNING,		
		INFO
	}
	
	/**
	 * Enumeration resource data
	 */
	private final LOG_LEVEL m_logLevel;
	/**
	 * Stays null for constants built with the one-argument constructor, so callers of getHelpResId
	 * must handle null.
	 */
	private final RESID m_helpResId;
	
	/**
	 * Enumeration constructor for resources
	 * @param logLevel LOG_LEVEL
	 */
	RESID(LOG_LEVEL logLevel)
	{
		m_logLevel = logLevel;
		m_helpResId = null;
	}

	/**
	 * Enumeration constructor for resources with conditional help text
	 * @param logLevel LOG_LEVEL (ignored, always ERROR)
	 * @param helpResId Help resource shown with this message
	 */
	RESID(LOG_LEVEL logLevel, RESID helpResId)
	{
		// NOTE: do not allow WARNING or INFO for conditional text
		m_logLevel = LOG_LEVEL.ERROR;
		// The help constant is stored as given, with no check that it is itself a help text.
		m_helpResId = helpResId;
	}

	
	public LOG_LEVEL getLogLevel() { return m_logLevel; }
	/**
	 * Returns null when the constant was declared without a help constant.
	 */
	public RESID getHelpResId() { return m_helpResId; }
	
	/**
	 * Initialization data
	 */
	static private ResourceBundle s_resource = null;
	/**
	 * Built on first use by the no-argument getLangPackClassLoader and then reused, so the jar
	 * directory is scanned only once per run.
	 */
	static private ClassLoader s_default_cl = null;
	
	/**
	 * Initialize resources from resource bundle for locale
	 * @param argsReader ArgsHelper with locale
	 */
	static void init(ArgsHelper argsReader) throws Exception
	{
		// Without a "locale" argument the JVM default locale is used unchanged.
		Locale locale = Locale.getDefault();
		String localeName = argsReader.getArg("locale");
		if (localeName != null)
		{
			// The one-argument Locale constructor takes the whole string as the language, so "de"
			// selects German, but "de_DE" is not split into language and country.
			locale = new Locale(localeName);
			// Setting the JVM-wide default also makes the later MessageFormat.format calls format
			// numbers and dates for this locale.
			Locale.setDefault(locale);
		}
		ClassLoader classLoader = getLangPackClassLoader();
		// getBundle walks the usual fallback chain, for example de_DE, then de, then the base
		// bundle, through the language pack loader; if no bundle is found the
		// MissingResourceException leaves init and s_resource keeps its earlier value.
		s_resource = ResourceBundle.getBundle("com.torvevia.smartservers.initsmartservers", locale, classLoader);
		
		// Report resource bundle entries that have no matching RESID enumeration
		Enumeration<String> keys = s_resource.getKeys();
		// getKeys also yields keys inherited from parent bundles, so a key defined only in the
		// base bundle is checked as well.
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			try
			{
				// Enum constants are public static fields, so a key matching any constant name is
				// found here; other keys are only reported and do not stop loading.
				RESID.class.getField(key);
			}
			catch (NoSuchFieldException e)
			{
				System.err.println("<Resource Bundle Error>: " + key + " is defined in the resource bundle but RESID does not have a corresponding enum.");
			}
		}
		
		// Check that everything in RESID enumerations is present in the resource bundle
		for(Field field : RESID.class.getFields())
		{
			try
			{
				// getString searches the whole parent chain and throws MissingResourceException
				// when no bundle in it defines the key; the value itself is discarded.
				s_resource.getString(field.getName());
			}
			catch (MissingResourceException e)
			{
				System.err.println("<RESID Error>: " + field.getName() +" is defined in RESID but the resource bundle does not have a corresponding entry.");
			}
		}
	}

	/**
	 * Text overload
	 * @return Message resource text without any replacement value
	 */
	@Override
	public String toString()
	{
		// An empty argument array still sends the text through MessageFormat, so single quotes are
		// treated as escapes and a pattern with "{0}" comes back with "{0}" left in place.
		return toString(new Object[0]);
	} // toString()
	/**
	 * Get resource text after values replacement
	 * @param args Values to replace placeholders
	 * @return String representation after values replacement
	 */
	public String toString(Object... args)
	{
		// Returned unchanged when init has not loaded a bundle yet.
		String s = "Missing resource file.";
		try
		{
			if (s_resource != null)
			{
				// The lookup key is the constant's name, for example "ADDNODE_FAILED".
				String pattern = s_resource.getString(name());
				// For example, the pattern "Found {0} files" with the argument 3 gives "Found 3
				// files"; a number such as 1234 is formatted for the default locale, giving
				// "1,234" in English.
				s = MessageFormat.format(pattern, args);
			}
		} 
		catch (MissingResourceException e)
		{
			// A constant with no bundle entry gives readable text naming the key instead of an
			// exception.
			s = "Missing resource entry for " + name() + ": " + e.getLocalizedMessage();
		}
		catch (Throwable e)
		{
			// Other failures, such as an IllegalArgumentException from a malformed pattern, are
			// turned into that exception's message, which may be null.
			s = e.getLocalizedMessage();
		}
		return s;
	}
	
	/**
	 * getLangPackClassLoader for language pack jars next to the application jar
	 * @param jarname Resources jar base name or null to use the application jar name
	 * @return Class loader for language pack jars, default classloader on error
	 */
	private static ClassLoader getLangPackClassLoader(String jarname)
	{
		// Default handler in case of errors
		ClassLoader cl = Console.class.getClassLoader();
		
		// Get current application jar path
		String classpath = System.getProperty("java.class.path");
		// Each early return falls back to the class loader of Console, which is also the parent of
		// the loader built at the end.
		if (classpath == null || classpath.length() == 0)
			return cl;
		// Only the first classpath entry is treated as the application jar whose directory and
		// name decide which language packs are found.
		String[] jars = classpath.split(File.pathSeparator);
		if (jars == null || jars.length == 0)
			return cl;
		if (jars[0] == null || jars[0].length() == 0)
			return cl;
		
		// Extract directory from jar path
		File thisjar = new File(jars[0]);
		// A bare entry such as "app.jar" has no parent, so the current directory "./" is searched
		// instead.
		String dir = thisjar.getParent();
		if (dir == null || dir.length() == 0)
			dir = "./";
		else
			if (!dir.endsWith("/") && !dir.endsWith("\\"))
				dir += '/';
			
		// If name is null, then use same language base name as current application jar
		if (jarname == null)
			jarname = thisjar.getName();
		if (jarname == null)
			return cl;
		String jarext = ".jar";
		// For example, "initsmartservers.jar" becomes the base name "initsmartservers".
		if (jarname.endsWith(jarext))
			jarname = jarname.substring(0, jarname.length() - jarext.length());
		
		// List possible jars
		String regexPattern = "^" + jarname + "_.+[.]jar$";
		// list returns null when the directory cannot be read or is not a directory, and then the
		// default loader is used.
		String[] fileNames = new File(dir).list();
		if (fileNames == null)
			return cl;
		
		// Find jars that match language name
		ArrayList<URL> urls = new ArrayList<URL>();
		for (String fileName: fileNames)
		{
			if (Pattern.matches(regexPattern,fileName))
			{
				try
				{
					// Backslashes are replaced so that a Windows path such as C:\app\x_de.jar
					// becomes the URL file:C:/app/x_de.jar.
					String urlString = "file:" + new File(dir + fileName).getAbsolutePath();
					urlString = urlString.replace('\\', '/');
					urls.add(new URL(urlString));
				}
				catch (MalformedURLException e)
				{
				}
			}
		}		
		
		// Build class loader
		URL [] urlArray = {};
		// The empty array only supplies the element type; toArray allocates one of the right size.
		urlArray = urls.toArray(urlArray);
		// Lookups ask the parent loader first, so resources on the normal classpath win over
		// same-named ones in language jars, and the jars supply only locale files the application
		// lacks; with no matching jars the loader simply delegates to the parent.
		return new URLClassLoader(urlArray, cl);
	} // getLangPackClassLoader(String)
	/**
	 * Cached getLangPackClassLoader based on the application jar name
	 * @return Class loader for language pack jars, default classloader on error
	 */
	private static ClassLoader getLangPackClassLoader()
	{
		// Default
		if (s_default_cl == null)
			s_default_cl = getLangPackClassLoader(null);
		// The first call fixes the loader for the rest of the run, so language jars added later
		// are not seen.
		return s_default_cl;		
	} // getLangPackClassLoader()
}
