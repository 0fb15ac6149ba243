package com.torvevia.smartservers;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helper class for console output, logging and progress output with dots.
 *
 */
public class Console
{
    /** The IP-Framework Logger. */
    private static final ILogger LOG = LoggerManager.getLogger(Console.class);

    /**
     * Defaults to standard output. init() switches it to System.err under -dots, so that standard
     * output carries only the progress dots.
     */
    private static PrintStream    s_out = System.out;

    /**
     * If -dots is specified on the command line, output '.' characters for each 10% of
     * progress until the workflow is complete. Once -dots is set to true we leave it set
     * to true regardless of future command line options. By default it is set to false.
     * When it is turned on, the console messages go to System.err and System.out only
     * receives the dots.
     */
    private static boolean        m_outputDotProgress         = false;

    /**
     *  Actual progress we want to display based on our workflows' state.
     */
    private static int            m_percentProgressActual     = 0;
    /**
     *  Displayed progress on screen. We might not need to output until we move 10%.
     */
    private static int            m_percentProgressDisplayed  = 0;

    /**
     * Output one dot for every 10% displayed progress.
     */
    private static final int      PERCENTPROGRESS_TO_DOTPROGRESS = 10;

    /**
     * When the number of total steps is less than 100 we need to do dot-ing in "large chunks"
     * Example:
     *   m_totalDotSteps = 5
     * After 10% of step 1,   don't  output dot since step 1 also less 10% portion
     * After 10% of step 2, output 2 dots since step 1 is finished and step 2 is 10% now
     * After 50% of step 5, output 9 dots in total.
     */
    private static int            m_totalDotSteps       = 1;
    /**
     * Counts finished steps. It only moves forward, and setCurrDotStep() caps it at
     * m_totalDotSteps.
     */
    private static int            m_currDotStep         = 0;

    private static final String ARGUMENT_MASK = "******";
    private static final Map<String, String> s_argumentsToMask;

    /**
     * Keyed by the full echoed error text. A repeated message keeps one entry, and the later
     * action replaces the earlier one. Entries stay for the life of the process, and Main prints
     * them as the final summary.
     */
    private static Map<String, String> m_errorsToActions;

    /**
     * list all sensitive arguments we need to mask
     */
    static
    {
        Map<String, String> tempArgumentsToMask = new HashMap<String, String>();
        // A null value masks the whole next argument. A non-null value masks only the text after
        // that key, up to the next ';'.
        tempArgumentsToMask.put("-password", null);
        tempArgumentsToMask.put("-connect", "PWD=");
        tempArgumentsToMask.put("-dbkey", null);
        tempArgumentsToMask.put("-destpassword", null);
        tempArgumentsToMask.put("-destconnect", "PWD=");
        tempArgumentsToMask.put("-destdbkey", null);
        tempArgumentsToMask.put("-logontoken", null);
        s_argumentsToMask = Collections.unmodifiableMap(tempArgumentsToMask);

        // use LinkedHashMap instead of HashMap to keep the order of errors
        m_errorsToActions = new LinkedHashMap<String, String>(); 
        
    }

    /**
     * Initialize the static helper class to setup Console Output Redirection.
     * @param args main args.
     */
    public static void init( final String[] args )
    {
        // Any failure here is only reported, never rethrown. Whatever settings were applied before
        // the failure stay in effect.
        try
        {
            final ArgsHelper argsReader = new ArgsHelper( args );

            {
                if( argsReader.getArg( "dots" ) != null )
                {
                    // This must happen before anything is echoed, or early messages would land on
                    // standard output among the dots.
                    s_out = System.err;
                    m_outputDotProgress = true;
                }
            }

            RESID.init( argsReader );
        }
        catch( final Throwable e )
        {
            System.err.println( e.getLocalizedMessage() );

            LOG.error( e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }

    /**
     * The static echo methods all taking a RESID, string name or Throwable exception.
     * Outputs messages to console AND writes them to the log.
     * @param pattern_name RESID.
     * @param obj_args The format variables.
     */
    public static void echo( final RESID pattern_name, final Object... obj_args )
    {
        try
        {
            boolean logAsError = false;
            boolean requiresErrorPrefix = false;

            // Error-level messages are wrapped in the LOG_AS_ERROR pattern. LOG_AS_ERROR itself is
            // excluded so its text is not prefixed twice.
            logAsError = RESID.LOG_LEVEL.ERROR.compareTo( pattern_name.getLogLevel() ) == 0;

            if( logAsError )
            {
                requiresErrorPrefix = RESID.LOG_AS_ERROR.compareTo( pattern_name ) != 0;
            }

            final String s = requiresErrorPrefix
                                ? RESID.LOG_AS_ERROR.toString( pattern_name.toString( obj_args ) )
                                : pattern_name.toString( obj_args );

            // The console line is flushed before logging, so it appears in order with the dots
            // written to the other stream.
            s_out.println( s );
            s_out.flush();

            if( RESID.LOG_LEVEL.ERROR.compareTo( pattern_name.getLogLevel() ) == 0 )
            {
                if( LOG.isErrorEnabled() )
                {
                    LOG.error( s );
                }

                final RESID helpResId = pattern_name.getHelpResId();

                if( helpResId != null )
                {
                    final String helpAction = helpResId.toString();
                    // The help action is printed right after the error. It is also kept as that
                    // error's action for the end-of-run summary.
                    echo( RESID.HELP_ACTION, helpResId );
                    m_errorsToActions.put( s, RESID.HELP_ACTION.toString(helpAction) );
                }
                else
                {
                    // An error without help is still recorded. Any entry makes Main report
                    // "completed with errors" instead of success.
                    m_errorsToActions.put( s, null );
                }
            }
            else
            {
                if( LOG.isInfoEnabled() )
                {
                    LOG.info( s );
                }
            }
        }
        catch( final Throwable e )
        {
            echo( e );
        }
    }

    public static void echo( final String s )
    {
        // Goes through LOG_AS_INFO, so the text is passed as a format argument, not used as the
        // pattern.
        echo( RESID.LOG_AS_INFO, s );
    }

    public static void echoError( final String error )
    {
        echo( RESID.LOG_AS_ERROR, error );
    }

    public static void echo( final Throwable e )
    {
        if( LOG.isErrorEnabled() )
        {
            // The stack trace goes only to the log. The console gets the localized message, which
            // echoError also records as an error.
            LOG.error( e.getLocalizedMessage(), e );
        }

        echoError( e.getLocalizedMessage() );
    }

    /**
     * Log a message with WARNING logging level.
     */
    public static void logWarn(final String format, final Object... obj_args)
    {
        log(RESID.LOG_LEVEL.WARNING, format, obj_args);
    }

    /**
     * Log a message with user-specified logging level.
     *
     * @param logLevel user-specified logging level.
     * @param format A string showing the message format.
     * @param obj_args The arguments to embedded in the message.
     */
    public static void log(final RESID.LOG_LEVEL logLevel, final String format, final Object... obj_args)
    {
        // Log the message only when the specific logging level is enabled.
        switch (logLevel)
        {
            // The message is formatted only when the level is enabled. The format follows
            // MessageFormat rules, so single quotes act as escapes.
            case ERROR:
                if (LOG.isErrorEnabled())
                {
                    LOG.error(MessageFormat.format(format, obj_args));
                }

                break;

            case WARNING:
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(MessageFormat.format(format, obj_args));
                }

                break;

            // INFO and any other level not listed above are logged as info.
            default:
                if (LOG.isInfoEnabled())
                {
                    LOG.info(MessageFormat.format(format, obj_args));
                }

                break;
        }
    }

    /**
     * Prints the DFO content of an input Deployment File, or nothing if there
     * is no content.
     */
    public static void echoDFOContent( final IDeploymentFile deploymentFile )
    {
        if( deploymentFile == null )
        {
            return;   // not given a deployment file
        }

        final String dfoContent = deploymentFile.getDFOContent();

        if( dfoContent == null )
        {
            return;   // this deployment file has no content
        }

        echo( dfoContent );
    }

    public static PrintStream getPrintStream()
    {
        return s_out;
    }

    /**
     * Set total number of steps for Dot(.) output.
     * @param totalDotSteps - total number of steps for Dot(.) output
     */
    public static void setTotalDotSteps(int totalDotSteps)
    {
        // The total only ever grows, so values of 1 or less are ignored. This keeps the divisor in
        // setCurrDotStepPercentProgress() at least 1.
        if (totalDotSteps > m_totalDotSteps) {
            m_totalDotSteps = totalDotSteps;
        }
    }

    /**
     * Increment total number of steps for Dot(.) output.
     * @param incDotSteps - incremental number of Dot(.) steps
     */
    public static void incrementTotalDotSteps(final int incDotSteps) {
        // Zero or negative increments are ignored, so the total never shrinks.
        if (incDotSteps > 0) {
            m_totalDotSteps += incDotSteps;
        }
    }

    /**
     * Increment current dot step and change dot output percent progress accordingly
     */
    public static void nextDotStep() {
        Console.nextDotStep(1);
    }

    /**
     * Increment current dot step and change dot output percent progress accordingly
     * @param nIncSteps - number of incremental steps of current dot step
     */
    public static void nextDotStep(int nIncSteps) {
        Console.setCurrDotStep( m_currDotStep + nIncSteps);
    }

    /**
     * Set current dot step to specified step.
     * @param currDotStep - current dot step
     */
    public static void setCurrDotStep(int currDotStep) {
        // Moving backwards is ignored, so dot progress never goes back.
        if (currDotStep < m_currDotStep) {
            return;
        }

        // Clamped so that the overall percentage cannot pass 100 because of the step count.
        if (currDotStep > m_totalDotSteps) {
            currDotStep = m_totalDotSteps;
        }

        // Setting the same step again does not reset its in-step progress.
        if (currDotStep > m_currDotStep) {
            m_currDotStep = currDotStep;

            // Reset current dot step percent progress.
            setCurrDotStepPercentProgress(0);
        }
    }

    /**
     * Set progress of current Dot(.) step.
     * @param percentProgress - progress of current Dot(.)
     */
    public static void setCurrDotStepPercentProgress(double percentProgress) {
        // Overall percent = (finished steps * 100 + in-step percent) / total. Example: 5 steps, 4
        // finished, 50% into the fifth gives (400 + 50) / 5 = 90, which is 9 dots.
        Console.setPercentProgress((100.0 * m_currDotStep + percentProgress) / m_totalDotSteps);
    }

    /**
     * Set percent progress of all Dot(.) steps.
     * @param percentProgress - current percent progress
     */
    public static void setPercentProgress(double percentProgress) {
        // The cast truncates toward zero, so 22.8 becomes 22.
        Console.setPercentProgress((int) percentProgress);
    }

    /**
     * Set percent progress of all Dot(.) steps.
     * @param percentProgress - current percent progress
     */
    public static void setPercentProgress(int percentProgress) {
        // Without -dots, no progress is tracked at all.
        if (!m_outputDotProgress) { // no dot output mode
            return;
        }

        // Lower values, including negatives, are raised to the last actual value, and values over
        // 100 are capped at 100. At most ten dots are ever printed.
        if (percentProgress < m_percentProgressActual) {
            percentProgress = m_percentProgressActual;
        }
        else if (percentProgress > 100) {
            percentProgress = 100;
        }

        m_percentProgressActual = percentProgress;
        // Integer division carries the remainder to the next call. Example: displayed 20, actual
        // 37 gives 1 dot, displayed becomes 30, and the 7 left over carries forward.
        final int dotDiff = (m_percentProgressActual - m_percentProgressDisplayed) / Console.PERCENTPROGRESS_TO_DOTPROGRESS;
        for (int i = 1; i <= dotDiff; ++i) {
            // Dots go straight to System.out, not s_out, which is System.err in dot mode.
            System.out.append('.');
        }

        System.out.flush();

        // Update last percent progress displayed on console.
        m_percentProgressDisplayed = m_percentProgressDisplayed + (dotDiff * PERCENTPROGRESS_TO_DOTPROGRESS);
    }

    /**
     * Echo command line arguments to the <code>PrintStream</code>, with masked sensitive arguments.
     *
     * @param out <code>PrintStream</code> to write output to.
     * @param args command line arguments.
     */
    public static void echoSensitiveOutput(final PrintStream out, final List<String> args)
    {
        boolean maskNextValue = false;
        String subArgToMask = null;

        for (int i = 0; i < args.size(); i++)
        {
            final String arg = args.get(i);

            // Only the single argument right after a sensitive flag is masked.
            if (maskNextValue)
            {
                if (subArgToMask == null)
                {
                    out.println("argv[" + i + "] = " + Console.ARGUMENT_MASK);
                }

                else
                {
                    // Example with key "PWD=": "A=1;PWD=x;B=2" prints as "A=1;PWD=******;B=2". The
                    // key match is case-sensitive.
                    final int subArgStart = arg.indexOf(subArgToMask);
                    if (subArgStart != -1)
                    {
                        String maskedValue = arg.substring(0, subArgStart);
                        maskedValue = maskedValue + subArgToMask + Console.ARGUMENT_MASK;
                        final int subArgEnd = arg.indexOf(';', subArgStart);
                        // Without a following ';', everything after the key up to the end is
                        // masked.
                        if (subArgEnd != -1)
                        {
                            maskedValue = maskedValue + arg.substring(subArgEnd);
                        }
                        out.println("argv[" + i + "] = " + maskedValue);
                    }
                    subArgToMask = null;
                }

                maskNextValue = false;
            }

            else
            {
                // The flag lookup is exact and case-sensitive. The flag itself is printed
                // unmasked, and a sensitive flag given last has no value to mask.
                maskNextValue = s_argumentsToMask.containsKey(arg);
                if (maskNextValue)
                {
                    subArgToMask = s_argumentsToMask.get(arg);
                }
                out.println("argv[" + i + "] = " + arg);
            }
        }
    }

    public static Map<String, String> getErrors() {
        // A read-only view of the live map, so errors echoed later still show through it.
        return Collections.unmodifiableMap(m_errorsToActions);
    }
}
