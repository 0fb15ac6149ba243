package com.torvevia.smartservers.workflow;

/**
 * Node object create style
 *
 */
public enum NodeCreateStyle
{
	/**
	 * Listed from fewest to most created objects; each style adds to the previous one.
	 */
	BLANK,	//create Node with virtual id_cuid only
	CMS_ONLY,	//create Node + CMS Server objects only (with auto-generated SI_NAMEs)
	DEFAULT_SERVERS,	//create Node + CMS Server & default Processing Servers (with auto-generated SI_NAMEs)
	
}
