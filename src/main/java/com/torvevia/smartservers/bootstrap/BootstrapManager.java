package com.torvevia.smartservers.bootstrap;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.utils.NodeUtils;
import com.torvevia.smartservers.workflow.NodeCreateStyle;
import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the node bootstrap files found in the bin directory and answers
 * questions about the nodes and CMSes they describe.
 */
public class BootstrapManager {
	// File name form: ServerIntelligence_<Install>_<NodeName>_OutOfBox<ServerType>_dfo.xml
	private static final Pattern	PATTERN_OUTOFBOX_SERVER	= Pattern.compile("ServerIntelligence_(Install[0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_OutOfBox([A-Za-z0-9._-]+Server)_dfo\\.xml");

	private static final String		CMS_SERVER_TYPE			= "CentralManagementServer";
	
	private final Map<String, BootstrapFile> _map  = new TreeMap<String, BootstrapFile>(
			String.CASE_INSENSITIVE_ORDER);
	
	private final Map<String, NodeCreateStyle> _nodeCreationModeMap = new TreeMap<String, NodeCreateStyle>(String.CASE_INSENSITIVE_ORDER);

	// Indicates that a non local ENT_NODE was dropped
	public static final int NON_LOCAL_NODE_DROPPED = 2;
	
	public BootstrapManager(final WorkflowContext context, boolean ignoreMissingNode) throws BootstrapException
	{
		Console.echo(RESID.BOOTSTRAP_SCANNING);
		File binDIR = new File(context.BINDIR);
		File []bootstrapFiles = binDIR.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return (file.getName().endsWith("bootstrap"));
				}
			} );

		for (File f : bootstrapFiles) {
			BootstrapFile bFile = loadBootstrap(f, binDIR);
			if (bFile == null) {
				String nodeName = NodeUtils.getNodeNameFromBootStrapFileName(f.getName());
				Console.echo(RESID.BOOTSTRAP_NAME_INVALID,  nodeName);
				continue;
			}
			_map.put(bFile.getNodeName(), bFile);
			Console.echo(RESID.BOOTSTRAP_NAME_VALID, bFile.getNodeName());
		}
		if (_map.size() <= 0) {
			if (!ignoreMissingNode) {
				throw new BootstrapException(RESID.BOOTSTRAP_NO_VALID_NODES);
			}
			Console.echo(RESID.BOOTSTRAP_NO_VALID_NODES.toString());
		}
		Console.echo("");
	}
	
	public Set<String> getRemoteCMSes() {
		HashSet<String> col = new HashSet<String>();
		for(BootstrapFile bFile: _map.values()) {
			col.addAll(bFile.getRemoteCMSes());
		}
		return col;
	}
	
	public static class CMSSpec {
		private final String _dbInfoFilePath;
		private final String _port;
		private CMSSpec(String dbInfoFilePath, String port) {
			_dbInfoFilePath = dbInfoFilePath;
			_port = port;
		}
		public String getDBInfoFilePath() { return _dbInfoFilePath; }
		public String getPort() { return _port; }
	}
	
	public Collection<CMSSpec> getLocalCMSSpecs() {
		List<CMSSpec> results = new ArrayList<CMSSpec>();
		for(BootstrapFile bFile: _map.values()) {
			if (!bFile.hasLocalCMS()) {
				continue;
			}
			String dbInfoFileName = NodeUtils.getDefaultNodeUtils().getDBInfoFileName(bFile.getNodeName());
			for (String curPort:  bFile.getLocalCMSPorts()) {
				results.add(new CMSSpec(dbInfoFileName, curPort));
			}
		}
		return results;
	}

	public Set<String> getEntNodeNames() {
		return _map.keySet();
	}
	
	/**
	 * Gets the creation mode for the specified node given a context
	 * @param context
	 * @return
	 * null if the state could not be determined for any reason
	 */
	public synchronized NodeCreateStyle getNodeCreateStyle(String nodeName, WorkflowContext context) {
		if (!makeNodeCreateStyleMap(context)) {
			return null;
		}
		return _nodeCreationModeMap.get(nodeName);
	}

	/**
	 * Queries the CMS and verifies if the local Ents exist in the local InfoStore
	 * @param context
	 * @param messageOnIgnore id of the message to display onscreen a non local ENT node has been ignored
	 * @return 
	 * 1 if the InfoStore is not created yet
	 * return 0 if all local nodes exist in the InfoStore controlled by the local CMS
	 * return {@link #NON_LOCAL_NODE_DROPPED} if some local nodes exist in the InfoStore but some are missing 
	 * return -1 when there is an error possibly caused by different clusters
	 */
	public int removeNonLocalNodes(final WorkflowContext context, boolean ignoreNonLocalNodes, RESID messageOnIgnore) {
		if (context.m_infostore == null) {
			return 1;
		}
		if (_map.isEmpty()) {
			return 0; // no local nodes to verify
		}
		Console.echo("");
		Console.echo(RESID.BOOTSTRAP_VERIFY_NODE_PRESENCE);
		
		// The query is restricted to this install using its "virtual id",
		// read from the _boe.install file.
		
		String installFile = context.BINDIR + "_boe.install";
		String installVirtualId = null;
		try {
			installVirtualId = FileUtils.readFile(installFile);
			if (installVirtualId != null) {
				installVirtualId = installVirtualId.trim();
			}
		} catch (IOException ex) {
			// handle below: installVirtualId == null
		}

		if ((installVirtualId == null)) {
			Console.echo(RESID.NO_INSTALL_ID_FOUND, installFile);
			return -1;
		}
		
		String query = "SELECT SI_CUID, SI_NAME FROM CI_SYSTEMOBJECTS "
			+ "WHERE SI_PARENTID=59 AND SI_KIND='EnterpriseNode' "
			+"AND CHILDREN(\"SI_NAME='Install-EnterpriseNode'\", \"SI_PARENTID=53 AND SI_KIND='Install' AND SI_VIRTUAL_ID='" + installVirtualId + "'\")";
		
		try {
			HashSet<String> nodeCUIDsOnCMS = new HashSet<String>();
			IInfoObjects infoObjects = context.m_infostore.query(query);
			for(Object o : infoObjects) {
				IEnterpriseNode node = (IEnterpriseNode)o;
				nodeCUIDsOnCMS.add(node.getCUID());
			}

			// A local node not found under this install on the CMS is dropped
			// when ignoreNonLocalNodes is set; otherwise the local nodes and the
			// CMS are treated as belonging to different clusters.
			boolean isNonLocalNodeDropped = false;
			for (Iterator<BootstrapFile> iterator = _map.values().iterator(); iterator.hasNext();) {
				BootstrapFile bFile = iterator.next();
				if (!nodeCUIDsOnCMS.contains(bFile.getNodeCUID())) {
					if (ignoreNonLocalNodes) {
						if (null != messageOnIgnore) {
							Console.echo(messageOnIgnore, bFile.getNodeName());
						}
						iterator.remove();
						isNonLocalNodeDropped = true;
					}
					else {
						Console.echo(RESID.BOOTSTRAP_DIFFERENT_CLUSTERS);			
						return -1;
					}
				}
			}

			Console.echo("");
			if (isNonLocalNodeDropped) {
				return NON_LOCAL_NODE_DROPPED;
			}
			return 0;
		}
		catch (SDKException ex) {
			Console.echo(ex);
			return -1;
		}
	}

	private String getInstallName(){
		BootstrapFile bFile = _map.values().iterator().next();
		return bFile.getInstallName();
	}

	private BootstrapFile loadBootstrap(File f, File binDIR) {
		BootstrapFile bFile = null;
		try {
			if (f.exists()) {
				bFile = new BootstrapFile(f, binDIR);
			}
		} catch (Exception ex) {
			Console.echo(ex);

			File backupFile = new File(NodeUtils.getBootstrapBackupFilePath(f.getAbsolutePath()));
			try {
				if (backupFile.exists()) {
					bFile = new BootstrapFile(backupFile, binDIR);
				}
			} catch (Exception ex2) {
				Console.echo(ex2);
			}
		}
		return bFile;
	}

	
	private boolean makeNodeCreateStyleMap(final WorkflowContext context) {
		if (_map.size() == _nodeCreationModeMap.size()) {
			return true;
		}
		Console.echo(RESID.BOOTSTRAP_CREATESTYLE_HEURISTIC);

		// mark all as BLANK to start with
		for (String nodeName : _map.keySet()) {						
			_nodeCreationModeMap.put(nodeName, NodeCreateStyle.BLANK);					
		}

		String query = "SELECT SI_NAME FROM CI_SYSTEMOBJECTS WHERE SI_KIND='DeploymentFile' AND SI_PARENTID=66 AND SI_NAME LIKE 'ServerIntelligence[_]"
			+ getInstallName()
			+ "[_]%Server[_]dfo.xml'";
		
		try {
			IInfoObjects infoObjects = context.m_infostore.query(query);
			for (Object o : infoObjects) {
				IDeploymentFile deploymentFile = (IDeploymentFile)o;
				String fileName = deploymentFile.getTitle();
				
				// Parse: node label, server type
				Matcher m = PATTERN_OUTOFBOX_SERVER.matcher(fileName);
				if (m.matches()) {
					String installName = m.group(1);
					String nodeName = m.group(2);
					String serverType = m.group(3);
					
					// Check install name - should match with the rest of the script
					if (!getInstallName().equals(installName)) {
						Console.logWarn("CMS inconsistency - CMS returned {0} from an install called {1}", fileName, getInstallName());
						continue;
					}
						
					// map back to local node and set
					NodeCreateStyle currentNodeCreate = _nodeCreationModeMap.get(nodeName);
					if (currentNodeCreate == null) {
						Console.logWarn("Node data inconsistency - CMS has a node ''{0}'' that wasn't detected locally", nodeName);
						continue;
					}
					
					switch (currentNodeCreate) {
					case BLANK:
						if (CMS_SERVER_TYPE.equals(serverType)) {
							_nodeCreationModeMap.put(nodeName, NodeCreateStyle.CMS_ONLY);
						}
						else {
							_nodeCreationModeMap.put(nodeName, NodeCreateStyle.DEFAULT_SERVERS);
						}
						break;
					case CMS_ONLY:
						if (!CMS_SERVER_TYPE.equals(serverType)) {
							_nodeCreationModeMap.put(nodeName, NodeCreateStyle.DEFAULT_SERVERS);
						}
						break;
					case DEFAULT_SERVERS:
						// no modification
						break;
					}
				}                            
			}            
		} catch (SDKException ex) {
			Console.echo(ex);
			// Emptied so that a later call queries again instead of taking the BLANK marks.
			_nodeCreationModeMap.clear();
			return false;
		}
		
		// display list of node creation styles
		for (String nodeName : _nodeCreationModeMap.keySet()){
			NodeCreateStyle style = _nodeCreationModeMap.get(nodeName);
			RESID resID;
			switch (style) {
			case CMS_ONLY :
				resID =  RESID.BOOTSTRAP_CREATESTYLE_NONE;
				break;
			case DEFAULT_SERVERS :
				resID =  RESID.BOOTSTRAP_CREATESTYLE_DEFAULT;
				break;
			default:
				resID =  RESID.BOOTSTRAP_CREATESTYLE_NONE;
			}
			Console.echo(resID, nodeName);
		}	
		Console.echo("");
		return true;
	}
}
