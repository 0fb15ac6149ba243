package com.torvevia.smartservers;

import java.util.regex.Pattern;

public class DeploymentFileNameConstants
{
	/**
	 * Regular expression used for all name parameters
	 */
	public static final String	NAME_REGEX = "([A-Za-z0-9._-]+)";

	/**
	 * Regular expression used for node names
	 */
	public static final String	NODENAME_REGEX = "([A-Za-z_][A-Za-z0-9_]*)";

	/**
	 * Regular expression used for optional <installNumber> parameter
	 */
	public static final String	OPTIONAL_NUMBER_REGEX = "([0-9]*)";

	/**
	 * Label - Service Category
	 */
	public static final String	SERVICECATEGORY_LABEL = "ServiceCategory";

	/**
	 * Label - Install
	 */
	public static final String	INSTALL_LABEL = "Install";

	/**
	 * Label - Service Container
	 */
	public static final String	SERVICECONTAINER_LABEL = "ServiceContainer";

	/**
	 * Label - Service
	 */
	public static final String	SERVICE_LABEL = "Service";

	/**
	 * Label - Enterprise Node
	 */
	public static final String	ENTERPRISENODE_LABEL = "EnterpriseNode";

	/**
	 * Label - Out of Box
	 */
	public static final String	OUTOFBOX_LABEL = "OutOfBox";

	/**
	 * Label - Server
	 */
	public static final String	SERVER_LABEL = "Server";

	/**
	 * Label - To
	 */
	public static final String	TO_LABEL = "_To";

	/**
	 * Label - Extensions
	 */
	public static final String	EXTENSIONS_LABEL = "_Extensions";

	/**
	 * Label - Server Intelligence
	 */
	public static final String	SERVERINTELLIGENCE_LABEL = "ServerIntelligence";

	/**
	 * Name wildcard placeholder
	 */
	public static final String	NAME_WILDCARD_PLACEHOLDER = "_%1%";

	/**
	 * Original filename wildcard placeholder
	 */
	public static final String	ORIGINAL_FILENAME_WILDCARD_PLACEHOLDER = "_%0%";

	/**
	 * Ordering 1 wildcard placeholder
	 */
	public static final String	ORDERING1_WILDCARD_PLACEHOLDER = "_%1%";

	/**
	 * Ordering 2 wildcard placeholder
	 */
	public static final String	ORDERING2_WILDCARD_PLACEHOLDER = "_%2%";

	/**
	 * Installation Name placeholder
	 */
	public static final String	INSTALL_NAME_PLACEHOLDER = "_%INSTALL_NAME%";

	/**
	 * Node Name placeholder
	 */
	public static final String	NODE_NAME_PLACEHOLDER = "_%NODE_NAME%";

	/**
	 * Server Name placeholder
	 */
	public static final String	SERVER_NAME_PLACEHOLDER = "%SERVER_NAME%";	// do not prepend with an underscore char

	/**
	 * Deployment file object (DFO) file extension
	 */
	public static final String  DFO_FILEEXT = "_dfo.xml";

	/**
	 * Deployment file object fragment (DFO_FRAG) file extension
	 */
	public static final String	DFO_FRAG_FILEEXT = "_dfo_frag.xml";

	/**
	 * Deployment file object fragment (DFO_FRAG) regular expression file extension
	 */
	public static final String	DFO_LANG_REGEX_FILEEXT = "_dfo_frag." + NAME_REGEX + ".xml";

	/**
	 * Deployment file object fragment (DFO_FRAG) wildcard1 placeholder file extension
	 */
	public static final String	DFO_LANG_WILDCARD1_PLACEHOLDER_FILEEXT = "_dfo_frag.%1%.xml";

	/**
	 * Deployment file object fragment (DFO_FRAG) wildcard2 placeholder file extension
	 */
	public static final String	DFO_LANG_WILDCARD2_PLACEHOLDER_FILEEXT = "_dfo_frag.%2%.xml";

	/**
	 * Deployment file object ordering regular expression file extension
	 */
	public static final String	DFO_ORDERING_REGEX = "_" + NAME_REGEX;

	/**
	 * Deployment template file (DFT) file extension
	 */
	public static final String  DFT_FILEEXT = "_dft.xml";

	/**
	 * Deployment template fragment (DFT_FRAG) file extension
	 */
	public static final String  DFT_FRAG_FILEEXT = "_dft_frag.xml";

	/**
	 * Deployment template fragment (DFT_FRAG) regular expression file extension
	 */
	public static final String	DFT_LANG_REGEX_FILEEXT = "_dft_frag." + NAME_REGEX + ".xml";

	/**
	 * Placeholder delimiter
	 */
	public static final String	DFT_PLACEHOLDER_DELIMITER = "%";

	//
	// SERVICE CATEGORY
	//

	/**
	 * Service category (SERVICECATEGORY) template file name (regular expression)
	 */
	public static final String	SERVICECATEGORY_DFT_FILENAME_REGEX = NAME_REGEX + SERVICECATEGORY_LABEL + DFO_FILEEXT;

	/**
	 * Service category (SERVICECATEGORY) object file name template
	 */
	public static final String	SERVICECATEGORY_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICECATEGORY_LABEL + ORIGINAL_FILENAME_WILDCARD_PLACEHOLDER;

	/**
	 * Service category (SERVICECATEGORY) language fragment template file name (regular expression)
	 */
	public static final String	SERVICECATEGORY_DFT_LANG_FILENAME_REGEX = NAME_REGEX + SERVICECATEGORY_LABEL + DFO_LANG_REGEX_FILEEXT;

	/**
	 * Service category (SERVICECATEGORY) language object file name template
	 */
	public static final String	SERVICECATEGORY_DFO_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICECATEGORY_LABEL + ORIGINAL_FILENAME_WILDCARD_PLACEHOLDER;

	//
	// INSTALL DFT
	//

	/**
	 * Install (INSTALL) template file name (regular expression)
	 */
	public static final String	INSTALL_DFT_FILENAME_REGEX = INSTALL_LABEL + DFT_FILEEXT;

	/**
	 * Install (INSTALL) object file name template
	 */
	public static final String	INSTALL_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + DFO_FILEEXT;

	/**
	 * Install (INSTALL) language fragment template file name (regular expression)
	 */
	public static final String	INSTALL_DFT_LANG_FILENAME_REGEX = INSTALL_LABEL + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Install (INSTALL) language object file name template
	 */
	public static final String	INSTALL_DFO_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + DFO_LANG_WILDCARD1_PLACEHOLDER_FILEEXT;

	/**
	 * Install (INSTALL) fragment template file name (regular expression)
	 */
	public static final String	INSTALL_DFT_FRAG_FILENAME_REGEX = INSTALL_LABEL + "_" + NAME_REGEX + DFT_FRAG_FILEEXT;

	/**
	 * Install (INSTALL) fragment object file name template
	 */
	public static final String	INSTALL_DFO_FRAG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + EXTENSIONS_LABEL + NAME_WILDCARD_PLACEHOLDER + DFO_FRAG_FILEEXT;

	/**
	 * Install (INSTALL) fragment language template file name (regular expression)
	 */
	public static final String	INSTALL_DFT_FRAG_LANG_FILENAME_REGEX = INSTALL_LABEL + "_" + NAME_REGEX + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Install (INSTALL) fragment language object file name template
	 */
	public static final String	INSTALL_DFO_FRAG_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + EXTENSIONS_LABEL + NAME_WILDCARD_PLACEHOLDER + DFO_LANG_WILDCARD2_PLACEHOLDER_FILEEXT;

	//
	// ENTERPRISE NODE
	//

	/**
	 * Enterprise node (ENTERPRISENODE) template file name (regular expression)
	 */
	public static final String	NODE_DFT_FILENAME_REGEX = ENTERPRISENODE_LABEL + DFT_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) object file name template
	 */
	public static final String	NODE_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER +  NODE_NAME_PLACEHOLDER + DFO_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) language fragment template file name (regular expression)
	 */
	public static final String	NODE_DFT_LANG_FILENAME_REGEX = ENTERPRISENODE_LABEL + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) language object file name template
	 */
	public static final String	NODE_DFO_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER +  NODE_NAME_PLACEHOLDER + DFO_LANG_WILDCARD1_PLACEHOLDER_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) fragment template file name (regular expression)
	 */
	public static final String	NODE_DFT_FRAG_FILENAME_REGEX = ENTERPRISENODE_LABEL + "_" + NAME_REGEX + DFT_FRAG_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) fragment object file name template
	 */
	public static final String	NODE_DFO_FRAG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER +  NODE_NAME_PLACEHOLDER + EXTENSIONS_LABEL + NAME_WILDCARD_PLACEHOLDER + DFO_FRAG_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) fragment language template file name (regular expression)
	 */
	public static final String	NODE_DFT_FRAG_LANG_FILENAME_REGEX = ENTERPRISENODE_LABEL + "_" + NAME_REGEX + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Enterprise node (ENTERPRISENODE) fragment language object file name template
	 */
	public static final String	NODE_DFO_FRAG_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER +  NODE_NAME_PLACEHOLDER + EXTENSIONS_LABEL + NAME_WILDCARD_PLACEHOLDER + DFO_LANG_WILDCARD2_PLACEHOLDER_FILEEXT;

	//
	// SERVICE CONTAINER
	//

	/**
	 * Service Container (SERVICECONTAINER) template file name (regular expression)
	 */
	public static final String	SERVICECONTAINER_DFT_FILENAME_REGEX = NAME_REGEX + SERVICECONTAINER_LABEL + DFT_FILEEXT;

	/**
	 * Service Container (SERVICECONTAINER) object file name template
	 */
	public static final String	SERVICECONTAINER_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICECONTAINER_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICECONTAINER_LABEL + DFO_FILEEXT;

	/**
	 * Service Container (SERVICECONTAINER) language fragment template file name (regular expression)
	 */
	public static final String	SERVICECONTAINER_DFT_LANG_FILENAME_REGEX = NAME_REGEX + SERVICECONTAINER_LABEL + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Service Container (SERVICECONTAINER) language object file name template
	 */
	public static final String	SERVICECONTAINER_DFO_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICECONTAINER_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICECONTAINER_LABEL + DFO_LANG_WILDCARD2_PLACEHOLDER_FILEEXT;

	//
	// SERVICE
	//

	/**
	 * Service (SERVICE) template file name (regular expression)
	 */
	public static final String	SERVICE_DFT_FILENAME_REGEX = NAME_REGEX + SERVICE_LABEL + DFT_FILEEXT;

	/**
	 * Service (SERVICE) object file name template
	 */
	public static final String	SERVICE_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICE_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICE_LABEL + DFO_FILEEXT;

	/**
	 * Service (SERVICE) language fragment template file name (regular expression)
	 */
	public static final String	SERVICE_DFT_LANG_FILENAME_REGEX = NAME_REGEX + SERVICE_LABEL + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Service (SERVICE) language object file name template
	 */
	public static final String	SERVICE_DFO_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICE_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICE_LABEL + DFO_LANG_WILDCARD2_PLACEHOLDER_FILEEXT;

	//
	// OUTOFBOX SERVER
	//

	/**
	 * Out of box server (OUTOFBOXSERVER) template file name (regular expression)
	 */
	public static final String	OUTOFBOXSERVER_DFT_FILENAME_REGEX = OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + DFT_FILEEXT;

	/**
	 * Out of box server (OUTOFBOXSERVER) object file name template
	 */
	public static final String	OUTOFBOXSERVER_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + NODE_NAME_PLACEHOLDER + "_" + OUTOFBOX_LABEL + SERVER_NAME_PLACEHOLDER + SERVER_LABEL + DFO_FILEEXT;

	/**
	 * Out of box server (OUTOFBOXSERVER) language fragment template file name (regular expression)
	 */
	public static final String	OUTOFBOXSERVER_DFT_LANG_FILENAME_REGEX = OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + DFT_LANG_REGEX_FILEEXT;

	/**
	 * Out of box server (OUTOFBOXSERVER) language object file name template
	 */
	public static final String	OUTOFBOXSERVER_DFO_LANG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + NODE_NAME_PLACEHOLDER + "_" + OUTOFBOX_LABEL + SERVER_NAME_PLACEHOLDER + SERVER_LABEL + DFO_LANG_WILDCARD2_PLACEHOLDER_FILEEXT;

	/**
	 * Out of box service (OUTOFBOXSERVICE) template file name (regular expression)
	 */
	public static final String	OUTOFBOXSERVICE_DFT_FILENAME_REGEX = OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + "_" + NAME_REGEX + DFT_FRAG_FILEEXT;

	/**
	 * Out of box service (OUTOFBOXSERVICE) object file name template
	 */
	public static final String	OUTOFBOXSERVICE_DFO_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + NODE_NAME_PLACEHOLDER + "_" + OUTOFBOX_LABEL + SERVER_NAME_PLACEHOLDER + SERVER_LABEL + ORDERING2_WILDCARD_PLACEHOLDER + DFO_FRAG_FILEEXT;


	//
	// TO SERVER
	//

	/**
	 * Service Container (SERVICECONTAINER) to Install (INSTALL) fragment object file name template
	 */
	public static final String	SERVICECONTAINER_TO_INSTALL_DFO_FRAG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICECONTAINER_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICECONTAINER_LABEL + TO_LABEL + INSTALL_NAME_PLACEHOLDER + DFO_FRAG_FILEEXT;

	/**
	 * Service (SERVICE) to Install (INSTALL) fragment object file name template
	 */
	public static final String	SERVICE_TO_INSTALL_DFO_FRAG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + "_" + SERVICE_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICE_LABEL + TO_LABEL + INSTALL_NAME_PLACEHOLDER + DFO_FRAG_FILEEXT;

	/**
	 * Service Container (SERVICECONTAINER) to Out Of Box Server (OUTOFBOXSERVER) fragment object file name template
	 */
	public static final String	SERVICECONTAINER_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + NODE_NAME_PLACEHOLDER + "_" + OUTOFBOX_LABEL + SERVER_NAME_PLACEHOLDER + SERVER_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICECONTAINER_LABEL + DFO_FRAG_FILEEXT;

	/**
	 * Service (SERVICE) to Out Of Box Server (OUTOFBOXSERVER) fragment object file name template
	 */
	public static final String	SERVICE_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_TEMPLATE = SERVERINTELLIGENCE_LABEL + INSTALL_NAME_PLACEHOLDER + NODE_NAME_PLACEHOLDER + "_" + OUTOFBOX_LABEL + SERVER_NAME_PLACEHOLDER + SERVER_LABEL + NAME_WILDCARD_PLACEHOLDER + SERVICE_LABEL + DFO_FRAG_FILEEXT;


	//
	// DFO
	//

	/**
	 * Install (INSTALL) file object (regular expression)
	 */
	public static final String	INSTALL_DFO_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + DFO_FILEEXT;


	/**
	 * Install (INSTALL) language fragment file object (regular expression)
	 */
	public static final String	INSTALL_DFO_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Install (INSTALL) fragment file object (regular expression)
	 */
	public static final String	INSTALL_DFO_FRAG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + EXTENSIONS_LABEL + "_" + NAME_REGEX + DFO_FRAG_FILEEXT;


	/**
	 * Install (INSTALL) language fragment file object (regular expression)
	 */
	public static final String	INSTALL_DFO_FRAG_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + EXTENSIONS_LABEL + "_" + NAME_REGEX + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Enterprise node (ENTERPRISENODE) file object (regular expression)
	 */
	public static final String	NODE_DFO_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX + DFO_FILEEXT;


	/**
	 * Enterprise node (ENTERPRISENODE) language fragment file  (regular expression)
	 */
	public static final String	NODE_DFO_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Enterprise node (ENTERPRISENODE) fragment object file (regular expression)
	 */
	public static final String	NODE_DFO_FRAG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX + EXTENSIONS_LABEL + "_" + NAME_REGEX + DFO_FRAG_FILEEXT;


	/**
	 * Enterprise node (ENTERPRISENODE) language fragment object file (regular expression)
	 */
	public static final String	NODE_DFO_FRAG_LANG_FILENAME_REGEX =  SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX + EXTENSIONS_LABEL + "_" + NAME_REGEX + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Service container file (SERVICECONTAINER) object file (regular expression)
	 */
	public static final String	SERVICECONTAINER_DFO_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICECONTAINER_LABEL + "_" + NAME_REGEX + SERVICECONTAINER_LABEL + DFO_FILEEXT;


	/**
	 * Service container file (SERVICECONTAINER)language fragment object file (regular expression)
	 */
	public static final String	SERVICECONTAINER_DFO_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICECONTAINER_LABEL + "_" + NAME_REGEX + SERVICECONTAINER_LABEL + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Service Container (SERVICECONTAINER) to install (INSTALL) object file (regular expression)
	 */
	public static final String	SERVICECONTAINER_TO_INSTALL_DFO_FRAG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICECONTAINER_LABEL + "_" + NAME_REGEX + SERVICECONTAINER_LABEL + TO_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + DFO_FRAG_FILEEXT;


	/**
	 * Service (SERVICE) object file (regular expression)
	 */
	public static final String	SERVICE_DFO_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICE_LABEL + "_" + NAME_REGEX + SERVICE_LABEL + DFO_FILEEXT;


	/**
	 * Service (SERVICE) language fragment object file (regular expression)
	 */
	public static final String	SERVICE_DFO_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICE_LABEL + "_" + NAME_REGEX + SERVICE_LABEL + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Service (SERVICE) to Install (INSTALL) object file (regular expression)
	 */
	public static final String	SERVICE_TO_INSTALL_DFO_FRAG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICE_LABEL + "_" + NAME_REGEX + SERVICE_LABEL + TO_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + DFO_FRAG_FILEEXT;


	/**
	 * Out Of Box Server (OUTOFBOXSERVER) object file (regular expression)
	 */
	public static final String	OUTOFBOXSERVER_DFO_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX  + "_" + OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + DFO_FILEEXT;


	/**
	 * Out Of Box Server (OUTOFBOXSERVER) language fragment object file (regular expression)
	 */
	public static final String	OUTOFBOXSERVER_DFO_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX  + "_" + OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + DFO_LANG_REGEX_FILEEXT;


	/**
	 * Service Container (SERVICECONTAINER) to Out Of Box Server (OUTOFBOXSERVER) object file (regular expression)
	 */
	public static final String	SERVICECONTAINER_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX  + "_" + OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + "_" + NAME_REGEX + SERVICECONTAINER_LABEL + DFO_FRAG_FILEEXT;


	/**
	 * Service (SERVICE) to Out Of Box Server (OUTOFBOXSERVER) object file (regular expression)
	 */
	public static final String	SERVICE_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + INSTALL_LABEL + OPTIONAL_NUMBER_REGEX + "_" +  NODENAME_REGEX  + "_" + OUTOFBOX_LABEL + NAME_REGEX + SERVER_LABEL + "_" + NAME_REGEX + SERVICE_LABEL + DFO_FRAG_FILEEXT;


	/**
	 * Service Category (SERVICECATEGORY) object file (regular expression)
	 */
	public static final String	SERVICECATEGORY_DFO_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICECATEGORY_LABEL + "_" + NAME_REGEX + SERVICECATEGORY_LABEL + DFO_FILEEXT;


	/**
	 * Service Category (SERVICECATEGORY) language fragment object file (regular expression)
	 */
	public static final String	SERVICECATEGORY_DFO_LANG_FILENAME_REGEX = SERVERINTELLIGENCE_LABEL + "_" + SERVICECATEGORY_LABEL + "_" + NAME_REGEX + SERVICECATEGORY_LABEL + DFO_LANG_REGEX_FILEEXT;


	//
	// DFO PATTERNS
	//

	/**
	 * Install (INSTALL) file object (pattern)
	 */
	public static final Pattern  INSTALL_DFO_FILENAME_PATTERN = Pattern.compile(INSTALL_DFO_FILENAME_REGEX);

	/**
	 * Install (INSTALL) language fragment file object (pattern)
	 */
	public static final Pattern  INSTALL_DFO_LANG_FILENAME_PATTERN = Pattern.compile(INSTALL_DFO_LANG_FILENAME_REGEX);

	/**
	 * Install (INSTALL) fragment file object (pattern)
	 */
	public static final Pattern	 INSTALL_DFO_FRAG_FILENAME_PATTERN = Pattern.compile(INSTALL_DFO_FRAG_FILENAME_REGEX);

	/**
	 * Install (INSTALL) language fragment file object (pattern)
	 */
	public static final Pattern	 INSTALL_DFO_FRAG_LANG_FILENAME_PATTERN = Pattern.compile(INSTALL_DFO_FRAG_LANG_FILENAME_REGEX);

	/**
	 * Enterprise node (ENTERPRISENODE) file object (pattern)
	 */
	public static final Pattern	 NODE_DFO_FILENAME_PATTERN = Pattern.compile(NODE_DFO_FILENAME_REGEX);

	/**
	 * Enterprise node (ENTERPRISENODE) language fragment file  (pattern)
	 */
	public static final Pattern	 NODE_DFO_LANG_FILENAME_PATTERN = Pattern.compile(NODE_DFO_LANG_FILENAME_REGEX);

	/**
	 * Enterprise node (ENTERPRISENODE) fragment object file (pattern)
	 */
	public static final Pattern	 NODE_DFO_FRAG_FILENAME_PATTERN= Pattern.compile(NODE_DFO_FRAG_FILENAME_REGEX);

	/**
	 * Enterprise node (ENTERPRISENODE) language fragment object file (pattern)
	 */
	public static final Pattern	 NODE_DFO_FRAG_LANG_FILENAME_PATTERN = Pattern.compile(NODE_DFO_FRAG_LANG_FILENAME_REGEX);

	/**
	 * Service container file (SERVICECONTAINER) object file (pattern)
	 */
	public static final Pattern  SERVICECONTAINER_DFO_FILENAME_PATTERN = Pattern.compile(SERVICECONTAINER_DFO_FILENAME_REGEX);

	/**
	 * Service container file (SERVICECONTAINER)language fragment object file (pattern)
	 */
	public static final Pattern  SERVICECONTAINER_DFO_LANG_FILENAME_PATTERN = Pattern.compile(SERVICECONTAINER_DFO_LANG_FILENAME_REGEX);

	/**
	 * Service Container (SERVICECONTAINER) to install (INSTALL) object file (pattern)
	 */
	public static final Pattern  SERVICECONTAINER_TO_INSTALL_DFO_FRAG_FILENAME_PATTERN = Pattern.compile(SERVICECONTAINER_TO_INSTALL_DFO_FRAG_FILENAME_REGEX);

	/**
	 * Service (SERVICE) object file (pattern)
	 */
	public static final Pattern  SERVICE_DFO_FILENAME_PATTERN = Pattern.compile(SERVICE_DFO_FILENAME_REGEX);

	/**
	 * Service (SERVICE) language fragment object file (pattern)
	 */
	public static final Pattern  SERVICE_DFO_LANG_FILENAME_PATTERN = Pattern.compile(SERVICE_DFO_LANG_FILENAME_REGEX);

	/**
	 * Service (SERVICE) to Install (INSTALL) object file (pattern)
	 */
	public static final Pattern  SERVICE_TO_INSTALL_DFO_FRAG_FILENAME_PATTERN = Pattern.compile(SERVICE_TO_INSTALL_DFO_FRAG_FILENAME_REGEX);

	/**
	 * Out Of Box Server (OUTOFBOXSERVER) object file (pattern)
	 */
	public static final Pattern  OUTOFBOXSERVER_DFO_FILENAME_PATTERN = Pattern.compile(OUTOFBOXSERVER_DFO_FILENAME_REGEX);

	/**
	 * Out Of Box Server (OUTOFBOXSERVER) language fragment object file (pattern)
	 */
	public static final Pattern  OUTOFBOXSERVER_DFO_LANG_FILENAME_PATTERN = Pattern.compile(OUTOFBOXSERVER_DFO_LANG_FILENAME_REGEX);

	/**
	 * Service Container (SERVICECONTAINER) to Out Of Box Server (OUTOFBOXSERVER) object file (pattern)
	 */
	public static final Pattern  SERVICECONTAINER_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_PATTERN = Pattern.compile(SERVICECONTAINER_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_REGEX);

	/**
	 * Service (SERVICE) to Out Of Box Server (OUTOFBOXSERVER) object file (pattern)
	 */
	public static final Pattern  SERVICE_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_PATTERN = Pattern.compile(SERVICE_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_REGEX);

	/**
	 * Service Category (SERVICECATEGORY) object file (pattern)
	 */
	public static final Pattern  SERVICECATEGORY_DFO_FILENAME_PATTERN = Pattern.compile(SERVICECATEGORY_DFO_FILENAME_REGEX);

	/**
	 * Service Category (SERVICECATEGORY) language fragment object file (pattern)
	 */
	public static final Pattern  SERVICECATEGORY_DFO_LANG_FILENAME_PATTERN = Pattern.compile(SERVICECATEGORY_DFO_LANG_FILENAME_REGEX);

}
