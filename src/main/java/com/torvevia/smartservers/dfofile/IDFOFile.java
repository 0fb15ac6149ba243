package com.torvevia.smartservers.dfofile;

import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * Represents a file that need to be converted into DFO.
 * This interface encapsulates reading/writing the file, as well as
 * converting its contents into an appropriate InfoObject.
 *
 * @see DFOFile
 */
public interface IDFOFile {
    /**
     * Called by DFOFileMap, should not be called directly by user code.
     * @param filePath
     * @param newFileNamePattern
     * @param matcher
     */
    public abstract void init(String filePath, String newFileNamePattern, Matcher matcher);

    /**
     * Converts the contents of the file to an InfoObject.
     * @param context	workflow context
     * @param objs 		the InfoObjects to which the converted InfoObject should be added
     * @return 			negative integer if errors occurred during the conversion.
     */
    public abstract int toDeploymentFileInfoObject(WorkflowContext context, IInfoObjects objs);

    /**
     * Search and replaces placeholders in the XML represented by this file
     * and returnes the XML as a String.
     *
     * @param context
     * @return the XML after it has had its placeholders replaced.
     * @throws Exception
     */
    public abstract String toDFOString(WorkflowContext context) throws Exception;

    /**
     * Search and replaces placeholders in the XML represented by this file,
     * saves the result in an XML file and return a string containing the name
     * of the file.
     * @param context
     * @return a string containing the name of the file where the output was written.
     * @throws Exception
     */
    public abstract String toDFOFile(WorkflowContext context) throws Exception;

    /**
     * Returns the name of the converted file.
     * @param context	The WorkflowContext that contains the placeholders.
     * @return 			the name of the converted file
     */
    public abstract String getDFOFileName(WorkflowContext context);

    /**
     * Returns the original name of the file, before any search and replace have been performed on it.
     * @return the original name of the file.
     */
    public abstract String getOriginalFileName();

    /**
     * Returns the new name of the file, replaced with placeholders.
     * @return the new name of the file.
     */
    public abstract String getNewFileNamePattern();

    /**
     * Returns the regex Matcher for the file name.
     * @return the regex Matcher for the file name.
     */
    public abstract Matcher getMatcher();

    /**
     * Returns the map of the search and replace pairs.
     * @return the map of the search and replace pairs.
     */
    public abstract Map<String, String> getSearchAndReplaceMap();

    /**
     * Returns and InfoObjects object that contains all the InfoObjects in the file.
     * @param	context that contains the placeholders to replace.
     * @return	InfoObjects in the file.
     * @throws	Exception on failure.
     */
    public abstract IInfoObjects getInfoObjects(WorkflowContext context) throws Exception;
}
