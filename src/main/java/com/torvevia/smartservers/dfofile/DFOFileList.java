/*
 * Sorts file paths into buckets by file name. The constructor takes filter-regex and
 * rename-pattern pairs. For each accepted path, addFile creates one instance of the given class
 * and initialises it with the path, that bucket's rename pattern and the matching Matcher.
 * getFileLists exposes the buckets in constructor order, and clear empties them while keeping the
 * patterns.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.smartservers.Console;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DFOFileList implements IDFOFileContainer 
{
	private Class m_class = null;
	
	// the regex patterns the file names are matched against
	private Pattern[] m_fileNameFilterPatterns = null;
	
	private String[] m_newFileNamePatterns = null;
	
	private List<IDFOFile>[] m_fileLists = null;
	
	public DFOFileList (Class fileClass, String ... filePatterns)
	{
		// Arguments come as filter and rename pairs, so four strings give two buckets and an odd
		// count is rejected.
		if (filePatterns.length % 2 != 0)
		{
			throw new IllegalArgumentException("filePatterns must have an even length");
		}
		
		m_class = fileClass;

		m_fileNameFilterPatterns = new Pattern[filePatterns.length / 2];
		m_newFileNamePatterns = new String[filePatterns.length / 2];
		m_fileLists = new List[filePatterns.length / 2];
		
		for (int i = 0, j = 0; i < filePatterns.length; i += 2, j++)
		{
			m_fileNameFilterPatterns[j] = Pattern.compile(filePatterns[i]);
			m_newFileNamePatterns[j] = filePatterns[i+1];
			m_fileLists[j] = new ArrayList<IDFOFile>();			
		}
		
	}
	
	public void clear()
	{
		for (int i = 0; i < m_fileLists.length; i++)
		{			
			m_fileLists[i].clear();
		}
	}
	
	public List<IDFOFile>[] getFileLists()
	{
		return m_fileLists;
	}
	
	public boolean addFile(String filePath)
	{
		File f = new File(filePath);
		String fileName = f.getName();
		
		if (fileName == null)
		{
			return false;
		}
		
		for (int i = 0; i < m_fileNameFilterPatterns.length; i++)
		{			
			// matches() needs the whole name to match, and only the first matching pattern gets
			// the file.
			Matcher matcher = m_fileNameFilterPatterns[i].matcher(fileName);
	
			if (!matcher.matches())
			{
				continue;
			}
	
			try
			{    				
				IDFOFile dfoFile = (IDFOFile) m_class.newInstance();
				
				dfoFile.init(filePath, m_newFileNamePatterns[i], matcher);
				
				m_fileLists[i].add(dfoFile);
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
				Console.echo(e);
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				Console.echo(e);
			}
			
			// True is returned once a pattern matched, even if creating the instance failed and
			// nothing was added.
			return true;			
		}
		return false;
	}
	
}
