package com.torvevia.smartservers;

import com.torvevia.smartservers.interfaces.ICommandLineArgs;
import com.torvevia.smartservers.utils.Logger;
import com.torvevia.smartservers.utils.NetUtils;
import com.torvevia.smartservers.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Command-line arguments.
 *
 */
public class CommandLineConfig
{
  /**
   * Default value for -pollseconds switch.
   * @see #m_pollseconds
   */
  public static final int DEFAULT_POLLSECONDS = 0;

  /**
   * Minimum value for -pollseconds switch.
   * @see #m_pollseconds
   */
  public static final int MIN_POLLSECONDS = 5;

  /**
   * Maximum value for -pollseconds switch.
   * @see #m_pollseconds
   */
  public static final int MAX_POLLSECONDS = 60 * 60; // 1 hour

  /**
   * Default value for -cascadeshutdown switch.
   * @see #m_cascadeShutdown
   */
  public static final boolean DEFAULT_CASCADESHUTDOWN = true;

  /**
   * Default number of crashes before a server is seen as "crashing".
   * @see #m_stopcount
   */
  public static final int DEFAULT_STOPCOUNT = 5;

  /**
   * Number of minutes of crash free activity needed to reset crash history for server.
   * @see #m_stopminutes
   */
  public static final int DEFAULT_STOPMINUTES = 60;

  /**
   * Default number of seconds allowed for a server to stop cleanly.
   * @see #m_stoptimeoutseconds
   */
  public static final int DEFAULT_STOPTIMEOUTSECONDS = -1;

  /**
   * Default number of seconds allowed for the SI_ADMIN_APP to stop cleanly.
   * @see #m_siastoptimeoutseconds
   */
  public static final int DEFAULT_SIASTOPTIMEOUTSECONDS = 15;

  /**
   * Default number of seconds allowed for a server to stop and start in a recycle.
   * @see #m_recycletimeoutseconds
   */
  public static final int DEFAULT_RECYCLETIMEOUTSECONDS = 60;

  /**
   * Any value for -stoptimeoutsec other than -1 that is not above MIN_STOPTIMEOUTSECONDS will be changed
   * to MIN_STOPTIMEOUTSECONDS. {@link #m_stoptimeoutseconds}
   */
  public static final int MIN_STOPTIMEOUTSECONDS = 0;

  /**
   * Any value for -siastoptimeoutsec other than -1 that is not above MIN_SIASTOPTIMEOUTSECONDS will be changed
   * to MIN_SIASTOPTIMEOUTSECONDS. {@link #m_siastoptimeoutseconds}
   */
  public static final int MIN_SIASTOPTIMEOUTSECONDS = 0;

  /**
   * Any value for -recycletimeoutsec other than -1 that is not above MIN_RECYCLETIMEOUTSECONDS will be changed
   * to MIN_RECYCLETIMEOUTSECONDS. {@link #m_recycletimeoutseconds}
   */
  public static final int MIN_RECYCLETIMEOUTSECONDS = 0;

  /**
   * Default value for the -fips switch.
   * @see #m_fips
   */
  public static final boolean DEFAULT_SERVER_FIPS_MODE = false;

  /**
   * Option for -traceconsole
   */
  public static enum Stream { STDOUT, STDERR }

  /**
   * Read-only set of all the Stream elements
   */
  static public final Set<Stream> ALL_STREAMS = Collections.unmodifiableSet(EnumSet.allOf(Stream.class));

  /**
   * -name: node name.
   */
  public String m_name = null;

  /**
   * -debugport
   */
  public int m_debug_port = 0;

  /**
   * -cascadeshutdown and -fastshutdown
   */
  public boolean m_cascadeShutdown = DEFAULT_CASCADESHUTDOWN;

  /**
   * -port
   */
  public String m_bindspec = null;

  /**
   * -ipv6
   */
  public String m_ipv6 = null;

  /**
   * -pollseconds
   */
  public int m_pollseconds = DEFAULT_POLLSECONDS;

  /**
   * -boot: the path to the bootstrap xml file.
   */
  public String m_bootstrapFilePath = null ;

  /**
   * -dbinfo: the path to the dbinfo file.
   */
  public String m_dbinfoFilePath = null ;

  /**
   * -noauditor
   */
  public boolean m_noauditor = false ;

  /**
   * Host name
   */
  public String m_hostname = null;

  /**
   * -numericip
   */
  public boolean m_numericip = false;

  /**
   * List of CMS local names. Multiple -ns arguments can be specified.
   */
  public List<String> m_cmsNames = new ArrayList<String>();

  /**
   * -stopcount
   */
  public int m_stopcount = DEFAULT_STOPCOUNT;

  /**
   * -stopminutes
   */
  public int m_stopminutes = DEFAULT_STOPMINUTES;

  /**
   * -stoptimeoutsec
   */
  public int m_stoptimeoutseconds = DEFAULT_STOPTIMEOUTSECONDS;

  /**
   * -siastoptimeoutsec
   */
  public int m_siastoptimeoutseconds = DEFAULT_SIASTOPTIMEOUTSECONDS;

  /**
   * -recycletimeoutsec
   */
  public int m_recycletimeoutseconds = DEFAULT_RECYCLETIMEOUTSECONDS;

  /**
   * -threads
   */
  public int m_threads = 0;

  /**
   * -piddir
   *
   * @see #m_pidfile
   */
  public String m_piddir = null;

  /**
   * -pidfile
   *
   * This option is an alternative to '-piddir'.
   *
   * @see #m_piddir
   */
  public String m_pidfile = null;

  /**
   * -noping
   */
  public boolean m_pingBeforeConnect = true;

  /**
   * -traceinipath
   */
  public String m_traceiniPath = null;

  /**
   * Set by the -tracecms switch
   */
  public boolean m_trace_cms = false;
  /**
   * Set by the -traceservers switch
   */
  public boolean m_trace_servers = false;

  /**
   * -noautobootservers
   */
  public boolean m_autoboot_servers = true;

  /**
   * -serverkillwait
   */
  public boolean m_waitOnKillServer = false;
  
  /**
   * -traceconsole: Tuning setting to enable tracing on the console
   */
  public Set<Stream> m_trace_console = Collections.emptySet();

  /**
   * -protocol
   */
  public String m_protocol = null;
  public String m_ssl_certdir = null;
  public String m_ssl_cert = null;
  public String m_ssl_trustedcert = null;
  public String m_ssl_key = null;
  public String m_ssl_key_passphrase = null;

  /**
   * -fips
   */
  public boolean m_fips = DEFAULT_SERVER_FIPS_MODE ;

  /**
   * Parse the -traceconsole argument
   * @param value comma or whitespace separated list of values
   * @return non-null, read-write Set
   */
  static public Set<Stream> parseTraceConsole(String value)
  {
    Set<Stream> traced = EnumSet.noneOf(Stream.class);
    // Trimming first stops leading or trailing blanks from producing an empty first or last token.
    // Separators are one comma or whitespace character with any blanks around it, so "stdout ,
    // STDERR" gives ["stdout", "STDERR"]. An empty value, or ",," inside the list, yields an empty
    // token, which is warned about and skipped.
    for (String e : value.trim().split("\\s*(\\s|,)\\s*")) {
      boolean matched = false;
      for (Stream s : Stream.values()) {
        // Matching ignores case, and the EnumSet absorbs duplicates, so "stdout,STDOUT" selects
        // one stream.
        if (s.name().equalsIgnoreCase(e)) {
          traced.add(s);
          matched = true;
          break;
        }
      }
      if (!matched) {
        Logger.LOG.warn(Logger.TEXT.IGNORED_UNKNOWN_STREAM, e);
      }
    }
    // The result is never null. If nothing matched, the set is empty.
    return traced;
  }

  /**
   * A null or blank string returns at once with every field at its default. m_hostname then stays
   * null, because the host-name fallback only runs in init(String[]).
   */
  public void init(String args)
  {
    if (args == null) {
      return;
    }
    args = args.trim();
    if (args.length() == 0) {
      return;
    }

    //
    // the arguments can be passed either as an array or string, i.e.
    //   1) String format: -name node1 -port host1.example -boot c:\temp\node1.bootstrap.xml
    //   2) Array format: 
    //    -name
    //    node1 
    //    -port
    //    host1.example 
    //    -boot 
    //    c:\temp\node1.bootstrap.xml
    // If the arguments are in the same line, the string format is used.  We need to convert it to an array
    // to allow further processing.
    //
    
    List<String> argv = StringUtils.TokenizeCommandLine( args, null );
    // If the tokenizer returns null, parsing stops and the defaults are kept.
    if (argv == null) {
      return;
    }

    String[] argsArray = new String[0] ;
    // Passing a zero-length array lets toArray allocate a String[] of exactly argv.size()
    // elements.
    argsArray = argv.toArray(argsArray) ;
    init(argsArray);
  }

  /**
   * Verifies AND applies the supplied command line arguments
   *
   * @param args Command line arguments
   */
  public void init(String[] args)
  {
    //
    // Parse command-line arguments.
    //
    int i = 0;
    for (i = 0; i < args.length; i++)
    {
      // If the last token is not a known switch, it is ignored.
      if (i == args.length - 1)
      {
        // A final token is kept only if it matches an entry of CMDLINE_SWITCHES, ignoring case. A
        // value that follows a switch is consumed by that switch's ++i, so only a stray trailing
        // token reaches this check.
        boolean argIsASwitch = false;
        for (int j = 0; j < ICommandLineArgs.CMDLINE_SWITCHES.length; j++)
        {
          if (args[i].compareToIgnoreCase(ICommandLineArgs.CMDLINE_SWITCHES[j]) == 0)
          {
            argIsASwitch = true;
            break;
          }
        }

        if (!argIsASwitch)
        {
          // Ignore for the moment
          Logger.LOG.warn(Logger.TEXT.IGNORED_COMMAND_LINE_OPTION, args[i]);
          continue;
        }
      }

      if (args[i].compareToIgnoreCase("-name")==0)
      {
        // Switches that take a value advance i past it, so the value is never examined as a switch
        // itself. If a switch is repeated, the last occurrence wins.
        m_name = args[++i];
        Logger.LOG.info(Logger.TEXT.EQUALS, "node name", m_name);
      }
      else if (args[i].compareToIgnoreCase("-pollseconds")==0)
      {
        try
        {
          m_pollseconds = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          // A non-numeric value gives 0, which disables polling. Range clamping happens only after
          // the loop, so it applies to whichever -pollseconds came last.
          m_pollseconds = DEFAULT_POLLSECONDS;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "poll time", m_pollseconds);
      }
      else if (args[i].compareToIgnoreCase("-fastshutdown")==0)
      {
        m_cascadeShutdown = false;
        Logger.LOG.info(Logger.TEXT.EQUALS, "cascade shutdown", m_cascadeShutdown);
      }
      else if (args[i].compareToIgnoreCase("-cascadeshutdown")==0)
      {
        m_cascadeShutdown = true;
        Logger.LOG.info(Logger.TEXT.EQUALS, "cascade shutdown", m_cascadeShutdown);
      }
      else if (args[i].compareToIgnoreCase("-debugport")==0)
      {
        try
        {
          m_debug_port = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          // A non-numeric port becomes -1, which is kept apart from the default of 0.
          m_debug_port = -1;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "debug port", m_debug_port);
      }
      else if (args[i].compareToIgnoreCase("-port")==0)
      {
        m_bindspec = args[++i];
        Logger.LOG.info(Logger.TEXT.EQUALS, "port", m_bindspec);
      }
      else if (args[i].compareToIgnoreCase("-ipv6")==0)
      {
        m_ipv6 = args[++i];
        Logger.LOG.info(Logger.TEXT.EQUALS, "ipv6", m_ipv6);
      }
      else if (args[i].compareToIgnoreCase("-numericip")==0)
      {
        m_numericip = true;
        Logger.LOG.info(Logger.TEXT.EQUALS, "numeric ip", m_numericip);
      }
      else if (args[i].compareToIgnoreCase("-noping")==0)
      {
        m_pingBeforeConnect = false;
        Logger.LOG.info(Logger.TEXT.EQUALS, "pingBeforeConnect", m_pingBeforeConnect);
      }
      else if (args[i].compareToIgnoreCase("-threads")==0)
      {
        try
        {
          m_threads = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          m_threads = 0;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "threads", m_threads);
      }
      else if (args[i].compareToIgnoreCase("-boot") == 0 )
      {
          m_bootstrapFilePath = args[++i];
          Logger.LOG.info(Logger.TEXT.EQUALS, "bootstrap file", m_bootstrapFilePath);
      }
      else if (args[i].compareToIgnoreCase("-dbinfo") == 0 )
      {
          m_dbinfoFilePath = args[++i];
          Logger.LOG.info(Logger.TEXT.EQUALS, "dbinfo file", m_dbinfoFilePath);
      } 
      else if (args[i].compareToIgnoreCase("-noauditor") == 0 )
      {
          m_noauditor = true;
          Logger.LOG.info(Logger.TEXT.EQUALS, "no auditor", m_noauditor);
      } 
      else if (args[i].compareToIgnoreCase("-ns") == 0 )
      {
          // Each -ns appends to the list. Names are kept in command-line order, and a name given
          // twice appears twice.
          m_cmsNames.add(args[++i]);
          Logger.LOG.info(Logger.TEXT.ADDING, "cms", args[i]);
      } 
      else if (args[i].compareToIgnoreCase("-hostname") == 0)
      {
        m_hostname = args[++i];
        Logger.LOG.info(Logger.TEXT.EQUALS, "hostname", m_hostname);
      }
      // -stopcount x    Maximum number of failures. (default: 5)
      else if (args[i].compareToIgnoreCase("-stopcount")==0)
      {
        try
        {
          m_stopcount = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          m_stopcount = DEFAULT_STOPCOUNT;
        }
        // Both a non-numeric value and any value of zero or less fall back to 5. For example,
        // -stopcount 0 gives 5. Positive values have no upper bound.
        if (m_stopcount <= 0)
        {
          m_stopcount = DEFAULT_STOPCOUNT;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "stop count", m_stopcount);
      }
      // -stopminutes x  Number of minutes allowed without failures. (default: 60)
      else if (args[i].compareToIgnoreCase("-stopminutes")==0)
      {
        try
        {
          m_stopminutes = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          m_stopminutes = DEFAULT_STOPMINUTES;
        }
        // As with -stopcount, a value of zero or less, or a non-numeric one, becomes 60.
        if (m_stopminutes <= 0)
        {
          m_stopminutes = DEFAULT_STOPMINUTES;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "stop minutes", m_stopminutes);
      }
      // -stoptimeoutsec x  Number of seconds allowed for the stop process to finish cleanly. (default: -1)
      else if (args[i].compareToIgnoreCase("-stoptimeoutsec")==0)
      {
        try
        {
          m_stoptimeoutseconds = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          m_stoptimeoutseconds = DEFAULT_STOPTIMEOUTSECONDS;
        }
        // -1 passes through unchanged. Every other value of zero or less becomes
        // MIN_STOPTIMEOUTSECONDS (0), so -5 gives 0. Positive values are not capped.
        if (m_stoptimeoutseconds != -1 && m_stoptimeoutseconds <= 0)
        {
          m_stoptimeoutseconds = MIN_STOPTIMEOUTSECONDS;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "stop timeout seconds", m_stoptimeoutseconds );
      }
      // -siastoptimeoutsec x  Number of seconds allowed for the SI_ADMIN_APP stop process to finish cleanly.
      // (default: 15)
      else if (args[i].compareToIgnoreCase("-siastoptimeoutsec")==0)
      {
        try
        {
          m_siastoptimeoutseconds = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          m_siastoptimeoutseconds = DEFAULT_SIASTOPTIMEOUTSECONDS;
        }
        // Same rule as -stoptimeoutsec: -1 is kept and other non-positive values become 0. A
        // non-numeric value restores 15.
        if (m_siastoptimeoutseconds != -1 && m_siastoptimeoutseconds <= 0)
        {
          m_siastoptimeoutseconds = MIN_SIASTOPTIMEOUTSECONDS;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "SIA stop timeout seconds", m_siastoptimeoutseconds );
      }
      // -recycletimeoutsec x  Number of seconds allowed for the recycle process to finish cleanly. (default: 60 seconds)
      else if (args[i].compareToIgnoreCase("-recycletimeoutsec")==0)
      {
        try
        {
          m_recycletimeoutseconds = Integer.parseInt(args[++i]);
        }
        catch (NumberFormatException e)
        {
          m_recycletimeoutseconds = DEFAULT_RECYCLETIMEOUTSECONDS;
        }
        // Same rule again: -1 is kept and other non-positive values become 0. A non-numeric value
        // restores 60.
        if (m_recycletimeoutseconds != -1 && m_recycletimeoutseconds <= 0)
        {
          m_recycletimeoutseconds = MIN_RECYCLETIMEOUTSECONDS;
        }
        Logger.LOG.info(Logger.TEXT.EQUALS, "Recycle timeout seconds", m_recycletimeoutseconds );
      }      
      else if (args[i].compareToIgnoreCase("-protocol")==0)
      {
        // Unlike most switches, the values of -protocol and the -ssl_* switches are trimmed and
        // not logged.
        m_protocol = args[++i].trim();
      }
      else if (args[i].compareToIgnoreCase("-ssl_certdir")==0)
      {
        m_ssl_certdir = args[++i].trim();
      }
      else if (args[i].compareToIgnoreCase("-ssl_mycertificate")==0)
      {
        m_ssl_cert = args[++i].trim();
      }
      else if (args[i].compareToIgnoreCase("-ssl_trustedcertificate")==0)
      {
        m_ssl_trustedcert = args[++i].trim();
      }
      else if (args[i].compareToIgnoreCase("-ssl_mykey")==0)
      {
        m_ssl_key = args[++i].trim();
      }
      else if (args[i].compareToIgnoreCase("-ssl_mykey_passphrase")==0)
      {
        m_ssl_key_passphrase = args[++i].trim();
      }
      else if (args[i].compareToIgnoreCase("-fips")==0)
      {
        m_fips = true;
        Logger.LOG.info(Logger.TEXT.EQUALS, "fips mode", m_fips );
      }


      //
      // Ignored switches
      //

      else if (args[i].compareToIgnoreCase("-fg")==0)
      {
        // Ignore -fg.
      }
      //
      // -pidfile | -piddir
      //
      else if ( (args[i].compareToIgnoreCase("-pidfile") == 0) )
      {
        // -pidfile and -piddir are stored independently. Both may be set, and nothing here picks
        // one over the other.
        m_pidfile = args[++i];
        Logger.LOG.info(Logger.TEXT.EQUALS, "pid file", m_pidfile );
      }
      else if ( (args[i].compareToIgnoreCase("-piddir") == 0) )
      {
        m_piddir = args[++i];
        Logger.LOG.info(Logger.TEXT.EQUALS, "pid dir", m_piddir );
      }

      // -tracecms
      else if (args[i].compareToIgnoreCase("-tracecms")==0)
      {
        m_trace_cms = true;
      }
      else if (args[i].compareToIgnoreCase("-traceservers")==0)
      {
        m_trace_servers = true;
      }
      else if (args[i].compareToIgnoreCase("-tracesdk")==0)
      {
        // Ignore -tracesdk.
      }
      else if (args[i].compareToIgnoreCase("-noautobootservers")==0)
      {
        m_autoboot_servers = false;
      }
      else if (args[i].compareToIgnoreCase("-serverkillwait")==0)
      {
        m_waitOnKillServer = true;
      }
      else if (args[i].compareToIgnoreCase("-traceconsole")==0)
      {
        // The value is optional. The next token is taken as the stream list only if it exists and
        // does not start with "-". A bare -traceconsole selects every stream.
        if (i+1 < args.length && args[i+1].startsWith("-") == false) {
          m_trace_console = parseTraceConsole(args[++i]);
        }
        else {
          // This shares the unmodifiable ALL_STREAMS set, and the default is the unmodifiable
          // empty set. Only a parsed list yields a mutable set, so callers must not modify
          // m_trace_console.
          m_trace_console = ALL_STREAMS;
        }
      }
      else if (args[i].compareToIgnoreCase("-loggingpath")==0)
      {
        // The value is consumed so it is not parsed as a switch, but it is otherwise unused.
        ++i; // Ignore argument.
      }
      else if (args[i].compareToIgnoreCase("-traceinipath")==0)
      {
        ++i;
        m_traceiniPath = args[i];
      }
      else if (args[i].compareToIgnoreCase("-facility")==0)
      {
        ++i; // Ignore argument.
      }
      else if (args[i].compareToIgnoreCase("-sysloghostname")==0)
      {
        ++i; // Ignore argument.
      }
      else if (args[i].compareToIgnoreCase("-trace")==0)
      {
        // Skip the following token only if it is a trace level.
        ++i;
        // The value after -trace is optional. The next token is consumed only if it is one of
        // DEBUG, INFO, WARN, ERROR or FATAL, in any case. Otherwise i is stepped back so that
        // token is parsed as the next switch. When -trace is the last token, i reaches args.length
        // and the loop ends.
        if (i < args.length)
        {
          String trace = args[i];

          if ( (trace.compareToIgnoreCase("DEBUG") != 0) &&
               (trace.compareToIgnoreCase("INFO") != 0) &&
               (trace.compareToIgnoreCase("WARN") != 0) &&
               (trace.compareToIgnoreCase("ERROR") != 0) &&
               (trace.compareToIgnoreCase("FATAL") != 0) )
          {
            --i;
          }
        }
      }
      else
      {
        // Ignore for the moment
        Logger.LOG.warn(Logger.TEXT.UNRECOGNIZED_COMMAND_LINE_OPTION, args[i]);
      }
    }

    //
    // Double check host name.
    //
    if ((m_hostname == null) || (m_hostname.length() == 0))
    {
      // The fallback runs after the loop, so a missing or empty -hostname gets the local host name
      // no matter where the switch appeared.
      m_hostname = NetUtils.getHostName();
    }
    Logger.LOG.info(Logger.TEXT.EQUALS, "hostname", m_hostname );

    //
    // Make sure poll value falls in acceptable range.
    //
    if (m_pollseconds == 0)
    {
      // Only 0 disables polling and is left unchanged. It is also the default and the result of a
      // non-numeric value.
      Logger.LOG.info(Logger.TEXT.ECHO, "SIA polling of the CMS is disabled.");
    }
    else if ( m_pollseconds < MIN_POLLSECONDS )
    {
      // Negative values land here too. For example, both -3 and 2 become 5.
      Logger.LOG.info(Logger.TEXT.CHANGING_FROM_TO, "polltime", m_pollseconds, MIN_POLLSECONDS);
      m_pollseconds = MIN_POLLSECONDS;
    }
    else if ( m_pollseconds > MAX_POLLSECONDS )
    {
      Logger.LOG.info(Logger.TEXT.CHANGING_FROM_TO, "polltime", m_pollseconds, MAX_POLLSECONDS);
      // Anything above one hour is capped. For example, 7200 becomes 3600.
      m_pollseconds = MAX_POLLSECONDS;
    }
    else
    {
      Logger.LOG.info(Logger.TEXT.USING, "polltime", m_pollseconds);
    }
  }
};
