package com.torvevia.smartservers;

import com.torvevia.smartservers.utils.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to parse the command line arguments.
 */
public class ArgsHelper
{
    // list of possible arguments
    /**
     * cms
     */
    public static final String CMDLINE_CMS = "cms";

    /**
     * fallback CMS
     */
    public static final String CMDLINE_FALLBACK_CMS = "fallbackcms";

    /**
     * username
     */
    public static final String CMDLINE_USER = "username";

    /**
     * password
     */
    public static final String CMDLINE_PASSWORD = "password";

    /**
     * authentication
     */
    public static final String CMDLINE_AUTH = "authentication";

    /**
     * Default administrator user name
     */
    public static final String DEFAULT_USER = "Administrator";

    /**
     * Default administrator password
     */
    public static final String DEFAULT_PASSWORD = "";

    /**
     * default authentication type
     */
    public static final String DEFAULT_AUTH = "secEnterprise";

    /**
     * Platform.
     */
    public static final String CMDLINE_PLATFORM = "platform";

    /**
     * License key.
     */
    public static final String CMDLINE_LICENSEKEY = "license";

    /**
     * Logon token.
     */
    public static final String CMDLINE_LOGONTOKEN = "logontoken";

    /**
     * Backup repository.
     */
    public static final String CMDLINE_BACKUP = "backup";

    /**
     * Restore repository.
     */
    public static final String CMDLINE_RESTORE = "restore";

    /**
     * Move a node's repository to this node.
     */
    public static final String CMDLINE_MOVENODE = "movenode";

    /**
     * Regional locale.
     */
    public static final String CMDLINE_LOCALE = "locale";

    /**
     * Generate dots.
     */
    public static final String CMDLINE_DOTS = "dots";

    /**
     * Import directory.
     */
    public static final String CMDLINE_IMPORTDIR = "importdir";

    /**
     * Prints out help text.
     */
    public static final String CMDLINE_HELP = "help";

    /**
     * Upload files to the repository.
     */
    public static final String CMDLINE_DF_UPLOAD = "deployfiles";

    /**
     * Adopt a cluster from an old installation.
     */
    public static final String CMDLINE_ADOPT = "adopt";

    /**
     * Auto update self while adopt.
     */
    public static final String CMDLINE_AUTOUPDATE = "autoupdate";

    /**
     * Start CCM on specified port while adopt.
     */
    public static final String CMDLINE_CADPORT = "siaport";

    /**
     * Create the cluster as a new cluster during adopt process.
     */
    public static final String CMDLINE_CREATECMS = "createcms";

    /**
     * Create servers.
     */
    public static final String CMDLINE_CREATESERVERS = "createservers";

    /**
     * Dev mode.
     */
    public static final String CMDLINE_DEVMODE = "devmode";

    /**
     * Export directory.
     */
    public static final String CMDLINE_EXPORTDIR = "exportdir";

    /**
     * Do not contact the CMS.
     */
    public static final String CMDLINE_NOCMS = "nocms";

    /**
     * Do not load servers.
     */
    public static final String CMDLINE_NOSERVERS = "noservers";

    /**
     * Update.
     */
    public static final String CMDLINE_UPDATE = "update";

    /**
     * Use temporary cms.
     */
    public static final String CMDLINE_USETEMPCMS = "usetempcms";

    /**
     * Directory to launch CCM in.
     */
    public static final String CMDLINE_CMSPATH = "cmspath";

    /**
     * Override the CMS directory name.
     */
    public static final String CMDLINE_CMSDIR = "cmsdir";

    /**
     * Use a db information file to build the connection info string.
     */
    public static final String CMDLINE_DBINFO = "dbinfo";

    /**
     * CMS port.
     */
    public static final String CMDLINE_CMSPORT = "cmsport";

    /**
     * where do we want the logging file?
     */
    public static final String CMDLINE_LOGGINGPATH = "loggingPath";

    /**
     * static variable storing the trace flag to turn on the temporary CMS tracing
     */
    public static final String CMDLINE_TRACE = "trace";
    
    /**
     * Reinitialize the database.
     */
    public static final String CMDLINE_REINITIALIZEDB = "reinitializedb";

    /**
     * Database driver.
     */
    public static final String CMDLINE_DBDRIVER = "dbdriver";

    /**
     * DB connection string.
     */
    public static final String CMDLINE_CONNECT = "connect";
    
    /**
     * Auditing DB driver.
     */
    public static final String CMDLINE_AUDITDBDRIVER = "auditdbdriver";

    /**
     * Auditing DB connection string.
     */
    public static final String CMDLINE_AUDITDBCONNECT = "auditdbconnect";
    
    /**
     * DB connection key.
     */
    public static final String CMDLINE_DBKEY = "dbkey";

    /**
     * No auditor.
     */
    public static final String CMDLINE_NOAUDITOR = "noauditor";

    /**
     * Node name for creating a new node to an existing cluster.
     */
    public static final String CMDLINE_NODENAME = "name";

    /**
     * Node name to be removed
     */
    public static final String CMDLINE_REMOVENODE = "removenode";

    /**
     * Force parameter to disable type checking
     */
    public static final String CMDLINE_FORCE = "force";

    /**
     * Destination CMS for Migrate
     */
    public static final String CMDLINE_DESTCMS = "destcms";

    /**
     * Destination user for Migrate
     */
    public static final String CMDLINE_DESTUSER = "destusername";

    /**
     * Destination password for Migrate
     */
    public static final String CMDLINE_DESTPASSWORD = "destpassword";

    /**
     * Destination auth for Migrate
     */
    public static final String CMDLINE_DESTAUTH = "destauthentication";

    /**
     * Destination db driver for Migrate
     */
    public static final String CMDLINE_DESTDBDRIVER = "destdbdriver";

    /**
     * Destination db connection for Migrate Command line
     */
    public static final String CMDLINE_DESTCONNECT = "destconnect";

    /**
     * Destination db key for Migrate
     */
    public static final String CMDLINE_DESTDBKEY = "destdbkey";

    /**
     * If printing the object then print it's xml form 
     */
    public static final String CMDLINE_SHOWCONTENT = "showcontent";

    /**
     * Auto delete the Object while removing the node. Should be used with 'removenode'
     */
    public static final String CMDLINE_AUTO_DELETE = "autodelete";
    
    /**
     * Deploy directory for migration of apps and files
     */
    public static final String CMDLINE_DF_DIRECTORY = "deploydir";

    // member variables

    private final Map<String,String> m_args = new HashMap<String,String>();
    /**
     * Never null once constructed: refreshFromArgs falls back to "<host>:6400".
     */
    private String m_cms = null;

    /**
     * Constructor
     * 
     * @param args the command line arguments.
     */
    public ArgsHelper(String[] args)
    {
        // Order matters: refreshFromArgs reads m_args, which parseArgs fills.
        parseArgs(args);
        refreshFromArgs();
    }

    /**
     * Refresh command line arguments from parsed datastructure.
     * 
     *
     */
    public void refreshFromArgs()
    {
        // initialize the CMS name
        // used for creating the CMS object (CCMProfile, CCM) and also used for creating the WC
        m_cms = getArg(ArgsHelper.CMDLINE_CMS);
        // Only an absent option triggers the default. "-cms" with no value sets m_cms to "".
        if(m_cms == null)
        {
            m_cms = NetUtils.getHostNameOrDefault() + ":6400";
        }
    }

    /**
     * Get the CMS name.
     * @return the cms name
     */
    public String getCMS()
    {
        return m_cms;
    }
    
    /**
     * If argument starts with <code>-</code> trim starting dashes.
     * 
     * @param arg argument that may start with dashes.
     * @return argument without dashes.
     */
    private String trimArg(String arg)
    {
        // A null argument is returned as null.
        if(arg == null)
            return arg;

        // trim any starting '-'
        int i = 0;
        // Strips every leading dash, for example "--cms" gives "cms" and "---" gives "".
        for( ; i < arg.length() && arg.charAt(i) == '-'; i++)
            ; // no-op
        
        return arg.substring(i);
    }

    /**
     * Parse command line arguments
     * 
     * <br>
     * Sets the member value {@link #m_args}.
     * 
     * @param args the command line argument(s)
     */
    private void parseArgs(String[] args)
    {
        // For example, "-cms h:6400 -force x" gives cms="h:6400" and force="x". A token that does
        // not start with "-" and is not taken as a value is ignored.
        for (int i = 0; i < args.length; i++)
        {
            // do nothing unless the arg starts with -
            if (args[i].startsWith("-"))
            {
                String arg = trimArg(args[i]);

                // A token of dashes only is skipped without consuming the token after it.
                if( arg.length() == 0 )
                    continue;
                
                // move to the next arg
                i++;
                String value = "";
                // if value was supplied, use it
                if (i < args.length)
                {
                    // A value cannot itself start with "-": "-port -1" stores port="" and then
                    // treats "-1" as the option "1".
                    value = args[i];
                    //if the next arg starts with -, then assume that it is an arg and exit
                    if (value.startsWith("-"))
                    {
                        value = "";
                        // Step back so the loop's i++ revisits this token as an option.
                        i--;
                    }
                }
                // Keys are case-sensitive; when an option repeats, the last value wins.
                m_args.put(arg,value);
            }
        }
    }

    /**
     * Get argument's value.
     * 
     * <br>If argument is not found, returns a default value.
     * 
     * @param arg argument name.
     * @param default_value default value to be used.
     * @return the argument value.
     */
    public String getArg(String arg, String default_value)
    {
        String value = m_args.get(arg);
        if (value == null)
        {
            // Each fallback is echoed to the console; default_value may be null and is then
            // returned.
            Console.echo(RESID.DEFAULT_ARGUMENT_USED, arg, default_value) ;
            return default_value;
        }
        
        return value;
    }
    
    /**
     * Get argument's value.
     * 
     * @param arg argument name.
     * @return the argument value, or <code>null</code> if the argument is not found.
     */
    public String getArg(String arg)
    {
        // Unlike the two-argument form, nothing is echoed when the option is absent.
        return m_args.get(arg);
    }
    
    /**
     * 
     * Determine if a boolean command line argument has been set.
     * 
     * @param arg the argument to test
     * @return <code>true</code> if the argument has been set.
     * <code>false</code> otherwise.
     */
    public boolean getBooleanArg(String arg)
    {
        // Presence alone counts: "-force" with no value is stored as "" and gives true.
        String value = m_args.get(arg);
        return (value != null) ;
    }
    
    /**
     * Set an argument.
     * @param arg argument name, leading dashes are trimmed.
     * @param value the new value.
     * @return the old value: note that if you give a <code>null</code> value, then the entry is removed
     */
    public String setArg(String arg, String value)
    {
        // trim any starting '-'
        arg = trimArg(arg);

        // the arg consisted of dashes only
        if(0 == arg.length())
            return null;
        
        // Returns null both when the option was absent and when the name was only dashes.
        String old_value = m_args.get(arg);
        
        if (value == null)
            m_args.remove(arg);
        else
            m_args.put(arg, value);

        // if we messed with the "-cms" option, make sure to update also our CMS variable
        if(ArgsHelper.CMDLINE_CMS.equalsIgnoreCase(arg))
        {
            // Keeps m_cms in step with the map. Removing cms resets m_cms to the host:6400
            // default.
            refreshFromArgs();
        }
        
        return old_value;
    }
    
}
