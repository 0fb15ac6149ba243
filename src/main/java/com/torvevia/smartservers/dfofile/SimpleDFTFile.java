/*
 * Generates DFO output through the parent DFOFile, then expands the context's DFO placeholders in
 * the result, and uses SimpleDFTParser for parsing.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.dfo.DFOParser;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.workflow.WorkflowContext;

public class SimpleDFTFile extends DFOFile {

    public SimpleDFTFile() {
    }

    public String toDFOStringInternal(WorkflowContext context) throws Exception {
        String dfoString = super.toDFOStringInternal(context);
        dfoString = StringUtils.ExpandPlaceholders(dfoString, context.m_dfoPlaceholders);
        // A null result from the expansion is treated as mismatched placeholder delimiters, and
        // the failure is echoed with the file name before throwing.
        if (dfoString == null) {
            Console.echo(RESID.FAILED_TO_GENERATE_DFOFILE, m_fileName);
            throw new Exception("The XML source file has mismatched placeholder delimiters.");
        }
        return dfoString;
    }

    public String toDFOFile(WorkflowContext context) throws Exception {
        return toDFOFileInternal(context);
    }

    protected DFOParser newDFOParser(WorkflowContext context) {
        return new SimpleDFTParser(context);
    }
}
