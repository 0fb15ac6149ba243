/*
 * Launches two external command-line tools and reports their exit codes. Each nested launcher
 * reads option values from the workflow context's ArgsHelper and picks a platform-specific
 * executable. It builds an argument list headed by that executable's path, echoes progress
 * messages and hands the list to runProcess. runProcess starts the child in a given working
 * directory, copies its merged output to the workflow console and blocks until the child exits. A
 * return of ERROR_USAGE means a required option was absent or empty, and -1 means the tool could
 * not be started.
 */
package com.torvevia.smartservers;

import com.torvevia.foundation.platform.Platform;
import com.torvevia.smartservers.workflow.IWorkflow;
import com.torvevia.smartservers.workflow.WorkflowContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Contains method(s) for launching applications.
 */
public abstract class AppLauncher 
{
	public static class CCMSelectDBLauncher extends AppLauncher
	{
		/**
		 * run looks up each option name here and falls back to the name itself, so only these
		 * three dest* options are renamed and any other option passes through as given.
		 */
		private static final Map<String,String> mapAlternateArgNameToRealArgName = new HashMap<String,String>(3) ;
		
		static
		{
			// maps the destination option names to the option names ccm expects
			mapAlternateArgNameToRealArgName.put(ArgsHelper.CMDLINE_DESTDBDRIVER, ArgsHelper.CMDLINE_DBDRIVER) ;
			mapAlternateArgNameToRealArgName.put(ArgsHelper.CMDLINE_DESTCONNECT, ArgsHelper.CMDLINE_CONNECT) ;
			mapAlternateArgNameToRealArgName.put(ArgsHelper.CMDLINE_DESTDBKEY, ArgsHelper.CMDLINE_DBKEY) ;
		}
		
		/**
		 * Each entry of ccmselectdb_args is an option name, not a value. For example,
		 * {"destdbdriver","destconnect"} with values X and Y becomes [exe, -selectdb, -dbdriver,
		 * X, -connect, Y].
		 */
		public static int run(WorkflowContext wc, String[] ccmselectdb_args)
		{
			String ccmselectdbEXE ;
			String ccmselectdbWorkDir ;
			String ccmselectdbExecutable ;
			
			if (wc.m_platform instanceof Platform.WindowsPlatform)
			{
				ccmselectdbEXE = "ccm.exe" ;
				// No separator is inserted here, so BINDIR must already end with one.
				ccmselectdbWorkDir = wc.BINDIR ;
				ccmselectdbExecutable = ccmselectdbWorkDir + ccmselectdbEXE ;
			}
			else
			{
				ccmselectdbEXE = "ccm.sh" ;
				// Off Windows, the script is looked up in the parent directory of ENTERPRISEDIR,
				// and that directory is also the working directory.
				File enterpriseDirFile = new File(wc.ENTERPRISEDIR) ;
				File bobjDirFile = enterpriseDirFile.getParentFile() ;
				ccmselectdbWorkDir = bobjDirFile.getAbsolutePath() ;
				ccmselectdbExecutable =  ccmselectdbWorkDir + "/" + ccmselectdbEXE ;
			}
			
			Console.echo("") ;
			Console.echo(RESID.CCMSELECTDB_STARTING) ;
			
			File ccmselectdbFile = new File(ccmselectdbExecutable);
			// A missing path or a directory at that path returns -1, not ERROR_USAGE, and nothing
			// is launched.
			if ((ccmselectdbFile.exists() == false ) || (ccmselectdbFile.isFile() == false ))
			{
				Console.echo(RESID.CCMSELECTDB_USAGE, ccmselectdbEXE) ;
				Console.echo(RESID.CCMSELECTDB_FAILED) ;
				return -1 ;
			}
			
			File ccmselectdbWorkDirFile = new File(ccmselectdbWorkDir) ;
			
			List<String> argList = new ArrayList<String>();
			argList.add(ccmselectdbExecutable) ;
			argList.add("-selectdb") ;
			for(String arg : ccmselectdb_args)
			{
				String argValue = wc.m_argsHelper.getArg(arg);
				
				// Validation happens inside the loop, so one missing option aborts the whole call
				// before any process starts.
				if((null == argValue) || (0 == argValue.length()))
				{
					Console.echo(RESID.CCMSELECTDB_USAGE, ccmselectdbEXE) ;
					Console.echo(RESID.CCMSELECTDB_FAILED);
					return IWorkflow.ERROR_USAGE;
				}

				// alternate names (e.g. "destdbdriver" instead of "dbdriver") are passed to ccm under their real names
		        String realArg = CCMSelectDBLauncher.mapAlternateArgNameToRealArgName.get(arg) ;
		        if (null == realArg)
		        	realArg = arg ;
				
				argList.add("-" + realArg);
				argList.add(argValue);
			}

			Console.echo(RESID.USING_WORKDIR, ccmselectdbWorkDirFile.getAbsolutePath());
			
			int retCode = 0 ;
			try
			{
				// Blocks until the child exits, and a nonzero exit code is returned to the caller
				// unchanged.
				retCode = AppLauncher.runProcess(ccmselectdbWorkDirFile, argList); 
			}
			catch(IOException e)
			{
				Console.echo(RESID.CCMSELECTDB_FAILED_TO_LAUNCH, e.getLocalizedMessage());
				retCode = -1 ;
			}

			if (0 != retCode)
			{
				Console.echo(RESID.CCMSELECTDB_FAILED);
			}
			else
			{
				Console.echo(RESID.CCMSELECTDB_SUCCEEDED);
			}

			return retCode;
		}
	}
	
	public static class BOBJSLDDSLauncher extends AppLauncher
	{
		
		
		/**
		 * The tool is optional: if its directory or script is absent, this returns 0 and prints
		 * nothing. Once the script exists, both the name and cms options are required.
		 */
		public static int run(WorkflowContext wc)
		{
			String runbobjslddsEXE ;
			
			String bobjslddsWorkDir = wc.COMMONJAVALIBDIR + "bobj-sld-ds/";
			File bobjslddsDir = new File(bobjslddsWorkDir);
			
			if (!bobjslddsDir.isDirectory()) {
			    // it's a no-op when there is no such tool
			    return 0;
			}
			
			if (wc.m_platform instanceof Platform.WindowsPlatform)
				runbobjslddsEXE = "runbobjsldds.bat" ;
			else
				runbobjslddsEXE = "runbobjsldds.sh" ;
			
			String runbobjslddsExecutable = bobjslddsWorkDir + runbobjslddsEXE ;
			
			File runbobjslddsFile = new File(runbobjslddsExecutable);
			if ((runbobjslddsFile.exists() == false ) || (runbobjslddsFile.isFile() == false ))
			{
				return 0; // no such tool, treated as no-op
			}
			
			Console.echo("") ;
			Console.echo(RESID.BOBJSLDDS_STARTING) ;
			
			List<String> argList = new ArrayList<String>();
			argList.add(runbobjslddsExecutable) ;
			
			String bobjslddsNodeName = wc.m_argsHelper.getArg(ArgsHelper.CMDLINE_NODENAME);
			if((null == bobjslddsNodeName) || (0 == bobjslddsNodeName.length()))
			{
				Console.echo(RESID.BOBJSLDDS_USAGE, runbobjslddsEXE) ;
				Console.echo(RESID.BOBJSLDDS_FAILED);
				return IWorkflow.ERROR_USAGE;
			}
			
			argList.add("-name");
			argList.add(bobjslddsNodeName);
			
			// This reads the raw cms option rather than ArgsHelper.getCMS(), so the hostname:6400
			// default does not apply and an absent cms option is a usage error.
			String bobjslddsClusterList = wc.m_argsHelper.getArg(ArgsHelper.CMDLINE_CMS);
			if((null == bobjslddsClusterList) || (0 == bobjslddsClusterList.length()))
			{
			    Console.echo(RESID.BOBJSLDDS_USAGE, runbobjslddsEXE) ;
			    Console.echo(RESID.BOBJSLDDS_FAILED);
			    return IWorkflow.ERROR_USAGE;
			}

			argList.add("-clusterList");
			argList.add(bobjslddsClusterList);
			
			// Echoes each argument with its index before launch.
			for ( int i=0; i<argList.size(); i++ )
				Console.echo("argv[" + i + "] = " + argList.get(i)) ;
			
			Console.echo(RESID.USING_WORKDIR, bobjslddsDir.getAbsolutePath());
			
			int retCode = 0 ;
			try
			{
				retCode = AppLauncher.runProcess(bobjslddsDir, argList); 
			}
			catch(IOException e)
			{
				Console.echo(RESID.BOBJSLDDS_FAILED_TO_LAUNCH, e.getLocalizedMessage());
				retCode = -1 ;
			}

			if (0 != retCode)
			{
				Console.echo(RESID.BOBJSLDDS_FAILED);
			}
			else
			{
				Console.echo(RESID.BOBJSLDDS_SUCCEEDED);
			}

			return retCode;
		}
	}	
    
	/**
     * Runs a process and waits until
     * the process exits.
     * Prints the output to the WF console
     * 
     * 
     * @param directory Directory where the
     * process is executed.
     * @param args Arguments for the process.
     * @throws IOException
     * @return The exit value of the process,
     * normally 0 if the process succeeds.
     */
    public static int runProcess(File directory,
            List<String> args) throws IOException
    {
        
        ProcessBuilder pb = new ProcessBuilder(args);
        // pipe both error and output to the same stream
        pb.redirectErrorStream(true);
        pb.directory(directory);
        pb.command(args);
        
        // p stays null if start() throws, so the finally block then skips destroy().
        Process p = null;
        int retCode = 0 ;
        
        try
        {
            p = pb.start();
            
            // close the process stdin stream
            // since we will never need it
            p.getOutputStream().close();
            
            PrintStream wfConsole = Console.getPrintStream();
            
            // read one char at a time.
            
            for (int next = p.getInputStream().read(); next != -1; next = p.getInputStream().read())
                wfConsole.print((char)next);
            
            try
            {
            	// If the wait is interrupted, the exception is swallowed and retCode keeps its
            	// initial 0.
            	retCode = p.waitFor();
            }
            catch(InterruptedException e) 
            {
                // do nothing
            }
        }
        finally
        {
            // Runs on every exit path, including when reading the output throws.
            if (p != null)
                p.destroy();
        }
        return retCode;
    }
}
