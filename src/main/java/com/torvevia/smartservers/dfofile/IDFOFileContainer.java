package com.torvevia.smartservers.dfofile;

/**
 * Accepts files by path; a false result from addFile means the file was not taken.
 */
public interface IDFOFileContainer {

    /**
     * Adds a file that need to be converted into DFO to the container.
     * @param filePath The file to add
     * @return true if the file was added
     */
    public boolean addFile(String filePath);
}
