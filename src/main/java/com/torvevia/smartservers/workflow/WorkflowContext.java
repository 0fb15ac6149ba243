/*
 * Holds the shared state of a deployment workflow: parsed arguments, the platform, install
 * directory paths, placeholder maps, and enterprise sessions with their InfoStores. The
 * constructor resolves the platform and temp directory and derives the directory fields from the
 * install root. It then checks the all-uppercase String fields by reflection and splits them into
 * the DFO and DFT placeholder maps before it may create a BootstrapManager. The logon methods fill
 * m_entsession and m_infostore, and LogonAcceptanceCriteria decides whether a failed logon is
 * reported, retried or accepted. logonRemoteCMS needs a bootstrap manager and tries each of its
 * remote CMSes through logon.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.foundation.platform.Platform;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.ArgsHelper;
import com.torvevia.smartservers.CMSAndSession;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.DeploymentFileModel;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.bootstrap.BootstrapException;
import com.torvevia.smartservers.bootstrap.BootstrapManager;
import com.torvevia.smartservers.dfofile.IDFOFile;
import com.crystaldecisions.celib.collections.CaseInsensHashMap;
import com.crystaldecisions.enterprise.ocaframework.OCAFrameworkException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.framework.internal.IInternalSessionMgr;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.IEnterpriseLogonInformation;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WorkflowContext {
  public ArgsHelper m_argsHelper = null;

  /**
   * Filled by a successful logon together with m_infostore; logonRemoteCMS treats a non-null
   * m_infostore as already logged on.
   */
  public IEnterpriseSession m_entsession = null;

  public IInfoStore m_infostore = null;

  public IEnterpriseSession m_destEntsession = null;

  public IInfoStore m_destInfostore = null;

  /**
   * Keyed by field name with Locale.ENGLISH; the constructor's reflection pass puts the fixed
   * values here (AUTOBOOT, EXPECTED_RUN_STATE, DISABLED_TARGET, EXEEXT, DLLEXT, DLLPREFIX, DP).
   */
  public Map<String, String> m_dfoPlaceholders =
      new CaseInsensHashMap(Locale.ENGLISH);

  /**
   * Receives every other non-empty uppercase String field, which are the platform names and
   * directory paths.
   */
  public Map<String, String> m_dftPlaceholders =
      new CaseInsensHashMap(Locale.ENGLISH);

  public DeploymentFileModel m_depFileModel = new DeploymentFileModel();

  public BootstrapManager m_bootstrapManager = null;

  /**
   * Holds at most one value at a time; setCMSAndSession refuses to overwrite it until
   * clearCMSAndSession resets it to null.
   */
  private CMSAndSession m_cmsAndSession = null;

  public IInstall m_install = null;

  public IInstall m_originalInstall = null;

  public IEnterpriseNode m_node = null;

  public Platform m_platform = null;

  public Map<String, List<IDFOFile>> m_cuidToDFOFileLists = new HashMap<String, List<IDFOFile>>();

  public String m_tempdir = null;

  /**
   * True if the user specified an exportdir, false if TMPDIR or java.io.tmpdir was used instead.
   */
  public boolean m_useExportDir = false;

  public boolean m_fipsMode = false;

  public boolean m_nodeAlreadyExistsInCluster = false;

  public Set<String> m_importedFeatureCuids = new HashSet<String>();

  public static class ServiceContainerInfo {
    String m_cuid = null;

    String m_name = null;

    Set<String> m_hostableServiceCuids = new HashSet<String>();
  }

  public static class ServiceInfo {
    String m_cuid = null;

    String m_name = null;

    int m_serviceClass = -1;

    Set<String> m_serviceParentCuids = new HashSet<String>();

    Set<String> m_serviceChildCuids = new HashSet<String>();

    Set<String> m_serviceCategories = new HashSet<String>();

    Set<String> m_serviceContainers = new HashSet<String>();
  }

  public Map<String, ServiceContainerInfo> m_containerCuidToServiceContainerInfoMap = new HashMap<String, ServiceContainerInfo>();

  public Map<String, ServiceInfo> m_serviceCuidToServiceInfoMap = new HashMap<String, ServiceInfo>();


  /**
   * Uppercase String fields double as placeholder names: the reflection pass publishes each under
   * its own field name, so renaming one changes its placeholder key.
   */
  public String AUTOBOOT = "1";

  public String EXPECTED_RUN_STATE = "1";

  public String DISABLED_TARGET = "0";

  public String INSTALLROOTDIR = null;

  public String INSTALLROOTDIR32 = null;

  public String PLATFORM = null;

  public String PLATFORM32 = null;

  public String ENTERPRISEDIR = null;

  public String ENTERPRISEDIR32 = null;

  public String BINDIR = null;

  public String BINDIR32 = null;

  public String JREBINDIR = null;

  public String JDKBINDIR = null;

  public String COMMONJAVALIBDIR = null;

  public String LANGUAGEPACKSDIR = null;

  public String LANGUAGEPACKSDIR32 = null;

  public String DEFAULTWORKINGDIR = null;

  // 32-bit path.
  public String DEFAULTWORKINGDIR32 = null;

  public String DEFAULTLOGGINGDIR = null;

  public String DEFAULTDATADIR = null;

  public String DLLEXT = null;

  public String DLLPREFIX = null;

  public String EXEEXT = null;

  /**
   * Separator for path lists: ';' on Windows, ':' on other platforms.
   */
  public String DP = null;

  /**
   * Both early returns (unknown platform, temp directory that fails to normalize) leave every
   * uppercase field null, skip validation and create no bootstrap manager, so the caller gets a
   * partly built context instead of an exception.
   */
  public WorkflowContext(String[] args) {
    m_argsHelper = new ArgsHelper(args);

    m_platform = Platform.getPlatform(m_argsHelper.getArg("platform"));
    if (null == m_platform) {
      return;
    }

    // m_tempdir can currently be from 3 sources, in order of preference:
    // 1. Explicit --exportdir argument.
    // 2. Environment variable TMPDIR.
    // 3. Process' JVM java.io.tmpdir system property.
    // Also remember if we used source (1).
    m_tempdir = m_argsHelper.getArg("exportdir");
    // An empty exportdir counts as not given and leaves m_useExportDir false; the same empty check
    // applies to TMPDIR.
    if (null == m_tempdir || 0 == m_tempdir.length()) {
      m_tempdir = System.getenv("TMPDIR");
      if (null == m_tempdir || 0 == m_tempdir.length()) {
        m_tempdir = System.getProperty("java.io.tmpdir");
      }
    } else {
      m_useExportDir = true;
    }
    // A null from normalization ends construction here, before any install path is computed.
    m_tempdir = FileUtils.getNormalizedPath(m_tempdir);
    if (null == m_tempdir) {
      return;
    }

    PLATFORM = m_platform.getName();
    // The 32-bit counterpart's name is what BINDIR32 is built from.
    PLATFORM32 = m_platform.getPlatform32().getName();

    String installRootDir = null;
    // The default root is three levels up on Windows and four on other platforms, relative to the
    // process working directory.
    if (m_platform instanceof Platform.WindowsPlatform) {
      installRootDir = "../../../";
    } else {
      installRootDir = "../../../../";
    }

    // The bobj.root.internal and bobj.root32.internal system properties override the relative
    // default; an empty value falls back to it.
    INSTALLROOTDIR = System.getProperty("bobj.root.internal");
    if (null == INSTALLROOTDIR || 0 == INSTALLROOTDIR.length()) {
      INSTALLROOTDIR = installRootDir;
    }
    INSTALLROOTDIR32 = System.getProperty("bobj.root32.internal");
    if (null == INSTALLROOTDIR32 || 0 == INSTALLROOTDIR32.length()) {
      INSTALLROOTDIR32 = installRootDir;
    }
    File rootDir = new File(INSTALLROOTDIR);
    File rootDir32 = new File(INSTALLROOTDIR32);
    // Both roots are checked before normalizing, so a missing root stops construction with a
    // RuntimeException instead of leaving a null path.
    if (!rootDir.isDirectory() || !rootDir32.isDirectory()) {
      throw new RuntimeException(
          "The 32-bit and/or 64-bit install root directories do not exist.");
    }
    INSTALLROOTDIR = getNormalizedPath(INSTALLROOTDIR);
    INSTALLROOTDIR32 = getNormalizedPath(INSTALLROOTDIR32);

    String boeVersionDir = "";
    String javaLibDir = "";
    if (m_platform instanceof Platform.WindowsPlatform) {
      boeVersionDir = "SAP BusinessObjects Enterprise XI 4.0/";
      javaLibDir = boeVersionDir + "java/lib/";
    } else {
      boeVersionDir = "sap_bobj/enterprise_xi40/";
      javaLibDir = boeVersionDir + "java/lib/";
    }
    // Each derived path is normalized on its own; a null result is only printed here and is caught
    // later by the reflection check.
    ENTERPRISEDIR = getNormalizedPath(INSTALLROOTDIR + boeVersionDir);
    ENTERPRISEDIR32 = getNormalizedPath(INSTALLROOTDIR32 + boeVersionDir);

    BINDIR = getNormalizedPath(ENTERPRISEDIR + PLATFORM);
    BINDIR32 = getNormalizedPath(ENTERPRISEDIR32 + PLATFORM32);
    JDKBINDIR = getNormalizedPath(BINDIR + "sapjvm/bin/");
    JREBINDIR = getNormalizedPath(BINDIR + "sapjvm/jre/bin/");

    // The common Java library directory comes from the 32-bit root even on 64-bit platforms.
    COMMONJAVALIBDIR = getNormalizedPath(INSTALLROOTDIR32 + javaLibDir);
    LANGUAGEPACKSDIR = getNormalizedPath(ENTERPRISEDIR + "Languages/");
    // 32-bit path.
    LANGUAGEPACKSDIR32 = getNormalizedPath(ENTERPRISEDIR32 + "Languages/");

    // The working directory is the platform's binary directory.
    DEFAULTWORKINGDIR = getNormalizedPath(BINDIR);
    DEFAULTWORKINGDIR32 = getNormalizedPath(BINDIR32);

    // Data and logging directories may not exist yet, so these calls pass true to create them with
    // mkdirs before normalizing.
    if (m_platform instanceof Platform.WindowsPlatform) {
      DEFAULTDATADIR = getNormalizedPath(ENTERPRISEDIR32 + "Data/", true);
      DEFAULTLOGGINGDIR = getNormalizedPath(ENTERPRISEDIR32 + "Logging/", true);
      EXEEXT = ".exe";
      DLLPREFIX = "";
      DP = ";";
    } else {
      // eg "$INSTALLDIR/sap_bobj/data"
      DEFAULTDATADIR = getNormalizedPath(INSTALLROOTDIR32 + "sap_bobj/data/", true);
      DEFAULTLOGGINGDIR = getNormalizedPath(INSTALLROOTDIR32 + "sap_bobj/logging/", true);
      EXEEXT = "";
      DLLPREFIX = "lib";
      DP = ":";
    }
    // .dll on Windows, .sl only for HPUX_PA_RISC, .so on every other platform.
    if (m_platform instanceof Platform.WindowsPlatform) {
      DLLEXT = ".dll";
    } else if (m_platform == Platform.HPUX_PA_RISC) {
      DLLEXT = ".sl";
    } else {
      DLLEXT = ".so";
    }

    // Verify that none of the required fields are empty.
    // Parameterize based on the field names.
    boolean failed = false;
    // getDeclaredFields also returns the lowercase m_ fields; the uppercase test below skips them,
    // so only the placeholder fields are checked.
    for (Field field : this.getClass().getDeclaredFields()) {
      try {
        String fieldName = field.getName();
        // Only all-uppercase fields are placeholders.
        if (fieldName.compareTo(fieldName.toUpperCase(Locale.ENGLISH)) == 0) {
          field.setAccessible(true);
          Object value = field.get(this);
          String fName = field.getName();
          if (null != value && (value instanceof String)) {
            String value_str = (String) value;
            // EXEEXT and DLLPREFIX are compared by reference and exempted because the constructor
            // sets one of them to the empty string on each platform; e.g. off Windows EXEEXT is
            // empty, skips this branch and lands in the DFO placeholders.
            if (0 == value_str.length() && value != EXEEXT && value != DLLPREFIX) {
              System.err.println(fName + " is empty.");

              // Missing 32-bit values are reported but do not fail initialization.
              if (!fName.endsWith("32")) {
                failed = true;
              }
            }
            // Fixed values go into the DFO placeholders, directories into the DFT placeholders.
            else if (value == AUTOBOOT || value == EXPECTED_RUN_STATE
                || value == DISABLED_TARGET || value == EXEEXT || value == DLLEXT
                || value == DLLPREFIX || value == DP) {
              // Reference comparison picks out the fixed-value fields by identity; e.g. DP ':'
              // goes to m_dfoPlaceholders while BINDIR goes to m_dftPlaceholders.
              m_dfoPlaceholders.put(fieldName, value_str);
            } else {
              m_dftPlaceholders.put(fieldName, value_str);
            }
          } else {
            // Null here is a path that failed to normalize; e.g. a null DEFAULTWORKINGDIR32 is
            // only printed, while a null BINDIR sets failed and the process exits below.
            System.err.println(fName + " is null or not a string value.");

            // Missing 32-bit values are reported but do not fail initialization.
            if (!fName.endsWith("32")) {
              failed = true;
            }
          }
        }
      } catch (IllegalAccessException e) {
      }
    }
    // Exits with -1 only after every field has been reported, so one run lists all missing
    // directories.
    if (failed) {
      System.err.println("Unable to find all directories for initialization.");
      System.exit(-1);
    }

    // The bootstrap manager receives this context after all placeholders are filled; autoupdate
    // wins if both flags are set, and with neither m_bootstrapManager stays null.
    try {
      // The bootstrap manager handles either autoupdate or deployfiles, never both.
      if (m_argsHelper.getBooleanArg("autoupdate"))
        m_bootstrapManager = new BootstrapManager(this, false);
      else if (m_argsHelper.getBooleanArg("deployfiles"))
        m_bootstrapManager = new BootstrapManager(this, true);
    } catch (BootstrapException ex) {
      // A BootstrapException is printed and ends the process.
      Console.echo(ex);
      System.exit(-1);
    }
  }

  /**
   * logon prints error messages only for FAILURE; the other two results come back silently.
   */
  public enum LogonResult {
    SUCCESS, FAILURE, RETRYABLE_FAILURE
  };

  /**
   * Each constant maps a failed logon's SDKException to a LogonResult; the exception is null when
   * logonRemoteCMS asks after no remote CMS succeeded.
   */
  public enum LogonAcceptanceCriteria {
    NORMAL {
      @Override
      public LogonResult getLogonResult(WorkflowContext ctxt, SDKException ex) {
        return LogonResult.FAILURE;
      }
    },
    /**
     * Reports a retryable failure so logon suppresses its error output; logonRemoteCMS uses it for
     * every remote CMS but the last.
     */
    DROP_ERROR_MESSAGE {
      @Override
      public LogonResult getLogonResult(WorkflowContext ctxt, SDKException ex) {
        return LogonResult.RETRYABLE_FAILURE;
      }
    },
    /**
     * Counts the failure as SUCCESS whenever a usetempcms argument is present, even though this
     * attempt did not set m_infostore.
     */
    ALLOW_TEMP_CMS_FALLBACK {
      @Override
      public LogonResult getLogonResult(WorkflowContext ctxt, SDKException ex) {
        return null == ctxt.m_argsHelper.getArg("usetempcms") ? LogonResult.FAILURE
            : LogonResult.SUCCESS;
      }
    },
    /**
     * Same rule as ALLOW_TEMP_CMS_FALLBACK, keyed on the fallbackcms argument.
     */
    ALLOW_FALLBACK_CMS {
      @Override
      public LogonResult getLogonResult(WorkflowContext ctxt, SDKException ex) {
        return null == ctxt.m_argsHelper.getArg("fallbackcms") ? LogonResult.FAILURE
            : LogonResult.SUCCESS;
      }
    },
    WAITING_FOR_CMS {
      @Override
      public LogonResult getLogonResult(WorkflowContext ctxt, SDKException ex) {
        // A null exception, as passed by logonRemoteCMS once every remote CMS has failed, cannot
        // be retried.
        if (null == ex) {
          return LogonResult.FAILURE;
        }
        Throwable cause = ex.getCause();
        // if the cause is null, assume we can retry.
        // if the cause is an OCA Framework exception, assume this is something we can try for
        if (null != cause && !(cause instanceof OCAFrameworkException)) {
          return LogonResult.FAILURE;
        } else {
          return LogonResult.RETRYABLE_FAILURE;
        }
      }
    };

    public abstract LogonResult getLogonResult(WorkflowContext ctxt, SDKException ex);
  };

  public LogonResult logon(LogonAcceptanceCriteria acceptanceCriteria) {
    return this.logon(null, acceptanceCriteria);
  }

  /**
   * Takes the text before the first '@'; e.g. "host:6400@xyz" gives "host:6400". A token without
   * '@' makes substring throw StringIndexOutOfBoundsException, which lies outside logon's
   * SDKException catch.
   */
  private static String parseCMSFromLogonToken(String logontoken) {
    return logontoken.substring(0, logontoken.indexOf("@"));
  }

  /**
   * Only SDKException is caught and handed to the criteria; any other exception propagates to the
   * caller.
   */
  public LogonResult logon(String cmsAndPort, LogonAcceptanceCriteria acceptanceCriteria) {
    String logonToken = m_argsHelper.getArg("logontoken");

    boolean useLogonToken = (null != logonToken);

    // An explicitly given CMS overrides the logon token and is logged on to directly.
    if (null != cmsAndPort && 0 < cmsAndPort.length()) {
      useLogonToken = false;
      // setArg persists, so the cms argument stays changed for later reads.
      m_argsHelper.setArg("cms", cmsAndPort);
    }

    String cms = "";
    try {
      if (useLogonToken) {
        // cms is set before any SDK call so the failure message can name it.
        cms = parseCMSFromLogonToken(logonToken);
        Console.echo(RESID.LOGGING_IN_WITH_TOKEN, cms);
        ISessionMgr sessionMgr = CrystalEnterprise.getSessionMgr();

        IEnterpriseLogonInformation logonInfo = sessionMgr.createLogonInfo();
        logonInfo.setClientType("AYFBL_32bxlMvKhR3gqBvEs");
        m_entsession = sessionMgr.logonWithTokenEx(logonToken, logonInfo);
      } else {
        cms = m_argsHelper.getCMS();
        // Defaults: user Administrator, empty password, secEnterprise authentication.
        String uid = m_argsHelper.getArg("username", "Administrator");
        String pwd = m_argsHelper.getArg("password", "");
        String auth = m_argsHelper.getArg("authentication", "secEnterprise");

        Console.echo(RESID.LOGGING_IN, cms, uid, auth);
        ISessionMgr sessionMgr = CrystalEnterprise.getSessionMgr();
        IEnterpriseLogonInformation logonInfo = sessionMgr.createLogonInfo();
        logonInfo.setClientType("AYFBL_32bxlMvKhR3gqBvEs");
        // An explicit CMS goes through the internal session manager to log on to that CMS only;
        // the cast throws ClassCastException if the manager does not implement
        // IInternalSessionMgr.
        if (null != cmsAndPort && 0 < cmsAndPort.length()) {
          m_entsession =
              ((IInternalSessionMgr) sessionMgr).logonToSpecificCMS(uid, pwd, cms, auth, logonInfo);
        } else {
          m_entsession = sessionMgr.logonEx(uid, pwd, cms, auth, logonInfo);
        }
      }

      // If getService throws, m_entsession is already set from this attempt while m_infostore is
      // not, and the criteria decide the result.
      m_infostore = (IInfoStore) m_entsession.getService("InfoStore");

      Console.echo(RESID.LOGGED_IN);
    } catch (SDKException e) {
      // The result is returned as-is, so ALLOW_TEMP_CMS_FALLBACK and ALLOW_FALLBACK_CMS can turn
      // an exception into SUCCESS.
      LogonResult result = acceptanceCriteria.getLogonResult(this, e);
      if (LogonResult.FAILURE == result) {
        Console.echo(e.getLocalizedMessage());
        Console.echo(RESID.NO_CMS_CONNECTION, cms);
      }
      return result;
    }
    return LogonResult.SUCCESS;
  }

  /**
   * Tries to logon to other remote CMSes to get the InfoStore.
   * 
   * @param acceptanceCriteria how to accept failure for the final remote CMS.
   * @return the LogonResult of logging into a remote CMS.
   */
  public LogonResult logonRemoteCMS(LogonAcceptanceCriteria acceptanceCriteria) {
    // An InfoStore from an earlier logon skips the scan.
    if (null != m_infostore) {
      return LogonResult.SUCCESS;
    }
    if (null == m_bootstrapManager) {
      // This (Error) really isn't expected.
      throw new NullPointerException("m_bootstrapManager");
    }
    // Each entry is passed to logon as cmsAndPort, which also rewrites the cms argument on every
    // try.
    Set<String> cmsAndPortSet = m_bootstrapManager.getRemoteCMSes();
    if (0 < cmsAndPortSet.size()) {
      Console.echo("");
      Console.echo(RESID.SCANNING_REMOTE_CMS);
    }
    Iterator<String> cmsAndPortIter = cmsAndPortSet.iterator();
    while (cmsAndPortIter.hasNext()) {
      String cmsAndPort = cmsAndPortIter.next();
      LogonAcceptanceCriteria acceptanceCriteriaToUse;
      // In the set's iteration order, e.g. remote CMSes A, B, C with NORMAL: A and B fail
      // silently, C fails with messages, then NORMAL yields FAILURE; an empty set goes straight to
      // the caller's criteria.
      if (cmsAndPortIter.hasNext()) {
        // hide failures for all but the last remote CMS from the user
        acceptanceCriteriaToUse = LogonAcceptanceCriteria.DROP_ERROR_MESSAGE;
      } else {
        acceptanceCriteriaToUse = acceptanceCriteria;
      }
      LogonResult logonResult = this.logon(cmsAndPort, acceptanceCriteriaToUse);
      if (logonResult == LogonResult.SUCCESS) {
        return logonResult;
      }
    }
    // no remote CMS accepted the logon; let the caller's criteria decide
    return acceptanceCriteria.getLogonResult(this, null);
  }

  // private functions
  private String getNormalizedPath(String path) {
    return getNormalizedPath(path, false);
  }

  /**
   * Normalizes first; only when that fails and bTryToCreate is true does it run mkdirs and retry.
   * The mkdirs result is ignored, so a directory that still can't be created comes back null with
   * a printed message.
   */
  private String getNormalizedPath(String path, boolean bTryToCreate) {
    String normalizedPath = FileUtils.getNormalizedPath(path);
    if (null == normalizedPath && bTryToCreate) {
      File d = new File(path);
      d.mkdirs();
      normalizedPath = FileUtils.getNormalizedPath(path);
    }
    if (null == normalizedPath) {
      System.err.println("The directory " + path + " does not exist.");
    }
    return normalizedPath;
  }

  /**
   * The state check runs first, so passing null while a value is held raises IllegalStateException
   * rather than NullPointerException.
   */
  public void setCMSAndSession(CMSAndSession cmsAndSession) {
    if (null != m_cmsAndSession) {
      throw new java.lang.IllegalStateException();
    }
    if (null == cmsAndSession) {
      throw new java.lang.NullPointerException("cmsAndSession");
    }
    m_cmsAndSession = cmsAndSession;
  }

  public void clearCMSAndSession() {
    m_cmsAndSession = null;
  }

  /**
   * Returns null before the first set and after a clear.
   */
  public CMSAndSession getCMSAndSession() {
    return m_cmsAndSession;
  }
}
