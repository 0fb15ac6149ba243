package com.torvevia.smartservers.utils;

import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;

/**
 * Builds CMS query text for Server Intelligence deployment files, whose names are
 * underscore-separated segments.
 */
public class DeploymentFileUtils 
{
	// This const is a literal underscore string. It must not be in the property file string.
	private static final String UNDERSCORE_LITERAL = "[_]";
	/**
	 * For LIKE clauses only: in the CMS query language '_' matches any single character, so "[_]"
	 * stands for a real underscore.
	 */
	public static final String REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX = "ServerIntelligence" + UNDERSCORE_LITERAL;
	/**
	 * For plain Java string tests, where '_' is literal; using the bracketed form here would never
	 * match a real title.
	 */
	public static final String STRING_SERVERINTELLIGENCE_DEPFILENAME_PREFIX = "ServerIntelligence" + "_";
	
	/**
	 * A deployment file with no title is never counted as Server Intelligence.
	 */
	public static boolean isServerIntelligenceDepFile(IDeploymentFile depFile)
	{
		String name = depFile.getTitle();
		
		if (null==name)
			return false;

		return name.startsWith(STRING_SERVERINTELLIGENCE_DEPFILENAME_PREFIX);

	}
	
	/**
	 * A string suitable for inserting into a CMS query to obtain all the deployment
	 * files installed on the CMS for Server Intelligence objects.
	 * 
	 * @return the where clause
	 */
	public static String getWhereClauseForServerIntelligenceDepFiles()
	{
		
		// this must reflect the actual names of the deployment files.
		String fileNames = "(si_name like '" + REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + "%') and (si_parentid = 66)";

		
		return fileNames;
	}
	
	/**
	 * Creates a query clause to select all Server Intelligence deployment files associated
	 * with a particular Install and Enterprise Node.  It is possible to pass in null for
	 * the Install and Enterprise Node to get all the deployment files, or it possible to 
	 * pass in Install and null Enterprise Node to get all deployment files for the Install,
	 * or vice versa.
	 * 
	 * @param install - If null, all installs will be obtained.
	 * @param node - if null, all nodes will be obtained.
	 * @return A suitable string for selection clauses, using and/or constructs, non-terminated for further additions if necessary.
	 */
	public static String getQueryClauseForNodeRelatedDepFiles(IInstall install, IEnterpriseNode node)
	{
		// A null install or node, or one with a null title, leaves the name null and so becomes
		// the "%" wildcard below.
		String installName = null;
		if (null != install) 
			installName = install.getTitle();

		String nodeName = null;
		if (null != node)
			nodeName = node.getTitle();
		
		//  escape any underscores in these strings, because underscore is a wildcard in the cms query language,
		//  and double any quotes, because the names go inside a quoted literal.
		if (null != installName)
			 installName = SmartServerUtils.quoteLiteral(installName.replace("_", UNDERSCORE_LITERAL));
		
		if (null != nodeName)
			nodeName = SmartServerUtils.quoteLiteral(nodeName.replace("_", UNDERSCORE_LITERAL));

		// Names must already be escaped here: the String overload inserts them into the LIKE
		// pattern unchanged.
		return getQueryClauseForNodeRelatedDepFiles(installName, nodeName);
	}
	
	/**
	 * Creates a criteria clause to select all Server Intelligence deployment files associated
	 * with a particular Install and Enterprise Node.  It is possible to pass in null for
	 * the Install and Enterprise Node to get all the deployment files, or it possible to 
	 * pass in Install and null Enterprise Node to get all deployment files for the Install,
	 * or vice versa.
	 * 
	 * @param installName - If null, all installs will be searched.
	 * @param nodeName - if null, all nodes will be searched.
	 * @return the query clause
	 */
	public static String getQueryClauseForNodeRelatedDepFiles(String installName, String nodeName)
	{
		
		// use wildcard character to perform search  
		if (null == installName)
			installName = "%";
		
		// "%" matches any run of characters, including across underscores, so a null name widens
		// the match to every install or node.
		if (null == nodeName)
			nodeName = "%";

		// With install "A" and node "N": "ServerIntelligence[_]A[_]N[_]dfo%.xml".
		String nodeFileNames1 = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + 
			installName + UNDERSCORE_LITERAL + nodeName + 
			UNDERSCORE_LITERAL + "dfo%.xml";

		// Same as above, plus one extra segment of any text between the node name and "dfo".
		String nodeFileNames2 = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + 
			installName + UNDERSCORE_LITERAL + nodeName + UNDERSCORE_LITERAL + "%" +
			UNDERSCORE_LITERAL + "dfo%.xml";

		// Starts with " from" and has no trailing terminator, so the caller supplies the select
		// list and may append more conditions.
		String queryClause = 
			" from ci_systemobjects, ci_infoobjects, ci_appobjects where si_parentid in (66) and" 
			+ " ((si_name like '" + nodeFileNames1 + "')"
			+ " or (si_name like '"	+ nodeFileNames2 + "'))";
		
		return queryClause;
	}

	/**
	 * Creates a query clause to select all deployment files associated solely with a particular Install.  It is possible
	 * to pass in no Install to get all the deployment files.
	 *  
	 * @param install - If null, all installs will be searched.
	 * @return the query clause
	 */
	public static String getQueryClauseOnlyForInstallDepFiles(IInstall install)
	{
		String installName = null;
		if (null != install)
			installName = install.getTitle();

		//  escape any underscores in the install name string for cms query language, and double any quotes.
		if (null != installName)
			installName = SmartServerUtils.quoteLiteral(installName.replace("_", UNDERSCORE_LITERAL));

		return getQueryClauseOnlyForInstallDepFiles(installName);
	}

	/**
	 * Creates a query clause to select all deployment files associated solely with a particular Install.
	 *  
	 * @param installName - If null, all installs will be searched.
	 * @return the query clause
	 */
	public static String getQueryClauseOnlyForInstallDepFiles(String installName)
	{
		
		// use wildcard character to perform search  
		if (null == installName)
			installName = "%";

		// With install "My_Inst", escaped by the IInstall overload:
		// "ServerIntelligence[_]My[_]Inst[_]dfo%.xml".
		String installFileNames = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + 
			installName + UNDERSCORE_LITERAL + "dfo%.xml";

		String installLangFragmentFileNames = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + 
			installName + UNDERSCORE_LITERAL + "dfo" + UNDERSCORE_LITERAL + "frag.%.xml";

		String installExtensionFileNames = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + 
			installName + UNDERSCORE_LITERAL + "Extensions" + UNDERSCORE_LITERAL +  "%" 
			+ UNDERSCORE_LITERAL + "dfo" + UNDERSCORE_LITERAL + "frag%.xml";

		// Here the install name is the last segment, after "To", not the second.
		String installToServiceContainerEdgeFileNames = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + "ServiceContainer" 
			+ UNDERSCORE_LITERAL + "%ServiceContainer" + UNDERSCORE_LITERAL + "To" + UNDERSCORE_LITERAL 
			+ installName + UNDERSCORE_LITERAL + "dfo" + UNDERSCORE_LITERAL + "frag.xml";
					
		String installToServiceEdgeFileNames = 
			DeploymentFileUtils.REGEX_SERVERINTELLIGENCE_DEPFILENAME_PREFIX + "Service" 
			+ UNDERSCORE_LITERAL + "%Service" + UNDERSCORE_LITERAL + "To" + UNDERSCORE_LITERAL 
			+ installName + UNDERSCORE_LITERAL + "dfo" + UNDERSCORE_LITERAL + "frag.xml";

		String queryClause = 
			" from ci_systemobjects, ci_infoobjects, ci_appobjects where si_parentid in (66) and" 
			+ " ((si_name like '" + installFileNames + "')"
			+ " or (si_name like '"	+ installLangFragmentFileNames + "')"
			+ " or (si_name like '"	+ installExtensionFileNames + "')"
			+ " or (si_name like '"	+ installToServiceContainerEdgeFileNames + "')"
			+ " or (si_name like '"	+ installToServiceEdgeFileNames + "'))";

		return queryClause;
	}


}
