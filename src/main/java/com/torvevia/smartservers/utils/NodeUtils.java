package com.torvevia.smartservers.utils;

import com.torvevia.dfo.DFOGenerator;
import com.torvevia.dfo.DFOPropertyBag;
import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.foundation.platform.Platform;
import com.torvevia.foundation.stringutils.StringUtils;
import com.crystaldecisions.sdk.exception.internal.ServerMsgResourcesBundle;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.EnServerFactory;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A set of utilities to manage the enterprise node.
 */
public abstract class NodeUtils 
{

	//////////////////// 
	// Methods for constructing the name of an enterprise node resource.
	//


    /** Generate the bootstrap filename for an enterprise node. */
    public String getBootstrapFileName( String nodename)
    {
        return BOOTSTRAP_FILENAME_PREFIX + nodename + BOOTSTRAP_FILENAME_SUFFIX;
    }

    /** Gets the enterprise node name from the bootstrap filename. */
    public static String getNodeNameFromBootStrapFileName( String bootstrapFileName )
    {
    	// Expects a bare file name, not a path. The first 5 characters (the "_boe_" prefix) are
    	// skipped without checking them, e.g. "_boe_N1.bootstrap" gives "N1". Without
    	// ".bootstrap", lastPos is -1 and substring throws.
    	int lastPos = bootstrapFileName.lastIndexOf(BOOTSTRAP_FILENAME_SUFFIX);
    	String nodename = bootstrapFileName.substring(BOOTSTRAP_FILENAME_PREFIX.length(), lastPos );
        return nodename;
    }

    /** Returns the name of the backup bootstrap file associated with a bootstrap file
     *  <p/>
     *<b>Note: The file itself is not required to exist.</b>
     *<p/>
     *  @param bootstrapFilePath the full path of the bootstrap file.
     *  @return the full path of the backup bootstrap file.
     */
    public static String getBootstrapBackupFilePath(String bootstrapFilePath)
    {
        // This is plain concatenation, e.g. "_boe_N1.bootstrap" gives "_boe_N1.bootstrap.backup".
        // The Unix ccm.config backup uses the same suffix.
        return bootstrapFilePath + BOOTSTRAP_BACKUP_SUFFIX;
    }

    /** Generate the dbinfo filename for an enterprise node. */
    public String getDBInfoFileName( String nodename)
    {
    	return DBINFO_FILENAME_PREFIX + nodename + DBINFO_FILENAME_SUFFIX;
    }

    //////////////////// 
    // Methods for constructing a bootstrap file.
    //

	/************************************************
	 * Configuration data for generating a bootstrap file.
	 */
	public static class BootstrapFileConfig
	{
		/** The full path of the bootstrap file to generate. */
		public String m_bootstrapFilePath = null;

		/** The node id. */
		public int m_nodeId = 0;

		/** The name of the enterprise node in ldap. */
		public String m_nodeName = null;

		/** The name (cuid) of the initial cms of the enterprise node. */
		public String m_cmsCuid = null;

		/** The cms bind spec. */
		public String m_cmsBindSpec = null;

		/** The logging directory of the initial cms. */
		public String m_cmsLoggingDir = null;

		/** The bin directory where the cms exe lives. */
		public String m_binDir = null;

		/** The working directory of the initial cms. */
		public String m_cmsWorkingDir = null;

		/** A connection to the in-memory infostore of the new enterprise node. */
		public IInfoStore m_infostore = null;

		/** Whether the cms is set to autoboot. */
		public boolean m_autoboot = true;
	}

	/**
	 * Constructs the bootstrap file for the enterprise node, and perform post-processing.
	 * 
	 * @param config describes the data used to construct the bootstrap file.
	 * @return the status of the operation.
	 * @throws IOException
	 */
    public  int writeBootstrapFile( BootstrapFileConfig config ) throws IOException
    {
        // The primary file decides the result: a negative status or an IOException from it ends
        // the call before any copy is written. The backup and ".original" copies are best effort,
        // and 0 is returned even when they fail. Contents that could not be generated leave every
        // file as it was.
        String bootstrapFileContents = generateBootstrapFile( config );
        if ( bootstrapFileContents == null )
        {
            return -1;
        }
        int status = writeBootstrapFile( config.m_bootstrapFilePath, bootstrapFileContents, true, false );
        if ( status < 0 )
        {
            return status;
        }

        // Write the backup bootstrap file, ignore errors.
        String backupFilePath = getBootstrapBackupFilePath( config.m_bootstrapFilePath );
        // The status from this write and the next one is never read, so a failed copy does not
        // change the returned 0.
        status = writeBootstrapFile( backupFilePath, bootstrapFileContents, false, false );

        // Write original bootstrap file, ignore errors.
        String originalBootstrapFilePath = config.m_bootstrapFilePath + ".original";
        // Only this ".original" copy is marked read-only, e.g. "_boe_N1.bootstrap.original".
        status = writeBootstrapFile( originalBootstrapFilePath, bootstrapFileContents, false, true );

        return 0;
    }

    /**
     * Create/Write the specified string into a file at the given path.
     * 
     * @param bsFilePath the file path to write the string to.
     * @param bsFileContents string to write into the file.
     * @param rethrowOnError flag indicating whether an exception
     * should be rethrown when an error occurs or -1 returned.
     * @param isReadOnly flag indicating whether the file attribute
     * should be set to ReadOnly. 
     * 
     * @return the status of the operation.
     * @throws IOException
     */
    private static int writeBootstrapFile ( String bsFilePath, String bsFileContents, boolean rethrowOnError, boolean isReadOnly) throws IOException
    {
    	// Any existing file is deleted first, so a failed write cannot leave old contents under
    	// this name. The delete result is ignored, so a missing file is fine.
    	File bsFile = new File (bsFilePath);
    	bsFile.delete();

        int status = -1;
        try
        {
            status = FileUtils.writeFile( bsFilePath, bsFileContents );
            // A negative status from FileUtils.writeFile is returned unchanged, whatever
            // rethrowOnError says. That flag only governs IOException.
            if ( status < 0 )
            {
                return status;
            }
        }
        catch ( IOException e )
        {
            if ( rethrowOnError )
            {
                throw e;
            }
            else 
            {
            	return -1;
            }    
        }
        
        // The file is made read-only only after a successful write.
        if(isReadOnly)
        {
        	bsFile.setReadOnly();
        }
        return 0;
    }

    /**
     * Prepares the CMS object for the bootstrap file by removing properties that
     * should not be part of the bootstrap file.
     * 
     * @param cms the cms object.
     */
    public void prepCMSForBootstrapFile( IServer cms )
    {
    	// A null server is ignored. Otherwise the server's property bags are changed in place.
    	if( cms == null )
		  return;
    	
        // Clean up the top-level properties.
        Integer topLevelPropIdsToRemove[] = {
            PropertyIDs.SI_PID,
            PropertyIDs.SI_SERVER_IOR,
            PropertyIDs.SI_SERVER_IS_ALIVE,
            PropertyIDs.SI_UPDATE_TS,
            PropertyIDs.SI_EXPECTED_RUN_STATE_TS,
            };
        // These are removed only from the top level of the server object. Nested bags are handled
        // in the loop below.
        for ( Integer propId : topLevelPropIdsToRemove )
        { 
            cms.properties().removeLocal( propId );
        }

        // Clean up top-level relationship property bags.
        Integer relPropIdsToRemove[] = {
            PropertyIDs.SI_CONFIG,
            PropertyIDs.SI_CONFIG_ACTUAL,
            PropertyIDs.SI_MESSAGEINFO,
            PropertyIDs.SI_DEPLOYMENT_DESCRIPTOR,
            };
        // Services whose SI_CONFIG bag is kept.
        HashSet<String> siConfigServiceCuidsToKeep = new HashSet<String>();
        // A container or hosted service whose SI_CUID is in this set keeps its SI_CONFIG bag. The
        // other relationship bags are still stripped from it.
        siConfigServiceCuidsToKeep.add( "ARtiGmpTaxBPgf.tUdBs6uI" );
        Integer relPropBagIds[] = {
            PropertyIDs.SI_CONFIGURED_CONTAINERS,
            PropertyIDs.SI_HOSTED_SERVICES,
            };
        for ( Integer relPropBagId : relPropBagIds )
        {
            IProperties relPropBag = cms.properties().getProperties( relPropBagId );
            if ( relPropBag != null )
            {
                int total = relPropBag.getInt( PropertyIDs.SI_TOTAL );
                // Entries are keyed "1" to SI_TOTAL as strings, 1-based. An index with no bag is
                // skipped.
                for ( int i = 1; i <= total; i++ )
                {
                    String idxStr = Integer.toString( i );
                    IProperties propBag = relPropBag.getProperties( idxStr );
                    if ( propBag != null )
                    {
                        for ( Integer propId : relPropIdsToRemove )
                        {
                            // The CUID match is exact and case-sensitive (HashSet.contains),
                            // unlike the case-insensitive CMS CUID match in generateBootstrapFile.
                            if ( propId.equals( PropertyIDs.SI_CONFIG ) && siConfigServiceCuidsToKeep.contains( propBag.getString( PropertyIDs.SI_CUID ) )  )
                            {
                                continue;
                            }
                            propBag.removeLocal( propId );
                        }
                    }
                }
            }
        }
    }

    /**
     * Constructs the bootstrap file contents, using the provided infostore.
     * 
     * @param config describes the data used to construct the bootstrap file.
     * @return the bootstrap file contents if successful, or null.
     */
    private String generateBootstrapFile( BootstrapFileConfig config )
	{
    	// Any exception, including a null m_infostore, is printed and turns into a null result.
    	try { 
			//
			// Serialize the relevant infoobjects
			//
			DFOGenerator dfoInfoObjects = new DFOGenerator(null, "infoobjects");
			
			//
			// query and add the install and the server group objects
			//
			String sqlStmt = "select si_id, si_cuid, si_name, si_obtype, si_placeholders, si_node_auth_id, si_virtual_id from ci_systemobjects where ((si_obtype=53) and parents (\"si_name='Install-EnterpriseNode'\", \"(si_name = '" + config.m_nodeName + "')\")) or ((si_obtype=59) and (si_name = '" + config.m_nodeName + "') or (si_id=4)) order by si_obtype asc";
			
			// The node name is placed inside single quotes in both queries. That only holds
			// together for names that pass isValidNodeName (letters, digits and '_'). Rows come
			// back ordered by si_obtype and are serialized in that order.
			IInfoObjects queryResult = config.m_infostore.query( sqlStmt );
			
			Iterator iter = queryResult.iterator();
			while( iter.hasNext() )
			{
				IInfoObject obj = (IInfoObject) iter.next();
				dfoInfoObjects.add( obj );
			}
						
			//
			// query and add the cms object.
			//
			sqlStmt = "select si_id, si_cuid, si_name, si_obtype, si_friendly_name, si_server_kind, si_server_abbreviation, si_server_name, si_autoboot, si_configured_containers, si_hosted_services, si_enterprisenode from ci_systemobjs where (si_obtype = 16) and (si_server_kind = '" + "aps" + "')";		
			queryResult = config.m_infostore.query( sqlStmt );

			IServer localCMS = null;
			iter =  queryResult.iterator();
		    while( iter.hasNext() )
		    {
		      IInfoObject obj = (IInfoObject) iter.next();
		      // A CMS whose CUID equals m_cmsCuid (ignoring case) is held back to be edited and
		      // added last. If several match, the last one wins. Every other CMS is pruned and
		      // serialized as found. When m_cmsCuid is null, all CMS objects are added and no
		      // local CMS is built.
		      IServer cms = (IServer) obj;
		      
		      // If the default cms cuid is given and this is the default cms then save reference to this cms to update later.
		      if( config.m_cmsCuid != null && (cms.getCUID()).equalsIgnoreCase(config.m_cmsCuid) )
		      {
		    	  localCMS = cms;
		      }
		      else
		      {
		    	prepCMSForBootstrapFile( cms );
		        dfoInfoObjects.add( obj );
		      }
		    }
		    
		    
		    // If the default cms cuid is given and we do not have the object for it (perhaps it is new)
		    // then create a server object.
		    if( config.m_cmsCuid != null )
		    {
		    	if( localCMS == null )
		    	{
		    		// No stored CMS matched, so a minimal CMS object is built. SI_ID is 0, and the
		    		// title and friendly name are "<node>.cms", e.g. "N1.cms".
		    		localCMS = (IServer)EnServerFactory.makePlugin(new DFOPropertyBag() );
		    		
		    		localCMS.properties().setProperty( PropertyIDs.SI_ID, 0 );
		    		
		    		String name = config.m_nodeName + ".cms";
		    	    localCMS.setTitle(name);
		    	    localCMS.properties().setProperty( PropertyIDs.SI_FRIENDLY_NAME, name );
		
		    	    localCMS.properties().setProperty( PropertyIDs.SI_CUID,  config.m_cmsCuid );
		    	    localCMS.properties().setProperty( PropertyIDs.SI_SERVER_KIND, "aps" );
		    	    localCMS.properties().setProperty( PropertyIDs.SI_OBTYPE, 16 );
		    	}
		    	
		    	// Update the cms object with any changes we need to make.
		    	localCMS.properties().setProperty( PropertyIDs.SI_AUTOBOOT, config.m_autoboot);
		    	// Autoboot and abbreviation are set on both paths, whether the CMS was queried or
		    	// just built.
		    	localCMS.properties().setProperty( PropertyIDs.SI_SERVER_ABBREVIATION, "cms" );
		    	
		    	// Add/update SI_ENTERPRISENODE bag. We always update this bag in case it has a value that does not match the node we are currently creating.
		        IProperties enterpriseNodePropBag = localCMS.properties().getProperties( PropertyIDs.SI_ENTERPRISENODE, true );
		        // Entry "1" is overwritten with this node's id and the total is forced to 1. Any
		        // stored value from another node is replaced.
		        enterpriseNodePropBag.setProperty("1", config.m_nodeId ); // node id
		        enterpriseNodePropBag.setProperty( PropertyIDs.SI_TOTAL, 1 );

		          
		        // Add/update SI_CONFIGURED_CONTAINERS bag. We always update this bag in case it has a value that does not match the node we are currently creating.
		        IProperties configuredContainerPropBag = localCMS.properties().getProperties( PropertyIDs.SI_CONFIGURED_CONTAINERS, true );
		        // The container list is reset to one entry. Entry "1" gets SI_ID 0 and the exec
		        // path, e.g. binDir "C:\bin\" + "cms.exe". m_binDir must end with a separator
		        // because it is joined by plain concatenation.
		        configuredContainerPropBag.setProperty( PropertyIDs.SI_TOTAL, 1 );
		             
		        IProperties container1Bag = configuredContainerPropBag.getProperties("1", true );
		        container1Bag.setProperty( PropertyIDs.SI_ID, 0 );
		             
		        IProperties execBag = container1Bag.getProperties( PropertyIDs.SI_EXEC, true );
		        String cmsFilePath = config.m_binDir + getCMSExeName();
		        execBag.setProperty(PropertyIDs.SI_FILEPATH, cmsFilePath);
		        execBag.setProperty(PropertyIDs.SI_WORKINGDIR,  config.m_cmsWorkingDir );
		        // Existing SI_ARGS are left alone. Arguments are built only when none are stored.
		        String cmdLineArgs = execBag.getString(PropertyIDs.SI_ARGS);
		        if (cmdLineArgs == null)
		        {
		           cmdLineArgs = "";
		           if( config.m_cmsLoggingDir != null ) 
		           {
		        	   // Need to make sure that the directory has a trailing slash.
		        	   String cmsLoggingDir = FileUtils.getNormalizedDirSlashes( config.m_cmsLoggingDir );
		        	   if( cmsLoggingDir != null )
		        	   {
		        		   // This produces e.g. -loggingPath "C:\logs\" with a trailing space, so
		        		   // the port argument can follow. With no bind spec, the arguments end in
		        		   // that space.
		        		   cmdLineArgs += "-loggingPath "+'"'+cmsLoggingDir+'"'+" ";
		        	   }
		           }
		           if (config.m_cmsBindSpec != null && config.m_cmsBindSpec.length() > 0 )
		           {
		              cmdLineArgs += "-port " + config.m_cmsBindSpec;
		           }
		                           
		           execBag.setProperty(PropertyIDs.SI_ARGS, cmdLineArgs);
		        }
		        
		        
		      // Pruning runs after the bags above are set, so they are cleaned too. SI_ID and
		      // SI_EXEC are not on the removal lists and survive.
		      prepCMSForBootstrapFile ( localCMS );
              
              dfoInfoObjects.add( localCMS );		    	 
		    }
			
			return dfoInfoObjects.toDFOString();
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		ex.getLocalizedMessage();
    		return null;
    	}
	}

    /** Delete the files created for this enterprise node. */
    public static int deleteNodeFiles( String bootstrapFilePath )
    {
	    // Only the primary bootstrap file affects the status. The backup, ".original" and dbinfo
	    // deletions are ignored if they fail, e.g. because the file is absent.
	    int status = 0;
	
	    // Delete the bootstrap file
	    File file = new File(bootstrapFilePath);
	    if( !file.delete() )
	    {
	    	status = -1;
	    }
	
	    // Delete the backup bootstrap file
	    File backupFile = new File( getBootstrapBackupFilePath( bootstrapFilePath) );
	    backupFile.delete();
	
	    //Delete the original bootstrap file
	    File originalFile = new File( bootstrapFilePath + ".original");
	    originalFile.delete();

	    // Delete the generated dbinfo file.
	    String dbinfofileBasePath = bootstrapFilePath.substring( 0, bootstrapFilePath.length()-BOOTSTRAP_FILENAME_SUFFIX.length());
	    File dbinfofile = new File(dbinfofileBasePath + DBINFO_FILENAME_SUFFIX);
	    dbinfofile.delete();
	
	    return status;
    }

    /**
     * Gets the corresponding original DFO file by translating the new install name to the original one.
     * 
     * @param dfoFileName the filename of the DFO fragment.
     * @param newInstallName the install name to be replaced
     * @param originalInstallName the install name to replace it with
     * @return the original DFO filename.
     */
    public static String getOriginalDFOFilename(String dfoFileName, String newInstallName, String originalInstallName)
    {
        // The "ServerIntelligence_<new>_" form is tried first. The "_To_<new>_dfo_frag.xml" form
        // is tried only when the first one changed nothing. Example: "ServerIntelligence_N2_a.xml"
        // with new "N2" and original "N1" gives "ServerIntelligence_N1_a.xml". If neither form
        // matches, the name comes back unchanged.
        String originalDfoFileName = StringUtils.Replace(dfoFileName, "ServerIntelligence_" + newInstallName + "_", "ServerIntelligence_" + originalInstallName + "_");
        if (dfoFileName.equals(originalDfoFileName))
        {
            originalDfoFileName = StringUtils.Replace(dfoFileName, "_To_" + newInstallName + "_dfo_frag.xml", "_To_" + originalInstallName + "_dfo_frag.xml");
        }
        return originalDfoFileName;
    }

    
    //////////////////// 
    // Methods for constructing the name of an enterprise node resource.
    //

    /**
     * Gets the node name from a CCM name.
     * Returns null if the CCM name is not valid.
     */
    public abstract String getNodeNameFromCCMName( String ccmName );

    /**
     * Gets a CCMName from a node name.
     * Returns null if the node name is not valid.
     */
    public abstract String getCCMNameFromNodeName( String nodeName );

    /**
     * Determines if the given name is a valid CCM name for an enterprise node.
     * 
     * A valid Windows CCM name starts with "BOEXI40SIA" and all subsequent
     * characters are alphanumerics (underscores in the node name
     * are written as "USCORE").
     * 
     * Returns false if the given name is null.
     */
    public abstract boolean isValidCCMName( String ccmName );

    /** Configuration data to create or delete a CCM entry. */
	public static class CCMEntryConfig
	{
		/** The name of the node to add or delete. */
		public String m_nodeName = null;
		/** The port to use by the cms. Optional. */
		public int m_port = 0;
		
		/** The bin directory where cms and sia exes lives. */
		public String m_binDir = null;
		/** The enterprise directory. (Unix only) */
		public String m_enterpriseDir = null;
		/** The jre bin directory. (Windows only) */
		public String m_jreBinDir = null;
		/** The common/javalib directory. */
		public String m_commonJavaLibDir = null;
		
		/** The full path of the bootstrap file to use. Optional. */
		public String m_bootstrapFilePath = null;

		/** The working directory of the CCM.config file. (Unix only) */
		public String m_ccmWorkingDir = null;
		
		/** The full path of the dbinfo file to use. Optional. */
		public String m_dbinfoFilePath = null;
		
		/** Whether the -noauditor parameter should be added to the command line. Optional. */
		public boolean m_noauditor = false;

		/** The logging directory for files created by the sia/cms. Optional. */
		public String m_loggingDir = null;
		
		/** The full path of the trace.ini file to use. Optional. */
		public String m_iniFilePath = null;
		
		/** The directory path for the cms pid file. */
		public String m_pidDir = null;
		
		/** The path of language pack directory. */
		public String m_langPackDir = null;

		/** Whether to enable the fips mode. */
		public boolean m_fipsMode = false;

		/** The JVM shared memory segment to use, if not using the default. Optional. */
		public String m_jvmSharedMemorySegment = null;
	}

	/**
	 * Registers the CCM entry with the OS.
	 * 
	 * @param config The configuration data to create or delete a CCM entry.
	 * @return 0 if successful, else -1.
	 * @throws IOException
	 */
    public abstract int createCCMEntry( CCMEntryConfig config ) throws IOException;

	/**
	 * Deletes the CCM entry from the OS.
	 * 
	 * @param config The configuration data to create or delete a CCM entry.
	 * @return 0 if successful, else -1.
	 * @throws IOException
	 */
	public abstract int deleteCCMEntry( CCMEntryConfig config ) throws IOException;

    /**
     * Returns the CMS executable name.
     * 
     * @return the name of the cms exe.
     */
    protected abstract String getCMSExeName();

    // 
    // Factory methods
    // 

    /** The WindowsNodeUtils object. */
    public static NodeUtils WINDOWS_NODEUTILS = new WindowsNodeUtils();
    
    /** The UnixNodeUtils object. */
    public static NodeUtils UNIX_NODEUTILS = new UnixNodeUtils(); 

    /** The array of all NodeUtils objects. */
    public static NodeUtils[] ALL_NODEUTILS = { 
        WINDOWS_NODEUTILS, 
        UNIX_NODEUTILS, 
    };

    /**
     * SIA.jar is joined to m_commonJavaLibDir to form the Windows service classpath, so that
     * directory must end with a separator.
     */
    private static final String CAD_JAR = "SIA.jar";
    private static final String CAD_MAIN_CLASS = "com.torvevia.cad.CADmain";

    /** Returns the NodeUtils corresponding to the current platform. */
    public static NodeUtils getDefaultNodeUtils()
    {
      return getNodeUtils( Platform.getCurrentPlatform() );
    }

    /** Returns the NodeUtils corresponding to the  given platform. */
    public static  NodeUtils getNodeUtils( Platform platform )
    {
    	// A null platform gives null. Every platform that is not Windows is handled by the Unix
    	// implementation.
    	if ( platform == null )
    	{
    		return null;
    	}
    	if ( platform instanceof Platform.WindowsPlatform )
    	{
    		return WINDOWS_NODEUTILS;
    	}
    	return UNIX_NODEUTILS;
    }

    // 
    // Utility methods
    // 

    /** Determines if the given name is valid for an enterprise node. */
    public boolean isValidNodeName( String nodeName )
    {
      // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. So "AAA_1"
      // and "_A" pass, while "AAA-1", "" and "1AAA" fail.
      if ( nodeName == null || nodeName.length() == 0 )
    	  return false;

      for ( int i = 0; i < nodeName.length(); i++ )
      {
        char c = nodeName.charAt( i );
        if ( !Character.isLetterOrDigit( c ) && c!= '_' )
        {
            return false;
        }
      }
      // first char cannot be a digit
      char c = nodeName.charAt(0);
      // The leading-digit check runs only after every character has passed, so the name is known
      // to be non-empty here.
      if (Character.isDigit(c))
    	  return false;
        
      return true;
    }
    
    /**
     * Validates the given name for an enterprise node.
     * 
     * @throws Exception if the node name is invalid.
     */
    public void validateNodeName( String nodeName ) throws Exception
    {
    	if ( isValidNodeName( nodeName ) )
    	{
    		return;
    	}

    	throw new Exception( ServerMsgResourcesBundle.getString(33034, null));
    }
    
    /** Returns the default DBInfo filename for an enterprise node. */
    public String getDefaultDBInfoFilename( String nodeName)
    {
        // A null or empty name is returned as is, not turned into "_boe_.dbinfo".
        if ( nodeName == null || nodeName.length() == 0 )
        {
            return nodeName;
        }
        return DBINFO_FILENAME_PREFIX + nodeName + DBINFO_FILENAME_SUFFIX;
    }

    /** Returns the default bootstrap filename for an enterprise node. */
    public String getDefaultBootstrapFilename( String nodeName)
    {
        // A null or empty name is returned as is, not turned into "_boe_.bootstrap".
        if ( nodeName == null || nodeName.length() == 0 )
        {
            return nodeName;
        }
        return BOOTSTRAP_FILENAME_PREFIX + nodeName + BOOTSTRAP_FILENAME_SUFFIX;
    }

    //
    // Bootstrap file constants
    //

    private static final String BOOTSTRAP_FILENAME_PREFIX = "_boe_";
    private static final String BOOTSTRAP_FILENAME_SUFFIX = ".bootstrap";
    private static final String BOOTSTRAP_BACKUP_SUFFIX = ".backup";

    //
    // DBInfo file constants
    //

    private static final String DBINFO_FILENAME_PREFIX = "_boe_";
    private static final String DBINFO_FILENAME_SUFFIX = ".dbinfo";
    public static final String DBINFO_FILENAME_DEFAULT = "_boe.dbinfo";

    

	/******************************************
	 * Contains methods specific to management of Windows enterprise nodes.
	 */
    protected static class WindowsNodeUtils extends NodeUtils
    {
    	//////////////////// 
    	// CCM name methods.
    	//
    	
    	private static String WINSCMNAME_PREFIX = "BOEXI40SIA"; // Prefix of the name of the service corresponding to an enterprise node.
        private static final int PROCESS_ERROR = -1;
    	private static final String SIA_EXE = "sia.exe";
    	private static final String CAD_NAME = "Server Intelligence Agent";
    	private static final String CAD_DESC = "Manages BusinessObjects Enterprise Servers";
    	private static final int CAD_STOP_TIMEOUT = 180;
    	private static final String CAD_SERVICE_DEPS = "EventLog;Tcpip;RpcSs";
    	private static final String CMS_EXE = "cms.exe";
        
        @Override
    	protected String getCMSExeName() {
    		return CMS_EXE;
    	}
        
    	@Override
    	public String getNodeNameFromCCMName( String ccmName )
    	{
        	if ( ccmName == null || !ccmName.startsWith(WINSCMNAME_PREFIX) )
        	{
        		return null;
        	}
        	// Every "USCORE" after the prefix becomes "_", e.g. "BOEXI40SIAAAAUSCOREBBB" gives
        	// "AAA_BBB". A node name that already contains "USCORE" does not round-trip: "AUSCORE"
        	// maps to "BOEXI40SIAAUSCORE", which maps back to "A_".
        	return ccmName.substring(WINSCMNAME_PREFIX.length()).replaceAll("USCORE", "_");
    	}
    	
        @Override
        public String getCCMNameFromNodeName( String nodeName )
        {
        	if ( nodeName == null || nodeName.length() == 0 )
        	{
        		return null;
        	}
        	// Replaces every '_' with "USCORE", e.g. "AAA_BBB" gives "BOEXI40SIAAAAUSCOREBBB". An
        	// empty or null name gives null.
        	return WINSCMNAME_PREFIX + nodeName.replaceAll("_", "USCORE");
        }

        @Override
        public boolean isValidCCMName( String ccmName )
        {
            if ( ccmName == null || ccmName.length() == 0 )
            {
                    return false;
            }
            if ( !ccmName.startsWith( WINSCMNAME_PREFIX ) )
            {
                    return false;
            }
            // Only the characters after the prefix are checked, so the bare prefix "BOEXI40SIA"
            // counts as valid. Underscores are rejected because they must already be encoded as
            // "USCORE".
            for( int i = WINSCMNAME_PREFIX.length(); i < ccmName.length(); i++ )
            {
                    char c = ccmName.charAt(i);
                    if ( !Character.isLetterOrDigit( c ) )
                    {
                        return false;
                    }
            }
            return true;
        }

    	/////////////////////
    	// CCM entry methods 
    	//

    	@Override
        public int createCCMEntry( CCMEntryConfig config ) throws IOException {

    		// m_binDir must end with a separator, e.g. "C:\bin\" + "sia.exe".
    		String cadExePath = config.m_binDir + SIA_EXE;
    		String ccmName = getCCMNameFromNodeName( config.m_nodeName );

    		// The //IS// command must stay at index 1, because args.set(1, ...) swaps it for
    		// //US// before the second run.
    		List<String> args = new java.util.ArrayList<String>();
    		// TODO! what about escaping spaces in the path
    		args.add("\"" + cadExePath + "\"");

    		// Install the service using the given SCM Name.
    		args.add("//IS//" + ccmName);

    		////////////////
    		// Set up the parameters
    		//

    		String displayName = CAD_NAME +" ("+config.m_nodeName+")";
    		// m_jreBinDir must end with a separator, so the result reads e.g.
    		// "C:\jre\bin\server/jvm.dll".
    		String jvm = config.m_jreBinDir + "server/jvm.dll";
    		String classpath = config.m_commonJavaLibDir + CAD_JAR;		

    		// Service start parameters are separated by ';'. The full value reads e.g.
    		// "-boot;C:\x\_boe_N1.bootstrap;-port;1234;-name;N1".
    		String startParams = "-boot;" + config.m_bootstrapFilePath;
    		
    		StringBuilder jvmOptions = new StringBuilder("\"-Xms64m\"");
    		jvmOptions.append(";\"-Xmx256m\"");
    		jvmOptions.append(";\"-XX:+ExitVMOnOutOfMemoryError\"");
    		jvmOptions.append(";\"-XX:+HeapDumpOnOutOfMemoryError\"");
    		jvmOptions.append(";\"-Djava.net.preferIPv4Stack=false\"");
    		jvmOptions.append(";\"-Djava.awt.headless=true\"");
    		jvmOptions.append(";\"-XX:+PrintGCTimeStamps\"");
    		jvmOptions.append(";\"-XX:+PrintGCDetails\"");
    		jvmOptions.append(";\"-XX:LogGcMaxFileCount=3\"");
    		jvmOptions.append(";\"-XX:LogGcMaxFileSize=5m\"");
    		
    		if (config.m_jvmSharedMemorySegment == null)
    		{
    			// If the shared memory segment is not set, use the default setting
    			// (i.e. -Xjvmx -XsapSystem:08)
    			jvmOptions.append(";\"-Xjvmx\"");
    			// Each JVM option is quoted separately and the options are joined with ';'.
    			jvmOptions.append(";\"-XsapSystem:08\"");
    		}
    		else
    		{
	    		// Else, we replace the shared memory segment with the given setting
    			String jvmSharedMemorySegment =config.m_jvmSharedMemorySegment;
    			// The given value is split on single spaces, and each piece is appended unquoted.
    			// "-Xa -Xb" gives ;-Xa;-Xb. Two spaces in a row give an empty entry (";;").
    			String[] jvmSharedMemorySegments = jvmSharedMemorySegment.split(" ");
    			for (String segment : jvmSharedMemorySegments) 
    			{
    				jvmOptions.append(";");
    				jvmOptions.append(segment);
				}
    		}
    		
    		if ( config.m_port > 0 )
    		{
    			startParams += ";-port;"+config.m_port;
    		}
    		if ( config.m_dbinfoFilePath != null && config.m_dbinfoFilePath.length() > 0 )
    		{
    			startParams += ";-dbinfo;"+config.m_dbinfoFilePath;
    		}
    		if ( config.m_noauditor )
    		{
    			startParams += ";-noauditor";
    		}
    		if( config.m_loggingDir != null && config.m_loggingDir.length() > 0) 
    		{
    			startParams += ";-loggingPath;"+config.m_loggingDir;
    			jvmOptions.append(";\"-XX:HeapDumpPath=" + config.m_loggingDir + "\"");
    			// m_loggingDir is joined straight to the node name, so it needs a trailing
    			// separator, e.g. "C:\logs\N1_gc.log". "@PID" is passed through as literal text.
    			jvmOptions.append(";\"-XtraceFile=" + config.m_loggingDir + config.m_nodeName + "_jvm_@PID.log\"");
    			jvmOptions.append(";\"-XX:GCHistoryFilename=" + config.m_loggingDir + config.m_nodeName + "_gc.prf\"");
    			jvmOptions.append(";\"-Xloggc:" + config.m_loggingDir + config.m_nodeName + "_gc.log\"");
    			jvmOptions.append(";\"-XX:ErrorFile=" + config.m_loggingDir + config.m_nodeName + "_dump_@PID.log\"");
    		}
    		else
    		{
    			// Without a logging dir these names are relative, so they resolve against the
    			// service process's working directory.
    			jvmOptions.append(";\"-XtraceFile=" + config.m_nodeName + "_jvm_@PID.log\"");
    			jvmOptions.append(";\"-XX:GCHistoryFilename=" + config.m_nodeName + "_gc.prf\"");
    			jvmOptions.append(";\"-Xloggc:" + config.m_nodeName + "_gc.log\"");
    			jvmOptions.append(";\"-XX:ErrorFile=" + config.m_nodeName + "_dump_@PID.log\"");
    		}

    		if ( config.m_iniFilePath != null && config.m_iniFilePath.length() > 0 )
    		{
    			startParams += ";-traceinipath;"+config.m_iniFilePath;
    		}

    		startParams += ";-name;"+config.m_nodeName;
    		
		if( config.m_pidDir != null && config.m_pidDir.length() > 0) 
		{
			startParams += ";-piddir;"+config.m_pidDir;
		}
    		
		if( config.m_fipsMode){
			startParams +=";-fips";	
		}

    		// A trailing separator is doubled so that it does not escape the closing quote.
    		String langPacksDir = config.m_langPackDir;
    		// m_langPackDir must not be null here. For example, "C:\lang\" becomes "C:\lang\\", so
    		// the next character is still the closing quote.
    		if (langPacksDir.endsWith(File.separator))
    		{
    			langPacksDir = langPacksDir + File.separator;
    		}
    		jvmOptions.append(";\"-Dbobj.product.languages.dir=" + langPacksDir + "\"");

			///////////////
			// Set the SCM properties for the service.
			//
			
			// TODO! what about escaping spaces in the path (note this for the other parameters too)
			// TODO! what about escaping special characters in the path like commas(;), new lines etc. 

			args.add("--Description=\"" + CAD_DESC + "\"");
			// Values that may contain spaces are wrapped in double quotes. The script joins args
			// with single spaces and adds no quoting of its own.
			args.add("--DisplayName=\"" + displayName + "\"");
			args.add("--Install=\""+cadExePath+"\"");
			args.add("--Jvm=\""+jvm+"\"");
			args.add("--Classpath=\"" + classpath + "\"");

			args.add("--Startup=auto");

			args.add("--StartMode=jvm");
			args.add("--StartClass=com.torvevia.cad.CADmain");
			args.add("--StartMethod=main");

			args.add("--StartPath=\"" + config.m_binDir + "\"");
			
			args.add("--StartImage=\""+SIA_EXE+"\"");
	
			args.add("--StartParams=\"" + startParams + "\"");

			args.add("--StopMode=jvm");
			args.add("--StopClass=com.torvevia.cad.CADmain");
			args.add("--StopMethod=stop");
			args.add("--StopParams=\"stop\"");
			args.add("--StopTimeout=" + CAD_STOP_TIMEOUT);
			
			args.add("--DependsOn=" + CAD_SERVICE_DEPS);

			// The option list is passed without outer quotes. Each entry inside it already carries
			// its own quotes.
			args.add("--JvmOptions=" + jvmOptions.toString());

			int errorcode = runProcessAsScript(args, "is_"+ccmName, new StringBuilder());

			// Now that the service is installed, update it with the same parameters.
			args.set(1,  "//US//"+ccmName);
			// The same argument list is run again as an update. Only this run's exit code and
			// output decide the result, because errorcode is reassigned.
			StringBuilder outputBuffer = new StringBuilder();
			errorcode = runProcessAsScript(args, "us_"+ccmName, outputBuffer);

			//Set default restart attempts for server
			List<String> sc_args = new java.util.ArrayList<String>();
			sc_args.add("sc");
			sc_args.add("failure");
			sc_args.add(ccmName);
			sc_args.add("reset=");
			sc_args.add("0");
			sc_args.add("actions=");
			sc_args.add("restart/0/restart/0/restart/0");

			// Tells the Windows service control manager to restart after 0 ms on the first three
			// failures, with a reset period of 0. The exit code of this call is not part of the
			// returned status.
			runProcess(sc_args);

			// "[error]" in the output counts as failure even when the exit code is not -1.
			if ( errorcode == PROCESS_ERROR 
					|| outputBuffer.toString().indexOf("[error]") != -1 )
			{
				return PROCESS_ERROR;
			}

			return 0;

		}
    	
    	/*********************************************
    	 * Runs the given program.
    	 * 
    	 * @param args the string array used to launch the process.
    	 * @return the exit code of the process, or -1 if it could not be started.
    	 */
    	private int runProcess(java.util.List<String> args) {

    		// Construct the program object.
    		int retcode = PROCESS_ERROR;

    		// Returns PROCESS_ERROR only when the process cannot be started. Otherwise it returns
    		// the real exit code. Interrupts are swallowed and the wait is retried until the
    		// process ends. The child's output is not read.
    		try {
    			ProcessBuilder exe = new ProcessBuilder(args);
    			Process p = exe.start();

    			// Wait for the process
    			while(true)
    			{
    				try {
    					retcode = p.waitFor();
    					// Process completed. 
    					break;
    				}
    				catch(InterruptedException e)
    				{
    				}
    			}

    		} catch (IOException e1) {
    			return PROCESS_ERROR;
    		}

    		return retcode;
    	}    	

        private static int runProcessAsScript( java.util.List<String> args, String scriptName, StringBuilder outputBuffer ) throws IOException 
        {
        	// Create the script
        	scriptName = scriptName + ".bat";
        	// The script is written as "<name>.bat" with a relative name, so it lands in the
        	// current working directory. A failed write returns that status without running
        	// anything. The script is deleted after the run, whatever the result.
        	String scriptContents = StringUtils.CollectionToString( args, " " );
        	int result = FileUtils.writeFile( scriptName, scriptContents );
        	if ( result < 0 )
        	{
        		return result;
        	}
        	
        	// Create the thing to run.
    		List<String> scriptArgs = new java.util.ArrayList<String>();
    		scriptArgs.add( scriptName );
    		
        	// Run the script.
        	int exitCode = runProcess( scriptArgs, outputBuffer );
        	
        	// Delete the script once done.
        	File file = new File( scriptName );
            file.delete();
            
        	return exitCode;
        }
        
        // Runs the given process, echoing its combined output to stderr and into outputBuffer.
        private static int runProcess( java.util.List<String> args, StringBuilder outputBuffer )
        {
      	  // Combined stdout and stderr are read to end-of-stream before waitFor, so the child
      	  // cannot stall on a full pipe. Each byte is appended as one char.
      	  ProcessBuilder pb = new ProcessBuilder( args );

      	  // Redirect error to output.
      	  pb.redirectErrorStream( true );

      	  Process process = null;
      	  try 
      	  {
      		  process = pb.start();

      		  // TODO: Read in strings/length etc.
      		  try {
      			  // Close input to prevent processes from hanging waiting on stdin
      			  process.getOutputStream().close();

      			  // Reading stops at end of stream or at the first IOException. Either way the
      			  // code then waits for the exit code.
      			  int c = process.getInputStream().read();
      			  while ( c != -1 )
      			  {
      				  // TODO: Write to error file.
      				  System.err.print( (char) c );
      				  // TODO: also log
      				  if ( outputBuffer != null )
      				  {
      					  outputBuffer.append( (char) c );
      				  }
      				  c = process.getInputStream().read();
      			  }
      		  }
      		  catch ( IOException e )
      		  {
      			  // Ignore
      		  }

      		  // Wait for process to complete.
      		  int exitcode = 0;
      		  while ( true )
      		  {
      			  try 
      			  {
      				  exitcode = process.waitFor();
      				  // Clearing the reference keeps the finally block from destroying a process
      				  // that has already exited. destroy runs only if leaving here before the exit
      				  // code was obtained.
      				  process = null;
      				  return exitcode;
      			  } 
      			  catch ( InterruptedException e ) 
      			  {
      				  // TODO: Log error
      				  e.printStackTrace();
      			  }
      		  }
      	  } 
      	  catch ( IOException e ) 
      	  {
      		  // TODO: Log error
      		  e.printStackTrace();
      	  } 
      	  finally
      	  {
      		  if ( process != null )
      		  {
      			  process.destroy();
      		  }
      	  }
      	  return PROCESS_ERROR;
        }
        
    	@Override
        public int deleteCCMEntry( CCMEntryConfig config ) throws IOException {

    		// Here the exe path is quoted when built. In createCCMEntry the quotes are added when
    		// the path is added to args.
    		String cadExePath = '"'+ config.m_binDir + SIA_EXE+ '"';
    		String ccmName = getCCMNameFromNodeName( config.m_nodeName );

    		List<String> args = new java.util.ArrayList<String>();
    		args.add(cadExePath);


    		// Update the service using the given SCM Name.
    		args.add("//US//" + ccmName);

    		StringBuilder outputBuffer = new StringBuilder();
			// A bare //US// run serves as a check. Failure or "[error]" output stops here, before
			// the service is removed.
			int errorcode = runProcessAsScript(args, "us_"+ccmName, outputBuffer);
    		
    		if ( errorcode == PROCESS_ERROR 
    				|| outputBuffer.toString().indexOf("[error]") != -1 )
    		{
    			return PROCESS_ERROR;
    		}
    		

    		// Remove the service
    		args.set(1, "//DS//"+ccmName);
    		
    		// TODO: Pass this in as an error file.
    		outputBuffer.delete( 0, outputBuffer.length() );
			// The buffer was emptied above so earlier output cannot count here. For the removal
			// only the exit code is checked, not the output.
			errorcode = runProcessAsScript(args, "ds_"+ccmName, outputBuffer);
    		
    		if ( errorcode == PROCESS_ERROR )
    		{
    			return PROCESS_ERROR;
    		}

    		return 0;
    	}
    }

	/*************************************
	 *  Contains methods specific to management of Unix enterprise nodes.
	 */
    protected static class UnixNodeUtils extends NodeUtils
    {
    	//////////////////// 
    	// CCM name methods.
    	//
    	
    	private static final String CMS_EXE = "boe_cmsd";
    	private static final String CCM_CONFIG_FILE = "ccm.config";
    	/**
    	 * The key is "<name>LAUNCH=", e.g. "N1LAUNCH=". In getCcmEntry it is prefixed to
    	 * CCM_ENTRY_PATTERN, and the whole command is wrapped in single quotes.
    	 */
    	private static final String CCM_ENTRY_KEY_PATTERN="%sLAUNCH=";
    	
    	//@formatter:off  
    	private static final String CCM_ENTRY_PATTERN = "'\"%sgeneric/bobjrestart.sh\" -protect \"%sgeneric/javalaunch.sh\" \"-Dbobj.product.languages.dir=%s\" -Djava.net.preferIPv4Stack=false -Djava.awt.headless=true \"-Xms64m\" \"-Xmx256m\" \"-XX:+ExitVMOnOutOfMemoryError\" \"-XX:+HeapDumpOnOutOfMemoryError\" \"-XX:+PrintGCTimeStamps\" \"-XX:+PrintGCDetails\" \"-XX:LogGcMaxFileCount=3\" \"-XX:LogGcMaxFileSize=5m\" \"-XX:HeapDumpPath=%s\" \"-XtraceFile=%s%s_jvm_@PID.log\" \"-XX:GCHistoryFilename=%s%s_gc.prf\" \"-Xloggc:%s%s_gc.log\" \"-XX:ErrorFile=%s%s_dump_@PID.log\" -jar \"%sSIA.jar\" -boot \"%s\" -port \"%s\" -pidFile \"%s%s.pid\" -loggingPath \"%s\" -traceinipath \"%s\" -name \"%s\" -dbinfo \"%s\" -piddir \"%s\" %s%s'";
    	//@formatter:on	  
        @Override
    	protected String getCMSExeName() {
    		return CMS_EXE;
    	}
        
    	@Override
    	public String getNodeNameFromCCMName( String ccmName )
    	{
    		// The Unix CCMName is the same as the node name.
        	if ( ccmName == null || ccmName.length() == 0 )
        	{
        		return null;
        	}
        	return ccmName;
    	}
    	
        @Override
        public String getCCMNameFromNodeName( String nodeName )
        {
    		// The Unix CCMName is the same as the node name.
        	if ( nodeName == null || nodeName.length() == 0 )
        	{
        		return null;
        	}
        	return nodeName;
        }

        @Override
        public boolean isValidCCMName( String ccmName )
        {
    		// The Unix CCMName is the same as the node name.
        	return isValidNodeName( ccmName );
        }
        
        /////////////////////
    	// CCM entry methods 
    	//

        private String getCcmEntry( CCMEntryConfig config )
        {
        	// A null dbinfo path becomes "", so the "-dbinfo" argument can be stripped below.
        	String dbinfofile = config.m_dbinfoFilePath;
        	if (dbinfofile == null)
        	{
        		dbinfofile = "";
        	}
        	String ccmName = getCCMNameFromNodeName( config.m_nodeName ); 
    		String fullCCMEntryPattern = CCM_ENTRY_KEY_PATTERN + CCM_ENTRY_PATTERN;

    		String noauditor = "";
    		if ( config.m_noauditor )
    		{
    			// The trailing space separates this flag from the "-fips " flag that may follow it
    			// in the last two placeholders.
    			noauditor = "-noauditor ";
    		}

			String fipsMode= "";
			if(config.m_fipsMode){
				fipsMode = "-fips ";
			}
    		
			// @formatter:off
			if ( config.m_enterpriseDir == null ) { config.m_enterpriseDir = ""; }
			// These defaults, together with the enterprise dir above, write "" back into the
			// caller's config object. Later reads of those fields see "" rather than null.
			if ( config.m_langPackDir == null ) { config.m_langPackDir = ""; }
			if ( config.m_commonJavaLibDir == null ) { config.m_commonJavaLibDir = ""; }
			if ( config.m_bootstrapFilePath == null ) { config.m_bootstrapFilePath = ""; }
			if ( config.m_binDir == null ) { config.m_binDir = ""; }
			if ( config.m_ccmWorkingDir == null ) { config.m_ccmWorkingDir = ""; }
			if ( config.m_loggingDir == null ) { config.m_loggingDir = ""; }
			if ( config.m_iniFilePath == null ) { config.m_iniFilePath = ""; }
			if ( config.m_pidDir == null ) { config.m_pidDir = ""; }
				
			// Key pattern plus entry pattern hold 25 %s placeholders. These 25 values fill them in
			// order: the first is the name before LAUNCH=, and the last two are the optional
			// flags. Adding or moving a placeholder means updating this list at the same position.
			String entry = StringUtils.format( fullCCMEntryPattern, new Object[] {
        			ccmName,
        			config.m_enterpriseDir,
        			config.m_enterpriseDir,
        			config.m_langPackDir,
        			config.m_loggingDir,
        			config.m_loggingDir,
        			config.m_nodeName,
					config.m_loggingDir,
        			config.m_nodeName,
        			config.m_loggingDir,
        			config.m_nodeName,
        			config.m_loggingDir,
        			config.m_nodeName,
        			config.m_commonJavaLibDir,
        			config.m_bootstrapFilePath,
        			Integer.toString( config.m_port ),
        			config.m_pidDir,
        			ccmName,
        			config.m_loggingDir,
        			config.m_iniFilePath, 
        			config.m_nodeName,
        			dbinfofile, 
        			config.m_pidDir,
        			noauditor,
        			fipsMode
        	} );
			// @formatter:on

    		// Remove the port argument if it was not given.
    		if ( config.m_port == 0 )
    		{
    			// Matches the exact text the pattern produces for port 0, e.g. '-port "0"
    			// -pidFile' becomes '-pidFile'. A negative port is left in the entry.
    			entry = entry.replace( "-port \"0\" ", "" );
    		}
    		
    		// Remove the dbinfo argument if it was not given.
    		if ( dbinfofile.length() == 0 )
    		{
    			// Matches '-dbinfo "" ' just before "-piddir", so an empty dbinfo leaves no
    			// argument behind.
    			entry = entry.replace( "-dbinfo \"\" ", "" );
    		}
    		
    		return entry;
        }
        
    	@Override
    	public int createCCMEntry( CCMEntryConfig config ) throws IOException 
    	{
    		// m_ccmWorkingDir must end with a separator, e.g. "/opt/x/" gives "/opt/x/ccm.config"
    		// and "/opt/x/ccm.config.backup".
    		String ccmName = getCCMNameFromNodeName( config.m_nodeName );
    		String ccmConfigFilename = config.m_ccmWorkingDir + CCM_CONFIG_FILE;
    		String ccmConfigBackupFilename = NodeUtils.getBootstrapBackupFilePath( ccmConfigFilename );

    		// Read the CCMConfigFile
    		List<String> lines = new ArrayList<String>();
    		try {
    			FileUtils.readFile( ccmConfigFilename, lines );
    		} 
    		catch (IOException e) 
    		{
    			// TODO: Throw message should be hidden from end user somehow.
    			return -1;
    		}

    		String ccmEntryKey = String.format( CCM_ENTRY_KEY_PATTERN, ccmName );
    		String ccmEntry = getCcmEntry( config );    		
    		int status = 0;
    		int i = 0;
    		int nLines = lines.size();
    		for ( ; i < nLines; i++)
    		{
    		    String line = lines.get(i);
    		    // Only the first line starting with the key is replaced. When no line matches, the
    		    // loop ends with i == nLines and the entry is appended.
    		    if (line.startsWith(ccmEntryKey))
    		    {
    		            lines.set(i, ccmEntry);
    		            break;
    		    }
    		}
    		if ( i == nLines )
    		{
    		    lines.add(ccmEntry);
    		}
    		
    		// The current file is renamed to the backup before the new contents are written. The
    		// renameFile result is not checked.
    		FileUtils.renameFile(ccmConfigFilename, ccmConfigBackupFilename);
    		status = FileUtils.writeFile(ccmConfigFilename, lines);
    		
            if( status < 0 ) {
            	return -1;
            }

    		return 0;
    	}
    	
        @Override
    	public int deleteCCMEntry( CCMEntryConfig config ) throws IOException 
    	{
    		String ccmName = getCCMNameFromNodeName( config.m_nodeName );
    		String ccmConfigFilename = config.m_ccmWorkingDir + CCM_CONFIG_FILE;
    		String ccmConfigBackupFilename = NodeUtils.getBootstrapBackupFilePath( ccmConfigFilename );

    		// Read the CCMConfigFile
    		List<String> lines = new ArrayList<String>();
    		try {			
    			FileUtils.readFile( ccmConfigFilename, lines );
    		} 
    		catch (IOException e) 
    		{
    			// TODO: Throw message should be hidden from end user somehow.
    			return -1;
    		}

    		String ccmEntryKey = String.format(CCM_ENTRY_KEY_PATTERN, ccmName);
    		int status = 0;
    		int i = 0;
    		int nLines = lines.size();
    		for ( ; i < nLines; i++)
    		{
    			String line = lines.get(i);
    		    // Only the first matching line is removed. The break stops the loop before the
    		    // removal can shift any indexes. With no match, the file is still backed up and
    		    // rewritten unchanged.
    		    if (line.startsWith(ccmEntryKey))
    		    {
    		        lines.remove(i);
    		        break;
    		    }
    		}
    		
    		FileUtils.renameFile(ccmConfigFilename, ccmConfigBackupFilename);
    		status = FileUtils.writeFile(ccmConfigFilename, lines);
    		
            if( status < 0 ) {
            	return -1;
            }    		

    		return 0;
    		
    	}
    }
    
	/**************************************
	 * Only a main method to test the above methods. 
	 * 
	 * TODO: Move into unit test project.
	 */
    public static void main(String args[])
    {
    	//
    	// getNodeNameFromCCMName
    	//
    	java.util.Map<String, String> testcases = new java.util.HashMap<String, String>(); //  testcase-> expected
    	testcases.put( "BOEXI40SIAAAA", "AAA" );
    	testcases.put( "BOEXI40SIAAAAUSCOREBBB", "AAA_BBB" );
    	testcases.put( "AAA", null );
    	testGetNodeNameFromCCMName( WINDOWS_NODEUTILS, testcases, "Windows" );

    	//
    	// getCCMNameFromNodeName
    	//
    	java.util.Map<String, String> testcases1 = new java.util.HashMap<String, String>(); //  testcase-> expected
    	testcases1.put( "AAA", "BOEXI40SIAAAA" );
    	testcases1.put( "AAA_BBB", "BOEXI40SIAAAAUSCOREBBB" );
    	testGetCCMNameFromNodeName( WINDOWS_NODEUTILS, testcases1, "Windows" );
    	
    	//
    	// isValidCCMName
    	//
    	java.util.Map<String, Boolean> testcases2 = new java.util.HashMap<String, Boolean>(); //  testcase-> expected
    	testcases2.put( "AAA123", Boolean.FALSE );
    	testcases2.put( "BOEXI40SIAAAA123", Boolean.TRUE );
    	testcases2.put( "BOEXI40SIAAAA123USCOREBBB456", Boolean.TRUE );
    	testcases2.put( "BOEXI40SIAAAA123_BBB456", Boolean.FALSE );
    	testIsValidCCMName( WINDOWS_NODEUTILS, testcases2, "Windows" );
    	
    	//
    	// isValidNodeName / validateNodeName
    	//
    	java.util.Map<String, Boolean> testcases3 = new java.util.HashMap<String, Boolean>(); //  testcase-> expected
    	testcases3.put( "AAA123", Boolean.TRUE );
    	testcases3.put( "1AAA123", Boolean.FALSE );
    	testcases3.put( "AAA123_BBB456", Boolean.TRUE );
    	testcases3.put( "AAA123-BBB456", Boolean.FALSE );
    	testIsValidNodeName( WINDOWS_NODEUTILS, testcases3, "Windows" );
    	testValidateNodeName( WINDOWS_NODEUTILS, testcases3, "Windows" );
    	
    	//
    	// getDefaultBootstrapFilename
    	//
    	java.util.Map<String, String> testcases4 = new java.util.HashMap<String, String>(); //  testcase-> expected
    	testcases4.put( "AAA", "_boe_AAA.bootstrap" );
    	testGetDefaultBootstrapFilename( WINDOWS_NODEUTILS, testcases4, "Windows" );
    	
    	//
    	// getDefaultDBInfoFilename
    	//
    	java.util.Map<String, String> testcases5 = new java.util.HashMap<String, String>(); //  testcase-> expected
    	testcases5.put( "AAA", "_boe_AAA.dbinfo" );
    	testGetDefaultDBInfoFilename( WINDOWS_NODEUTILS, testcases5, "Windows" );
    }

    // getNodeNameFromCCMName testcase
    static void testGetNodeNameFromCCMName( NodeUtils nodeUtils, java.util.Map<String, String> testcases, String utilsName ) 
    {
    	// HashMap iteration order is unspecified, so cases run in no fixed order. Failures are
    	// only printed and never stop the run.
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		String expected = testcases.get(testcase);
    			
    		String actual = nodeUtils.getNodeNameFromCCMName(testcase);
    		if ( (actual == null) != (expected==null) )
    		{
    			err( utilsName + " testGetNodeNameFromCCMName: error for '"+testcase+"'" );
    		}
    		else if ( actual != null && actual.compareTo( expected ) != 0 )
    		{
    			err( utilsName + " testGetNodeNameFromCCMName: error for '"+testcase+"'" );
    		}
    	}
    }
    
    // getCCMNameFromNodeName testcase 
    static void testGetCCMNameFromNodeName( NodeUtils nodeUtils, java.util.Map<String, String> testcases, String utilsName ) 
    {
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		String expected = testcases.get(testcase);
    			
    		String actual = nodeUtils.getCCMNameFromNodeName(testcase);
    		if ( (actual == null) != (expected==null) )
    		{
    			err( utilsName + " testGetCCMNameFromNodeName: error for '"+testcase+"'" );
    		}
    		else if ( actual != null && actual.compareTo( expected ) != 0 )
    		{
    			err( utilsName + " testGetCCMNameFromNodeName: error for '"+testcase+"'" );
    		}
    	}
    }
    
    // isValidCCMName testcase 
    static void testIsValidCCMName( NodeUtils nodeUtils, java.util.Map<String, Boolean> testcases, String utilsName ) 
    {
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		Boolean expected = testcases.get(testcase);    			
    		Boolean actual = nodeUtils.isValidCCMName(testcase);
    		// Autoboxing goes through Boolean.valueOf, which returns the shared TRUE or FALSE
    		// instance, so != compares values here.
    		if ( actual != expected )
    		{
    			err( utilsName + " testIsValidCCMName: error for '"+testcase+"'" );
    		}
    	}
    }
    
    // isValidNodeName testcase 
    static void testIsValidNodeName( NodeUtils nodeUtils, java.util.Map<String, Boolean> testcases, String utilsName ) 
    {
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		Boolean expected = testcases.get(testcase);    			
    		Boolean actual = nodeUtils.isValidNodeName(testcase);
    		if ( actual != expected )
    		{
    			err( utilsName + " testIsValidNodeName: error for '"+testcase+"'" );
    		}
    	}
    }
    
    // validateNodeName testcase 
    static void testValidateNodeName( NodeUtils nodeUtils, java.util.Map<String, Boolean> testcases, String utilsName ) 
    {
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		Boolean expected = testcases.get(testcase);    			

    		Boolean actual;
    		try
    		{
    			nodeUtils.validateNodeName(testcase);
    			actual = Boolean.TRUE;
    		}
    		catch(Throwable e)
    		{
    			// Any Throwable, not just the declared Exception, counts as a rejected name.
    			actual = Boolean.FALSE;
    		}
    		
    		if ( actual != expected )
    		{
    			err( utilsName + " testValidateNodeName: error for '"+testcase+"'" );
    		}
    	}
    }
    
    // getDefaultBootstrapFilename testcase 
    static void testGetDefaultBootstrapFilename( NodeUtils nodeUtils, java.util.Map<String, String> testcases, String utilsName ) 
    {
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		String expected = testcases.get(testcase);
    			
    		String actual = nodeUtils.getDefaultBootstrapFilename(testcase);
    		if ( (actual == null) != (expected==null) )
    		{
    			err( utilsName + " testGetDefaultBootstrapFilename: error for '"+testcase+"'" );
    		}
    		else if ( actual != null && actual.compareTo( expected ) != 0 )
    		{
    			err( utilsName + " testGetDefaultBootstrapFilename: error for '"+testcase+"'" );
    		}
    	}
    }
    
    // getDefaultDBInfoFilename testcase 
    static void testGetDefaultDBInfoFilename( NodeUtils nodeUtils, java.util.Map<String, String> testcases, String utilsName ) 
    {
    	for ( Iterator iter = testcases.keySet().iterator(); iter.hasNext();  )
    	{
    		String testcase = (String)iter.next();
    		String expected = testcases.get(testcase);
    			
    		String actual = nodeUtils.getDefaultDBInfoFilename(testcase);
    		if ( (actual == null) != (expected==null) )
    		{
    			err( utilsName + " testGetDefaultDBInfoFilename: error for '"+testcase+"'" );
    		}
    		else if ( actual != null && actual.compareTo( expected ) != 0 )
    		{
    			err( utilsName + " testGetDefaultDBInfoFilename: error for '"+testcase+"'" );
    		}
    	}
    }

    // Output an error line.
    private static void err( String s )
    {
       System.err.println(s);
    }
}
