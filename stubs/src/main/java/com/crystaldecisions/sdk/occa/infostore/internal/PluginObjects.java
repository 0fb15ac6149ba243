// Stand-in for the platform's info-object plug-in classes, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.licensekey.ILicenseKey;
import com.crystaldecisions.sdk.plugin.desktop.server.ExpectedRunState;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.sdk.plugin.desktop.common.IConfigProperties;
import com.torvevia.sdk.plugin.desktop.common.IConfigProperty;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.IExecProps;
import com.torvevia.sdk.plugin.desktop.common.IInstalledObject;
import com.torvevia.sdk.plugin.desktop.common.IInstalledObjects;
import com.torvevia.sdk.plugin.desktop.common.INameValuePairs;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.sdk.plugin.desktop.service.IService;
import com.torvevia.sdk.plugin.desktop.servicecontainer.IServiceContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The info-object classes, one per SI_KIND, each reading its SI_ properties from the object's
 * property bag; and BagView, which answers the plug-ins' nested interfaces from a nested bag.
 */
public final class PluginObjects {
    private PluginObjects() {
    }

    /** Wraps the properties in the class of the given kind (a plain InfoObject for other kinds). */
    public static IInfoObject make(String kind, IProperties props) {
        switch (kind == null ? "" : kind) {
        case "Server":
            return new Server(props);
        case "Install":
            return new Install(props);
        case "EnterpriseNode":
            return new EnterpriseNode(props);
        case "DeploymentFile":
            return new DeploymentFile(props);
        case "Service":
            return new Service(props);
        case "ServiceContainer":
            return new ServiceContainer(props);
        case "LicenseKey":
            return new LicenseKey(props);
        default:
            return new InfoObject(props);
        }
    }

    /** The bag under id, or an empty one when there is none, so that callers can read it directly. */
    private static IProperties bag(IProperties props, Object id) {
        IProperties bag = props.getProperties(id);
        return bag != null ? bag : new SDKPropertyBag();
    }

    /** Entry "1" of an array bag (a relation to one object), 0 when there is none. */
    private static int first(IProperties props, int id) {
        return bag(props, id).getInt("1");
    }

    private static Object value(IProperties props, Object id) {
        IProperty prop = props.getProperty(id);
        return prop == null ? null : prop.getValue();
    }

    public static class Server extends InfoObject implements IServer {
        Server(IProperties props) {
            super(props);
        }

        public String getName() {
            return getTitle();
        }

        public String getFriendlyName() {
            return m_props.getString(PropertyIDs.SI_FRIENDLY_NAME);
        }

        public String getServerKind() {
            return m_props.getString(PropertyIDs.SI_SERVER_KIND);
        }

        public String getServerAbbreviation() {
            return m_props.getString(PropertyIDs.SI_SERVER_ABBREVIATION);
        }

        public boolean isAlive() {
            return m_props.getBoolean(PropertyIDs.SI_SERVER_IS_ALIVE);
        }

        public int getPID() {
            return m_props.getInt(PropertyIDs.SI_PID);
        }

        public String getServerIOR() {
            return m_props.getString(PropertyIDs.SI_SERVER_IOR);
        }

        public boolean getAutoBoot() {
            return m_props.getBoolean(PropertyIDs.SI_AUTOBOOT);
        }

        /** SI_EXPECTED_RUN_STATE 0 is stopped, 1 running; without it the server is unmanaged. */
        public ExpectedRunState getExpectedRunState() {
            if (!m_props.containsKey("SI_EXPECTED_RUN_STATE")) {
                return ExpectedRunState.UNMANAGED;
            }
            int state = m_props.getInt("SI_EXPECTED_RUN_STATE");
            return state == 0 ? ExpectedRunState.STOPPED
                : state == 1 ? ExpectedRunState.RUNNING : ExpectedRunState.UNMANAGED;
        }

        public Date getExpectedRunStateTimeStamp() {
            return date(PropertyIDs.SI_EXPECTED_RUN_STATE_TS);
        }

        public String getCurrentCommandLine() {
            return m_props.getString("SI_CURRENT_COMMAND_LINE");
        }

        public int getEnterpriseNodeID() {
            return first(m_props, PropertyIDs.SI_ENTERPRISENODE);
        }

        public IConfiguredContainer getContainer() {
            IProperties containers = m_props.getProperties(PropertyIDs.SI_CONFIGURED_CONTAINERS);
            IProperties container = containers == null ? null : containers.getProperties("1");
            return container == null ? null : new BagView(container);
        }

        public IConfiguredServices getHostedServices() {
            return new BagView(bag(m_props, PropertyIDs.SI_HOSTED_SERVICES));
        }
    }

    public static class Install extends InfoObject implements IInstall {
        Install(IProperties props) {
            super(props);
        }

        public INameValuePairs getPlaceholders() {
            return new BagView(bag(m_props, PropertyIDs.SI_PLACEHOLDERS));
        }

        /** The ids of the install's nodes, entries "1".."n" of SI_INSTALL_ENTNODE. */
        public Collection<Integer> getEnterpriseNodes() {
            IProperties nodes = bag(m_props, PropertyIDs.SI_INSTALL_ENTNODE);
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 1; i <= nodes.getInt(PropertyIDs.SI_TOTAL); i++) {
                ids.add(nodes.getInt(Integer.toString(i)));
            }
            return ids;
        }

        public IInstalledObjects getInstalledContainers() {
            return new BagView(bag(m_props, PropertyIDs.SI_INSTALLED_CONTAINERS));
        }

        public IInstalledObjects getInstalledServices() {
            return new BagView(bag(m_props, PropertyIDs.SI_INSTALLED_SERVICES));
        }
    }

    public static class EnterpriseNode extends InfoObject implements IEnterpriseNode {
        EnterpriseNode(IProperties props) {
            super(props);
        }

        public String getHostName() {
            return m_props.getString("SI_HOSTNAME");
        }

        public int getInstallID() {
            return first(m_props, PropertyIDs.SI_ENTNODE_INSTALL);
        }

        /** Makes SI_ENTNODE_INSTALL the one-entry relation to the install. */
        public void setInstallID(int id) {
            IProperties install = m_props.getProperties(PropertyIDs.SI_ENTNODE_INSTALL, true);
            install.setProperty("1", id);
            install.setProperty(PropertyIDs.SI_TOTAL, 1);
        }

        public INameValuePairs getPlaceholders() {
            return new BagView(bag(m_props, PropertyIDs.SI_PLACEHOLDERS));
        }
    }

    /** A deployment file keeps its DFO text in SI_DFO_CONTENT; the CMS reads it on commit. */
    public static class DeploymentFile extends InfoObject implements IDeploymentFile {
        DeploymentFile(IProperties props) {
            super(props);
        }

        public String getDFOContent() {
            return m_props.getString(PropertyIDs.SI_DFO_CONTENT);
        }

        public void setDFOContent(Object content) {
            m_props.setProperty(PropertyIDs.SI_DFO_CONTENT, content instanceof Object[]
                ? String.join("", Arrays.stream((Object[])content).map(String::valueOf).toList())
                : String.valueOf(content));
        }

        public void setDFOContentFromFile(String path) throws SDKException {
            try {
                setDFOContent(FileUtils.readFile(path));
            } catch (IOException e) {
                throw new SDKException("Cannot read the deployment file " + path + ": " + e.getMessage(), e);
            }
        }
    }

    public static class Service extends InfoObject implements IService {
        Service(IProperties props) {
            super(props);
        }

        public int getServiceClass() {
            return m_props.getInt(PropertyIDs.SI_SERVICE_CLASS);
        }
    }

    public static class ServiceContainer extends InfoObject implements IServiceContainer {
        ServiceContainer(IProperties props) {
            super(props);
        }
    }

    public static class LicenseKey extends InfoObject implements ILicenseKey {
        LicenseKey(IProperties props) {
            super(props);
        }

        public void setLicenseKey(String key) {
            m_props.setProperty("SI_LICENSE_KEY", key);
        }
    }

    /**
     * A nested bag seen through the plug-in interfaces: an array of containers or services
     * (entries "1".."SI_TOTAL", each a bag with SI_ID), one such entry, its SI_EXEC bag, a bag
     * of name/value pairs, or a configuration bag.
     */
    static class BagView implements IConfiguredContainer, IConfiguredService, IConfiguredServices,
        IInstalledObject, IInstalledObjects, IExecProps, INameValuePairs, IConfigProperties {
        private final IProperties m_bag;

        BagView(IProperties bag) {
            m_bag = bag;
        }

        private List<IProperties> entries() {
            List<IProperties> entries = new ArrayList<IProperties>();
            for (int i = 1; i <= m_bag.getInt(PropertyIDs.SI_TOTAL); i++) {
                entries.add(bag(m_bag, Integer.toString(i)));
            }
            return entries;
        }

        private int indexOf(Integer id) {
            List<IProperties> entries = entries();
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getInt(PropertyIDs.SI_ID) == id.intValue()) {
                    return i;
                }
            }
            return -1;
        }

        public Set<Integer> getConfiguredServiceIDs() {
            return getInstalledObjectIDs();
        }

        public Set<Integer> getInstalledObjectIDs() {
            Set<Integer> ids = new LinkedHashSet<Integer>();
            for (IProperties entry : entries()) {
                ids.add(entry.getInt(PropertyIDs.SI_ID));
            }
            return ids;
        }

        public BagView get(Integer id) {
            int index = indexOf(id);
            return index < 0 ? null : new BagView(entries().get(index));
        }

        public void remove(Integer id) {
            int index = indexOf(id);
            if (index >= 0) {
                new PropertyArrayHelper<IProperties>((SDKPropertyBag)m_bag, PropertyIDs.SI_TOTAL).remove(index);
            }
        }

        public int getID() {
            return m_bag.getInt(PropertyIDs.SI_ID);
        }

        public String getCUID() {
            return m_bag.getString(PropertyIDs.SI_CUID);
        }

        public int getServiceClass() {
            return m_bag.getInt(PropertyIDs.SI_SERVICE_CLASS);
        }

        public IExecProps getExecProps() {
            return new BagView(bag(m_bag, PropertyIDs.SI_EXEC));
        }

        public IConfigProperties getConfigProps() {
            IProperties config = m_bag.getProperties(PropertyIDs.SI_CONFIG);
            return config == null ? null : new BagView(config);
        }

        public String getLSTConfigFile() {
            return m_bag.getString("SI_LST_CONFIG_FILE");
        }

        public String getPBDConfigFile() {
            return m_bag.getString("SI_PBD_CONFIG_FILE");
        }

        public void useCustomConfigProps() {
            m_bag.setProperty(PropertyIDs.SI_USE_DEFAULT_VALUES, false);
        }

        public String getFilePath() {
            return m_bag.getString(PropertyIDs.SI_FILEPATH);
        }

        public String getArgs() {
            return m_bag.getString(PropertyIDs.SI_ARGS);
        }

        public String getWorkDir() {
            return m_bag.getString(PropertyIDs.SI_WORKINGDIR);
        }

        public int getExecFlags() {
            return m_bag.getInt("SI_EXEC_FLAGS");
        }

        public INameValuePairs getEnvVars() {
            return new BagView(bag(m_bag, "SI_ENV_VARS"));
        }

        public Set<String> getEnvDeleteVars() {
            IProperties names = bag(m_bag, "SI_ENV_DELETE_VARS");
            Set<String> set = new LinkedHashSet<String>();
            for (int i = 1; i <= names.getInt(PropertyIDs.SI_TOTAL); i++) {
                set.add(names.getString(Integer.toString(i)));
            }
            return set;
        }

        public String getValue(String name) {
            return getMap().get(name);
        }

        /** Each property's name and value; a new map each time, the caller may change it. */
        public Map<String, String> getMap() {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (Object id : m_bag.keySet()) {
                map.put(PropertyIDs.idToName((Integer)id), m_bag.getString(id));
            }
            return map;
        }

        @SuppressWarnings("unchecked")
        public String[] getPropNames() {
            List<String> names = new ArrayList<String>();
            for (Object id : m_bag.keySet()) {
                names.add(PropertyIDs.idToName((Integer)id));
            }
            return names.toArray(new String[0]);
        }

        public IConfigProperty getProp(String name) {
            if (!m_bag.containsKey(name)) {
                return null;
            }
            Object value = value(m_bag, name);
            return () -> value instanceof IProperties ? new BagView((IProperties)value) : value;
        }
    }
}
