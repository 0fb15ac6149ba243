/*
 * Turns a DFO source file into deployment data. toDFOFile returns the source path, or, when the
 * context uses an export directory, writes a rewritten copy to the temp directory under the name
 * built by getDFOFileName. toDeploymentFileInfoObject loads that file into a new or existing
 * deployment-file object and registers it in the context's model. getInfoObjects parses the source
 * with SAX instead. init must run first, since these paths read the fields it sets; subclasses
 * change the text source through toDFOStringInternal and the parser through newDFOParser.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.dfo.DFOParser;
import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;

public class DFOFile implements IDFOFile
{
	protected String m_fileName = null;
	
	protected String m_newFileNamePattern = null;

	protected Matcher m_matcher = null;
	
	/**
	 * Regex-to-replacement entries used by toDFOString; getSearchAndReplaceMap hands out this same
	 * map, so entries added there take effect.
	 */
	protected Map<String,String> m_searchAndReplace  = new HashMap<String, String>();


	public DFOFile()
	{
		// Always migrate DEV to EN
 		m_searchAndReplace.put("\"DEV\"", "\"EN\"");
	}
	
	public void init(String fileName, String newFileNamePattern, Matcher matcher)
	{
		m_fileName = fileName;
		m_newFileNamePattern = newFileNamePattern;
		m_matcher = matcher;
	}
	
	/**
	 * Returns 0 once the deployment file is registered, or -1 when o_objs is null or any step
	 * throws; errors are echoed, not rethrown.
	 */
	public int toDeploymentFileInfoObject(WorkflowContext context, IInfoObjects o_objs)
	{
	    if (o_objs==null) return -1;
	    
		try {
		    String sourceFileName = toDFOFile(context);
		    String dfoFileName = getDFOFileName(context);
		    IDeploymentFile deployFile = null;

		    // A deployment file already in the model under the generated name is reused and
		    // updated; only when none exists is a fresh object created in o_objs.
		    deployFile = context.m_depFileModel.getDepFile(dfoFileName);
		    if (deployFile == null)
		    {
			    Console.echo(RESID.GENERATING_DFO_FILE, dfoFileName);
		    	
		    	deployFile = (IDeploymentFile) o_objs.add("DeploymentFile");	    
		    }
		    else
		    {
			    Console.echo(RESID.UPDATING_DFO_FILE, dfoFileName);
			    o_objs.add(deployFile);
		    }
		    
			deployFile.setTitle(dfoFileName);
			
		    deployFile.setDFOContentFromFile(sourceFileName);
		    
		    context.m_depFileModel.addDeploymentFile(deployFile);
		} catch (SDKException e) {
		    Console.echo(RESID.FAILED_TO_READ_DFOFILE, m_fileName, e.getLocalizedMessage());  
		    return -1;
		} catch (SAXParseException spe) {
			Console.echo(spe);
			return -1;
		} catch (Exception e) {
			Console.echo(e);
			return -1;
		}
		
		return 0;
	}

	public String toDFOString(WorkflowContext context) throws Exception
	{
		String dfoString = toDFOStringInternal(context);
		if (dfoString == null)
		{
			return dfoString;
		}
		
		if (m_searchAndReplace != null)
		{
			// Each key is a regex, so the default entry turns every quoted DEV into a quoted EN;
			// entries run in HashMap order.
			for(String search : m_searchAndReplace.keySet())
			{
				String replace = m_searchAndReplace.get(search);
				
				dfoString = dfoString.replaceAll(search, replace);
			}
		}
		
		return dfoString;
	}
	protected String toDFOStringInternal(WorkflowContext context) throws Exception
	{
		return FileUtils.readFile(m_fileName);
	}
	
	/**
	 * 
	 * @param context
	 * @return a dfo file name.  this may or may not be different from m_fileName
	 * @throws Exception
	 */
	public String toDFOFile(WorkflowContext context) throws Exception
	{
		// there is no point in creating a new file
		if (!context.m_useExportDir)
		{
			return m_fileName;
		}
		
		return toDFOFileInternal(context);
	}
	protected String toDFOFileInternal(WorkflowContext context) throws Exception
	{
	    // write temporary DFO file to disk
	    String dfoFileName = getDFOFileName(context); 		
	    String dfoString = toDFOString(context);
	    // The name is appended straight to m_tempdir, so that path must end with a separator; when
	    // dfoString is null nothing is written but the path is still returned.
	    String filePath = context.m_tempdir+dfoFileName;
	    if (dfoString != null) 
	    {
		    FileUtils.writeFile(filePath, dfoString);
		    if (!context.m_useExportDir) 
		    {
		    	// this file only gets deleted after the jvm is finished
		    	// consider this a failsafe
		        new File(filePath).deleteOnExit();
		    }
	    }
	    
	    return filePath;
	}

	public String getOriginalFileName()
	{
		return m_fileName;
	}
	 
	public Matcher getMatcher()
	{
		return m_matcher;
	}
	
	public String getNewFileNamePattern()
	{
		return m_newFileNamePattern;
	}
	
	public String getDFOFileName(WorkflowContext context)
	{
		if (m_newFileNamePattern == null) {
		    File f = new File(m_fileName);
		    return f.getName();
		}
		
		String dfoFileName = null;

		// convert newFileNamePattern

		Map<String,String> groups = new HashMap<String,String>();
		
		// Group 0, the whole match, and each capture group are stored under their index as a
		// string; report.xml matched by (\w+)\.xml gives 0 to report.xml and 1 to report.
		int ngroups = m_matcher.groupCount();
		for(int i = 0; i <= ngroups; i++) {
			groups.put(""+i, m_matcher.group(i));
		}

		// Match groups are expanded first, then the context placeholders, so a group value may
		// itself contain a context placeholder.
		dfoFileName = StringUtils.ExpandPlaceholders(m_newFileNamePattern, groups);
		
		// lets check for system placeholders now
		dfoFileName = StringUtils.ExpandPlaceholders(dfoFileName, context.m_dfoPlaceholders);
		
		return dfoFileName;
	}
	
    /**
     * Parse this dfo file into an info store and return the root level object set.
     * @return info store
     */
    public IInfoObjects getInfoObjects(WorkflowContext context) throws Exception {
        try {
	        // External entities and external DTD loading are switched off; the DFOParser is the
	        // SAX handler that collects the root objects.
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // do not resolve external entities or load external DTDs
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DFOParser dfoParser = newDFOParser(context);
	        SAXParser p = spf.newSAXParser();
	        p.parse(new File(m_fileName), dfoParser);
	        return dfoParser.getDFOInfoObjects();
        }
        catch (Exception e) {
        	e.printStackTrace();
            Console.echo(RESID.FAILED_TO_READ_DFOFILE, m_fileName, e.getLocalizedMessage());
            throw e;
        }
    }
    
    /** Override to use a custom parser */
	protected DFOParser newDFOParser(WorkflowContext context) {
		return new DFOParser();
	}
	
	public Map<String,String> getSearchAndReplaceMap()
	{
		return m_searchAndReplace;
	}
}
