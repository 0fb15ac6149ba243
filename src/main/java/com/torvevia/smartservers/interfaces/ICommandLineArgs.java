package com.torvevia.smartservers.interfaces;

/**
 * This interface holds static string constants for the syntax of the command
 * line used to launch the server process.
 *  
 */
public interface ICommandLineArgs
{
	// command line switches
	public final static String CMDLINE_BOOTSTRAP = "-boot"; //$NON-NLS-1$
	/**
	 * Each constant is the literal token on the launch command line, so changing a value changes
	 * the accepted syntax.
	 */
	public final static String CMDLINE_NOAUDITOR = "-noauditor"; //$NON-NLS-1$
	public final static String CMDLINE_NO_AUTOBOOT_SERVERS = "-noautobootservers"; //$NON-NLS-1$
	public final static String CMDLINE_AUTOBOOT = "-autoboot"; //$NON-NLS-1$
	public final static String CMDLINE_FACILITY = "-facility"; //$NON-NLS-1$
	public final static String CMDLINE_STOPMINUTES = "-stopminutes"; //$NON-NLS-1$
	public final static String CMDLINE_STOPCOUNT = "-stopcount"; //$NON-NLS-1$
	public final static String CMDLINE_NAME = "-name"; //$NON-NLS-1$
	/**
	 * CMDLINE_HOST and CMDLINE_HOSTNAME are two different switches: "-hostname" and
	 * "-sysloghostname".
	 */
	public final static String CMDLINE_HOST = "-hostname"; //$NON-NLS-1$
	public final static String CMDLINE_HOSTNAME = "-sysloghostname"; //$NON-NLS-1$
	public final static String CMDLINE_POLL = "-pollseconds"; //$NON-NLS-1$
	public final static String CMDLINE_REINITIALIZEDB = "-reinitializedb"; //$NON-NLS-1$
	public final static String CMDLINE_DBINFO = "-dbinfo"; //$NON-NLS-1$
	public final static String CMDLINE_NS = "-ns"; //$NON-NLS-1$
	public final static String CMDLINE_PORT = "-port"; //$NON-NLS-1$
	public final static String CMDLINE_TRACE = "-trace"; //$NON-NLS-1$
	public final static String CMDLINE_TRACEINIPATH = "-traceinipath"; //$NON-NLS-1$
	public final static String CMDLINE_TRACE_CONSOLE = "-traceconsole"; //$NON-NLS-1$
	public final static String CMDLINE_TRACE_SERVERS = "-traceservers"; //$NON-NLS-1$
	public final static String CMDLINE_TRACE_SDK = "-tracesdk"; //$NON-NLS-1$
	public final static String CMDLINE_TRACE_CMS = "-tracecms"; //$NON-NLS-1$
	public final static String CMDLINE_PIDFILE = "-pidfile"; //$NON-NLS-1$
	public final static String CMDLINE_PIDDIR = "-piddir"; //$NON-NLS-1$
	public final static String CMDLINE_LOGGINGPATH = "-loggingpath"; //$NON-NLS-1$
	public final static String CMDLINE_STOPTIMEOUTSECONDS = "-stoptimeoutsec"; //$NON-NLS-1$
	public final static String CMDLINE_SIASTOPTIMEOUTSECONDS = "-siastoptimeoutsec"; //$NON-NLS-1$
	public final static String CMDLINE_RECYCLETIMEOUTSECONDS = "-recycletimeoutsec"; //$NON-NLS-1$
	public final static String CMDLINE_NOPING = "-noping"; //$NON-NLS-1$
	public final static String CMDLINE_THREADS = "-threads"; //$NON-NLS-1$
	public final static String CMDLINE_CASCADESHUTDOWN = "-cascadeshutdown"; //$NON-NLS-1$
	public final static String CMDLINE_FASTSHUTDOWN = "-fastshutdown"; //$NON-NLS-1$
	public final static String CMDLINE_RESTART = "-restart"; //$NON-NLS-1$
	public final static String CMDLINE_FG = "-fg"; //$NON-NLS-1$
	public final static String CMDLINE_FIPS = "-fips"; //$NON-NLS-1$
	public final static String CMDLINE_IPV6 = "-ipv6"; //$NON-NLS-1$
	public final static String CMDLINE_DEBUGPORT = "-debugport"; //$NON-NLS-1$
	public final static String CMDLINE_JAR = "-jar"; //$NON-NLS-1$
	public final static String CMDLINE_CLASSPATH = "-classpath"; //$NON-NLS-1$
	public final static String CMDLINE_CP = "-cp"; //$NON-NLS-1$

	// JVM arguments
	public final static String CMDLINE_JAVA_ARGS = "-javaargs"; //$NON-NLS-1$
	/**
	 * Ends in ':' because the JVM takes the library name straight after it, so this is matched as
	 * a prefix of a longer argument.
	 */
	public final static String CMDLINE_AGENT_LIB = "-agentlib:"; //$NON-NLS-1$
	public final static String CMDLINE_JAVA_AGENT = "-javaagent:"; //$NON-NLS-1$

	// pseudocommands
	public final static String CMDLINE_AGENT_NAME = "-Dcom.wily.introscope.agent.agentName="; //$NON-NLS-1$
	public final static String CMDLINE_AGENT_PROFILE = "-Dcom.wily.introscope.agentProfile="; //$NON-NLS-1$


	// add this command line arg for the number of seconds to wait for the "kill
	// -9" of child servers on forced termination
	public final static String CMDLINE_WAIT_ON_KILL_SERVER = "-serverkillwait";

	public final static String CMDLINE_NUMERICIP = "-numericip";
	
	// command line switches that take values
	final static String CMDLINE_PROTOCOL = "-protocol";
	final static String CMDLINE_SSL_CERTDIR = "-ssl_certdir";
	final static String CMDLINE_SSL_CERT = "-ssl_mycertificate";
	final static String CMDLINE_SSL_KEY = "-ssl_mykey";
	final static String CMDLINE_SSL_KEY_PASSPHRASE = "-ssl_mykey_passphrase";
	final static String CMDLINE_SSL_TRUSTEDCERT = "-ssl_trustedcertificate";
	

	/**
	 * Flags grouped as switches; an entry must be one of the constants above for the exact token
	 * to match.
	 */
	public final static String [] CMDLINE_SWITCHES =
	{
		CMDLINE_AUTOBOOT, 
		CMDLINE_BOOTSTRAP, 
		CMDLINE_CASCADESHUTDOWN,
		CMDLINE_FASTSHUTDOWN, 
		CMDLINE_FG, 
		CMDLINE_FIPS, 
		CMDLINE_NO_AUTOBOOT_SERVERS,
		CMDLINE_NOAUDITOR, 
		CMDLINE_NOPING,
		CMDLINE_NUMERICIP,
		CMDLINE_REINITIALIZEDB, 
		CMDLINE_RESTART, 
		CMDLINE_TRACE, 
		CMDLINE_TRACE_CMS,
		CMDLINE_TRACE_CONSOLE, 
		CMDLINE_TRACE_SERVERS, 
		CMDLINE_TRACE_SDK, 
		CMDLINE_WAIT_ON_KILL_SERVER
	};

	/**
	 * Every entry is a prefix ending in '=' or ':', so an argument has to be tested with
	 * startsWith rather than equals to match it.
	 */
	public final static String [] CMDLINE_UNMODIFIABLE_JVM =
	{
		CMDLINE_AGENT_NAME,		
		CMDLINE_AGENT_PROFILE,
		CMDLINE_JAVA_AGENT
	};

	/**
	 * Trailing comma after the last element is legal in a Java array initializer; the SSL entries
	 * include the key passphrase switch.
	 */
	public final static String [] CMDLINE_UNMODIFIABLE = 
	{
		CMDLINE_AUTOBOOT, 
		CMDLINE_DBINFO, 
		CMDLINE_FG, 
		CMDLINE_FIPS,
		CMDLINE_NAME, 
		CMDLINE_NS, 
		CMDLINE_PIDFILE, CMDLINE_RESTART,
		// SSL options
		CMDLINE_PROTOCOL, CMDLINE_SSL_CERTDIR, CMDLINE_SSL_CERT,
		CMDLINE_SSL_KEY, CMDLINE_SSL_KEY_PASSPHRASE, CMDLINE_SSL_TRUSTEDCERT,
	};
}
