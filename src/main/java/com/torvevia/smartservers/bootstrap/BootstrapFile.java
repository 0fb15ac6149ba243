/*
 * Parses one node's bootstrap XML with a SAX parser driving a DFO handler, then keeps the
 * enterprise node, install, cluster root and server objects it finds. From these it builds server
 * profiles and splits the ones that pass canAccept into a local or a remote map keyed by CUID. All
 * parsing happens in the constructor, which throws BootstrapException if a required object is
 * missing or no profile is usable, so the getters only read state that is already built. The node
 * name comes from the file name and, with the bin directory, locates the DB info file that
 * hasLocalCMS checks.
 */
package com.torvevia.smartservers.bootstrap;

import com.torvevia.dfo.DFOParser;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.enterprisenode.internal.EnterpriseNodeFactory;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.sdk.plugin.desktop.install.internal.InstallFactory;
import com.torvevia.smartservers.CommandLineConfig;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.ServerProfile;
import com.torvevia.smartservers.utils.NodeUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.plugin.desktop.server.internal.EnServerFactory;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

class BootstrapFile {
	// Default settings used so as to allow ServerProfiles to be built.
	private static final CommandLineConfig DEFAULT_CMDLINE = new CommandLineConfig();

	private String			_nodeName;
	private final File		_binDIR;

	private IInfoObject		_clusterRoot;
	private IInstall		_install;
	private IEnterpriseNode	_node;

	// CUIDs that are rejected by canAccept.
	private final HashSet<String>			_cuids				= new HashSet<String>();

	/**
	 * The local map holds profiles whose enterprise node ID equals this file's node and the remote
	 * map holds all others; a repeated CUID keeps the last profile put.
	 */
	private final Map<String, ServerProfile>	_localCMSMap	= new HashMap<String, ServerProfile>();
	private final Map<String, ServerProfile>	_remoteCMSMap	= new HashMap<String, ServerProfile>();

	public BootstrapFile(File bootstrapFile, File binDIR) throws BootstrapException {
		makeNodeName(bootstrapFile);
		_binDIR = binDIR;
		readBootstrapFile(bootstrapFile);
	}

	public String getInstallName() {
		return _install.getTitle();
	}

	public String getNodeName() {
		return _nodeName;
	}

	/**
	 * Returns an empty string instead of propagating SDKException, so callers always get a String
	 * to compare.
	 */
	public String getNodeCUID() {
		try {
			return _node.getCUID();
		} catch (SDKException ex) {
			return "";
		}
	}

	// True if this node has a local CMS and its DB info file exists.
	public boolean hasLocalCMS() {
		// Both conditions must hold: a local CMS profile does not count if this node's DB info
		// file is absent from the bin directory.
		return (_localCMSMap.size() > 0) && dbInfoFileExists();
	}

	public Set<String> getLocalCMSPorts() {
		Set<String> result = new HashSet<String>(_localCMSMap.size());
		Collection<ServerProfile> col = _localCMSMap.values();
		for (ServerProfile curServerProfile : col) {
			// A bind spec that is not all digits, e.g. "host:6401", becomes "6400"; the set
			// collapses equal ports from several profiles.
			String port = curServerProfile.m_cmsProfile.getBindSpec();
			if (!StringUtils.isAllNumbers(port)) {
				port = "6400";
			}
			result.add(port);
		}
		return result;
	}

	public Set<String> getRemoteCMSes() {
		Collection<ServerProfile> col = _remoteCMSMap.values();
		// Sized for up to two names per profile.
		HashSet<String> results = new HashSet<String>(2 * col.size());
		for (ServerProfile serverProfile : col) {
			ServerProfile.CMSProfile cmsProfile = serverProfile.m_cmsProfile;
			if (serverProfile.m_cmsProfile == null) {
				continue;
			}
			// Each profile can add both its getNewHostnamePort and getIPv6AddrPort values, and
			// null or empty ones are skipped.
			for (String cmsName : new String[] { cmsProfile.getNewHostnamePort(), cmsProfile.getIPv6AddrPort() }) {
				if ((cmsName != null) && (cmsName.length() > 0)) {
					results.add(cmsName);
				}
			}
		}
		return results;
	}

	private void readBootstrapFile(File f) throws BootstrapException {
		List<IInfoObject> CMSs = new ArrayList<IInfoObject>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			DFOParser dfoParser = new DFOParser();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(f, dfoParser);
			IInfoObjects objs = dfoParser.getDFOInfoObjects();

			// Timestamps filled in on servers that lack them.
			Integer[] propIds = { PropertyIDs.SI_UPDATE_TS, PropertyIDs.SI_EXPECTED_RUN_STATE_TS };

			Iterator<IInfoObject> iter = objs.iterator();
			while (iter.hasNext()) {
				IInfoObject obj = iter.next();
				// 59 = enterprise node, 16 = server, 53 = install; SI_ID 4 is the cluster root
				int typeId = obj.properties().getInt(PropertyIDs.SI_OBTYPE);
				switch (typeId) {
				case 59:
					_node = (IEnterpriseNode) EnterpriseNodeFactory.makePlugin(obj.properties());
					break;
				case 16:
					// A server object that lacks either timestamp gets the current time before its
					// plugin is built from these properties.
					for (Integer propId : propIds) {
						IProperty tsProp = obj.properties().getProperty(propId);
						if (tsProp == null) {
							obj.properties().setProperty(propId, new Date());
						}
					}
					IServer cms = (IServer) EnServerFactory.makePlugin(obj.properties());
					// Every server object is collected here whatever its kind; filtering happens
					// once profiles are built.
					CMSs.add(cms);
					break;
				case 53:
					_install = (IInstall) InstallFactory.makePlugin(obj.properties());
					break;
				default:
					int id = obj.properties().getInt(PropertyIDs.SI_ID);
					// Other object types are ignored unless their SI_ID marks the cluster root; as
					// in the cases above, a later match replaces an earlier one.
					if (id == 4)
					{
						_clusterRoot = new InfoObject(obj.properties());
					}
					break;
				}
			}
		} catch (Exception e) {
			// Any failure while parsing or building plugins, including a failed cast, is wrapped
			// with the file path and the cause's localized message.
			throw new BootstrapException(RESID.BOOTSTRAPFILE_PARSE_ERROR, e, f.getAbsolutePath(), e.getLocalizedMessage());
		}

		// All three are needed to build profiles; the cluster root's title is passed to
		// NewServerProfileList.
		if ((_clusterRoot == null) || (_install == null) || (_node == null)) {
			throw new BootstrapException(RESID.BOOTSTRAPFILE_MISSING_DATA, f.getAbsolutePath());
		}

		// Build the server profiles list.
		List<ServerProfile> serverProfiles = ServerProfile.NewServerProfileList(_clusterRoot.getTitle(), _install, _node, CMSs, null, DEFAULT_CMDLINE);
		// Remove anything that won't work and categorize the remaining members.
		for (ServerProfile serverProfile : serverProfiles) {
			// Rejected profiles are skipped without any message.
			if (!canAccept(serverProfile)) {
				continue;
			}

			if (serverProfile.m_enid == _node.getID()) {
				_localCMSMap.put(serverProfile.m_cuid, serverProfile);
			} else {
				_remoteCMSMap.put(serverProfile.m_cuid, serverProfile);
			}
		}

		// A file with no usable profile fails with the same missing-data error as one with absent
		// objects, so BootstrapManager then tries the backup file or reports the node as invalid.
		if ((_localCMSMap.size() == 0) && (_remoteCMSMap.size() == 0)) {
			throw new BootstrapException(RESID.BOOTSTRAPFILE_MISSING_DATA, f.getAbsolutePath());
		}

		return;
	}

	/**
	 * Accepts a profile only if it has a CMS profile whose friendly name, name, server name and
	 * CUID are all non-empty, returning at the first failed check.
	 */
	private boolean canAccept(ServerProfile serverProfile) {
		if ((serverProfile == null) || (serverProfile.m_cmsProfile == null)) {
			return false;
		}

		String friendlyName = serverProfile.m_cmsProfile.getFriendlyName();
		if ((friendlyName == null) || (friendlyName.length() == 0)) {
			return false;
		}
		String name = serverProfile.m_cmsProfile.getName();
		if ((name == null) || (name.length() == 0)) {
			return false;
		}

		String serverHostPort = serverProfile.m_cmsProfile.getServerName();
		if ((serverHostPort == null) || (serverHostPort.length() == 0)) {
			return false;
		}

		String cuid = serverProfile.m_cmsProfile.getCUID();
		if ((cuid == null) || (cuid.length() == 0) || _cuids.contains(cuid)) {
			return false;
		}

		return true;
	}

	private void makeNodeName(File f) {
		// Taken from the file name alone, so renaming the file changes both the node name under
		// which BootstrapManager stores this file and the DB info file looked up.
		_nodeName = NodeUtils.getNodeNameFromBootStrapFileName(f.getName());
	}

	private boolean dbInfoFileExists() {
		String dbInfoFileName = NodeUtils.getDefaultNodeUtils()
				.getDBInfoFileName(_nodeName);
		// Resolved against the bin directory given to the constructor.
		File dbInfoFile = new File(_binDIR, dbInfoFileName);
		return dbInfoFile.exists();
	}
}
