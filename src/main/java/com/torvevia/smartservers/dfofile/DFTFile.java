/*
 * Produces DFO XML for a template file by feeding its InfoObjects to a DFOGenerator, without the
 * parent's placeholder expansion. It also supplies a DFTParser, so property values are filtered by
 * platform and path-normalized during parsing.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.dfo.DFOGenerator;
import com.torvevia.dfo.DFOParser;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.workflow.WorkflowContext;

import org.xml.sax.SAXParseException;

public class DFTFile extends SimpleDFTFile {
    public DFTFile() {
    }

    public String toDFOStringInternal(WorkflowContext context) throws Exception {
        String xml = null;
        try {
            DFOGenerator dfoGenerator = new DFOGenerator();
            dfoGenerator.add(getInfoObjects(context));
            xml = dfoGenerator.toDFOString();
        }
        catch (SAXParseException e)
        {
            // echo the error to the console.
            Console.echo(e);
            // Parse errors are echoed as they are and rethrown, without the file-name failure
            // message that other exceptions get.
            throw e;
        }
        catch (Exception e) {
            Console.echo(RESID.FAILED_TO_GENERATE_DFOFILE, m_fileName,
                         e.getLocalizedMessage());
            throw e;
        }

        return xml;
    }

    protected DFOParser newDFOParser(WorkflowContext context) {
        return new DFTParser(context);
    }
}
