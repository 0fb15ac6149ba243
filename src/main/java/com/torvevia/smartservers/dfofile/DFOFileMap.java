/*
 * Sorts file paths into groups keyed by text captured from the file name. Each file name is tried
 * against a list of name patterns, and the first full match decides two things: the key, which is
 * one capture group, and the per-pattern slot of that key's list array. That slot receives a new
 * IDFOFile created by reflection. Files whose names match no pattern are rejected.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.smartservers.Console;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DFOFileMap extends HashMap<String, List<IDFOFile>[]> implements IDFOFileContainer {

    private Class		m_class = null;
    private int			m_patternGroupIndexForKeyIntoMap = -1;
    private Pattern []	m_fileNameFilterPatterns = null;
    private String []	m_newFileNamePatterns = null;

    public DFOFileMap(Class fileClass, int patternGroupIndexForKeyIntoMap, String ... filePatterns) {
        // Arguments come in pairs of a file-name regex and a new-name pattern, so an odd count
        // cannot be split.
        if (filePatterns.length % 2 != 0) {
            throw new IllegalArgumentException ("filePatterns must have an even length");
        }

        m_class = fileClass;
        m_patternGroupIndexForKeyIntoMap = patternGroupIndexForKeyIntoMap;
        m_fileNameFilterPatterns = new Pattern[filePatterns.length /2];
        m_newFileNamePatterns = new String[filePatterns.length /2];

        // i walks the pairs and j the pattern slot; for example, four strings give two slots, with
        // strings 0 and 2 compiled as regexes.
        for (int i = 0, j = 0; i < filePatterns.length; i+=2, j++) {
            m_fileNameFilterPatterns[j] = Pattern.compile(filePatterns[i]);
            m_newFileNamePatterns[j] = filePatterns[i+1];
        }
    }

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.smartservers.dfofile.IDFOFileContainer#addFile(java.lang.String)
	 */
    public boolean addFile(String filePath) {
        File f = new File(filePath);
        String fileName = f.getName();
        if (fileName == null) {
            return false;
        }
        for (int i = 0; i < m_fileNameFilterPatterns.length; i++) {
            Matcher matcher = m_fileNameFilterPatterns[i].matcher(fileName);
            // matches() requires the whole name to match, and patterns are tried in constructor
            // order, so the first full match wins.
            if (!matcher.matches()) {
                continue;
            }
            // The same group index is used for every pattern, so each regex needs that group.
            String key = matcher.group(m_patternGroupIndexForKeyIntoMap);
            if (key == null) {
                throw new RuntimeException("The index into the regular expression for the filemap key is incorrect.");
            }

            // if the filename matches the pattern we create a file element.
            IDFOFile dfoFile = null;
            try {
                dfoFile = (IDFOFile)m_class.newInstance();
                dfoFile.init(filePath, m_newFileNamePatterns[i], matcher);

            } catch (InstantiationException e) {
                e.printStackTrace();
                Console.echo(e);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Console.echo(e);
            }

            List<IDFOFile>[] dfoFileList = this.get(key);
            if (dfoFileList == null) {
                // A new key gets one empty list per pattern, so slot i always exists. For example,
                // with patterns (.*)\.a and (.*)\.b and group 1, foo.b goes under key foo in slot
                // 1.
                dfoFileList = new List[m_fileNameFilterPatterns.length];
                for (int j = 0; j < m_fileNameFilterPatterns.length; j++) {
                    dfoFileList[j] = new ArrayList<IDFOFile>();
                }
                this.put(key, dfoFileList);
            }

            dfoFileList[i].add(dfoFile);
            return true;
        }
        return false;
    }
}
