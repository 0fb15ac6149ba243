package com.torvevia.smartservers;

import com.torvevia.sdk.plugin.desktop.common.IConfigProperties;
import com.torvevia.sdk.plugin.desktop.common.IConfigProperty;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.IExecProps;
import com.torvevia.sdk.plugin.desktop.common.IInstalledObject;
import com.torvevia.sdk.plugin.desktop.common.IInstalledObjects;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.utils.Logger;
import com.torvevia.smartservers.utils.StringUtils;
import com.torvevia.smartservers.utils.TraceLogServiceUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerProfile
{		
	/**
	 * Trimmed CUID of the server object; hashCode reads it, so it must be set before a profile is
	 * put into a hashed collection.
	 */
	public String                   m_cuid                = null;
	/**
	 * Stays UNMANAGED until the server's expected run state is read near the end of profile
	 * building, so a profile that failed a check keeps this default.
	 */
	public ExpectedRunState         m_expectedState       = ExpectedRunState.UNMANAGED;
	/**
	 * Set only after the name, friendly name, abbreviation and container checks pass, so it stays
	 * null for profiles that failed one of them.
	 */
	public ProcessConfig            m_config              = null;
	/**
	 * Read from the server after the configuration is built; serverRequiresRestart returns false
	 * whenever it is false.
	 */
	public boolean                  m_is_alive            = false;
	/**
	 * Epoch milliseconds taken from the server object, or 0 when the server reports no time stamp;
	 * the same holds for the expected state time stamp below.
	 */
	public long                     m_update_ts           = 0;
	public long                     m_expectedState_ts    = 0;
	public String                   m_friendlyName        = null;
	public String                   m_name                = null;
	public String                   m_serverLogFilePrefix = null;
	/**
	 * Joined with the server name as abbreviation + "_" + name to form SERVER_LOG_FILE_PREFIX.
	 */
	public String                   m_serverAbbreviation   = null;
	public boolean                  m_autoboot             = false;
	public boolean                  m_autobooting          = false;
	/**
	 * Set only for servers of kind aps; ExtractCMSProfiles collects these, and
	 * GenerateServerCommandLine uses its presence to choose the CMS branch.
	 */
	public CMSProfile               m_cmsProfile           = null;
	/**
	 * Enterprise node ID of the server; a value of 0 is logged as an orphaned CMS, but the profile
	 * is still built.
	 */
	public int                      m_enid                 = 0;
	public IServer                  m_server               = null;
	public String                   m_nodeName             = null;
	/**
	 * The empty default means a profile not built by NewServerProfileList has no current values
	 * for getTokensWithServerName to expand with.
	 */
	private Map<String, String>     m_placeholders         = Collections.emptyMap();

	/**
	 * Shared by all profiles; when non-null it goes into every generated environment as
	 * BOENODEAUTHID, so it must be assigned before NewServerProfileList runs.
	 */
	public static String            m_nodeAuthId           = null;
	
	public static class CMSProfile
	{
		private String                m_cms_cuid      = null;
		private String                m_friendlyName  = null;
		private String                m_name          = null;
		private String                m_bindspec      = null;	
		private String                m_ipv6addr      = null;
		private String                m_serverName    = null;
		/**
		 * -1 until a value is passed in; NewServerProfileList always passes 1 or 0, taken from the
		 * server's autoboot flag.
		 */
		private int                   m_autoboot      = -1;
		private String                m_raw_args      = null;
		
		public CMSProfile( String i_friendlyName,
				           String i_name,  
                           String i_bindspec,
                           String i_ipv6addr, 
                           String i_serverName,
                           int    i_autoboot,
                           String i_raw_args,
                           String i_cms_cuid )
		{
			// An empty friendly name or name is rejected with NullPointerException, the same as
			// null. raw_args may be empty but not null, and cms_cuid may be null but not empty.
			if( i_friendlyName == null || i_friendlyName.length() == 0 ) {
				throw new NullPointerException( "friendlyName can not be null or empty." );
			}
			if( i_name == null || i_name.length() == 0 ) {
				throw new NullPointerException( "name can not be null or empty." );
			}
			if( i_raw_args == null ) {
				throw new NullPointerException( "raw_args can not be null." );
			}
			if( i_cms_cuid != null && i_cms_cuid.length() == 0 ) {
				throw new NullPointerException( "cms_cuid can be null but it can't be empty." );
			}
			m_friendlyName = i_friendlyName;
			m_name         = i_name;
			m_bindspec     = i_bindspec;
			// The bindspec, IPv6 address and server name are trimmed, so the later searches for
			// ports and separators see no surrounding blanks.
			if( m_bindspec != null ) {
				m_bindspec = m_bindspec.trim();
			}
			m_ipv6addr = i_ipv6addr;
			if( m_ipv6addr != null ) {
				m_ipv6addr = m_ipv6addr.trim();
			}
			m_serverName = i_serverName;
			if( m_serverName != null ) {
				m_serverName = m_serverName.trim();	
			}
			m_autoboot   = i_autoboot;
			m_cms_cuid   = i_cms_cuid;
			m_raw_args   = i_raw_args;
		}

		public String getFriendlyName()
		{
			return m_friendlyName;
		}
		
		public String getName()
		{
			return m_name;
		}
		
		public String getBindSpec()
		{
			return m_bindspec;
		}
		
		public String getIPv6Addr()
		{
			return m_ipv6addr;
		}
		
		public String getServerName()
		{
			return m_serverName;
		}

		public int getAutoBoot()
		{
			return m_autoboot;
		}

		public String getCUID()
		{
			return m_cms_cuid;
		}

		public String getRawArgs()
		{
			return m_raw_args;
		}

		/**
		 * Equality is identity, so two CMSProfile objects with the same CUID are still different;
		 * hashing by CUID keeps identical objects on identical hashes.
		 */
		@Override
		public boolean equals(Object obj)
		{
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			return m_cms_cuid.hashCode();
		}

		/**
		 * The test_ setters skip the constructor checks; only test_SetBindSpec trims its value the
		 * way the constructor does.
		 */
		public void test_SetCUID(String m_cuid)
		{
			this.m_cms_cuid = m_cuid;
		}

		public void test_SetBindSpec(String bindspec)
		{
			this.m_bindspec = bindspec;
			if( this.m_bindspec != null ) {
				this.m_bindspec = this.m_bindspec.trim();
			}
		}

		public void test_SetFriendlyName(String m_friendlyName)
		{
			this.m_friendlyName = m_friendlyName;
		}

		public void test_SetName(String m_name)
		{
			this.m_name = m_name;
		}

		public void test_SetAutoBoot(int autoboot)
		{
			this.m_autoboot = autoboot;
		}

		public void test_SetRawArgs(String raw_args)
		{
			this.m_raw_args = raw_args;
		}

		/**
		 * Replaces the orginal server:port with the one specified in i_hostname
		 * 
		 * @param i_hostname
		 *            hostname:portnumber, or IPv4/IPv6 address:portnumber
		 * @return updated hostname:portnumber
		 */
		public String getNewHostnamePort( String i_hostname )
		{
			final String cmsName = i_hostname;
			if( cmsName == null || cmsName.length() == 0 ) {
				return null;
			}

			// -- If bindspec is not set there is no need to do anything here because
			// there is no port attached to the server name.
			if( m_bindspec == null ) {
				return cmsName;
			}

			String result_cmsName;

			// -- Find where is the port separator.

			// -- For IPv6 we need to start looking at the first character after ']';
			// for IPv4 or hostname this yields zero.
			int startidx = cmsName.lastIndexOf( ']' ) + 1;

			// For "host:6401", startidx is 0 and idx is 4, which gives "host". For "[::1]:6401",
			// startidx is 5, just past the ']', so the colons inside the brackets are skipped and
			// the result is "[::1]".
			final int idx = cmsName.indexOf( ':', startidx );
			if( idx >= 0 ) {
				// -- We found the separator.
				// -- Take the portion to the left of the separator (hostname or IPv4addr
				// or
				// IPv6addr)
				result_cmsName = cmsName.substring( 0, idx );
				// Input such as ":6401" leaves an empty host part, and null is returned.
				if( result_cmsName.length() == 0 ) {
					return null;
				}
			}
			else {
				// -- If there is no separator we simply take the original value of the
				// cmsName.
				result_cmsName = cmsName;
			}

			// -- Replace the port with the bindspec
			if( m_bindspec.length() != 0 ) {
				// -- If bindspec is not a number we take this as an absolute new value.
				if( StringUtils.isAllNumbers( m_bindspec ) == false ) {
					result_cmsName = m_bindspec;
				}
				else {
					result_cmsName = result_cmsName + ":" + m_bindspec;
				}
			}
			// With bindspec "6400", "host:6401" becomes "host:6400". With bindspec "cmshost:7000",
			// the result is "cmshost:7000" whatever the input was. With an empty bindspec neither
			// branch runs, so the port is dropped and "host:6401" yields "host".
			return result_cmsName;
		}
		
        /**
         * Replaces the original server:port with the one specified in cms profile.m_serverName
         *
         * @return updated hostname:portnumber
         */
        public String getNewHostnamePort()
        {
        	// Passes the trimmed SI_SERVER_NAME value, so this returns null when that property was
        	// absent or empty.
        	return getNewHostnamePort( m_serverName );
        }
        /**
         * Returns the IPv6 address of the CMS and its port.
         * 
         * @return string of format [ip6 address]:portnumber
         */
        public String getIPv6AddrPort()
        {
			String ipv6addr = m_ipv6addr;
			if( ipv6addr == null || ipv6addr.length() == 0 ) {
				return null;
			}

			// Brackets are added only where missing, so "fe80::1" and "[fe80::1]" both become
			// "[fe80::1]".
			if( ipv6addr.startsWith( "[" ) == false ) {
				ipv6addr = "[" + ipv6addr;
			}
			if( ipv6addr.endsWith( "]" ) == false ) {
				ipv6addr = ipv6addr + "]";
			}

			String portStr = null;

			if( m_bindspec != null && m_bindspec.length() > 0 ) {
				// The port is whatever follows the last colon, so "host:6400" gives "6400". A
				// bindspec without a colon is used as the port only when isAllNumbers accepts it,
				// so "host" adds no port.
				final int idx = m_bindspec.lastIndexOf( ':' );
				if( idx >= 0 ) {
					portStr = m_bindspec.substring( idx + 1 );
				}
				else if( StringUtils.isAllNumbers( m_bindspec ) ) {
					portStr = m_bindspec;
				}
			}
			// An empty port, as from bindspec "host:", is not appended and only the bracketed
			// address is returned. For example, "fe80::1" with bindspec "6400" returns
			// "[fe80::1]:6400".
			if( portStr != null && portStr.length() > 0 ) {
				ipv6addr = ipv6addr + ":" + portStr; 
			}
			return ipv6addr;
        }
	}
	
	
    /**
     * Placeholders whose values are calculated based on other facts (process config entities).
     */
	private enum CalculatedPlaceholder
    {
    	/**
    	 * Each constant's name is both its key in the placeholder map and the text between % signs
    	 * in exec arguments. The boolean says whether the value changes with the server name, and
    	 * getTokensWithServerName selects constants on it.
    	 */
    	SERVER_NAME(true) {
    		@Override
			public void populate(Map<String, String> i_placeholders, ServerProfile i_profile, String i_newServerName)
        	{
        		// SERVER_NAME might not be available in process config, e.g. if 
        		// the server is taken down and the config has been processed from SI_EXECUTABLE.
    			String serverName = i_newServerName;
    			// A null or empty new name falls back to the profile's current name. When both are
    			// empty nothing is written, so any existing SERVER_NAME entry stays.
    			if (isNullOrEmpty(serverName)) {
    				serverName = i_profile.m_name;
    			}
        		if (!isNullOrEmpty(serverName)) {
        			i_placeholders.put(getName(), serverName);
        		}
        	}
        },
    	
    	/**
    	 * Not dependent on the server name, so a rename leaves it as it is; the friendly name is
    	 * copied only when it is non-empty.
    	 */
    	SERVER_FRIENDLY_NAME(false) {
    		@Override
			public void populate(
                Map<String, String> i_placeholders,
                ServerProfile i_profile,
                String i_newServerName)
        	{
        		if (!isNullOrEmpty(i_profile.m_friendlyName)) {
        			i_placeholders.put(getName(), i_profile.m_friendlyName);
        		}
        	}
        },
    	
    	SERVER_LOG_FILE_PREFIX(true) {
    		@Override
			public void populate(Map<String, String> i_placeholders, ServerProfile i_profile, String i_newServerName)
        	{
        		// SERVER_LOG_FILE_PREFIX might not be available in process config, e.g. if 
        		// the server is taken down and the config has been processed from SI_EXECUTABLE.
        		String serverName = i_newServerName;
    			if (isNullOrEmpty(serverName)) {
    				serverName = i_profile.m_name;
    			}
    			if (!isNullOrEmpty(serverName) &&
    					!isNullOrEmpty(i_profile.m_serverAbbreviation)) {
    				// For abbreviation "cms" and server name "CMS1" the value is "cms_CMS1".
    				// Without both parts the existing entry is left unchanged.
    				String serverLogFilePrefix = i_profile.m_serverAbbreviation + "_" + serverName;
    				i_placeholders.put(getName(), serverLogFilePrefix);
    			}
        	}
        };
    	
    	/**
    	 * @param i_placeholders Modifiable map that contains all normal placeholders.
    	 * 
    	 * @param i_profile Server profile that can be queried for facts needed to 
    	 * determine value of this placeholder.
    	 * 
    	 * @param i_newServerName Optional new server name to be taken instead of current 
    	 * server name. Used when generating placeholder values based on the server's future
    	 * state rather than the current one. If set to null the current server name is 
    	 * taken.
    	 */
    	public abstract void populate(
    			Map<String, String> i_placeholders,
    			ServerProfile i_profile,
    			String i_newServerName);
    	
    	/**
    	 * Uses the current server name; NewServerProfileList calls this form while it builds each
    	 * profile.
    	 */
    	public void populate(Map<String, String> i_placeholders, ServerProfile i_profile) {
    		populate(i_placeholders, i_profile, null);
    	}
    	
    	public String getName() {
    		return name();
    	}
    	
    	public boolean isServerNameDependent() {
			return m_isServerNameDependent;
		}
    	
    	CalculatedPlaceholder(boolean i_isServerNameDependent) {
    		m_isServerNameDependent = i_isServerNameDependent;
    	}
    	
    	private final boolean m_isServerNameDependent;
    };
	
	/**
	 * Identity equality with a CUID-based hash, the same pattern as CMSProfile.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return this == obj;
	}

	@Override
	public int hashCode()
	{
		return m_cuid.hashCode();
	}
	
	/**
	 * Reads the live server object, so m_server must be set; the expected command line below comes
	 * from m_config instead.
	 */
	public String getCurrentCommandLine() {
		return m_server.getCurrentCommandLine();
	}
	
	public String getExpectedCommandLine() {
		return m_config.getArgs();
	}
	
	public List<String> getModifiableArgv() {
		return m_config.getModifiableArgv();
	}
	
	public List<String> getUnmodifiableArgv() {
		return m_config.getUnmodifiableArgv();
	}
	
	public List<String> getUnmodifiableJvmArgv() {
		return m_config.getUnmodifiableJvmArgv();
	}
	
	/**
	 * If this method returns true, this server is alive and the desired 
	 * config is different from what is currently running. In other words,
	 * if this call returns true, there is an existing SIA-managed server with
	 * config that needs to be refreshed. 
	 */
	public boolean serverRequiresRestart() {
		// A server that is not alive has no running command line to compare, so it never needs a
		// restart.
		if (!m_is_alive) {
			return false;
		}
		
		// The running command line is parsed with the desired config's exec flags, aggregation
		// mode and path separator, so both configs share those settings and ProcessConfig.equals
		// compares what each was parsed from.
		final ProcessConfig curConfig = 
			new ProcessConfig(
				m_config.getExecFlags(),
				m_config.getAggregationMode(),
				m_config.getPathSeparator(),
				m_server.getCurrentCommandLine());
		if (m_config.equals(curConfig)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Takes desired server command line and replaces occurrences of current server 
	 * name with <code>i_newServerName</code>. For instance, if desired command line
	 * has arguments like "-name SOME_NAME" and "-nohup SOMENAME.log" and current
	 * server name is SOME_NAME, then this method replaces it with 
	 * "-name PERHAPS_ANOTHER_NAME" and "-nohup PERHAPS_ANOTHER_NAME.log", where
	 * <code>i_newServerName</code> is PERHAPS_ANOTHER_NAME.
	 * 
	 * No changes are made if <code>i_newServerName</code> equals current server name.
	 */
	public String updateCommandLineWithNewServerName(
			IInfoStore i_infoStore, IServer i_server, String i_commandLine, String i_newServerName)
		throws SDKException {
		// i_newServerName must not be null. An equal name returns the input unchanged without
		// querying the info store.
		if (i_newServerName.equals(m_name)) {
			return i_commandLine;
		}
		
		// Collect command line arguments on all relevant CI_SYSTEMOBJECT edges.
		final List<String> installEdgeArgs = getDefaultArgs(i_infoStore, i_server);
		
		// Returns map of all tokens on all edges that include server name placeholders.
		// Key is the token with current server name substituted in, value is the token 
		// with NEW server name substituted in.
		final Map<String, String> tokenValuesToSub = 
				getTokensWithServerName(installEdgeArgs, i_newServerName);
		
		// Only whole tokens that exactly match a key are replaced. With abbreviation "cms",
		// current name "OLD" and new name "NEW", an edge token "%SERVER_LOG_FILE_PREFIX%.log" maps
		// "cms_OLD.log" to "cms_NEW.log"; every other token is kept.
		final List<String> tokens = StringUtils.TokenizeCommandLine(i_commandLine, null);
		final List<String> newTokens = new ArrayList<>(tokens.size());
		for (final String curToken : tokens) {
			final String subbedToken = tokenValuesToSub.get(curToken);
			if (null == subbedToken) {
				newTokens.add(curToken);
			}
			else {
				newTokens.add(subbedToken);
			}
		}
		
		// The result is rebuilt from the token list by EscapeCommandLineTokens rather than edited
		// inside the original string.
		return StringUtils.EscapeCommandLineTokens(newTokens);
	}

	/**
	 * Collects command line arguments on all relevant {@code CI_SYSTEMOBJECTS}
	 * edges (installed container and installed services of the server's install).
	 * The arguments are just looked at as a bag of tokens to determine which ones 
	 * include placeholders. 
	 */
	private List<String> getDefaultArgs(IInfoStore i_infoStore, IServer i_server) 
		throws SDKException {
		final List<String> allArgs = new ArrayList<>();
		// A node ID of 0, or any lookup below that finds other than exactly one object, gives an
		// empty list, so no tokens get rewritten.
		final int nodeId = i_server.getEnterpriseNodeID();
		if (0 == nodeId) return Collections.emptyList(); 

		IInfoObjects nodes = querySystemObjects(
				i_infoStore, 
				"SI_ENTNODE_INSTALL", 
				nodeId);
		if (nodes.size() != 1) return Collections.emptyList(); 		
		final IEnterpriseNode node = (IEnterpriseNode) nodes.get(0);
		
		// The node supplies only the install ID; the install object carries the installed
		// containers and services whose exec args are read.
		final int installId = node.getInstallID();
		IInfoObjects installs = querySystemObjects(
				i_infoStore, 
				"SI_INSTALLED_CONTAINERS, SI_INSTALLED_SERVICES", 
				installId);
		if (installs.size() != 1) return Collections.emptyList(); 		
		final IInstall install = (IInstall) installs.get(0);
		
		// The container's args come first, then one entry per hosted service in the order the ID
		// set yields them. getTokensWithServerName treats the list only as a bag of tokens.
		final int serviceContainerId = i_server.getContainer().getID();
		final IInstalledObjects installedContainers = install.getInstalledContainers();
		allArgs.add(installedContainers.get(serviceContainerId).getExecProps().getArgs());
		
		final IInstalledObjects installedServices = install.getInstalledServices();
		final Set<Integer> serviceIDs = i_server.getHostedServices().getConfiguredServiceIDs();
	    for (final Integer serviceID : serviceIDs) {
	    	final IInstalledObject installedService = installedServices.get(serviceID);
	    	allArgs.add(installedService.getExecProps().getArgs());
	    }
		
		return allArgs;
		
	}
	
	private Map<String, String> getTokensWithServerName(
			List<String> argsOnInstallEdges, String i_newServerName) {
		// All tokens on all edges that include server name placeholders.
		// Key is the token with current server name substituted in, value is the token 
		// with NEW server name substituted in.
		// We need to build it because we might need to substitute current server name with
		// a new one and the facts about how the new name is used are built dynamically -- 
		// for instance, new SERVER_LOG_FILE_PREFIX = SERVER_ABBREVIATION + "_" + SERVER_NAME.
		
		{
			// With the current constants, SERVER_NAME and SERVER_LOG_FILE_PREFIX qualify and
			// SERVER_FRIENDLY_NAME does not.
			final List<CalculatedPlaceholder> applicablePlaceholders = 
				new ArrayList<>(CalculatedPlaceholder.values().length);
			for (final CalculatedPlaceholder curCP : CalculatedPlaceholder.values()) {
				if (curCP.isServerNameDependent()) {
					applicablePlaceholders.add(curCP);
				}
			}
			
			// If there are no server name-dependent placeholders, we have nothing to do here.
			if (applicablePlaceholders.isEmpty()) {
				return Collections.emptyMap();
			}
			
			// The original map is only read and the copy gets the new-name values, so each token
			// can be expanded both ways.
			final Map<String, String> orgPlaceholders = m_placeholders;
			
			final Map<String, String> newPlaceholders = new HashMap<>(orgPlaceholders);
			for (final CalculatedPlaceholder curCP : applicablePlaceholders) {
				// A null or empty i_newServerName makes populate fall back to m_name, so the new
				// values for these keys equal the current ones.
				curCP.populate(newPlaceholders, this, i_newServerName);
			}
			
			final Map<String, String> result = new HashMap<>();
			for (final String curArgs : argsOnInstallEdges) {
				final List<String> tokens = StringUtils.TokenizeCommandLine(curArgs, null);
				for (final String curToken : tokens) {
					for (final CalculatedPlaceholder curCP : applicablePlaceholders) {
						// The first matching placeholder is enough, because each expansion
						// replaces every placeholder in the token at once. A token seen again just
						// puts the same pair again.
						if (curToken.contains('%' + curCP.getName() + '%')) {
							final String orgExpanded = StringUtils.ExpandPlaceholders(
									curToken, orgPlaceholders, '%', 
									StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
							
							final String newExpanded = StringUtils.ExpandPlaceholders(
									curToken, newPlaceholders, '%', 
									StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
							result.put(orgExpanded, newExpanded);
							break;
						}
					}
				}
			}
			return result;
		}		
	}

	/**
	 * Queries the given properties of the object with the given id in {@code CI_SYSTEMOBJECTS}.
	 */
	private IInfoObjects querySystemObjects(
			IInfoStore i_infoStore, String properties, int objectId) 
		throws SDKException {
		// Selects the listed properties of the single object whose SI_ID is objectId; objectId is
		// an int, so only digits enter the query text.
		final String query = 
				"select " + properties + " from CI_SYSTEMOBJECTS" +
				" where SI_ID=" + objectId;
		return i_infoStore.query(query);
	}
	
	private static void AggregateServiceConfigurations(
		IServer i_server,
        Map<String, String> i_placeholder_map,
        ProcessConfig io_processConfig,
        InstrumentHelper i_instrumentHelper)
	{
		// The outer catch covers reading the hosted services. The inner catch logs a failure for
		// one service and moves on to the rest.
		try {
			IConfiguredServices services = i_server.getHostedServices();
			Set<Integer> serviceIDs = services.getConfiguredServiceIDs();
		    for( Integer serviceID : serviceIDs ) {
		    	try {
			    	IConfiguredService service    = services.get(serviceID);
					IExecProps         serviceExecProps = service.getExecProps();
			    	String             args = serviceExecProps.getArgs();
			    	// Placeholders are expanded before the args are added under the SERVICE
			    	// source, while the container's args are added under CONTAINER.
			    	args = StringUtils.ExpandPlaceholders( args, i_placeholder_map, '%', StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN );
			    	io_processConfig.addArgs( args, ProcessConfig.ArgSource.SERVICE );
					
			    	Map<String, String> next_env_map = serviceExecProps.getEnvVars().getMap();
			    	
			    	// For the trace log service, BO_TRACE_CONFIGFILE is set from the expanded
			    	// TRACE_CONFIGFILE_INI placeholder, but only when that placeholder exists.
			    	// BO_TRACE_CONFIGSCRIPT is always set, to the service's config properties
			    	// flattened by AggregateServiceConfigToIni.
			    	if( TraceLogServiceUtils.isTraceLogService( service ) ) {
				    	String traceConfigFileIniPlaceholder = i_placeholder_map.get( "TRACE_CONFIGFILE_INI" );
				    	if( traceConfigFileIniPlaceholder != null ) {
				    		String traceConfigFileIni = StringUtils.ExpandPlaceholders( traceConfigFileIniPlaceholder, i_placeholder_map, '%', StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN );
				    		next_env_map.put( "BO_TRACE_CONFIGFILE", traceConfigFileIni );
				    	}
				    	StringBuilder traceInitialConfigBuilder = new StringBuilder();
				    	AggregateServiceConfigToIni( service.getConfigProps(), traceInitialConfigBuilder );
				    	next_env_map.put( "BO_TRACE_CONFIGSCRIPT", traceInitialConfigBuilder.toString() );
			    	}

			    	
					Set<String>        next_env_del_set  = serviceExecProps.getEnvDeleteVars();				
					// Service environments are aggregated after the container's, which
					// NewServerProfileList adds before calling here.
					io_processConfig.AggregateEnvVars(next_env_map, i_placeholder_map, next_env_del_set );
		    	}
		    	catch( Throwable e ) {
		    		Logger.LOG.error( e.getLocalizedMessage() );
		    		Logger.LOG.debug( e );
		    	}
		    }
		}
		catch( Throwable e ) {
			Logger.LOG.error( e.getLocalizedMessage() );
			Logger.LOG.debug( e );
		}
	}

	/**
	 * Without a name server or command line config, GenerateServerCommandLine derives a config
	 * from each running server's current command line.
	 */
	public static List<ServerProfile> NewServerProfileList( 
            String               i_clusterName,
            IInstall             i_install,
            IEnterpriseNode      i_node,
            List<IInfoObject>    i_servers )
	{
		return NewServerProfileList(
			i_clusterName, 
			i_install, 
			i_node, 
			i_servers, 
			/* i_nameserver */ null, 
			/* i_commandLineConfig */ null);
	}
	
	public static List<ServerProfile> NewServerProfileList( 
                             String               i_clusterName,
                             IInstall             i_install,
                             IEnterpriseNode      i_node,
                             List<IInfoObject>    i_servers,
                             String               i_nameserver,
                             CommandLineConfig    i_commandLineConfig )
	{
		// Runs before the null check, so instrument state is updated even when no servers are
		// given.
		InstrumentHelper.UpdateIntrumentState( i_node, i_clusterName );

		
		List<ServerProfile> serverProfiles = new ArrayList<ServerProfile>();
		if( i_servers == null ) {
			return serverProfiles;
		}
		
		// Install placeholders go in first and node placeholders second, so a key defined in both
		// takes the node's value. A failure reading either source is logged, and the other source
		// is still used.
		Map<String, String> placeholder_map = new HashMap<String, String>();
		
		try {
			Map<String, String> install_map = i_install.getPlaceholders().getMap();
			placeholder_map.putAll( install_map );
		}
		catch( Throwable e ) {
			Logger.LOG.error( e.getLocalizedMessage() );
			Logger.LOG.debug( e );
		}
		try {
			Map<String, String> enterpriseNode_map   = i_node.getPlaceholders().getMap();
			placeholder_map.putAll( enterpriseNode_map );
		}
		catch( Throwable e ) {
			Logger.LOG.error( e.getLocalizedMessage() );
			Logger.LOG.debug( e );
		}

		Iterator<IInfoObject> iter = i_servers.iterator();
		while( iter.hasNext() ) {
			IInfoObject obj;
			ServerProfile profile;
			
			try {
				obj = iter.next();
			    
				// Servers with a null or blank CUID are skipped and get no profile.
				String cuid = obj.getCUID();
				if( cuid == null ) {
					continue;
				}
				cuid = cuid.trim();
				if( cuid.length() == 0 ) {
					continue;
				}
				
				// The profile joins the list before the checks below, so a server that fails one
				// of them still appears in the result with only the fields set so far.
				profile = new ServerProfile();
				profile.m_cuid                   = cuid;
				profile.m_expectedState          = ExpectedRunState.UNMANAGED;	
				profile.m_nodeName               = i_node.getTitle();
				// Every profile gets its own copy of the map, so the calculated placeholders below
				// keep this server's values.
				placeholder_map                  = new HashMap<String, String>( placeholder_map );
				// The profile holds a reference to this copy, so every later populate call on
				// placeholder_map in this iteration also lands in m_placeholders. The copy starts
				// from the previous server's map, so that server's calculated entries remain until
				// this server's populate calls overwrite them.
				profile.m_placeholders           = placeholder_map;
				serverProfiles.add( profile );
			}
			catch( Throwable e ) {
				Logger.LOG.error( e.getLocalizedMessage() );
				Logger.LOG.debug( e );
				continue;
			}
			
			try {
			    IServer server = (IServer)obj;
				profile.m_name = server.getName();
				if (isNullOrEmpty(profile.m_name)) {
					Logger.LOG.error( Logger.TEXT.NAME_IS_EMPTY, profile.m_cuid );
					continue;
				}
				// Each calculated placeholder is written right after its source field is checked,
				// so all later expansions for this server see its name, friendly name and log file
				// prefix.
				CalculatedPlaceholder.SERVER_NAME.populate(placeholder_map, profile);

				profile.m_friendlyName = server.getFriendlyName();	
				if (isNullOrEmpty(profile.m_friendlyName)) {
					Logger.LOG.error( 
							Logger.TEXT.FRIENDLY_NAME_IS_EMPTY, server.getTitle(), profile.m_cuid );
					continue;
				}
				CalculatedPlaceholder.SERVER_FRIENDLY_NAME.populate(
						placeholder_map, profile);

				profile.m_server = server;
				profile.m_serverAbbreviation = server.getServerAbbreviation();
				if (isNullOrEmpty(profile.m_serverAbbreviation)) {
					Logger.LOG.error(Logger.TEXT.SERVER_ABBREVIATION_IS_EMPTY, 
							server.getTitle(), profile.m_cuid);
					continue;
				}
				CalculatedPlaceholder.SERVER_LOG_FILE_PREFIX.populate(placeholder_map, profile);
				
				profile.m_enid = server.getEnterpriseNodeID();
				if( profile.m_enid == 0 ) {
					Logger.LOG.error( Logger.TEXT.ORPHANED_CMS_FOUND, 
							server.getTitle(), profile.m_cuid );
				}
				
				IConfiguredContainer container = server.getContainer();
				if( container == null ) {
					Logger.LOG.error( "Server " + server.getTitle() + " is missing its container." );
					continue;
				}
				// The combined exec flags are the container's flags ORed with the flags of every
				// hosted service.
				int                  execFlags               = 0;
				IExecProps           containerExecProps      = container.getExecProps();
				execFlags                                    = containerExecProps.getExecFlags();
				
				
				
				// A non-null command line config is what turns on config-file processing in the
				// instrument helper.
				boolean processConfigFiles = ( i_commandLineConfig != null );
				InstrumentHelper instrumentHelper = new InstrumentHelper( server );
				instrumentHelper.addInstrumentInfo( container, placeholder_map, processConfigFiles );
				
				IConfiguredServices  services                 = server.getHostedServices();
				Set<Integer>         serviceIDs               = services.getConfiguredServiceIDs();
				int                  primaryServiceCount   = 0;
			    for( Integer serviceID : serviceIDs ) {
			    	IConfiguredService service    = services.get(serviceID);
			    	// Services whose service class is 0 are counted as primary.
			    	if( service.getServiceClass() == 0 ) {
			    		primaryServiceCount++;
			    	}
					IExecProps         serviceExecProps = service.getExecProps();
			    	execFlags                    |= serviceExecProps.getExecFlags();
			    	
			    	instrumentHelper.addInstrumentInfo( service, placeholder_map, processConfigFiles );
			    }

			    ProcessConfig.AggregationMode aggregationMode = ProcessConfig.AggregationMode.SERVICE_WINS;
			    
			    // CONTAINER_WINS is chosen only when bit 0x1000 is set in the combined flags and
			    // more than one primary service is hosted. Flags 0x1010 with two class-0 services
			    // give CONTAINER_WINS; with one such service they give SERVICE_WINS.
			    if( (execFlags & 0x1000) != 0 ) {
			        if( primaryServiceCount > 1 ) {
			        	aggregationMode = ProcessConfig.AggregationMode.CONTAINER_WINS; 
			        }
			    }
			    profile.m_config = new ProcessConfig( execFlags, aggregationMode, placeholder_map );

                // The file path and the working directory are trimmed before placeholders in them
                // are expanded.
                String filePath = containerExecProps.getFilePath();
                if( filePath != null ) {
                	filePath =  filePath.trim();
                }
                profile.m_config.setFilePath( StringUtils.ExpandPlaceholders( filePath, placeholder_map ) );

                String workingDir = containerExecProps.getWorkDir();
                if( workingDir != null ) {
                	workingDir =  workingDir.trim();
                }
                profile.m_config.setWorkingDir( StringUtils.ExpandPlaceholders( workingDir, placeholder_map ) );

				// The container's environment and args go in before the services' environments and
				// args, and instrument info is aggregated after both.
				Map<String, String> next_env_map = containerExecProps.getEnvVars().getMap();
				Set<String>        next_env_del_set  = containerExecProps.getEnvDeleteVars();				
				profile.m_config.AggregateEnvVars( next_env_map, placeholder_map, next_env_del_set );

				String args = containerExecProps.getArgs();
				args = StringUtils.ExpandPlaceholders( args, placeholder_map, '%', StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN );
				profile.m_config.addArgs( args, ProcessConfig.ArgSource.CONTAINER );
			    
			    AggregateServiceConfigurations( server, placeholder_map, profile.m_config, instrumentHelper );
			    
				instrumentHelper.aggregateInstrumentInfo( placeholder_map, 
						                                  profile.m_config, 
						                                  processConfigFiles );
				
				
				// The PID is read only when the server is alive.
				profile.m_config.m_ior = server.getServerIOR();
				
				profile.m_is_alive = server.isAlive();
				if( profile.m_is_alive ) {
					profile.m_config.m_pid = server.getPID();
				}
				Logger.LOG.debug( "Server is alive = " + profile.m_is_alive + " for server " + profile.m_name );


				Date ts = obj.getUpdateTimeStamp();
				if( ts != null ) {
					profile.m_update_ts = ts.getTime();
				}
				else {
					profile.m_update_ts = 0;
				}

				

				
				profile.m_autoboot = server.getAutoBoot();
				
				// Converted to 1 or 0 because CMSProfile stores autoboot as an int.
				int autoboot = profile.m_autoboot ? 1 : 0;
				
				profile.m_expectedState = server.getExpectedRunState();
				
				Logger.LOG.debug( "Server expected state = " + profile.m_expectedState + " for server " + profile.m_name );
				
				ts = server.getExpectedRunStateTimeStamp();
				if( ts != null ) {
					profile.m_expectedState_ts = ts.getTime();
				}
				else {
					profile.m_expectedState_ts = 0;
				}
				
				CMSProfile cmsProfile = null;
				
				String serverKind = server.getServerKind();
				
				// Only servers whose kind equals "aps", ignoring case, get a CMSProfile.
				if( serverKind != null && serverKind.compareToIgnoreCase( "aps" ) == 0 ) {
				    IProperties props  = server.properties();
				    
				    String serverName = null;
				    // SI_SERVER_NAME is used only when it holds a String. Otherwise serverName
				    // stays null, and CMSProfile.getNewHostnamePort() returns null.
				    IProperty prop = props.getProperty(PropertyIDs.SI_SERVER_NAME);
				    if( prop != null ) {
				    	Object object = prop.getValue();
				    	if( object != null && object instanceof String ) {
				    		serverName = (String)object;
				    	}
				    }
				    
				    String bindspec = profile.m_config.lookupArg( "-port" );
				    Logger.LOG.debug( "Using bindspec = " + bindspec + " for cms " + profile.m_name );
				    String ipv6addr = profile.m_config.lookupArg( "-ipv6" );
				    if( ipv6addr != null ) {
					    Logger.LOG.debug( "Using ipv6addr = " + ipv6addr + " for cms " + profile.m_name );
				    }
				    if( profile.m_config.removeArg( "-reinitializedb" ) ) {
				    	Logger.LOG.debug( Logger.TEXT.ECHO, "Removed -reinitializedb from CMS command line." );
				    } 

				    cmsProfile = new CMSProfile( profile.m_friendlyName, 
						                         profile.m_name,
						                         bindspec,
						                         ipv6addr,
						                         serverName,
						                         autoboot,
						                         profile.m_config.getArgs(),
						                         profile.m_cuid );
				    
				    profile.m_cmsProfile = cmsProfile;
				}
				
				// Runs last so it can see m_cmsProfile and pick the CMS branch or the
				// managed-server branch.
				GenerateServerCommandLine( server, profile, i_nameserver, i_commandLineConfig );				
			}
			catch( Throwable e ) {
				// Any failure here is logged, and the partly built profile stays in the list.
				e.printStackTrace();
				Logger.LOG.error( e.getLocalizedMessage() );
				Logger.LOG.debug( e );
			}
		}
		
		return serverProfiles;
	}

    /**
     * @param text A string to test.
     * @return true if specified text is null or is an empty string (length == 0).
     */
    private static boolean isNullOrEmpty(String text)
    {
        return ((null == text) || (0 == text.length()));
    }
    
	private static void GenerateServerCommandLine( IServer 		     i_server,
			                                       ServerProfile     profile, 
			                                       String            nameserver,
			                                       CommandLineConfig i_commandLineConfig
			                                     )
	{
		if (profile == null) {
			throw new NullPointerException("Internal Error: profile == null");
		}
		
		CommandLineConfig commandLineConfig = i_commandLineConfig;
		
		String pidFile = null;
		
		if( commandLineConfig == null ) {
			boolean serverIsAlive = false;
			try {
				serverIsAlive = i_server.isAlive();
			}
			catch( SDKException sdke ) {
				serverIsAlive = false;
				sdke.printStackTrace();
				Logger.LOG.error( sdke.getLocalizedMessage() );
				Logger.LOG.debug( sdke );
			}
			
			String currentCommandLine = "";
			
			if( !serverIsAlive ) {
				return;
			}

			currentCommandLine = i_server.getCurrentCommandLine();
			if( currentCommandLine == null ) {
				return;
			}
			currentCommandLine = currentCommandLine.trim();
			
			if( currentCommandLine.length() == 0 ) {
				return;
			}		
			
			List<String> argv = StringUtils.TokenizeCommandLine( currentCommandLine, null );
			if( argv == null ) {
				return;
			}
			
            // The last -pidfile that is followed by a value is reused, so "-pidfile /run/a.pid"
            // keeps "/run/a.pid" instead of a generated name.
            int pidFileIndex = argv.lastIndexOf( "-pidfile" );
            if( pidFileIndex >= 0 && ( pidFileIndex + 1 ) < argv.size() ) {
            	pidFile = argv.get( pidFileIndex + 1 );
            }
			
			String[] argsArray = new String[0];
			argsArray          = argv.toArray( argsArray );
			
			commandLineConfig = new CommandLineConfig();
			commandLineConfig.init( argsArray );
			
			// When no name server was passed, the first CMS name on the parsed command line is
			// used.
			if( nameserver == null && !commandLineConfig.m_cmsNames.isEmpty() ) {
				nameserver = commandLineConfig.m_cmsNames.get(0);
			}
		}
		
		int execflags = profile.m_config.getExecFlags();
		   
		if( ( execflags & 0x10 ) == 0 ) {
			profile.m_config.addArg( "-fg", null, ProcessConfig.ArgSource.AUTOGENERATED );
		}
		if( ( execflags & 0x200 ) == 0 ) {
			profile.m_config.addArg( "-restart", null, ProcessConfig.ArgSource.AUTOGENERATED );
		}
		if( ( execflags & 0x20 ) == 0 ) {			
		    profile.m_config.addArg( "-name", profile.m_friendlyName, ProcessConfig.ArgSource.AUTOGENERATED );
		}
		if( ( execflags & 0x800 ) == 0 ) {
			if( pidFile == null ) {
				String serverName = profile.m_name;
				if( serverName == null ) {
					serverName = profile.m_friendlyName;
				}
				// The parts are joined without a separator, so any separator has to be part of
				// m_piddir. For example, "/pids/", node "N1" and name "CMS" give
				// "/pids/N1_CMS.pid".
				pidFile = commandLineConfig.m_piddir + profile.m_nodeName + "_" + serverName + ".pid"; 
			}
			profile.m_config.setPidFile( pidFile );
		    profile.m_config.addArg( "-pidfile", profile.m_config.getPidFile(), ProcessConfig.ArgSource.AUTOGENERATED );
		}
		if( ( execflags & 0x400 ) == 0 ) {
			// SSL arguments are only added when a protocol is configured.
			if( commandLineConfig != null && commandLineConfig.m_protocol != null && commandLineConfig.m_protocol.length() > 0 ) { 
				String protocol = commandLineConfig.m_protocol;
				if( protocol != null && protocol.length() > 0 ) {
				    profile.m_config.addArg( "-protocol", protocol, ProcessConfig.ArgSource.AUTOGENERATED );
				}
				String sslCertDir = commandLineConfig.m_ssl_certdir;
				if( sslCertDir != null && sslCertDir.length() > 0 ) {
				    profile.m_config.addArg( "-ssl_certdir", sslCertDir, ProcessConfig.ArgSource.AUTOGENERATED );
				}
				String sslCert = commandLineConfig.m_ssl_cert;
				if( sslCert != null && sslCert.length() > 0 ) {
				    profile.m_config.addArg( "-ssl_mycertificate", sslCert, ProcessConfig.ArgSource.AUTOGENERATED );
				}
				String sslTrustedCert = commandLineConfig.m_ssl_trustedcert;
				if( sslTrustedCert != null && sslTrustedCert.length() > 0 ) {
				    profile.m_config.addArg( "-ssl_trustedcertificate", sslTrustedCert, ProcessConfig.ArgSource.AUTOGENERATED );
				}
				String sslKey = commandLineConfig.m_ssl_key;
				if( sslKey != null && sslKey.length() > 0 ) {
				    profile.m_config.addArg( "-ssl_mykey", sslKey, ProcessConfig.ArgSource.AUTOGENERATED );
				}
				String sslKeyPassphrase = commandLineConfig.m_ssl_key_passphrase;
				if( sslKeyPassphrase != null && sslKeyPassphrase.length() > 0 ) {
				    profile.m_config.addArg( "-ssl_mykey_passphrase", sslKeyPassphrase, ProcessConfig.ArgSource.AUTOGENERATED );
				}
			}
		}
		if( ( execflags & 0x100 ) == 0 ) {
			if( commandLineConfig != null && commandLineConfig.m_fips ) {
				profile.m_config.addArg( "-fips", null, ProcessConfig.ArgSource.AUTOGENERATED );
			}
		}
		
	    // A null shared node auth ID is only logged, and the environment then gets no
	    // BOENODEAUTHID entry.
	    String boenodeauthid = m_nodeAuthId;
	    if( boenodeauthid == null ) {
	    	Logger.LOG.debug( "Node Auth ID is missing." );
	    }
	    else {
	    	profile.m_config.m_env.put( "BOENODEAUTHID", boenodeauthid );
	    }
		
		
		CMSProfile cmsProfile = profile.m_cmsProfile;

		if( cmsProfile == null ) {
			// Managed server.
			if( ( execflags & 0x40 ) == 0 && nameserver != null && nameserver.length() > 0 ) {
				profile.m_config.addArg( "-ns", nameserver, ProcessConfig.ArgSource.AUTOGENERATED );
			}
			// -trace is added only when it is not already among the arguments, so it appears at
			// most once.
			if( commandLineConfig.m_trace_servers && !profile.m_config.containsArg("-trace") ) {
				profile.m_config.addArg( "-trace", null, ProcessConfig.ArgSource.AUTOGENERATED );
			}
			
	    }
		else {
			// This is a CMS.
			if( commandLineConfig.m_traceiniPath != null && commandLineConfig.m_traceiniPath.length() > 0 ) {
		    	// The CMS gets the trace ini path as BO_TRACE_CONFIGFILE, replacing any value set
		    	// during aggregation.
		    	profile.m_config.m_env.put( "BO_TRACE_CONFIGFILE", commandLineConfig.m_traceiniPath );
		    }
			
			if( profile.m_config.removeArg( "-reinitializedb" ) ) {
				Logger.LOG.debug( Logger.TEXT.ECHO, "Removed -reinitializedb from CMS command line." );
			}			

			if( commandLineConfig.m_dbinfoFilePath != null && commandLineConfig.m_dbinfoFilePath.length() > 0 ) {				
				profile.m_config.addArg( "-dbinfo", commandLineConfig.m_dbinfoFilePath, ProcessConfig.ArgSource.AUTOGENERATED );
			}			
	    	if( commandLineConfig.m_noauditor ) {
	            profile.m_config.addArg( "-noauditor", null, ProcessConfig.ArgSource.AUTOGENERATED );
	    	}
			if( commandLineConfig.m_trace_cms && !profile.m_config.containsArg("-trace") ) {
				profile.m_config.addArg( "-trace", null, ProcessConfig.ArgSource.AUTOGENERATED );
			}
	    }
	}
	

	public static List<CMSProfile> ExtractCMSProfiles( List<ServerProfile> i_serverProfiles )
	{
		// Keeps the order of the input and skips profiles without a CMSProfile; a null input gives
		// an empty list.
		List<CMSProfile> cmsProfiles = new ArrayList<CMSProfile>();
		if( i_serverProfiles == null ) {
			return cmsProfiles;
		}
		for( ServerProfile serverProfile : i_serverProfiles ) {
			if(  serverProfile.m_cmsProfile != null ) {
				cmsProfiles.add( serverProfile.m_cmsProfile );
			}
		}
		return cmsProfiles;
	}

	private static void AggregateServiceConfigToIni(IConfigProperties i_configProps, StringBuilder io_traceInitialConfigBuilder)
	{
		if( i_configProps == null ) {
			return;
		}
		
		// Walks depth first in getPropNames order. A nested property set is flattened in place
		// among its siblings, and a null property is skipped.
		final String[] propNames = i_configProps.getPropNames();
		for( int i=0; i < propNames.length; i++ ) {
			final IConfigProperty configProp = i_configProps.getProp( propNames[ i ] );
			if( configProp != null ) {
				final Object configValue = configProp.getValue();
				if( configValue instanceof IConfigProperties ) {
					AggregateServiceConfigToIni( (IConfigProperties)configValue, io_traceInitialConfigBuilder );
				}
				else {
					TraceLogServiceUtils.aggregateToStringBuilder( configValue, io_traceInitialConfigBuilder );
				}
			}
		}
	}

}
