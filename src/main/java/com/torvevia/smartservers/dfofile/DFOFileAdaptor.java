/*
 * Serves one in-memory DFOInfoObject as a DFO source instead of a file. The constructor wraps it
 * in its own InfoObjects set, getInfoObjects returns that set without parsing, and the DFO text
 * comes from DFOGenerator. With no backing file, the file name stays null and no parser is
 * created.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.dfo.DFOGenerator;
import com.torvevia.dfo.DFOInfoObject;
import com.torvevia.dfo.DFOParser;
import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObjects;

import java.util.regex.Matcher;

public class DFOFileAdaptor extends SimpleDFTFile 
{
	// these are always in memory
	private InfoObjects m_infoObjects = null;

	public DFOFileAdaptor(DFOInfoObject dfoObject, String newFileNamePattern, Matcher matcher)
	{
		m_infoObjects = new InfoObjects();
		m_infoObjects.initialize(null, null);
		m_infoObjects.add(dfoObject);
		
		m_newFileNamePattern = newFileNamePattern;
		m_matcher = matcher;		
	}
	
	@Override
	public void init(String fileName, String newFileNamePattern, Matcher matcher)
	{
		// The fileName argument is ignored; only the rename pattern and matcher are kept.
		m_fileName = null;
		m_newFileNamePattern = newFileNamePattern;
		m_matcher = matcher;
	}
	
	@Override
	public String toDFOStringInternal(WorkflowContext context) throws Exception
	{
		String dfoString = null;
		try {
		    DFOGenerator dfoGenerator = new DFOGenerator();
		    
		    dfoGenerator.add(m_infoObjects);
		    dfoString = dfoGenerator.toDFOString(); 
		} 
		catch (Exception e) {
			// Generator errors are printed and rethrown unchanged.
			e.printStackTrace();
			throw e;
		}

		return dfoString;
	}

	@Override
	public String getOriginalFileName()
	{
		return null;
	}
	
    /**
     * Return the in-memory root level object set.
     * @return info store
     */
	@Override
    public IInfoObjects getInfoObjects(WorkflowContext context) throws Exception {
        return m_infoObjects;	
    }
	    
    // We do not need to create a parser in this implementation do not call it
	@Override
	protected DFOParser newDFOParser(WorkflowContext context) {
	   return null;
	}
	
}
