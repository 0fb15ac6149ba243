package com.torvevia.smartservers;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.INameValuePairs;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.smartservers.utils.Logger;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the NCS and Introscope environment variables and JVM arguments for one server command.
 * Per-command contents live in the instance buffers; node-wide state is static and is replaced
 * only through UpdateIntrumentState.
 */
public class InstrumentHelper
{
    public static final String EnterpriseDir32       = "EnterpriseDir32";
    public static final String conf                  = "conf";

    // NCS env variables.
    public static final String ncsTemplate           = "ncs.template";
    public static final String ncsConfig             = "ncs.conf";
    public static final String NCS_CONFIG            = "NCS_CONFIG";
    public static final String LST_DIR               = "LSTDir";
    public static final String LST_SEPARATOR         = ";";
    public static final String NCSInstrumentLevelThreshold = "NCSInstrumentLevelThreshold";
    public static final String SMDAgentHost = "SMDAgentHost";
    public static final String SMDAgentPort = "SMDAgentPort";
    public static final String ClusterName = "ClusterName";
    public static final String BO_TRACE_NCS_LST_BASEDIR = "BO_TRACE_NCS_LST_BASEDIR";
    public static final String BO_TRACE_NCS_LST_FILES = "BO_TRACE_NCS_LST_FILES";

    // Introscpe env variables.
    public static final String IntroscopeAgentTemplate                    = "IntroscopeAgent.template";
    public static final String ServerProfile                              = ".profile";
    public static final String IntroscopeAgentEnableInstrumentation       = "IntroscopeAgentEnableInstrumentation";
    public static final String IntroscopeAgentEnterpriseManagerTransport  = "IntroscopeAgentEnterpriseManagerTransport";
    public static final String SI_PBD_CONFIG         = "SI_PBD_CONFIG";
    public static final String INTROSCOPE_DIR        = "IntroscopeDir";
    public static final String PBD_SEPARATOR         = ",";
    public static final String INTROSCOPE_DIRECTIVES_FILE_LABEL = "introscope.autoprobe.directivesFile";
    public static final String AGENT_JAR = "Agent.jar";

    // Other constants.
    public static final String endl = System.getProperty("line.separator");
    /**
     * Each value is put in front of a matching template line by doConfigFileOverride, so
     * "datasending_interval = 30" becomes "datasending_interval=0", a line break, then
     * "#datasending_interval = 30". The zero setting is added and the template's own line is
     * commented out. Used only while NCS is off.
     */
    public static final Map<String,String> NCS_CONFIG_OVERRIDE_MAP = new HashMap<String,String>();
    static
    {
        // We suppress the following parameters, so that DataSending and Tracecheck won't happen
        NCS_CONFIG_OVERRIDE_MAP.put("datasending_interval", "datasending_interval=0" + endl + "#");
        NCS_CONFIG_OVERRIDE_MAP.put("tracecheck_interval",  "tracecheck_interval=0"  + endl + "#");
    }

    private IServer            m_server;
    /**
     * Both buffers grow with every addInstrumentInfo call on this instance and are never cleared,
     * so one instance serves one command.
     */
    private StringBuffer       m_lstConfigContents;
    private StringBuffer       m_pbdConfigContents;

    // These fields are updated only when there is a server node state change event. 
    private static String s_clusterName = null;
    private static AtomicBoolean s_isIntroscopeEnabled = new AtomicBoolean(false);
    private static AtomicBoolean s_isNCSOn = new AtomicBoolean(false);
    /**
     * False from the start of each ncs.conf regeneration until CreateConfigFileFromTemplate
     * returns a path. While false, LST files are neither read nor exported, and the next node
     * update rewrites ncs.conf.
     */
    private static AtomicBoolean s_isNCSFileReady = new AtomicBoolean(false);
    /**
     * Set before ncs.conf is written, so it can be non-null while s_isNCSFileReady is false;
     * aggregateNCS then still exports NCS_CONFIG.
     */
    private static String        s_ncsConfigDir = null;
    /**
     * Last host, port and threshold used to write ncs.conf. Null until the first update that finds
     * both host and port.
     */
    private static SMDInfo       s_smdInfo = null;

    // Helper class
    private static class SMDInfo
    {
        String hostAgent;
        String hostPort;
        String threshold;
    }

    /**
     * Constructor
     * @param server
     */
    public InstrumentHelper(IServer server)
    {
        m_server = server;
        m_lstConfigContents = new StringBuffer();
        m_pbdConfigContents = new StringBuffer();
    }

    /**
     * Add instrument info that is unique to the service
     * 
     * @param service Service configuration
     * @param placeholder_map Place holders
     * @param readFile whether we need to read in PBDConfigFile associated with this service
     *                 The reason why this is needed is the following:
     *                 For a regular server cmd, we need PBD file content. For a server process
     *                 that we launch, and it may or may not have its own PBD file, because
     *                 the server node probably already has a PBD file. So to save memory, we don't
     *                 read all these files for each server, we just put a placeholder in order 
     *                 to reserve room on the command line for the process creation call. 
     */
    public void addInstrumentInfo(IConfiguredService service, 
                                  Map<String, String> placeholder_map, 
                                  boolean readFile)
    {
        // LST files are collected only while NCS is on and ncs.conf was written. Otherwise the
        // list stays empty and aggregateNCS adds no LST variables.
        if(s_isNCSOn.get() && s_isNCSFileReady.get())
        {
            String lstConfigFile = service.getLSTConfigFile();
            if(lstConfigFile != null)
            {
                readFile(LST_DIR, LST_SEPARATOR, 
                         lstConfigFile,
                         placeholder_map, 
                         m_lstConfigContents);
            }
        }

        // PBD collection depends only on the enable flag, not on any generated file.
        if(s_isIntroscopeEnabled.get())
        {
            String pbdConfigFile = service.getPBDConfigFile();
            if(pbdConfigFile != null)
            {
                // With readFile false no file is opened, so the PBD list later passed as
                // SI_PBD_CONFIG holds the fixed text instead of file contents.
                if(readFile)
                {
                    readFile(INTROSCOPE_DIR, PBD_SEPARATOR, 
                             pbdConfigFile,
                             placeholder_map, 
                             m_pbdConfigContents);
                }
                else
                {
                    // A placeholder, just to make sure the command is long enough to buy
                    // us space to handle a large command due to servers service index -s cmd
                    m_pbdConfigContents.append("placeholder.jar");
                }
            }
        }    
    }

    /**
     * Add instrument info that is unique to the container
     * 
     * @param container        Container configuration
     * @param placeholder_map  Place holders
     * @param readFile         whether we need to read in PBDConfigFile associated with this service
     *                         The reason why this is needed is the following:
     *                         For a regular server cmd, we need PBD file content. For a server process
     *                         that we launch, and it may or may not have its own PBD file, because
     *                         the server node probably already has a PBD file. So to save memory, we don't
     *                         read all these files for each server, we just put a placeholder in order 
     *                         to reserve room on the command line for the process creation call. 
     */
    public void addInstrumentInfo(IConfiguredContainer container, 
                                  Map<String, String> placeholder_map, 
                                  boolean readFile)
    {

        // Same rules as the service overload: LST needs NCS on and ncs.conf ready, PBD needs
        // Introscope enabled.
        if(s_isNCSOn.get() && s_isNCSFileReady.get())
        {
            String lstConfigFile = container.getLSTConfigFile();
            if(lstConfigFile != null)
            {
                readFile(LST_DIR, LST_SEPARATOR, 
                        lstConfigFile,
                        placeholder_map, 
                        m_lstConfigContents);
            }
        }

        if(s_isIntroscopeEnabled.get())
        {
            String pbdConfigFile = container.getPBDConfigFile();
            if(pbdConfigFile != null)
            {
                if(readFile)
                {
                    readFile(INTROSCOPE_DIR, PBD_SEPARATOR, 
                             pbdConfigFile,
                             placeholder_map, 
                             m_pbdConfigContents);
                }
                else
                {
                    // A placeholder, just to make sure the command is long enough to buy
                    // us space to handle a large command due to servers service index -s cmd
                    m_pbdConfigContents.append("placeholder.jar");
                }
            }
        }
    }

    /**
     * Read the content of a instrument info file and add it to result content
     * @param dirPlaceholder the place holder for instrument dir so it can be expanded
     * @param separator separator in between two files
     * @param fileName name of the instrument info file
     * @param placeHolders the placeHolders
     * @param resultContent add file content to this string buffer
     */
    private void readFile(String dirPlaceholder, String separator, 
                          String fileName,
                          Map<String, String> placeHolders, 
                          StringBuffer resultContent)
    {
        // Null or empty names are skipped silently, so a service or container without a config
        // file adds nothing.
        if(fileName == null || fileName.length() <= 0)
            return;

        String rootDir = placeHolders.get(dirPlaceholder);
        if(rootDir == null)
        {
            Logger.LOG.warn("Internal error, place holder: " + dirPlaceholder + " is not defined");
        }
        else
        {
            // fileName is resolved against the directory held in the dirPlaceholder entry, e.g.
            // LSTDir "/opt/lst" and "a.lst" give "/opt/lst/a.lst".
            File contentFile = new File(rootDir, fileName);
            try
            {
                String rawContent = FileUtils.readFile(contentFile.getPath());
                // Empty files are skipped and the separator goes only between two non-empty
                // contents, e.g. "a;b", never "a;" or ";b".
                if(rawContent != null && rawContent.length() > 0)
                {
                    if(resultContent.length() > 0)
                        resultContent.append(separator);
                    resultContent.append(rawContent);
                }
            }
            catch(IOException e)
            {
                // A read failure drops only this file; the rest of the command is still built.
                Logger.LOG.error(Logger.TEXT.FILE_READERROR, contentFile.getPath(), e.getLocalizedMessage());
                // Ignore it
            }
        }
    }

    /**
     * Called at the end of building a server command, to finally aggregate all Smart Server related
     * instrumentation argument into processConfig. 
     * 
     * @param placeholder_map the place holder map containing all info required to build instrument
     *                        environments and arguments
     * @param processConfig the processConfig object 
     * @param i_createConfigFiles whether the Introscope agent profile is created from its template
     */
    public void aggregateInstrumentInfo(Map<String, String> placeholder_map, 
                                        ProcessConfig processConfig, 
                                        boolean i_createConfigFiles)
    {
        // NCS is handled before Introscope; the two write separate environment variables and
        // arguments.
        aggregateNCS(placeholder_map, processConfig);

        aggregateIntroscope(placeholder_map, processConfig, i_createConfigFiles);
    }

    /**
     * Process NCS configuration files related info
     */
    private void aggregateNCS(Map<String, String> placeholder_map, ProcessConfig processConfig)
    {
        final String ncsConfigDir;
        synchronized(InstrumentHelper.class)
        {
            ncsConfigDir = s_ncsConfigDir;
        }

        // Null when no node update has run yet or the NCS directory could not be created; then
        // nothing NCS-related is added.
        if(ncsConfigDir == null)
        {
            Logger.LOG.warn(Logger.TEXT.NO_NCS_CONFIG, m_server.getTitle());
            return;
        }

        // Exported whenever the directory is known, even while NCS is off, because ncs.conf is
        // then written with data sending and trace checks set to 0.
        processConfig.addEnv(NCS_CONFIG, ncsConfigDir);
        if(Logger.LOG.isInfoEnabled())
        {
            Logger.LOG.info("add NCS env: " + NCS_CONFIG + "=" + ncsConfigDir);
        }

        // Only if the lst config is on then we will add lstDir and LST Config files to the command.
        if(s_isNCSOn.get() && s_isNCSFileReady.get() && m_lstConfigContents.length() > 0)
        {
            if(Logger.LOG.isInfoEnabled())
                Logger.LOG.info("Build NCS related environment variables for server:"+m_server.getTitle());

            String lstDir = placeholder_map.get(LST_DIR);
            
            processConfig.addEnv(BO_TRACE_NCS_LST_BASEDIR, lstDir);
            if(Logger.LOG.isInfoEnabled())
            {
                Logger.LOG.info("add NCS env: " + BO_TRACE_NCS_LST_BASEDIR 
                                       + "=" + lstDir);
            }

            processConfig.addEnv(BO_TRACE_NCS_LST_FILES, m_lstConfigContents.toString());
            if(Logger.LOG.isInfoEnabled())
            {
                Logger.LOG.info("add NCS env: " + BO_TRACE_NCS_LST_FILES 
                                        + "=" + m_lstConfigContents.toString());
            }
        }
    }

    /**
     * Process Introscope related info
     */
    private void aggregateIntroscope(Map<String, String> placeholder_map, 
                                     ProcessConfig processConfig,
                                     boolean i_createConfigFile)
    {
        // Introscope instrumentation is not requested for this process
        if((processConfig.getExecFlags() & 0x1000) == 0)
        {
            if(Logger.LOG.isInfoEnabled())
                Logger.LOG.info("Skipping building Introscope related parameters for server:"+m_server.getTitle());
            return;
        }

        // When disabled, nothing is added even though the exec flag asked for instrumentation.
        if(s_isIntroscopeEnabled.get())
        {
            if(Logger.LOG.isInfoEnabled())
                Logger.LOG.info("Build Instroscope related parameters for server:"+m_server.getTitle());

            // 1 create ClusterName
            Map<String,String> temp_placeholder_map = new HashMap<String, String>(placeholder_map);
            final String clusterName;
            synchronized(InstrumentHelper.class)
            {
                clusterName = s_clusterName;
            }
            temp_placeholder_map.put(ClusterName, clusterName);

            // 2, get si.pbd.config for the server

            String si_pbd_contents = m_pbdConfigContents.toString();
            temp_placeholder_map.put(SI_PBD_CONFIG, si_pbd_contents);

            // 3, create IntroscopeAgentName
            String serverAbbr = null, serverTitle = null;
            try
            {
                serverAbbr = m_server.getServerAbbreviation();
                serverTitle = m_server.getTitle();
                if(serverTitle == null)
                    serverTitle = m_server.getFriendlyName();
            }
            catch (SDKException sdke)
            {
                sdke.printStackTrace();
                Logger.LOG.error(sdke.getLocalizedMessage());
                Logger.LOG.debug(sdke);
                // At this point, serverAbbr, serverTitle may be still null, we will
                // fill in unknown below.
            }
            if(serverAbbr == null)
                serverAbbr = "unknown";
            if(serverTitle == null)
                serverTitle = "unknown";
            // E.g. abbreviation "xyz" and title "node1" give "xyz_node1". Either part becomes
            // "unknown" when it is null or the lookup throws.
            String introscopeAgentName = serverAbbr + "_" + serverTitle;
            temp_placeholder_map.put("IntroscopeAgentName", introscopeAgentName);
 
            // 4, create IntroscopeAgentEnterpriseManagerTransport 
            String theTransport = temp_placeholder_map.get(IntroscopeAgentEnterpriseManagerTransport);
            if(theTransport == null)
            {
                Logger.LOG.warn("Internal error, cannot find a placeholder: " + 
                                           IntroscopeAgentEnterpriseManagerTransport);
                return;
            }
            String actualPlaceHolder = IntroscopeAgentEnterpriseManagerTransport + theTransport;
            theTransport = temp_placeholder_map.get(actualPlaceHolder);
            if(theTransport == null)
            {
                Logger.LOG.warn("Internal error, cannot find a placeholder: " + actualPlaceHolder);
                return;
            }
            temp_placeholder_map.put(IntroscopeAgentEnterpriseManagerTransport, theTransport);

            // 5, Create IntroscopeAgent template base on config file template: IntroscopeAgent.template 
            String confFileName = m_server.getTitle() + ServerProfile;
            String templatePlaceHolderName = INTROSCOPE_DIR; 
            String templateRootDir = temp_placeholder_map.get(templatePlaceHolderName);
            if(templateRootDir == null)
            {
                Logger.LOG.warn("Internal error, cannot find a placeholder: " + templatePlaceHolderName);
                return;
            }
            String agentFile = null;
            if(i_createConfigFile)
            {
                // Expands the template with the map built above, so it can take the PBD list,
                // cluster name, agent name and transport. Up to 4 write attempts; null on failure.
                agentFile = CreateConfigFileFromTemplate(3, temp_placeholder_map, 
                                                         templateRootDir,
                                                         IntroscopeAgentTemplate,
                                                         templateRootDir, confFileName);
            }
            else
            {
                // We don't create the file, assuming the file exists already
                File confDir = new File(templateRootDir);
                File configFile = new File(confDir, confFileName);
                // Existence is not checked; the path is passed on even if no profile is there.
                agentFile = configFile.getPath();
                // Let's be consistent, with Linux, the path sep is '/'
                agentFile = agentFile.replace('\\', '/');
            }

            // Only the create branch can give null. Then no Introscope argument is added, so the
            // three arguments are all or nothing.
            if(agentFile == null)
            {
                Logger.LOG.warn(Logger.TEXT.NO_AGENT_PROFILE, m_server.getTitle());
                return;
            }

            // 6, Add Introscope Agent Name to the command line: -Dcom.wily.introscope.agent.agentName=
            String agentName = "-Dcom.wily.introscope.agent.agentName=" + introscopeAgentName;
            // Arguments go in the order agent name, profile, then -javaagent.
            processConfig.addArg(agentName, null, ProcessConfig.ArgSource.AUTOGENERATED);
            if(Logger.LOG.isInfoEnabled())
            {
                Logger.LOG.info("add Introscope agent name: " + agentName);
            }
    
            // 7, Add Introscope profile to the command line: -Dcom.wily.introscope.agentProfile=
            String profil =  "-Dcom.wily.introscope.agentProfile=" + agentFile;
            processConfig.addArg(profil, null, ProcessConfig.ArgSource.AUTOGENERATED);
            if(Logger.LOG.isInfoEnabled())
            {
                Logger.LOG.info("add Introscope agent profile: " + profil);
            }

            // 8, Add introscope agent jar to the command, in this format
            // -javaagent:<IntroscopeDir>/Agent.jar

            String agentJarFileName = templateRootDir + "/" + AGENT_JAR;
            if(i_createConfigFile)
            {
                // The created case normalizes with FileUtils. The other case only turns
                // backslashes into '/', like agentFile, so "C:\w\Agent.jar" becomes
                // "C:/w/Agent.jar".
                agentJarFileName = FileUtils.getNormalizedPath(agentJarFileName);
            }
            else
            {
                // If we don't create the file, we assuming the file exists already
                // Instead of using agentJarFileName as is, we follow similar convention used by
                // constructing agentFile above, get the File path, change all \\ into /
                File agentJarFile = new File(templateRootDir, AGENT_JAR);
                agentJarFileName = agentJarFile.getPath();
                agentJarFileName = agentJarFileName.replace('\\', '/');
            }

            String si_agent_jar = "-javaagent:" + agentJarFileName;
            processConfig.addArg(si_agent_jar, null, ProcessConfig.ArgSource.AUTOGENERATED);
            if(Logger.LOG.isInfoEnabled())
            {
                Logger.LOG.info("add Introscope Agent: " + si_agent_jar);
            }
        }
    }

    /**
     * Called when a server node get updated, we look for instrument info, and update internal states.
     * Since there is only one server node, we don't need to worry about node change event 
     * interleave with server change event.
     *
     * This is synchronized to avoid updating NCS resource files from multiple threads when multiple
     * server node change events fire at the same time.
     */
    public static synchronized void UpdateIntrumentState(IEnterpriseNode i_node, String i_clusterName)
    {
        // E.g. "host:6400" becomes "host_6400". A null cluster name throws here before any other
        // state changes.
        s_clusterName = i_clusterName.replace(":", "_");

        // NCS state is updated before Introscope state; the static lock keeps two updates from
        // interleaving.
        UpdateNCSState(i_node);

        UpdateIntroscopeState(i_node);
    }

    /**
     * Update NCS state, if needed, update NCS related resources
     */
    private static void UpdateNCSState(IEnterpriseNode i_node)
    {
        INameValuePairs placeholders = i_node.getPlaceholders();

        String host = placeholders.getValue(SMDAgentHost);
        // A missing host or port returns before any flag changes, so the previous NCS state stays
        // in effect.
        if(host == null)
        {
            Logger.LOG.warn("Internal error, cannot find placeholder: " + SMDAgentHost);
            return;
        }

        String port = placeholders.getValue(SMDAgentPort);
        if(port == null)
        {
            Logger.LOG.warn("Internal error, cannot find placeholder: " + SMDAgentPort);
            return;
        }

        String threshHold = placeholders.getValue(NCSInstrumentLevelThreshold);
        boolean isNCSOn = false;
        boolean wasNCSOn = s_isNCSOn.get();
        try
        {
            // A missing or non-numeric threshold throws NumberFormatException and turns NCS off.
            // Only values above 0 turn it on; "0" or "-1" leave it off.
            int threshHoldVal = Integer.parseInt(threshHold);
            s_isNCSOn.set(threshHoldVal > 0);
        }
        catch(NumberFormatException e)
        {
            Logger.LOG.error(Logger.TEXT.UNRECOGNIZED_VALUE, NCSInstrumentLevelThreshold, threshHold);
            s_isNCSOn.set(false);
        }
        isNCSOn = s_isNCSOn.get();
        // An on/off flip alone forces a rewrite, since the override map depends on it.
        boolean updateNCSConf = (wasNCSOn != isNCSOn);

        // We only need to update NCS configuration file if anything is changed
        if(s_smdInfo != null)
        {
            // The comparison ignores case, so a change only in case of host, port or threshold
            // does not regenerate the file. A previous failed write forces regeneration even when
            // nothing changed.
            if(s_smdInfo.hostAgent.equalsIgnoreCase(host) &&
               s_smdInfo.hostPort.equalsIgnoreCase(port) &&
               (s_smdInfo.threshold == null ? threshHold == null : s_smdInfo.threshold.equalsIgnoreCase(threshHold)))
            {
                if(!s_isNCSFileReady.get())
                    updateNCSConf = true;
            }
            else
                updateNCSConf = true;
        }
        else
        {
            s_smdInfo = new SMDInfo();
            updateNCSConf = true;
        }

        if(updateNCSConf)
        {
            // Stored before the write, so after a failed write the next update retries only
            // because of the not-ready flag.
            s_smdInfo.hostAgent = host;
            s_smdInfo.hostPort = port;
            s_smdInfo.threshold = threshHold;
            // Cleared up front so addInstrumentInfo stops collecting LST files until the new
            // ncs.conf exists.
            s_isNCSFileReady.set(false);

            if(Logger.LOG.isInfoEnabled())
            {
                Logger.LOG.info("Update NCS configuration file ...");
            }

            String dir = placeholders.getValue(EnterpriseDir32);
            File templateDir = new File(dir, conf); // e.g. C:\...\scripts\conf

            // 2, create a directory using server group name, i.e.
            // e.g. C:\...\scripts\conf\scriptsservers32\ncs.conf
            File  configDir = new File(templateDir, i_node.getTitle());
            if(!configDir.exists())
            {
                boolean success = configDir.mkdir();
                if(!success)
                {
                    // Leaves s_ncsConfigDir as it was and the ready flag false; the next node
                    // update retries because of that flag.
                    Logger.LOG.error(Logger.TEXT.NCSDIR_ERROR, configDir.getPath());
                    // There is nothing we can meaningfully do here, the NCS agent
                    // may be off and we may run into trouble.
                    return;
                }
            }
            s_ncsConfigDir = FileUtils.getNormalizedPath(configDir.getPath());

            Map<String,String> temp_placeholders = new HashMap<String, String>(placeholders.getMap());
            // Also add cluster name placeholder to the template map
            temp_placeholders.put(ClusterName, s_clusterName);
            // While NCS is off, datasending_interval and tracecheck_interval are forced to 0;
            // while on, the template is used as is.
            String confFilePath = InstrumentHelper.CreateConfigFileFromTemplate(3, temp_placeholders, 
                    templateDir.getPath(), ncsTemplate, configDir.getPath(), ncsConfig,
                    (isNCSOn ? null : NCS_CONFIG_OVERRIDE_MAP));

            // A null path leaves the ready flag false.
            if(confFilePath != null)
            {
                s_isNCSFileReady.set(true);
                if(Logger.LOG.isInfoEnabled())
                {
                    Logger.LOG.info("Update succeeded.");
                }
            }
        }
    }

    /**
     * Update introscope state
     * @param i_node
     */
    private static void UpdateIntroscopeState(IEnterpriseNode i_node)
    {
        INameValuePairs placeholders = i_node.getPlaceholders();

        String strBool = placeholders.getValue(IntroscopeAgentEnableInstrumentation);
        // Only "true" in any case, or "1", enables Introscope. A missing or other value disables
        // it.
        if(strBool != null && 
                (strBool.equalsIgnoreCase("true") || strBool.equalsIgnoreCase("1")))
            s_isIntroscopeEnabled.set(true);
        else
            s_isIntroscopeEnabled.set(false);
    }

    /**
     * Rewrites template lines that assign an override key and copies other lines unchanged.
     * Returns the input list itself when there are no overrides, otherwise a new list.
     */
    public static List<String> doConfigFileOverride(List<String> contents,
                                              Map<String, String> overrideMap)
    {
        if(overrideMap == null || overrideMap.size() == 0)
            return contents;

        // 1, compile a regular expression matching whole lines that assign one of the
        // override keys, allowing white space before the key and around the '='.
        //
        // E.g. for the keys ChannelTimeout, datasending_interval and tracecheck_interval
        // the pattern is:
        //
        // ^\s*(ChannelTimeout|datasending_interval|tracecheck_interval)\s*=.*$

        String searchPattern = "^\\s*(";
        boolean first = true;
        for(String target : overrideMap.keySet())
        {
            if(first)
                first = false;
            else
                searchPattern += '|';

            // Keys are inserted into the pattern unescaped, so they must not contain
            // regular-expression metacharacters.
            searchPattern += target;
        }
        // Only whole "key = value" lines match. "#datasending_interval=1" and
        // "datasending_interval_x=1" stay unchanged.
        searchPattern += ")\\s*=.*$";

        // 2, Apply the search string
        List<String> result = new ArrayList<String>();

        Pattern pattern = Pattern.compile(searchPattern);

        for (String line : contents)
        {
            Matcher matcher = pattern.matcher(line);
            if(matcher.matches())
            {
                // The whole expression is group(0),
                // the first parenthesized string, i.e. the matched key, is group(1)
                String overrideStr = overrideMap.get(matcher.group(1));
                // Override text goes before the unchanged original line; see
                // NCS_CONFIG_OVERRIDE_MAP.
                result.add(overrideStr + line);
            }
            else
                result.add(line);
        }

        return result;
    }

    /**
     * Create a config file based on a template
     * @param nRetries integer number of retries, in case we fail to create config due to 
     *                 I/O errors.
     * @param placeHolderMap a map containing all place holder data
     * @param templateDir the directory where template file resides
     * @param templateFileName the template file name
     * @param confDir   the directory where we will put config file generated
     * @param confFileName The config file
     * @return full pathname of the config file it has created
     */
    public static String CreateConfigFileFromTemplate(int nRetries,
                                                      Map<String,String> placeHolderMap,
                                                      String templateDir,
                                                      String templateFileName,
                                                      String confDir,
                                                      String confFileName)
    {
        return CreateConfigFileFromTemplate(nRetries, placeHolderMap, templateDir, templateFileName,
                                            confDir, confFileName, null);
    }

    /**
     * Create a config file based on a template
     * @param nRetries integer number of retries, in case we fail to create config due to 
     *                 I/O errors.
     * @param placeHolderMap a map containing all place holder data
     * @param templateDir the directory where template file resides
     * @param templateFileName the template file name
     * @param confDir   the directory where we will put config file generated
     * @param confFileName The config file
     * @param overrideMap an override map
     * @return full pathname of the config file it has created
     */
    public static String CreateConfigFileFromTemplate(int nRetries,
                                                      Map<String,String> placeHolderMap,
                                                      String templateDir,
                                                      String templateFileName,
                                                      String confDir,
                                                      String confFileName,
                                                      Map<String, String> overrideMap)
    {
        // Reads the template, applies overrides, expands %...% placeholders, drops duplicate PBD
        // entries and writes the result. Returns the normalized path, or null on any failure.
        String templateContent = null;
        File templateFile = new File(templateDir, templateFileName); 
        try
        {
            List<String> contents = new ArrayList<String>();
            FileUtils.readFile(templateFile.getPath(), contents);
            // Filter template content
            contents = doConfigFileOverride(contents, overrideMap);
            // Lines are rejoined with the platform line separator.
            templateContent = StringUtils.CollectionToString(contents, endl);
        }
        catch(IOException e)
        {
            Logger.LOG.warn(Logger.TEXT.FILE_READERROR, templateFile.getPath(), 
                                                        e.getLocalizedMessage());
            // Read errors are not retried; only the write is.
            return null;
        }

        // An empty template returns null rather than writing an empty file.
        if(templateContent.length() == 0)
        {
            Logger.LOG.warn("Template file content is empty:"+templateFile.getPath());
            return null;
        }

        // Expand place holders (i.e replace %SI_PBD_CONFIG%
        boolean bConfigFileOK = false;

        // Attempts run for i = 0..nRetries, so nRetries 3 means up to 4 writes 500 ms apart, about
        // 1.5 s of waiting at most.
        for (int i = 0; ; i++) 
        {
            // create config file in <DestinationPath> using templateContent
            File configFile = new File(confDir, confFileName);
            try 
            {
                String content = com.torvevia.smartservers.utils.StringUtils.ExpandPlaceholders(
                        templateContent,
                        placeHolderMap,
                        '%',
                        com.torvevia.smartservers.utils.StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
    
                // Sometimes, two servers may share with the same PBD file, that leads to duplicates
                // in the final parameter list, we try to remove duplicates for the Agent profile
                // before writing it.
                content = removePbdEntryDuplicates(content, PBD_SEPARATOR);
    
                FileUtils.writeFile(configFile.getPath(), content);
                bConfigFileOK = true;
            } 
            catch (IOException e) 
            {
                if (i < nRetries) 
                {
                    // Writing the config file failed, so we try writing again
                    try 
                    {
                        Thread.sleep(500);
                    } 
                    catch (InterruptedException ex) 
                    {
                        // Retry anyway
                    }
                    continue;
                } 
                else 
                {
                    Logger.LOG.warn(Logger.TEXT.FILE_WRITEERROR, configFile.getPath(), 
                                                                 e.getLocalizedMessage());
                    break;
                }
            }
    
            if (bConfigFileOK) 
                return FileUtils.getNormalizedPath(configFile.getPath());
            else 
                return null;
        }
        // Reached only through the break after the last failed write.
        return null;
    }

    /**
     * Method removes duplicates PBD Entries from the incoming Introscope Agent Profile
     * and returns a new profile string to the caller.
     *
     * @param   profileContents   The profile string of which dupes need to be removed
     * @param   delimiter         The delimiter to use to ID the different pbd entries
     *
     * @return  newProfile        Returns the string with duplicates removed 
     */
    private static final String removePbdEntryDuplicates(String profileContents, String delimiter)
    {
        // Only the first line starting with the label is changed.
        String toReturn = profileContents;

        String directiveFileLabel = INTROSCOPE_DIRECTIVES_FILE_LABEL;

        // Force label to end with an "=" character
        if (!directiveFileLabel.endsWith("="))
        {
            // With "=" appended, longer keys sharing the label's prefix do not match. A line with
            // spaces before '=' is not found at all.
            directiveFileLabel += "=";
        }

        // Find the label at the start of a line, preceded by zero or more
        // white-space characters only.
        int positionIndex = findLineStartingWith(directiveFileLabel, 
                                                 profileContents,
                                                 0);

        if (positionIndex >= 0)
        {
            // Get substring of all characters up to and including
            // the directiveFileLabel in the profileContents
            positionIndex += directiveFileLabel.length();
            String head = profileContents.substring(0, positionIndex);

            // Find the end of the line occupied by the directiveFileLabel
            // (the end of the contents if that line is the last one)
            int newLineIndex = profileContents.indexOf('\n', positionIndex);
            // Last character of the line, or of the contents when there is no newline. Trailing
            // spaces and '\r' are stepped over below.
            int endOfLineIndex = ( (newLineIndex < 0 ? profileContents.length() : newLineIndex) - 1);

            // bump back from line delimiter to first non-white-space character
            while ( ( endOfLineIndex != 0 ) && 
                    ( Character.isWhitespace( profileContents.charAt(endOfLineIndex) ) ) )
            {
                // backtrack through trailing white space (if any)
                endOfLineIndex--;
            }
            // Now one past the last non-whitespace character of the line.
            endOfLineIndex++;

            String tail = "";
            String mid = "";
            // When the line ends the contents with no trailing whitespace, tail stays empty.
            if ( endOfLineIndex < profileContents.length() )
            {
                // tail holds everything after the entries, starting with the
                // trailing white space of the label's line
                tail = profileContents.substring(endOfLineIndex, profileContents.length());
                // mid is a substring containing profileContent entries (if any)
                mid = profileContents.substring(positionIndex, endOfLineIndex);
            }
            else
            {
                // mid is a substring containing profileContent entries (if any)
                mid = profileContents.substring(positionIndex, profileContents.length());
            }

            // split takes a regular expression; "," has no special meaning there. Entries are
            // compared exactly, so " a.pbd" and "a.pbd" both stay.
            String [] pbdEntries = mid.split(delimiter);

            // Use a Set to store the parsed pbdEntries, since a Set stores
            // only unique entries
            HashSet<String> uniquePbdEntrySet = new HashSet<String>();

            // for each pbdEntry in split array of pbdEntrie(s)
            for (int j = 0; j < pbdEntries.length; j++)
            {
                // add the next pbdEntry (if not empty)
                if ( pbdEntries[j].length() != 0 )
                {
                    uniquePbdEntrySet.add(pbdEntries[j]);
                }
            }

            // Clear mid, so we can repopulate it with unique pbdEntry(s)
            mid = "";

            // Now Iterate over the unique pbdEntry(s) 
            for (String uniquePbdEntry : uniquePbdEntrySet)
            {
                // if this is not the first pbdEntry, add 
                // a separator to the mid string
                if ( mid.length() != 0 )
                {
                    // Rejoined with PBD_SEPARATOR, not the delimiter parameter; the two are the
                    // same value here.
                    mid += PBD_SEPARATOR;
                }
                // add the next uniquePbdEntry to the mid string
                mid += uniquePbdEntry;
            }

            // generate the new profileContents string, containing the
            // original profile entries followed by a set free of
            // duplicate pbdEntries all on a single line (by constructions)
            toReturn = head + mid + tail;
        }

        return toReturn;
    }

    /**
     * Method returns the index of the first occurence of supllied string in the suuplied
     * string buffer, starting at a line in the buffer, so that there are no visable characters
     * occuring on that line before the first character of the supplied String to find.
     * Positive integer (index) returned if found after start.  negative one returned if 
     * not found after start.
     *
     * @param   toFind            The the subject (toFind) string for the search
     * @param   toSearch          The search string 
     * @param   startingIndex     The lowest index the candidate toFind can be found at
     *              
     * @return  positionIndex    (-1: not found > -1: positionIndex of toFind)
     */
    private static final int findLineStartingWith(String toFind,
                                                  String toSearch,
                                                  int startingIndex)
    {
        // Returns the first index at or after startingIndex where toFind is preceded on its line
        // only by whitespace, or -1. In "#k=x\nk=y" with toFind "k=", the hit at 1 follows '#', so
        // the search resumes and returns 5.
        boolean isFindCompleted = false;
        int positionIndex = startingIndex;
   
        // search until we have a completed search
        while ( !isFindCompleted )
        {
            // set the "find" starting position
            positionIndex = toSearch.indexOf(toFind, positionIndex);
    
            if ( positionIndex == 0 ) 
            {
                // toFind is at the very start of toSearch
                isFindCompleted = true;
            } 
            else if ( positionIndex > 0 ) 
            {
                int backTrackIndex = positionIndex;
    
                // back track up to and including line start, verifying 
                // if string found is preceded by only whitespace characters
                do 
                {
                    backTrackIndex--;

                    char backTrackChar = toSearch.charAt(backTrackIndex);

                    if (backTrackChar == '\n')
                    {
                        // Only white space between the line start and the found string
                        isFindCompleted = true;
                        break;
                    }
            
                    if ( !Character.isWhitespace(backTrackChar) )
                    {
                        // Something other than white space precedes the found
                        // string on its line; continue the search past it
                        isFindCompleted = false;
                        // Moving past the rejected occurrence keeps indexOf from finding it again.
                        positionIndex += toFind.length();
                        break;
                    }

                    if ( backTrackIndex == 0 )
                    {
                        // Only white space between the start of toSearch and the found string
                        isFindCompleted = true;
                    }
                } while ( backTrackIndex > 0 );
            }
            else
            {
                // not found in toSearch
                isFindCompleted = true;
                positionIndex = -1; 
            }
        }

        return positionIndex;
    }
}
