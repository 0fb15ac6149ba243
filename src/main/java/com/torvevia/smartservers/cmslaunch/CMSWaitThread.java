package com.torvevia.smartservers.cmslaunch;

import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;

/**
 * Monitor the execution of the current CMS.
 * We need a separate thread as we have to wait() for the cms to terminate, whereas the main thread can't do that.
 */
class CMSWaitThread extends Thread {
    private final Process m_cms;
    private volatile int m_exitCode;
    private volatile boolean m_quitOnCMSExit;
    private volatile boolean m_manualHalt;
    
    public CMSWaitThread(Process cms)
    {
        // A daemon thread, so waiting on the CMS never keeps the JVM alive by itself.
        setDaemon(true);
        m_cms = cms;
        m_quitOnCMSExit = false;
        m_manualHalt = false;
        // Reads -1 until the process has exited.
        m_exitCode = -1;
    }

    /** Exit this process when the CMS exits (typically, give up when the CMS is not running) */
    public void setQuitOnCMSExit(boolean b)
    {
        m_quitOnCMSExit = b;
    }

    /**
     * Tells whether the CMS was stopped manually via a call to stopCMS().
     * Can only be called when the thread is not still running.
     * @return True if the cms stopped because we sent a stop request, false if it terminated by itself.
     */
    public boolean stoppedManually()
    {
        // The flag is only meaningful after run() has finished recording the exit.
        if (isAlive())
            throw new IllegalStateException();
        return m_manualHalt;
    }
    
    /** Request the CMS to stop */
    public void stopCMS()
    {
        Console.echo(RESID.STOPPING_CMS);
        // Set before destroy, so run() sees a requested halt and prints no termination message.
        m_manualHalt = true;
        try { m_cms.destroy(); } catch (Exception e) { Console.echo(e); }
        // Blocks until the process is gone. An interrupt returns early.
        try { m_cms.waitFor(); } catch (InterruptedException ie) {}
    }

    @Override
    public void run()
    {
        boolean finished = false;
        while (!finished)
        {
            try {
                // On interrupt the wait is repeated, so the exit code is always recorded before
                // the thread ends.
                m_cms.waitFor();
                m_exitCode = m_cms.exitValue();
                finished = true;
                if (!m_manualHalt) {
                    if (m_quitOnCMSExit)
                        Console.echo(RESID.CMS_TERMINATED_UNEXPECTEDLY, m_cms.exitValue());
                    else {
                        Console.echo(RESID.CMS_TERMINATED_UNEXPECTEDLY_WARN, m_cms.exitValue());
                    }
                }
                
                // This exit happens even after a requested stop if the flag is still set.
                // CMSLauncher.stopCMS clears it first.
                if (m_quitOnCMSExit)
                    System.exit(-1);
            }
            catch (InterruptedException ie) { } // don't care, simply retry
        }
    }

    public int getCMSExitCode() {
        return m_exitCode;
    }
}
