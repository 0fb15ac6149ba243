/*
 * Builds an in-memory index of deployment files by matching each file's title against name
 * patterns. Each file is filed under the install, enterprise node, service, service container,
 * server or service category that the captured groups name. addDeploymentFile passes every file to
 * six pattern containers in turn. Each container calls the outer add*DepFile methods, which create
 * missing objects through the create* helpers and record the file either on one object or on both
 * ends of an edge between two objects. Files accepted by exactly one pattern are also kept by
 * title in a flat map; the query methods read these shared maps back as new lists, and clear
 * resets them.
 */
package com.torvevia.smartservers;

import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.sdk.plugin.desktop.service.IService;
import com.torvevia.sdk.plugin.desktop.servicecontainer.IServiceContainer;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Each instance owns its own object maps, title map, trace flag and set of pattern containers, so
 * two models never share state.
 */
public class DeploymentFileModel
{
    /**
     * Common base that gives each model object the name it is keyed by in the outer maps; the name
     * is set once at construction and never changed.
     */
    private static class InfoObject
    {
        private InfoObject(String name)
        {
            m_name = name;
        }

        protected String m_name = null;
    }


    /**
     * An install keeps its own files in a set, and its edge files to services and service
     * containers in maps keyed by their names, so each service or container has at most one edge
     * file per install: the last one added.
     */
    private static class Install extends InfoObject
    {
        private Install(String name)
        {
            super(name);
        }

        /**
         * Prints the install, its files, its node names, and each container and service edge with
         * its file title to standard error; lines within each group come in HashMap/HashSet
         * iteration order.
         */
        private void dump()
        {
            System.err.println("Install: " + m_name);

            for (IDeploymentFile depFile : m_installDepFiles)
            {
                System.err.println("\t" + depFile.getTitle());
            }

            for (String nodeName : m_nodeNames)
            {
                System.err.println("\tEnterpriseNode: " + nodeName);
            }

            for (String containerName : m_containerDepFiles.keySet())
            {
                System.err.println("\tServiceContainer: " + containerName);

                IDeploymentFile depFile = m_containerDepFiles.get(containerName);

                System.err.println("\t\t" + depFile.getTitle());
            }

            for (String serviceName : m_serviceDepFiles.keySet())
            {
                System.err.println("\tService: " + serviceName);

                IDeploymentFile depFile = m_serviceDepFiles.get(serviceName);

                System.err.println("\t\t" + depFile.getTitle());
            }
        }

        /**
         * Set membership follows IDeploymentFile equality, so adding the same file object again
         * leaves a single entry.
         */
        private Set<IDeploymentFile> m_installDepFiles = new HashSet<IDeploymentFile>();
        /**
         * Filled by addServiceInstallDepFile; the same file is also stored in that service's
         * m_installDepFiles under this install's name.
         */
        private Map<String, IDeploymentFile> m_serviceDepFiles = new HashMap<String, IDeploymentFile>();
        /**
         * Filled by addServiceContainerInstallDepFile, mirroring the container's own
         * m_installDepFiles entry for this install.
         */
        private Map<String, IDeploymentFile> m_containerDepFiles = new HashMap<String, IDeploymentFile>();
        /**
         * Nodes registered against this install by createEnterpriseNode; the edge queries walk
         * this set to find server edge files that belong to the install.
         */
        private Set<String> m_nodeNames = new HashSet<String>();
    }


    /**
     * A node keeps the install name it was first created with; later calls with another install
     * name add the node to that install's node set but leave this field unchanged.
     */
    private static class EnterpriseNode extends InfoObject
    {
        private EnterpriseNode(String name, String installName)
        {
            super(name);
            m_installName = installName;
        }

        /**
         * Prints the node's files, its install name and its server names to standard error, in set
         * iteration order.
         */
        private void dump()
        {
            System.err.println("EnterpriseNode: " + m_name);

            for (IDeploymentFile depFile : m_nodeDepFiles)
            {
                System.err.println("\t" + depFile.getTitle());
            }

            System.err.println("\tInstall: " + m_installName);

            for (String serverName : m_serverNames)
            {
                System.err.println("\tServer: " + serverName);
            }
        }

        /**
         * Own files of the node, filled by addNodeDepFile.
         */
        private Set<IDeploymentFile> m_nodeDepFiles = new HashSet<IDeploymentFile>();
        private String m_installName;
        /**
         * Server names added by createServer; the Server objects themselves live in the outer
         * m_servers map under this node's name.
         */
        private Set<String> m_serverNames = new HashSet<String>();
    }


    /**
     * A service keeps its own files in a set, one edge file per install, and server edge files
     * nested by node name and then server name, because a server is identified only by node and
     * server name together.
     */
    private static class Service extends InfoObject
    {
        private Service(String name)
        {
            super(name);
        }

        /**
         * Prints the service, its own files, its install edges and its server edges grouped by
         * node to standard error.
         */
        private void dump()
        {
            System.err.println("Service: " + m_name);

            for (IDeploymentFile depFile : m_serviceDepFiles)
            {
                System.err.println("\t" + depFile.getTitle());
            }

            for (String installName : m_installDepFiles.keySet())
            {
                System.err.println("\tInstall: " + installName);

                IDeploymentFile depFile = m_installDepFiles.get(installName);

                System.err.println("\t\t" + depFile.getTitle());
            }

            for (String nodeName : m_serverDepFiles.keySet())
            {
                System.err.println("\tEnterpriseNode: " + nodeName);

                Map<String, IDeploymentFile> depFileMap = m_serverDepFiles.get(nodeName);

                for (String serverName : depFileMap.keySet())
                {
                    System.err.println("\t\tServer: " + serverName);

                    IDeploymentFile depFile = depFileMap.get(serverName);

                    System.err.println("\t\t\t" + depFile.getTitle());
                }
            }
        }

        /**
         * Own files of the service, filled by addServiceDepFile from the two plain service
         * patterns.
         */
        private Set<IDeploymentFile> m_serviceDepFiles = new HashSet<IDeploymentFile>();
        /**
         * Keyed by the "Install"-prefixed name, so a lookup by an install object's title only hits
         * when that title has the same form.
         */
        private Map<String, IDeploymentFile> m_installDepFiles = new HashMap<String, IDeploymentFile>();
        /**
         * Outer key is the node name, inner key the server name; the inner map is created on first
         * use by addServiceServerDepFile.
         */
        private Map<String, Map<String, IDeploymentFile>> m_serverDepFiles = new HashMap<String, Map<String, IDeploymentFile>>();
    }


    /**
     * Same layout as Service but for service containers; filled by addServiceContainerDepFile,
     * addServiceContainerInstallDepFile and addServiceContainerServerDepFile.
     */
    private static class ServiceContainer extends InfoObject
    {
        private ServiceContainer(String name)
        {
            super(name);
        }

        /**
         * Prints the container, its own files, its install edges and its server edges grouped by
         * node to standard error.
         */
        private void dump()
        {
            System.err.println("ServiceContainer: " + m_name);

            for (IDeploymentFile depFile : m_containerDepFiles)
            {
                System.err.println("\t" + depFile.getTitle());
            }

            for (String installName : m_installDepFiles.keySet())
            {
                System.err.println("\tInstall: " + installName);

                IDeploymentFile depFile = m_installDepFiles.get(installName);

                System.err.println("\t\t" + depFile.getTitle());
            }

            for (String nodeName : m_serverDepFiles.keySet())
            {
                System.err.println("\tEnterpriseNode: " + nodeName);

                Map<String, IDeploymentFile> depFileMap = m_serverDepFiles.get(nodeName);

                for (String serverName : depFileMap.keySet())
                {
                    System.err.println("\t\tServer: " + serverName);

                    IDeploymentFile depFile = depFileMap.get(serverName);

                    System.err.println("\t\t\t" + depFile.getTitle());
                }
            }
        }

        private Set<IDeploymentFile> m_containerDepFiles = new HashSet<IDeploymentFile>();
        private Map<String, IDeploymentFile> m_installDepFiles = new HashMap<String, IDeploymentFile>();
        /**
         * Node name to server name to file; read by getDepFilesForServiceContainerEdges for every
         * node of the requested install.
         */
        private Map<String, Map<String, IDeploymentFile>> m_serverDepFiles = new HashMap<String, Map<String, IDeploymentFile>>();
    }


    /**
     * A server is keyed by node name plus server name in the outer map; the install name is used
     * only to register the node and is not stored on the server.
     */
    private static class Server extends InfoObject
    {
        private Server(String name, String nodeName)
        {
            super(name);

            m_nodeName = nodeName;
        }

        /**
         * Returns a new list holding the server's own files, then its container edge files, then
         * its service edge files, so callers may change it without touching the model.
         */
        private List<IDeploymentFile> getDepFilesForObjectAndEdges()
        {
            List<IDeploymentFile> depFiles = new ArrayList<IDeploymentFile>();

            depFiles.addAll(m_serverDepFiles);
            depFiles.addAll(m_containerDepFiles.values());
            depFiles.addAll(m_serviceDepFiles.values());

            return depFiles;
        }

        /**
         * Prints the server, its own files, its node name and each container and service edge with
         * its file to standard error.
         */
        private void dump()
        {
            System.err.println("Server: " + m_name);

            for (IDeploymentFile depFile : m_serverDepFiles)
            {
                System.err.println("\t" + depFile.getTitle());
            }

            System.err.println("\tEnterpriseNode: " + m_nodeName);

            for (String containerName : m_containerDepFiles.keySet())
            {
                System.err.println("\tServiceContainer: " + containerName);

                IDeploymentFile depFile = m_containerDepFiles.get(containerName);

                System.err.println("\t\t" + depFile.getTitle());
            }

            for (String serviceName : m_serviceDepFiles.keySet())
            {
                System.err.println("\tService: " + serviceName);

                IDeploymentFile depFile = m_serviceDepFiles.get(serviceName);

                System.err.println("\t\t" + depFile.getTitle());
            }
        }

        /**
         * Own files of the server from the two plain server patterns.
         */
        private Set<IDeploymentFile> m_serverDepFiles = new HashSet<IDeploymentFile>();
        /**
         * Service name to edge file; a second file for the same service replaces the first.
         */
        private Map<String, IDeploymentFile> m_serviceDepFiles = new HashMap<String, IDeploymentFile>();
        /**
         * Service container name to edge file; a second file for the same container replaces the
         * first.
         */
        private Map<String, IDeploymentFile> m_containerDepFiles = new HashMap<String, IDeploymentFile>();
        private String m_nodeName;
    }


    /**
     * A category holds only its own files; none of the edge methods refer to categories.
     */
    private static class ServiceCategory extends InfoObject
    {
        private ServiceCategory(String name)
        {
            super(name);
        }

        private void dump()
        {
            System.err.println("ServiceCategory: " + m_name);

            for (IDeploymentFile depFile : m_categoryDepFiles)
            {
                System.err.println("\t" + depFile.getTitle());
            }
        }

        private Set<IDeploymentFile> m_categoryDepFiles = new HashSet<IDeploymentFile>();
    }


    /**
     * Each subclass tests a title against its own group of patterns and returns how many matched;
     * the sum over all containers decides whether the outer addDeploymentFile accepts the file.
     */
    private abstract static class DeploymentFileContainer
    {
        /**
         * Must record the file for every pattern that matches and return the number of matches,
         * zero when none do.
         */
        protected abstract int addDeploymentFile(IDeploymentFile depFile);
    }


    /**
     * Non-static so it can call the outer model's add methods and reach that model's maps; the
     * same holds for the other five containers.
     */
    private class InstallDepFileContainer extends DeploymentFileContainer
    {
        private InstallDepFileContainer()
        {
        }

        /**
         * All four install patterns are tested independently rather than stopping at the first
         * hit, so a title fitting two of them is recorded twice and reported as two matches.
         */
        @Override
        protected int addDeploymentFile(IDeploymentFile depFile)
        {
            String filename = depFile.getTitle();
            int nmatches = 0;

            Matcher matcher = DeploymentFileNameConstants.INSTALL_DFO_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addInstallDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.INSTALL_DFO_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addInstallDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.INSTALL_DFO_FRAG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addInstallDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.INSTALL_DFO_FRAG_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addInstallDepFile(matcher, depFile);
            }

            return nmatches;
        }
    }


    /**
     * Handles node files, whose patterns capture the install number in group 1 and the node name
     * in group 2.
     */
    private class EnterpriseNodeDepFileContainer extends DeploymentFileContainer
    {
        private EnterpriseNodeDepFileContainer()
        {
        }

        @Override
        protected int addDeploymentFile(IDeploymentFile depFile)
        {
            String filename = depFile.getTitle();
            int nmatches = 0;

            // Server and fragment file names also fit the node patterns; those are left to their own containers.
            Matcher matcher = DeploymentFileNameConstants.NODE_DFO_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                Matcher matcher2 = DeploymentFileNameConstants.OUTOFBOXSERVER_DFO_FILENAME_PATTERN.matcher(filename);
                if (!matcher2.matches())
                {
                    ++nmatches;
                    addNodeDepFile(matcher, depFile);
                }
            }

            // Excluding fragment-language and server-language titles here leaves such a file to
            // the fourth check below or to ServerDepFileContainer, so it is counted once and the
            // outer total can stay at one.
            matcher = DeploymentFileNameConstants.NODE_DFO_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                Matcher matcher2 = DeploymentFileNameConstants.NODE_DFO_FRAG_LANG_FILENAME_PATTERN.matcher(filename);
                Matcher matcher3 = DeploymentFileNameConstants.OUTOFBOXSERVER_DFO_LANG_FILENAME_PATTERN.matcher(filename);
                if (!(matcher2.matches() || matcher3.matches()))
                {
                    ++nmatches;
                    addNodeDepFile(matcher, depFile);
                }
            }

            // No exclusions apply to the two fragment patterns; a title matching one of them is
            // always counted here.
            matcher = DeploymentFileNameConstants.NODE_DFO_FRAG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addNodeDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.NODE_DFO_FRAG_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addNodeDepFile(matcher, depFile);
            }

            return nmatches;
        }
    }


    /**
     * Handles service container files; the first two patterns give only the container name, the
     * third also gives an install number.
     */
    private class ServiceContainerDepFileContainer extends DeploymentFileContainer
    {
        private ServiceContainerDepFileContainer()
        {
        }

        @Override
        protected int addDeploymentFile(IDeploymentFile depFile)
        {
            String filename = depFile.getTitle();
            int nmatches = 0;

            Matcher matcher = DeploymentFileNameConstants.SERVICECONTAINER_DFO_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceContainerDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.SERVICECONTAINER_DFO_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceContainerDepFile(matcher, depFile);
            }

            // Unlike the two checks above, this one records the file on both the container and the
            // install named by group 2.
            matcher = DeploymentFileNameConstants.SERVICECONTAINER_TO_INSTALL_DFO_FRAG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceContainerInstallDepFile(matcher, depFile);
            }

            return nmatches;
        }
    }


    /**
     * Handles service files with the same three-pattern layout as the service container handler.
     */
    private class ServiceDepFileContainer extends DeploymentFileContainer
    {
        private ServiceDepFileContainer()
        {
        }

        @Override
        protected int addDeploymentFile(IDeploymentFile depFile)
        {
            String filename = depFile.getTitle();
            int nmatches = 0;

            Matcher matcher = DeploymentFileNameConstants.SERVICE_DFO_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.SERVICE_DFO_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceDepFile(matcher, depFile);
            }

            // Records the file as an edge on both the service and the install named by group 2.
            matcher = DeploymentFileNameConstants.SERVICE_TO_INSTALL_DFO_FRAG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceInstallDepFile(matcher, depFile);
            }

            return nmatches;
        }
    }


    /**
     * The server patterns capture install, node and server in groups 1 to 3; the two edge patterns
     * add the container or service name in group 4.
     */
    private class ServerDepFileContainer extends DeploymentFileContainer
    {
        private ServerDepFileContainer()
        {
        }

        @Override
        protected int addDeploymentFile(IDeploymentFile depFile)
        {
            String filename = depFile.getTitle();
            int nmatches = 0;

            Matcher matcher = DeploymentFileNameConstants.OUTOFBOXSERVER_DFO_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServerDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.OUTOFBOXSERVER_DFO_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServerDepFile(matcher, depFile);
            }

            // Edge from a service container to a server; recorded on the server and, under node
            // and server name, on the container.
            matcher = DeploymentFileNameConstants.SERVICECONTAINER_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceContainerServerDepFile(matcher, depFile);
            }

            // Edge from a service to a server; recorded on the server and, under node and server
            // name, on the service.
            matcher = DeploymentFileNameConstants.SERVICE_TO_OUTOFBOXSERVER_DFO_FRAG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceServerDepFile(matcher, depFile);
            }

            return nmatches;
        }
    }


    /**
     * Handles service category files; both patterns capture only the category name.
     */
    private class ServiceCategoryDepFileContainer extends DeploymentFileContainer
    {
        private ServiceCategoryDepFileContainer()
        {
        }

        @Override
        protected int addDeploymentFile(IDeploymentFile depFile)
        {
            String filename = depFile.getTitle();
            int nmatches = 0;

            Matcher matcher = DeploymentFileNameConstants.SERVICECATEGORY_DFO_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceCategoryDepFile(matcher, depFile);
            }

            matcher = DeploymentFileNameConstants.SERVICECATEGORY_DFO_LANG_FILENAME_PATTERN.matcher(filename);
            if (matcher.matches())
            {
                ++nmatches;
                addServiceCategoryDepFile(matcher, depFile);
            }

            return nmatches;
        }
    }


    /**
     * Returns the install stored under this name, creating and storing an empty one on first use;
     * every add path goes through here, so one name maps to one Install object until clear.
     */
    private Install createInstall(String installName)
    {
        Install install = m_installs.get(installName);

        if (install == null)
        {
            install = new Install(installName);

            m_installs.put(installName, install);
        }

        return install;
    }


    /**
     * Looks up or creates the node, then adds the node to the given install's node set in every
     * case, even when the node already existed under another install name.
     */
    private EnterpriseNode createEnterpriseNode(String nodeName, String installName)
    {
        EnterpriseNode node = m_nodes.get(nodeName);

        if (node == null)
        {
            node = new EnterpriseNode(nodeName, installName);

            m_nodes.put(nodeName, node);
        }

        // Registering the node here is what lets the edge queries, which start from an install,
        // reach server edge files on this node.
        Install install = createInstall(installName);
        install.m_nodeNames.add(nodeName);

        return node;
    }


    /**
     * Lookup-or-create for services keyed by the name captured from the title.
     */
    private Service createService(String serviceName)
    {
        Service service = m_services.get(serviceName);

        if (service == null)
        {
            service = new Service(serviceName);

            m_services.put(serviceName, service);
        }

        return service;
    }


    /**
     * Lookup-or-create for service containers keyed by the name captured from the title.
     */
    private ServiceContainer createServiceContainer(String containerName)
    {
        ServiceContainer container = m_containers.get(containerName);

        if (container == null)
        {
            container = new ServiceContainer(containerName);

            m_containers.put(containerName, container);
        }

        return container;
    }


    /**
     * Registers node and install before looking up the server, so any server file also makes its
     * node and install appear in the model and in the edge queries.
     */
    private Server createServer(String serverName, String nodeName, String installName)
    {
        EnterpriseNode node = createEnterpriseNode(nodeName, installName);
        node.m_serverNames.add(serverName);

        // Servers are stored in two levels; the per-node inner map is created the first time a
        // server on that node is seen.
        Map<String, Server> serverMap = m_servers.get(nodeName);

        if (serverMap == null)
        {
            serverMap = new HashMap<String, Server>();

            m_servers.put(nodeName, serverMap);
        }

        // Within one node a server name maps to one Server; the same server name on another node
        // is a separate object.
        Server server = serverMap.get(serverName);

        if (server == null)
        {
            server = new Server(serverName, nodeName);

            serverMap.put(serverName, server);
        }

        return server;
    }


    /**
     * Lookup-or-create for service categories keyed by the name captured from the title.
     */
    private ServiceCategory createServiceCategory(String categoryName)
    {
        ServiceCategory category = m_categories.get(categoryName);

        if (category == null)
        {
            category = new ServiceCategory(categoryName);

            m_categories.put(categoryName, category);
        }

        return category;
    }


    /**
     * Group 1 is prefixed with "Install" so keys match the install title form used by the edge
     * queries: a group 1 of "4" gives the key "Install4".
     */
    private void addInstallDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String installName = "Install" + matcher.group(1);

        Install install = createInstall(installName);
        // A file already in the set only produces a trace line; the add that follows then leaves
        // the set as it was.
        if (install.m_installDepFiles.contains(depFile))
        {
            trace("Updating install dep file: " + depFile.getTitle());
        }

        install.m_installDepFiles.add(depFile);
    }


    /**
     * Group 1 gives the install number and group 2 the node name; createEnterpriseNode links the
     * node to that install.
     */
    private void addNodeDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String installName = "Install" + matcher.group(1);
        String nodeName = matcher.group(2);

        EnterpriseNode node = createEnterpriseNode(nodeName, installName);
        if (node.m_nodeDepFiles.contains(depFile))
        {
            trace("Updating node dep file: " + depFile.getTitle());
        }

        node.m_nodeDepFiles.add(depFile);
    }


    /**
     * Group 1 is the service name; the file goes into that service's own set.
     */
    private void addServiceDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String serviceName = matcher.group(1);

        Service service = createService(serviceName);
        if (service.m_serviceDepFiles.contains(depFile))
        {
            trace("Updating service dep file: " + depFile.getTitle());
        }

        service.m_serviceDepFiles.add(depFile);
    }


    /**
     * Records the same file on both ends of the edge; each side is a map, so a second file for the
     * same service and install replaces the first on both sides, with trace lines.
     */
    private void addServiceInstallDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String serviceName = matcher.group(1);
        String installName = "Install" + matcher.group(2);

        Service service = createService(serviceName);
        if (service.m_installDepFiles.containsKey(installName))
        {
            trace("Updating service dep file for install " + installName + ": " + depFile.getTitle());
        }

        service.m_installDepFiles.put(installName, depFile);

        Install install = createInstall(installName);
        if (install.m_serviceDepFiles.containsKey(serviceName))
        {
            trace("Updating install dep file for service " + serviceName + ": " + depFile.getTitle());
        }

        install.m_serviceDepFiles.put(serviceName, depFile);
    }


    /**
     * Group 1 is the container name; the file goes into that container's own set.
     */
    private void addServiceContainerDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String containerName = matcher.group(1);

        ServiceContainer container = createServiceContainer(containerName);
        if (container.m_containerDepFiles.contains(depFile))
        {
            trace("Updating service container dep file: " + depFile.getTitle());
        }

        container.m_containerDepFiles.add(depFile);
    }


    /**
     * Records the same file on the container under the install name and on the install under the
     * container name; a repeat replaces the earlier file on both sides.
     */
    private void addServiceContainerInstallDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String containerName = matcher.group(1);
        String installName = "Install" + matcher.group(2);

        ServiceContainer container = createServiceContainer(containerName);
        if (container.m_installDepFiles.containsKey(installName))
        {
            trace("Updating service container dep file for install " + installName + ": " + depFile.getTitle());
        }

        container.m_installDepFiles.put(installName, depFile);

        Install install = createInstall(installName);
        if (install.m_containerDepFiles.containsKey(containerName))
        {
            trace("Updating install dep file for service container " + containerName + ": " + depFile.getTitle());
        }

        install.m_containerDepFiles.put(containerName, depFile);
    }


    /**
     * Groups 1 to 3 give install, node and server; createServer creates the node and install as
     * needed before the file is added to the server's own set.
     */
    private void addServerDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String installName = "Install" + matcher.group(1);
        String nodeName = matcher.group(2);
        String serverName = matcher.group(3);

        Server server = createServer(serverName, nodeName, installName);
        if (server.m_serverDepFiles.contains(depFile))
        {
            trace("Updating server dep file: " + depFile.getTitle());
        }

        server.m_serverDepFiles.add(depFile);
    }


    /**
     * The file is stored on the server under the container name and on the container under node
     * and server name, so the container edge query can find it by walking the install's nodes.
     */
    private void addServiceContainerServerDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String installName = "Install" + matcher.group(1);
        String nodeName = matcher.group(2);
        String serverName = matcher.group(3);
        String containerName = matcher.group(4);

        Server server = createServer(serverName, nodeName, installName);
        if (server.m_containerDepFiles.containsKey(containerName))
        {
            trace("Updating server dep file for service container " + containerName + ": " + depFile.getTitle());
        }

        server.m_containerDepFiles.put(containerName, depFile);

        ServiceContainer container = createServiceContainer(containerName);

        // The per-node map inside the container is created on first use, like the outer server
        // map.
        Map<String, IDeploymentFile> depFileMap = container.m_serverDepFiles.get(nodeName);

        if (depFileMap == null)
        {
            depFileMap = new HashMap<String, IDeploymentFile>();

            container.m_serverDepFiles.put(nodeName, depFileMap);
        }

        if (depFileMap.containsKey(serverName))
        {
            trace("Updating service container dep file for server " + serverName + ": " + depFile.getTitle());
        }

        depFileMap.put(serverName, depFile);
    }


    /**
     * Mirrors addServiceContainerServerDepFile for services: the file is stored on the server
     * under the service name and on the service under node and server name.
     */
    private void addServiceServerDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String installName = "Install" + matcher.group(1);
        String nodeName = matcher.group(2);
        String serverName = matcher.group(3);
        String serviceName = matcher.group(4);

        Server server = createServer(serverName, nodeName, installName);
        if (server.m_serviceDepFiles.containsKey(serviceName))
        {
            trace("Updating server dep file for service " + serviceName + ": " + depFile.getTitle());
        }

        server.m_serviceDepFiles.put(serviceName, depFile);

        Service service = createService(serviceName);

        // The per-node map inside the service is created on first use.
        Map<String, IDeploymentFile> depFileMap = service.m_serverDepFiles.get(nodeName);

        if (depFileMap == null)
        {
            depFileMap = new HashMap<String, IDeploymentFile>();

            service.m_serverDepFiles.put(nodeName, depFileMap);
        }

        if (depFileMap.containsKey(serverName))
        {
            trace("Updating service dep file for server " + serverName + ": " + depFile.getTitle());
        }

        depFileMap.put(serverName, depFile);
    }


    /**
     * Group 1 is the category name; the file goes into that category's own set.
     */
    private void addServiceCategoryDepFile(Matcher matcher, IDeploymentFile depFile)
    {
        String categoryName = matcher.group(1);

        ServiceCategory category = createServiceCategory(categoryName);
        if (category.m_categoryDepFiles.contains(depFile))
        {
            trace("Updating service category dep file: " + depFile.getTitle());
        }

        category.m_categoryDepFiles.add(depFile);
    }


    /**
     * Built per instance because the inner containers need the enclosing model; the order only
     * sets the call order, since every container runs for every file.
     */
    private DeploymentFileContainer[] m_depFileContainers =
        new DeploymentFileContainer[]{
            new InstallDepFileContainer(),
            new EnterpriseNodeDepFileContainer(),
            new ServiceContainerDepFileContainer(),
            new ServiceDepFileContainer(),
            new ServerDepFileContainer(),
            new ServiceCategoryDepFileContainer()
        };

    /**
     * Top-level object maps keyed by name; the add methods fill them and the query and dump
     * methods read them.
     */
    private Map<String, Install> m_installs = new HashMap<String, Install>();
    private Map<String, EnterpriseNode> m_nodes = new HashMap<String, EnterpriseNode>();
    private Map<String, Service> m_services = new HashMap<String, Service>();
    private Map<String, ServiceContainer> m_containers = new HashMap<String, ServiceContainer>();
    /**
     * Servers are nested by node name first, matching the way server titles identify a server by
     * node plus server name.
     */
    private Map<String, Map<String, Server>> m_servers = new HashMap<String, Map<String, Server>>();
    private Map<String, ServiceCategory> m_categories = new HashMap<String, ServiceCategory>();

    /**
     * Title-to-file map holding only files matched exactly once; a later accepted file with the
     * same title replaces the earlier one.
     */
    private Map<String, IDeploymentFile> m_depFileMap = new HashMap<String, IDeploymentFile>();

    /**
     * When true, trace writes its messages to standard error; it is false unless set through the
     * constructor.
     */
    private boolean m_trace = false;


    /**
     * Creates an empty model with tracing off.
     */
    public DeploymentFileModel()
    {
    }


    /**
     * Creates an empty model, printing trace messages to standard error when trace is true.
     */
    public DeploymentFileModel(boolean trace)
    {
        m_trace = trace;
    }


    /**
     * Prints a fixed list of pattern strings to standard error; the strings are literals here and
     * are not read from DeploymentFileNameConstants.
     */
    public void dumpRegEx()
    {
        System.err.println("ServerIntelligence_Install([0-9]*)_dfo.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_Extensions_([A-Za-z0-9._-]+)_dfo_frag.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_Extensions_([A-Za-z0-9._-]+)_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_dfo.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_Extensions_([A-Za-z0-9._-]+)_dfo_frag.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_Extensions_([A-Za-z0-9._-]+)_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_ServiceContainer_([A-Za-z0-9._-]+)ServiceContainer_dfo.xml");
        System.err.println("ServerIntelligence_ServiceContainer_([A-Za-z0-9._-]+)ServiceContainer_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_ServiceContainer_([A-Za-z0-9._-]+)ServiceContainer_To_Install([0-9]*)_dfo_frag.xml");
        System.err.println("ServerIntelligence_Service_([A-Za-z0-9._-]+)Service_dfo.xml");
        System.err.println("ServerIntelligence_Service_([A-Za-z0-9._-]+)Service_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_Service_([A-Za-z0-9._-]+)Service_To_Install([0-9]*)_dfo_frag.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_OutOfBox([A-Za-z0-9._-]+)Server_dfo.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_OutOfBox([A-Za-z0-9._-]+)Server_dfo_frag.([A-Za-z0-9._-]+).xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_OutOfBox([A-Za-z0-9._-]+)Server_([A-Za-z0-9._-]+)ServiceContainer_dfo_frag.xml");
        System.err.println("ServerIntelligence_Install([0-9]*)_([A-Za-z_][A-Za-z0-9_]*)_OutOfBox([A-Za-z0-9._-]+)Server_([A-Za-z0-9._-]+)Service_dfo_frag.xml");
        System.err.println("ServerIntelligence_ServiceCategory_([A-Za-z0-9._-]+)ServiceCategory_dfo.xml");
        System.err.println("ServerIntelligence_ServiceCategory_([A-Za-z0-9._-]+)ServiceCategory_dfo_frag.([A-Za-z0-9._-]+).xml");
    }


    /**
     * Returns true only when exactly one pattern across all containers matches the title; files
     * with zero or several matches return false and stay out of the title map, although any
     * container that matched has already recorded them in the object maps.
     */
    public boolean addDeploymentFile(IDeploymentFile depFile)
    {
        // A null file is rejected before its title is read; an empty title is rejected before any
        // pattern is tried.
        if (depFile == null) return false;

        String filename = depFile.getTitle();
        if (filename.length() == 0) return false;

        int ntotal_matches = 0;

        // Every container is asked even after an earlier one matched, so multiple matches are
        // counted rather than hidden.
        for (int i = 0; i < m_depFileContainers.length; ++i)
        {
            int nmatches = m_depFileContainers[i].addDeploymentFile(depFile);
            if (nmatches > 0)
            {
                ntotal_matches +=  nmatches;
            }
        }

        // Example: a title that fits only a plain node pattern gives counts 0, 1, 0, 0, 0, 0, a
        // total of 1, and is stored by title; one that fits two install patterns gives 2 and is
        // rejected.
        if (ntotal_matches == 1)
        {
            m_depFileMap.put(filename, depFile);
        }
        else if (ntotal_matches > 1)
        {
            trace(filename + " matches " + ntotal_matches + " times.");
            return false;
        }
        else if (ntotal_matches == 0)
        {
            trace(filename + " matches " + ntotal_matches + " times.");
            return false;
        }

        return true;
    }


    /**
     * Empties every object map and the title map; the trace flag and the pattern containers are
     * kept, so the model can be refilled.
     */
    public void clear()
    {
        m_installs.clear();
        m_nodes.clear();
        m_services.clear();
        m_containers.clear();
        m_servers.clear();
        m_categories.clear();
        m_depFileMap.clear();
    }


    /**
     * Returns null when no file was accepted under that title or it has since been removed.
     */
    public IDeploymentFile getDepFile(String filename)
    {
        return m_depFileMap.get(filename);
    }


    /**
     * Removes the file only from the title map; it stays in the object maps, so
     * getAllDepFilesExceptForServers and the edge queries still return it.
     */
    public IDeploymentFile removeDepFileFromMap(String filename)
    {
        return m_depFileMap.remove(filename);
    }


    /**
     * Collects the own files of installs, nodes, services, containers and categories, plus the
     * install-side edge files to services and containers; server files and server edge files are
     * left out.
     */
    public List<IDeploymentFile> getAllDepFilesExceptForServers()
    {
        List<IDeploymentFile> depFiles = new ArrayList<IDeploymentFile>();

        for (Install install : m_installs.values())
        {
            depFiles.addAll(install.m_installDepFiles);
            // Install edges are read from the Install side only, not also from the Service or
            // ServiceContainer that holds the same file.
            depFiles.addAll(install.m_containerDepFiles.values());
            depFiles.addAll(install.m_serviceDepFiles.values());
        }

        for (EnterpriseNode node : m_nodes.values())
        {
            depFiles.addAll(node.m_nodeDepFiles);
        }

        for (Service service : m_services.values())
        {
            depFiles.addAll(service.m_serviceDepFiles);
        }

        for (ServiceContainer container : m_containers.values())
        {
            depFiles.addAll(container.m_containerDepFiles);
        }

        for (ServiceCategory category : m_categories.values())
        {
            depFiles.addAll(category.m_categoryDepFiles);
        }

        return depFiles;
    }


    /**
     * Parses the server object's SI_FILENAME with the plain server pattern to get node and server
     * names; returns null when the property is missing, the name does not match, or no such server
     * was recorded.
     */
    public List<IDeploymentFile> getDepFilesForServerAndEdges(IServer serverObj)
    {
        String filename = serverObj.properties().getString(PropertyIDs.SI_FILENAME);
        if (filename == null) return null;

        Matcher matcher = DeploymentFileNameConstants.OUTOFBOXSERVER_DFO_FILENAME_PATTERN.matcher(filename);
        if (!matcher.matches()) return null;

        String installName = "Install" + matcher.group(1);
        String nodeName = matcher.group(2);
        String serverName = matcher.group(3);

        // Lookup follows the same node-then-server nesting that createServer builds.
        Map<String, Server> serverMap = m_servers.get(nodeName);

        if (serverMap == null) return null;

        Server server = serverMap.get(serverName);

        if (server == null) return null;

        return server.getDepFilesForObjectAndEdges();
    }


    /**
     * Dispatches on the runtime type of the object; any type other than service container or
     * service yields null.
     */
    public List<IDeploymentFile> getDepFilesForFeatureEdges(IInfoObject featureObj, IInstall installObj)
    {
        if (featureObj instanceof IServiceContainer)
        {
            return getDepFilesForServiceContainerEdges((IServiceContainer) featureObj, installObj);
        }
        if (featureObj instanceof IService)
        {
            return getDepFilesForServiceEdges((IService) featureObj, installObj);
        }

        return null;
    }


    /**
     * Returns null when the filename is missing or does not match, or the container is unknown;
     * otherwise a list of the container-to-install file for this install, if any, followed by
     * every container-to-server file on the install's nodes.
     */
    public List<IDeploymentFile> getDepFilesForServiceContainerEdges(IServiceContainer serviceContainerObj, IInstall installObj)
    {
        String filename = serviceContainerObj.properties().getString(PropertyIDs.SI_FILENAME);
        if (filename == null) return null;

        Matcher matcher = DeploymentFileNameConstants.SERVICECONTAINER_DFO_FILENAME_PATTERN.matcher(filename);
        if (!matcher.matches()) return null;

        String containerName = matcher.group(1);

        ServiceContainer serviceContainer = m_containers.get(containerName);

        if (serviceContainer == null) return null;

        List<IDeploymentFile> depFiles = new ArrayList<IDeploymentFile>();

        // The install object's title is used directly as the key, so it hits only when that title
        // has the "Install"-plus-number form built by the add methods.
        IDeploymentFile installDepFile = serviceContainer.m_installDepFiles.get(installObj.getTitle());

        if (installDepFile != null)
        {
            depFiles.add(installDepFile);
        }

        // An install unknown to the model still yields the list built so far, possibly empty, not
        // null.
        Install install = m_installs.get(installObj.getTitle());

        if (install == null) return depFiles;

        // Example: if Install2 has nodes A and B and the container has server edge files only
        // under A, only A's server files are added.
        for (String nodeName : install.m_nodeNames)
        {
            Map<String, IDeploymentFile> serverToDepFilesMap = serviceContainer.m_serverDepFiles.get(nodeName);

            if (serverToDepFilesMap == null) continue;

            for (IDeploymentFile depFile : serverToDepFilesMap.values())
            {
                depFiles.add(depFile);
            }
        }

        return depFiles;
    }


    /**
     * Same steps as getDepFilesForServiceContainerEdges, but reads the service's install and
     * server edge maps after matching the plain service pattern.
     */
    public List<IDeploymentFile> getDepFilesForServiceEdges(IService serviceObj, IInstall installObj)
    {
        String filename = serviceObj.properties().getString(PropertyIDs.SI_FILENAME);
        if (filename == null) return null;

        Matcher matcher = DeploymentFileNameConstants.SERVICE_DFO_FILENAME_PATTERN.matcher(filename);
        if (!matcher.matches()) return null;

        String serviceName = matcher.group(1);

        Service service = m_services.get(serviceName);

        if (service == null) return null;

        List<IDeploymentFile> depFiles = new ArrayList<IDeploymentFile>();

        // The install's title is the key here too, matching the "Install"-prefixed names stored by
        // addServiceInstallDepFile.
        IDeploymentFile installDepFile = service.m_installDepFiles.get(installObj.getTitle());

        if (installDepFile != null)
        {
            depFiles.add(installDepFile);
        }

        // An unknown install returns the list built so far rather than null.
        Install install = m_installs.get(installObj.getTitle());

        if (install == null) return depFiles;

        // Only nodes registered on this install are visited, so server edge files on other
        // installs' nodes are not included.
        for (String nodeName : install.m_nodeNames)
        {
            Map<String, IDeploymentFile> serverToDepFilesMap = service.m_serverDepFiles.get(nodeName);

            if (serverToDepFilesMap == null) continue;

            for (IDeploymentFile depFile : serverToDepFilesMap.values())
            {
                depFiles.add(depFile);
            }
        }

        return depFiles;
    }


    /**
     * Adds only the files in the title map: those accepted with a single match and not removed
     * since.
     */
    public void addAllDepFilesToCollection(IInfoObjects o_coll)
    {
        o_coll.addAll(m_depFileMap.values());
    }


    /**
     * Prints each kind of object in a fixed order of kinds, each object preceded by a blank line;
     * order within a kind follows HashMap iteration.
     */
    public void dumpModel()
    {
        for (Install install : m_installs.values())
        {
            System.err.println();
            install.dump();
        }

        for (EnterpriseNode node : m_nodes.values())
        {
            System.err.println();
            node.dump();
        }

        for (Service service : m_services.values())
        {
            System.err.println();
            service.dump();
        }

        for (ServiceContainer container : m_containers.values())
        {
            System.err.println();
            container.dump();
        }

        // Servers are flattened across all nodes, since the outer map is keyed by node name.
        for (Map<String, Server> serverMap : m_servers.values())
        {
            for (Server server : serverMap.values())
            {
                System.err.println();
                server.dump();
            }
        }

        for (ServiceCategory category : m_categories.values())
        {
            System.err.println();
            category.dump();
        }

        System.err.println();
    }


    /**
     * Prints an empty line to standard error when tracing is on.
     */
    private void trace()
    {
        if (m_trace)
        {
            System.err.println();
        }
    }


    /**
     * Prints the message to standard error only when tracing is on; the add paths use it to report
     * files that replace or repeat an earlier entry and titles with other than one match.
     */
    private void trace(String s)
    {
        if (m_trace)
        {
            System.err.println(s);
        }
    }
}
