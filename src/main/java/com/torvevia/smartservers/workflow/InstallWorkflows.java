package com.torvevia.smartservers.workflow;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.dfofile.DefaultInfoObject;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.ICommitStream;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * DFO workflows for the Install object
 */
public abstract class InstallWorkflows implements IWorkflow
{
	
	protected DefaultInfoObject m_defObj = null;
	protected String m_installVirtualId = null;

	
	public InstallWorkflows( DefaultInfoObject defObj)
	{
		m_defObj = defObj;
		
	}

	/**
	 * Common code for Create and Update workflows, to initialize the InstallID and Install object
	 * 1) Try to read the InstallID from the BINDIR/_boe.install file.  For Create workflow - if this file does not exist, then generate a new CUID, save to the file.
	 * 2) If the _boe.install file cannot be created in Create workflow, then return failure
	 * 3) For Update workflow, if no InstallID is found in the file, return failure
	 * 4) Using the InstallID found, query CMS for the Install object.
	 * 5) If no Install object found for this InstallID, then
	 *    a) For Create workflow, create new Install object with the InstallID.
	 *    b) For Update workflow, return failure.
	 * 6) If more than one Install object found with the InstallID, return failure for both Create and Update workflow
	 * @param context
	 * @param updateMode
	 * @return 0 on success, negative on failure
	 */
	protected int init(WorkflowContext context, boolean updateMode)
	{
		// The file lives directly under BINDIR, so BINDIR must end with a path separator or the
		// name is glued onto the last folder.
		String installFile = context.BINDIR + INSTALLFILE_DEFAULT_FILENAME;

		try
		{
			// A missing or unreadable file is treated like an empty one: the IOException is
			// dropped and the blank check below decides.
			m_installVirtualId = FileUtils.readFile(installFile);
			if( m_installVirtualId != null )
				m_installVirtualId = m_installVirtualId.trim();
		}
		catch (IOException e) {}
		
		// Null or whitespace-only content counts as no InstallID. Update mode fails here; create
		// mode generates a new one.
		if(( m_installVirtualId == null ) || ( m_installVirtualId.length() <= 0) )
		{
			if( updateMode )
			{
				Console.echo(RESID.NO_INSTALL_ID_FOUND, installFile );
				return( -1 );
			}

			// initialize the file with a new InstallId
			try
			{
				m_installVirtualId = InitSmartServersWorkflows.generateCuid(context);
				
			}
			catch (SDKException e)
			{
				Console.echo(e);
				return( -1 );
			}

			// Only the primary file's write result is checked. A failed backup write does not stop
			// the workflow.
			int result = writeInstallFile(installFile);
			if( result < 0 )
			{
				Console.echo(RESID.CANNOT_WRITE_INSTALL_ID, installFile );
				return( result );
			}

			// create a backup file
			// TODO: may create this backup in the LOG folder instead
			writeInstallFile( installFile + ".backup");
		}
		else
			if( !updateMode ) //create mode
				Console.echo( RESID.INSTALL_ID_ALREADY_CREATED );
		

		Console.echo(RESID.USING_INSTALL_ID_FILE, installFile );
		

		//get the install object using m_installVirtualId
		IInfoObjects objs = null;
		try
		{
			String query = getInstallQueryString();
			objs = context.m_infostore.query(query);
			// Two or more Install objects with this InstallID fail both modes, so create never
			// adds a third.
			if( objs.getResultSize() > 1 )
			{
				Console.echo(RESID.DUPLICATED_INSTALL_OBJECTS_FOUND,  m_installVirtualId);
				return( -1 );
			}
			
			// An existing object is reused in create mode as well, which lets create be run again
			// on the same install.
			if( objs.size() == 1 )
			{
				context.m_install = (IInstall) objs.get(0);
			}
			else if( updateMode )
			{
				Console.echo(RESID.NO_INSTALL_OBJECT_FOUND );
				return( -1 );
			}
			else	//create mode and no existing install object
			{
				//Build list of new objects to be saved
				objs = context.m_infostore.newInfoObjectCollection();


				//create the install object
				context.m_install = (IInstall) objs.add( INSTALL_NAME_ROOT );
				context.m_install.setTitle(INSTALL_NAME_ROOT);
				context.m_install.setParentID( 53 );
				context.m_install.properties().setProperty( PropertyIDs.SI_VIRTUAL_ID, m_installVirtualId );

				try
				{
					Console.echo(RESID.COMMITTING_INFOOBJECT, RESID.INSTALL_CAPTION.toString());

					InfoStore infostore = (InfoStore)context.m_infostore;
					IInternalInfoStore internal_infostore = infostore.getInternalInfoStore();

					// The stream holds only the new Install object, so the commit writes just that
					// one object.
					CommitStream commitStream = this.new CommitStream( context.m_install );

					// The commit through the internal infostore returns a result object instead of
					// throwing per object. commitFailed reads it for fatal exceptions and errors.
					ICommitResult commitResult = internal_infostore.commit( commitStream, 0, true, CommitMode.STRICT, "%1%2", null);

					if (commitFailed(commitResult))
						return -1;

					Console.echo(RESID.COMMIT_INFOOBJECT_SUCCESS, RESID.INSTALL_CAPTION.toString());

					//re-query to get the committed install object
					objs = context.m_infostore.query(query);
					// The query is run again so context.m_install holds the stored object, not the
					// uncommitted copy built above.
					if( objs.getResultSize() == 1 )
					{
						context.m_install = (IInstall) objs.get(0);
					}
					else
					{
						Console.echo(RESID.NO_INSTALL_OBJECT_FOUND );
						return( -1 );
					}

				}
				catch( Exception e )
				{
					Console.echo(e);
					return( -1 );
				}

			}
			
		}
		catch (SDKException e)
		{
			Console.echo(e);
			return( -1 );
		}
		finally
		{
			// This runs on every return inside the try, including the early failure returns.
			Console.echo( "" );
		}


		// Reached only after one of the branches above has set context.m_install.
		Console.echo(RESID.USING_INSTALL_OBJECT, context.m_install.getTitle() );

		
		return( 0 );
	}
	
	/**
	 * This is a single-pass cursor over a fixed array. reset() rewinds it so the commit can walk
	 * it again, and onUpdate callbacks are ignored.
	 */
	private class CommitStream implements ICommitStream
	{
		IInfoObject[] m_objs;
		int m_itr = 0;

		public CommitStream( IInfoObject...objs)
		{
			m_objs = objs;
		}


		public int getBufferSize()
		{
			return m_objs.length;
		}

		public int getSize() {
			return m_objs.length;
		}


		public boolean hasNext()
		{
			return( m_itr < m_objs.length );
		}


		public IInfoObject next()
		{
			// Calling next() past the end throws, so callers must check hasNext() first.
			return( m_objs[m_itr++] );
		}


		public void onUpdate(IInfoObject obj)
		{
		}


		public void reset()
		{
			m_itr = 0;
		}

	}


	/**
	 * Warnings are printed but not counted. A result with 0 errors and 3 warnings is not a
	 * failure, while a null result is.
	 */
	private boolean commitFailed(ICommitResult commitResult)
	{
		if (commitResult == null)
			return true;

		int nerrors = 0;

		SDKException e = commitResult.getFatalException();
		if (e != null)
		{
			nerrors++;
			Console.echo(e);
		}

		nerrors += printMessages(commitResult.getErrors());
		printMessages(commitResult.getWarnings());

		return nerrors != 0;
	}


	private int printMessages( List<ICommitResultInfo> commitResultInfoList)
	{
		if (commitResultInfoList == null)
			return 0;

		int nmsgs = 0;

		Locale locale = Locale.getDefault();
		
		for (Iterator iter = commitResultInfoList.iterator(); iter.hasNext();)
		{
			ICommitResultInfo commitResultInfo = (ICommitResultInfo) iter.next();

			Console.echo( commitResultInfo.getLocalizedMessage( locale ));
			Console.echo( commitResultInfo.getCMSMessage() );

			nmsgs++;
		}

		return nmsgs;
	}
	
	
	/**
	 * Attempt to write the install file with the InstallId in the file.
	 * @param installFile - path & name of file to write
	 * @return 0 if no error
	 */
	private int writeInstallFile(String installFile)
	{

		try
		{
		    File file = new File(installFile);
			// A previous run leaves the file read-only, so it is removed first. The delete result
			// is ignored because a missing file is fine.
			file.delete();	//delete existing file before setting new read-only
			
			//recreate file and save new installId
			int result = FileUtils.writeFile(installFile, m_installVirtualId, true); 
			if( result < 0 )
			{
				return( -1 );
			}

			//change file permission to read only
			file.setReadOnly();
	    }
	    catch (IOException e)
	    {
	        Console.echo(e);
	        return( -1 );
	    }
		
		return( 0 );

	}
	
	
	
	///////////////////////////////////////////////////////////
	//
	// IF YOU MODIFY ANY OF THE VARIABLES BELOW CHECK ALL USES in THE
	// ENTIRE PLUGIN AND IN THE DFO's to make sure your changes do not
	// break anything.
	//
	///////////////////////////////////////////////////////////


	//TODO: if the INSTALL_NAME (object name) or INSTALL_CUID needs to be modifiable, consider using a formula as the object name and using the text() to retrieve the value in the formula
	public static final String INSTALLFILE_DEFAULT_FILENAME = "_boe.install";
	public static final String INSTALL_NAME_PLACEHOLDER = "INSTALL_NAME";
	public static final String INSTALL_CUID_PLACEHOLDER = "INSTALL_CUID";
	public static final String INSTALL_VIRTUAL_ID_PLACEHOLDER = "INSTALL_VIRTUAL_ID";
	private static final String INSTALL_NAME_ROOT = "Install";

	

	/**
	 * This expects init to have succeeded. The placeholders are filled before the DFOs are built
	 * so that they can be substituted into them.
	 */
	public int run(WorkflowContext context)
	{
		IInfoObjects infoObjsToCommit = null;	//latest objects committed.  This is for error message only!
		
		try 
		{
			context.m_dfoPlaceholders.put(INSTALL_NAME_PLACEHOLDER, context.m_install.getTitle() );
			context.m_dfoPlaceholders.put(INSTALL_CUID_PLACEHOLDER, context.m_install.getCUID() );
			context.m_dfoPlaceholders.put(INSTALL_VIRTUAL_ID_PLACEHOLDER, m_installVirtualId );
			
			String caption = m_defObj.getCaption();
			
			Console.echo(RESID.GENERATING_DFO_FILES, caption);
			
			//Build list of new objects to be saved
			IInfoObjects objs = context.m_infostore.newInfoObjectCollection();

			int retval = m_defObj.toDeploymentFileInfoObjects(context, objs );
			// A negative result aborts before anything is committed.
			if( retval >= 0 )
			{
				Console.echo(RESID.COMMITTING_DFOFILES, caption);


				//commit the objects one at a time.  TODO: call commit() all THE DFO's at once???
				for( Object obj : objs )
				{
					// Each object is committed in its own collection, so on failure
					// infoObjsToCommit holds exactly the failing object for the dump below.
					// Objects committed before it stay committed.
					infoObjsToCommit = context.m_infostore.newInfoObjectCollection();
					infoObjsToCommit.add( obj );
					context.m_infostore.commit( infoObjsToCommit, true );
				}

					
				Console.echo( RESID.COMMIT_DFOFILES_SUCCESS, caption );
				
				//re-query to get the updated install object
				String query = getInstallQueryString();
				objs = context.m_infostore.query(query);
				// If the query does not return exactly one object, the previous m_install is kept
				// and run still reports success.
				if( objs.size() == 1 )
				{
					context.m_install = (IInstall) objs.get(0);
				}
				
				return( 0 );
			}

			Console.echo(RESID.COMMIT_DFOFILES_ABORT, caption);
			return( -1 );			
        }
		catch( SDKException e )
		{
            Console.echo(e);
            
            //is latest object committed?
            if (infoObjsToCommit != null && infoObjsToCommit.size() == 1)
            {
                Console.echoDFOContent((IDeploymentFile) infoObjsToCommit.get(0));
            }

            return( -1 );
		}
		catch( Exception e )
		{
			Console.echo(e);
			return( -1 );
		}
		finally
		{
			Console.echo( "" );
		}
	}
	

	private String getInstallQueryString()
	{
		// init and run both use this query, so the lookups before and after commits target the
		// same InstallID.
		return "select static, si_installed_containers, si_installed_services from ci_systemobjs where si_obtype=53 and si_virtual_id='" + m_installVirtualId + "'";
	}


	/**
	 * Create workflow
	 * Resolve InstallID - read it from the install file or generate a new CUID and save it (with a .backup copy),
	 * then find or create the Install object.
	 */
	public static class CreateWorkflow extends InstallWorkflows
	{
		public CreateWorkflow( DefaultInfoObject defObj)
		{
			super(defObj);
		}
		
	
		// makes sure the create step is done before the run()
		public int init(WorkflowContext context){
			// Any negative result from init is reported as -1.
			if( init(context, false) < 0 )
				return( -1 );
			return 0;
		}
	} 


	/**
	 * Update workflow
	 * Resolve InstallID from the install file and find the existing Install object; fails if either is missing.
	 */
	public static class UpdateWorkflow extends InstallWorkflows
	{
		public UpdateWorkflow( DefaultInfoObject defObj)
		{
			super(defObj);
		}
	
		// makes sure the create step is done before the run()
		public int init(WorkflowContext context){
			
			if( init(context, true) < 0 )
				return( -1 );
			return 0;
		}

	} 
}
