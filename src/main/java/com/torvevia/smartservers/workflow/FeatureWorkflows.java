/*
 * Turns each feature's DFO files into deployment-file info objects, commits them to the infostore,
 * and builds the service and service-container graph kept in a shared WorkflowContext. Two private
 * subclasses, reached through the static factories, choose the relationship property ids and
 * file-name patterns and decide how each DFO and each service-container edge is recorded. run
 * walks every feature, every file list and every DFO file. For each file it reads the CUID,
 * rewrites the relationships bag for a while to emit the main file, and then builds an
 * edge-to-install fragment and an edge-to-out-of-box-server fragment from the same bag. A feature
 * is committed only when none of its files raised an error, and after all features
 * _postProcessDFOs checks the collected graph and reports problems through Console.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.dfo.DFOInfoObject;
import com.torvevia.dfo.DFOPropertyBag;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.dfofile.DFOFileAdaptor;
import com.torvevia.smartservers.dfofile.DefaultInfoObject;
import com.torvevia.smartservers.dfofile.IDFOFile;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXParseException;

/**
 * Template for one workflow: run holds the shared generation loop, and the subclass hooks record
 * per-DFO data and edges into the context. The constructor is private, so only the nested
 * subclasses below can extend it.
 */
public abstract class FeatureWorkflows implements IWorkflow
{
    // Methods that must be overridden by subclasses.
    protected abstract void _processServiceAndContainerEdge(
            WorkflowContext context, String thisCuid, String theirCuid);
    /**
     * Both hooks are called from run only for DFO files with a non-empty CUID. The edge hook runs
     * once per non-empty entry of the service-and-container relationship bag, for every file list.
     * _processDFO runs only for lists other than the language-defaults list.
     */
    protected abstract void _processDFO(
            WorkflowContext context, DFOInfoObject dfoObject, String cuid);

    // Methods that may be overridden by subclasses.
    protected void _postProcessDFOs(WorkflowContext context) { }

    //------------------------------------------------------------
    // Data.
    //------------------------------------------------------------
    protected List<DefaultInfoObject> m_defObjs = null;
    /**
     * Indexed by the file list index in run, so its length must match the out-of-box-server
     * pattern array.
     */
    private String[] m_edgeToInstallNewFileNamePatterns = null;
    /**
     * Paired by index with the install patterns above; run throws if the two lengths differ.
     */
    private String[] m_edgeToOutOfBoxServerNewFileNamePatterns = null;
    /**
     * Numeric id of the relationship bag holding the explicit edges to the install; run hides its
     * first entry while the main file is generated.
     */
    private Integer m_explicitEdgeToInstallPropId = 0;
    /**
     * Id under which the edge-to-server bag is stored, both when run moves the named fallback bag
     * and when it builds the out-of-box-server fragment.
     */
    private Integer m_explicitEdgeToServerPropId = 0;
    /**
     * String key of a relationship bag; if it is present, run moves it under
     * m_explicitEdgeToServerPropId and removes the named entry.
     */
    private String m_explicitEdgeToServerFallbackPropName = null;
    /**
     * Relationship bag whose indexed entries are the CUIDs on the other side of each
     * service-container edge.
     */
    private Integer m_serviceAndContainerEdgePropId = 0;

    /**
     * Attribute name stripped from SI_ARGS on the first edge of each out-of-box-server fragment.
     */
    private static String TYPE_ATTR_VERSION = "version";

    //------------------------------------------------------------
    // Constructors.
    //------------------------------------------------------------
    private FeatureWorkflows(List<DefaultInfoObject> defObjs,
            String[] edgeToInstallNewFileNamePatterns,
            String[] edgeToOutOfBoxServerNewFileNamePatterns,
            Integer explicitEdgeToInstallPropId,
            Integer explicitEdgeToServerPropId,
            String explicitEdgeToServerFallbackPropName,
            Integer serviceAndContainerEdgePropId)
    {
        // Keeps the arrays by reference; the subclasses pass the shared static pattern arrays
        // declared at the end of the class.
        m_defObjs = defObjs;
        m_edgeToInstallNewFileNamePatterns = edgeToInstallNewFileNamePatterns;
        m_edgeToOutOfBoxServerNewFileNamePatterns =
            edgeToOutOfBoxServerNewFileNamePatterns;
        m_explicitEdgeToInstallPropId = explicitEdgeToInstallPropId;
        m_explicitEdgeToServerPropId = explicitEdgeToServerPropId;
        m_explicitEdgeToServerFallbackPropName =
            explicitEdgeToServerFallbackPropName;
        m_serviceAndContainerEdgePropId = serviceAndContainerEdgePropId;
    }

    /**
     * Builds the container variant: each DFO is a service container, and its edges name the
     * services it can host.
     */
    public static FeatureWorkflows
    newServiceContainerWorkflow(List<DefaultInfoObject> defObjs)
    {
        return new ServiceContainerWorkflows(defObjs);
    }

    /**
     * Builds the service variant: each DFO is a service and its edges name its host containers.
     * This variant also runs the graph checks once all of its features are processed.
     */
    public static FeatureWorkflows
    newServiceWorkflow(List<DefaultInfoObject> defObjs)
    {
        return new ServiceWorkflows(defObjs);
    }

    /**
     * Container variant; it does not override _postProcessDFOs, so it records containers and edges
     * but runs no checks itself.
     */
    private static class ServiceContainerWorkflows extends FeatureWorkflows
    {
        public ServiceContainerWorkflows(List<DefaultInfoObject> defObjs)
        {
            // Selects the container property ids, the named fallback bag and the container
            // file-name patterns.
            super(defObjs,
                    serviceContainerToInstallNewFileNamePatterns,
                    serviceContainerToOutOfBoxServerNewFileNamePatterns,
                    PropertyIDs.SI_ADM_SET_CONTAINER_INSTALL,
                    PropertyIDs.SI_CONTAINER_INSTANCES,
                    "SI_SERVERS_FOR_THIS_SERVICECONTAINER",
                    PropertyIDs.SI_SERVICE4SC);
        }

        public void _processServiceAndContainerEdge(WorkflowContext context,
                String thisCuid, String theirCuid)
        {
            // The DFO's own CUID is the container and the edge target is the service, which
            // matches the argument order of processContainerToServiceEdge.
            super.processContainerToServiceEdge(context, thisCuid, theirCuid);
        }

        protected void _processDFO(WorkflowContext context,
                DFOInfoObject dfoObject, String cuid)
        {
            // Get-or-create, since an edge recorded from a service DFO may already have created
            // this entry without a name.
            WorkflowContext.ServiceContainerInfo containerInfo =
                context.m_containerCuidToServiceContainerInfoMap.get(cuid);
            if (null == containerInfo) {
                containerInfo = new WorkflowContext.ServiceContainerInfo();
                context.m_containerCuidToServiceContainerInfoMap.put(cuid,
                        containerInfo);
            }

            containerInfo.m_cuid = cuid;
            // Setting the name is what marks the container as installed; the checks in
            // ServiceWorkflows treat entries with a null name as not installed.
            containerInfo.m_name = dfoObject.properties().getString(PropertyIDs.SI_NAME);
        }

    }

    /**
     * Service variant; besides recording services it links parents to children and vets the whole
     * graph at the end of run.
     */
    private static class ServiceWorkflows extends FeatureWorkflows
    {
        public ServiceWorkflows(List<DefaultInfoObject> defObjs)
        {
            super(defObjs,
                    serviceToInstallNewFileNamePatterns,
                    serviceToOutOfBoxServerNewFileNamePatterns,
                    PropertyIDs.SI_ADM_SET_SI_SERVICE_INSTALL,
                    PropertyIDs.SI_SERVICE_HOSTS,
                    "SI_SERVERS_FOR_THIS_SERVICE",
                    PropertyIDs.SI_ADM_SET_SI_SERVICEC4SERVICE);
        }

        protected void _processServiceAndContainerEdge(
                WorkflowContext context,
                String thisCuid, String theirCuid)
        {
            // Arguments are swapped because here the DFO's own CUID is the service and the edge
            // target is the container.
            super.processContainerToServiceEdge(context, theirCuid, thisCuid);
        }

        protected void _processDFO(WorkflowContext context,
                DFOInfoObject dfoObject, String cuid)
        {
            // Get-or-create, since an earlier edge or a child service may already have created
            // this entry with no name yet.
            WorkflowContext.ServiceInfo serviceInfo =
                context.m_serviceCuidToServiceInfoMap.get(cuid);
            if (null == serviceInfo) {
                serviceInfo = new WorkflowContext.ServiceInfo();
                context.m_serviceCuidToServiceInfoMap.put(cuid, serviceInfo);
            }

            serviceInfo.m_cuid = cuid;
            serviceInfo.m_name = dfoObject.properties().getString(PropertyIDs.SI_NAME);
            // The service class drives the hosting, support-service and category checks in
            // _postProcessDFOs.
            serviceInfo.m_serviceClass =
                dfoObject.properties().getInt(PropertyIDs.SI_SERVICE_CLASS);

            // Fills m_serviceParentCuids from the two dependency-parent property ids; the loop
            // below relies on it being filled first.
            InitSmartServersWorkflows.extractCUIDsFromAttrEdges(
                    dfoObject.properties(),
                    serviceInfo.m_serviceParentCuids,
                    PropertyIDs.SI_ADM_SET_SI_SERVICE_DEPPARENT,
                    PropertyIDs.SI_ADM_ADD_SI_SERVICE_DEPPARENT);
            // Fills m_serviceCategories the same way; only its size is used later, by the category
            // count check.
            InitSmartServersWorkflows.extractCUIDsFromAttrEdges(
                    dfoObject.properties(),
                    serviceInfo.m_serviceCategories,
                    PropertyIDs.SI_ADM_SET_SI_SERVICE_CATEGORIES,
                    PropertyIDs.SI_ADM_ADD_SI_SERVICE_CATEGORIES);

            // Each parent gets this service added to its children, creating a nameless entry when
            // the parent has not been processed yet. The support-service check depends on these
            // child links.
            for (String serviceParentCuid: serviceInfo.m_serviceParentCuids) {
                WorkflowContext.ServiceInfo serviceParentInfo =
                    context.m_serviceCuidToServiceInfoMap.get(serviceParentCuid);
                if (null == serviceParentInfo) {
                    serviceParentInfo = new WorkflowContext.ServiceInfo();
                    context.m_serviceCuidToServiceInfoMap.put(
                            serviceParentCuid, serviceParentInfo);
                }

                // Child links only ever accumulate here; nothing in this class removes them.
                serviceParentInfo.m_serviceChildCuids.add(cuid);
            }
        }

        /**
         * Runs once after every feature of this workflow and only reports through Console,
         * changing nothing. An entry with a null m_name was created by an edge or a dependency but
         * never named by _processDFO, so it counts as not installed.
         */
        protected void _postProcessDFOs(WorkflowContext context)
        {
            // Vet services.
            for (String serviceCuid:
                context.m_serviceCuidToServiceInfoMap.keySet()) {
                WorkflowContext.ServiceInfo serviceInfo =
                    context.m_serviceCuidToServiceInfoMap.get(serviceCuid);
                if (null == serviceInfo) {
                    // Should never happen.
                    Console.echo("Internal error: serviceInfo should never be null here.");
                    continue;
                }
                if (null == serviceInfo.m_name) {
                    // Skip cuids that don't have hard-coded DFO files for now.
                    // These will be trapped as errors in the following loops.
                    continue;
                }

                // Test that service's parent services are installed.
                for (String serviceParentCuid:
                    serviceInfo.m_serviceParentCuids) {
                    WorkflowContext.ServiceInfo serviceParentInfo =
                        context.m_serviceCuidToServiceInfoMap.get(serviceParentCuid);
                    // A parent counts as installed only if it has a map entry with a name, so a
                    // missing entry and a nameless one give the same message. Named parents of
                    // class 11 are reported separately, under a message key that names them a
                    // container support service.
                    if (null == serviceParentInfo ||
                            null == serviceParentInfo.m_name) {
                        Console.echo(RESID.SERVICE_DEPENDS_ON_NONINSTALLED_SERVICE,
                                serviceInfo.m_name, serviceParentCuid);
                    } else if (serviceParentInfo.m_serviceClass == 11) {
                        Console.echo(RESID.SERVICE_DEPENDS_ON_CONTAINER_SUPPORT_SERVICE,
                                serviceInfo.m_name, serviceParentInfo.m_name);
                    }
                }

                // Test that service's host containers are installed.
                if (serviceInfo.m_serviceClass == 0 ||
                    serviceInfo.m_serviceClass == 2) {
                    // Classes 0 and 2 need exactly one host container; for example, two hosts give
                    // SERVICE_SHOULD_BE_HOSTED_BY_1_CONTAINER with a count of 2.
                    if (1 != serviceInfo.m_serviceContainers.size()) {
                        Console.echo(RESID.SERVICE_SHOULD_BE_HOSTED_BY_1_CONTAINER,
                                serviceInfo.m_name,
                                serviceInfo.m_serviceContainers.size());
                    }
                } else if (serviceInfo.m_serviceClass == 1 ||
                        serviceInfo.m_serviceClass == 11) {
                    // Classes 1 and 11 need at least one host, class 10 skips the host count
                    // check, and any other class is reported as unrecognized.
                    if (0 == serviceInfo.m_serviceContainers.size()) {
                        Console.echo(RESID.SERVICE_HOSTED_BY_0_CONTAINERS,
                                serviceInfo.m_name);
                    }
                } else if (serviceInfo.m_serviceClass != 10) {
                    Console.echo(RESID.SERVICE_CLASS_UNRECOGNIZED,
                            serviceInfo.m_name, serviceInfo.m_serviceClass);
                }
                // Whatever the class, each listed host must be a named container; a container CUID
                // that appeared only on a service's edge has no name.
                for (String containerCuid: serviceInfo.m_serviceContainers) {
                    WorkflowContext.ServiceContainerInfo containerInfo =
                        context.m_containerCuidToServiceContainerInfoMap.get(containerCuid);
                    if (null == containerInfo || null == containerInfo.m_name) {
                        Console.echo(RESID.SERVICE_HOSTED_BY_NONINSTALLED_CONTAINER,
                                serviceInfo.m_name, containerCuid);
                    }
                }

                // A support service should be required by at least one
                // service.
                if (serviceInfo.m_serviceClass == 10 &&
                        0 == serviceInfo.m_serviceChildCuids.size()) {
                    Console.echo(RESID.SUPPORT_SERVICE_REQUIRED_BY_0_SERVICES,
                            serviceInfo.m_name);
                }

                // Test that service belongs to the correct number of service
                // categories.
                int nExpectedServiceCategories = 0;
                int nActualServiceCategories = serviceInfo.m_serviceCategories.size();
                // Only classes 0 and 2 expect one category and every other class expects none; for
                // example, class 1 with one category reports expected 0, actual 1.
                if (0 == serviceInfo.m_serviceClass ||
                        2 == serviceInfo.m_serviceClass) {
                    nExpectedServiceCategories = 1;
                }
                if (nActualServiceCategories != nExpectedServiceCategories) {
                    Console.echo(RESID.SERVICE_HAS_UNEXPECTED_SERVICE_CATEGORY_COUNT,
                            serviceInfo.m_name, nExpectedServiceCategories,
                            nActualServiceCategories);
                }
            }

            // Vet Containers.
            for (String containerCuid:
                context.m_containerCuidToServiceContainerInfoMap.keySet()) {
                WorkflowContext.ServiceContainerInfo containerInfo =
                    context.m_containerCuidToServiceContainerInfoMap.get(containerCuid);
                if (null == containerInfo) {
                    // Should never happen.
                    Console.echo("Internal Error: containerInfo should never be null here.");
                    continue;
                }
                if (null == containerInfo.m_name) {
                    // Skip cuids that don't have hard-coded DFO files for now.
                    // These will be trapped as errors in the following loops.
                    continue;
                }

                // Test that container's hostable services are installed.
                for (String serviceCuid: containerInfo.m_hostableServiceCuids) {
                    WorkflowContext.ServiceInfo serviceInfo =
                        context.m_serviceCuidToServiceInfoMap.get(serviceCuid);
                    // The service counts as missing when no named entry exists, which includes
                    // services that appeared only on this container's edges.
                    if (null == serviceInfo || null == serviceInfo.m_name) {
                        // Missing hostable service.
                        Console.echo(RESID.CONTAINER_HOSTS_NONINSTALLED_SERVICE,
                                containerInfo.m_name, serviceCuid);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------
    // Methods.
    //------------------------------------------------------------
    public int init(WorkflowContext context)
    {
        // No setup is needed before run; it always reports success.
        return 0;
    }

    //--------------------------------------------------------------------------
    // Generates and commits the deployment files for each feature.
    //--------------------------------------------------------------------------
    public int run(WorkflowContext context)
    {
        // Index of the main DFO file list; only CUIDs from this list are recorded as imported
        // features.
        final int ITER0_MAINDFO = 0;
        // Index of the language-defaults list. Files in it produce only the main deployment file,
        // with no fragments and no _processDFO call.
        final int ITER1_LANGDFTS = 1;

        // A loop invariant for the code below: both pattern arrays must have
        // the same length.
        if (m_edgeToInstallNewFileNamePatterns.length !=
                m_edgeToOutOfBoxServerNewFileNamePatterns.length) {
            throw new RuntimeException("Internal error: m_edgeToInstallNewFileNamePatterns.length != m_edgeToOutOfBoxServerNewFileNamePatterns.length");
        }

        // Each feature is handled on its own; an exception in one is echoed and the loop moves on
        // to the next feature.
        for (DefaultInfoObject defObj: m_defObjs) {
            // Holds the one-object collection being committed so the SDKException handler can
            // print that deployment file; it stays null until the commit loop starts.
            IInfoObjects infoObjsToCommit = null;

            try {
                // Counts failures across all files of this feature; any failure blocks the whole
                // feature's commit.
                int nerrors = 0;
                String caption = defObj.getCaption();

                Console.echo(RESID.GENERATING_DFO_FILES, caption);

                // Collects every deployment object built for this feature; nothing is committed
                // until all of its files are processed.
                IInfoObjects deploymentObjs = context.m_infostore.newInfoObjectCollection();
                List<IDFOFile>[] dfoFileLists = defObj.getFileLists();
                // With the one-entry pattern arrays, at most two lists are allowed. Index 0 uses
                // pattern 0, and index 1, the language defaults, never reads a pattern.
                if (dfoFileLists.length > m_edgeToOutOfBoxServerNewFileNamePatterns.length + 1) {
                    // A loop invariant for the code below.
                    throw new RuntimeException("Internal error: dfoFileLists.length > m_edgeToOutOfBoxServerNewFileNamePatterns.length + 1");
                }

                for (int i = 0; i < dfoFileLists.length; i++) {
                    List<IDFOFile> dfoFileList = dfoFileLists[i];

                    for (IDFOFile dfoFile: dfoFileList) {
                        // Errors are caught per file, so the remaining files of the feature are
                        // still processed and counted.
                        try {
                            // Validate infoobjects in the input list of DFO files.  This will
                            // throw a SAXParseException if the DFO file is malformed.
                            DFOInfoObject dfoObject = (DFOInfoObject) dfoFile.getInfoObjects(context).get(0);

                            // Cache all service, service container, and dependency information.
                            DFOPropertyBag.DFOProperty cuidProp = (DFOPropertyBag.DFOProperty)
                                    dfoObject.dfoproperties().getProperty(PropertyIDs.SI_CUID);
                            if (null == cuidProp) {
                                // si_cuid really is vital. Skip erroneous DFO.
                                Console.echo(RESID.DFOFILE_MISSING_CUID, dfoFile.getDFOFileName(context));
                                continue;
                            }

                            String cuid = (String) cuidProp.getValue();
                            if (null == cuid || 0 == cuid.length()) {
                                // Treat empty CUIDs as missing CUIDs.
                                Console.echo(RESID.DFOFILE_MISSING_CUID, dfoFile.getDFOFileName(context));
                                continue;
                            }

                            if (i == ITER0_MAINDFO) {
                                context.m_importedFeatureCuids.add(cuid);
                            }

                            // These bags and properties are read before the relationships bag is
                            // changed, and are later copied onto the first edge of the
                            // out-of-box-server fragment; each may be null.
                            DFOPropertyBag configPropBag = (DFOPropertyBag)
                                dfoObject.dfoproperties().getProperties(PropertyIDs.SI_CONFIG);

                            DFOPropertyBag deploymentDescriptorPropBag = (DFOPropertyBag)
                                dfoObject.dfoproperties().getProperties(PropertyIDs.SI_DEPLOYMENT_DESCRIPTOR);

                            DFOPropertyBag.DFOProperty serviceClassProp = (DFOPropertyBag.DFOProperty)
                                dfoObject.dfoproperties().getProperty(PropertyIDs.SI_SERVICE_CLASS);

                            DFOPropertyBag.DFOProperty serviceTypeProp = (DFOPropertyBag.DFOProperty)
                                dfoObject.dfoproperties().getProperty(PropertyIDs.SI_SERVICE_TYPE);

                            DFOPropertyBag.DFOProperty serviceVersionProp = (DFOPropertyBag.DFOProperty)
                                dfoObject.dfoproperties().getProperty(PropertyIDs.SI_SERVICE_VERSION);

                            DFOPropertyBag relsPropBag = (DFOPropertyBag)
                                dfoObject.dfoproperties().getProperties(PropertyIDs.SI_RELATIONSHIPS);

                            DFOPropertyBag edgeToInstallPropBag = null;
                            DFOPropertyBag firstEdgeToInstallPropBag = null;
                            DFOPropertyBag.DFOProperty totalProp = null;
                            // Saved total, written back after the main file is built; it is only
                            // used when totalProp is found.
                            Object firstEdgeTotal = 0;
                            if (null != relsPropBag) {
                                // Hide the first edge to the install and zero its total while
                                // the main DFO file is generated; both are restored below.
                                edgeToInstallPropBag = (DFOPropertyBag)relsPropBag.getProperties(m_explicitEdgeToInstallPropId);
                                if (null != edgeToInstallPropBag) {
                                    // Takes entry "1" out of the edge-to-install bag and keeps its
                                    // value so it can be put back under the same key.
                                    Object firstEdgeToInstallProp = edgeToInstallPropBag.removeLocal("1");
                                    if (null != firstEdgeToInstallProp) {
                                        firstEdgeToInstallPropBag = (DFOPropertyBag) ((DFOPropertyBag.DFOProperty)firstEdgeToInstallProp).getValue();
                                    }

                                    totalProp = (DFOPropertyBag.DFOProperty)edgeToInstallPropBag.get(PropertyIDs.SI_TOTAL);
                                    if (null != totalProp) {
                                        firstEdgeTotal = totalProp.getValue();
                                        // The original total, for example 3, is zeroed here and
                                        // set back to 3 once the main file has been built.
                                        totalProp.setValue(0);
                                    }
                                }

                                // Moving the fallback bag before the main file is generated makes
                                // that file carry the edge-to-server bag under the numeric id
                                // instead of the string name.
                                if (null != relsPropBag.getProperties(m_explicitEdgeToServerFallbackPropName)) {
                                    DFOPropertyBag edgeToServerPropBag =
                                        (DFOPropertyBag)relsPropBag.getProperties(m_explicitEdgeToServerFallbackPropName);
                                    // The bag is stored under the id before the named entry is
                                    // removed, so it is not lost in between.
                                    relsPropBag.setProperty(m_explicitEdgeToServerPropId, edgeToServerPropBag);
                                    relsPropBag.removeLocal(m_explicitEdgeToServerFallbackPropName);
                                }

                                // Record the edges between services and service containers.
                                if (null != m_serviceAndContainerEdgePropId) {
                                    DFOPropertyBag bag = (DFOPropertyBag)relsPropBag.getProperties(m_serviceAndContainerEdgePropId);
                                    if (null != bag) {
                                        // Entries are keyed "1" through total and blank ones are
                                        // skipped; a total of 3 with entry "2" empty records two
                                        // edges.
                                        int total = bag.getInt(PropertyIDs.SI_TOTAL);
                                        for (int j = 1; j <= total; j++) {
                                            String str_idx = Integer.toString(j);
                                            String theirCuid = bag.getString(str_idx);
                                            if (null != theirCuid && theirCuid.length() > 0) {
                                                // The subclass decides which of the two CUIDs is the
                                                // container and which is the service.
                                                _processServiceAndContainerEdge(context, cuid, theirCuid);
                                            }
                                        }
                                    }
                                }
                            }

                            // Wraps the DFO, with its first edge hidden and its total zeroed,
                            // using the source file's own name pattern and matcher.
                            DFOFileAdaptor dfoFileWrapper =
                                new DFOFileAdaptor(dfoObject,
                                        dfoFile.getNewFileNamePattern(),
                                        dfoFile.getMatcher());
                            // A negative result counts as one error but does not stop the
                            // fragments below from being built.
                            if (dfoFileWrapper.toDeploymentFileInfoObject(context, deploymentObjs) < 0) {
                                nerrors++;
                            }


                            // Restore totals and relationship if necessary so that the in-memory data structure
                            // is identical to the on-disk data structure.
                            if (null != edgeToInstallPropBag) {
                                if (null != firstEdgeToInstallPropBag) {
                                    // Puts the hidden first edge back under key "1", so the
                                    // fragments built below and the in-memory DFO see every edge
                                    // again.
                                    edgeToInstallPropBag.setProperty("1", firstEdgeToInstallPropBag);
                                }
                                if (null != totalProp) {
                                    totalProp.setValue(firstEdgeTotal);
                                }
                            }

                            // Wrap the DFO as an edge-to-install file.
                            if (i != ITER1_LANGDFTS) {
                                // The fragment starts as a new DFO with the same top-level name
                                // and attributes, and then gets only si_cuid and si_relationships.
                                DFOInfoObject dfoEdgeToInstallContents =
                                    new DFOInfoObject(
                                            dfoObject.getTopLevelPropertyBagName(),
                                            dfoObject.dfoproperties().attributes());

                                // Add 1st, si_cuid prop.
                                dfoEdgeToInstallContents.dfoproperties().putProperty(PropertyIDs.SI_CUID, cuidProp);

                                // Add 2nd, si_relationships prop with optional attributes.
                                Map<String, String> attributes = null;
                                if (null != relsPropBag) {
                                    attributes = relsPropBag.attributes();
                                }
                                DFOPropertyBag rels2PropBag =
                                    dfoEdgeToInstallContents.dfoproperties().addProperties(PropertyIDs.SI_RELATIONSHIPS, attributes);

                                // Uses the install pattern for this list index together with the
                                // source file's matcher.
                                DFOFileAdaptor dfoEdgeToInstallFile =
                                    new DFOFileAdaptor(dfoEdgeToInstallContents,
                                            m_edgeToInstallNewFileNamePatterns[i],
                                            dfoFile.getMatcher());

                                if (null != edgeToInstallPropBag) {
                                    // Before we set the property, see if fragment is already installed
                                    // and clean up erroneous edge if necessary to fix bad data
                                    String dfoFilename = dfoEdgeToInstallFile.getDFOFileName(context);
                                    // Queries the installed feature and may commit a correction to
                                    // it before the fragment takes the edge bag.
                                    cleanUpRelationshipProp(context, dfoFilename, cuid, edgeToInstallPropBag);
                                    // The fragment carries the whole edge-to-install bag, first
                                    // edge included.
                                    rels2PropBag.setProperty(m_explicitEdgeToInstallPropId, edgeToInstallPropBag);
                                }

                                // A failed conversion counts as an error, as it does for the main
                                // file.
                                if (dfoEdgeToInstallFile.toDeploymentFileInfoObject(context, deploymentObjs) < 0) {
                                    nerrors++;
                                }
                            }

                            // Wrap the DFO as an edge-to-out-of-box-server file.
                            if (i != ITER1_LANGDFTS) {
                                DFOInfoObject dfoEdgeToOutOfBoxServerContents =
                                    new DFOInfoObject(
                                            dfoObject.getTopLevelPropertyBagName(),
                                            dfoObject.dfoproperties().attributes());

                                // Add 1st, si_cuid prop.
                                dfoEdgeToOutOfBoxServerContents.dfoproperties().putProperty(PropertyIDs.SI_CUID, cuidProp);

                                // Add 2nd, si_relationships prop with optional attributes.
                                Map<String, String> attributes = null;
                                if (null != relsPropBag) {
                                    attributes = relsPropBag.attributes();
                                }
                                DFOPropertyBag rels2PropBag =
                                        dfoEdgeToOutOfBoxServerContents.dfoproperties().addProperties(PropertyIDs.SI_RELATIONSHIPS, attributes);

                                // Reuse the explicit edge to the install as the edge to the server.
                                DFOPropertyBag edgeToServerPropBag = edgeToInstallPropBag;
                                // edgeToServerPropBag is the same object as edgeToInstallPropBag,
                                // so the first-edge changes below are made on that shared bag.
                                rels2PropBag.setProperty(m_explicitEdgeToServerPropId, edgeToServerPropBag);

                                // Entry "1" is the first edge, restored above; it receives the
                                // feature's CUID and the server settings copied below.
                                DFOPropertyBag firstEdgeToServerPropBag = (DFOPropertyBag) edgeToServerPropBag.getProperties("1", true);
                                firstEdgeToServerPropBag.putProperty(PropertyIDs.SI_CUID, cuidProp);
                                firstEdgeToServerPropBag.setProperty(PropertyIDs.SI_USE_DEFAULT_VALUES, false);

                                // Copy the config, deployment descriptor and service
                                // properties onto the first edge.
                                if (null != configPropBag) {
                                    // Config and deployment descriptor are set as bags and the
                                    // service properties are put as properties, each only when the
                                    // source DFO had it.
                                    firstEdgeToServerPropBag.setProperty(PropertyIDs.SI_CONFIG, configPropBag);
                                }

                                if (null != deploymentDescriptorPropBag) {
                                    firstEdgeToServerPropBag.setProperty(PropertyIDs.SI_DEPLOYMENT_DESCRIPTOR, deploymentDescriptorPropBag);
                                }

                                if (null != serviceClassProp) {
                                    firstEdgeToServerPropBag.putProperty(PropertyIDs.SI_SERVICE_CLASS, serviceClassProp);
                                }
                                if (null != serviceTypeProp) {
                                    firstEdgeToServerPropBag.putProperty(PropertyIDs.SI_SERVICE_TYPE, serviceTypeProp);
                                }
                                if (null != serviceVersionProp) {
                                    firstEdgeToServerPropBag.putProperty(PropertyIDs.SI_SERVICE_VERSION, serviceVersionProp);
                                }

                                // Strip the version attribute from SI_ARGS.
                                DFOPropertyBag execBag = (DFOPropertyBag)
                                    firstEdgeToServerPropBag.getProperties(PropertyIDs.SI_EXEC);
                                if (null != execBag) {
                                    DFOPropertyBag.DFOProperty args = (DFOPropertyBag.DFOProperty)
                                        execBag.get(PropertyIDs.SI_ARGS);
                                    if (null != args) {
                                        // Only the version attribute of SI_ARGS is removed; the
                                        // argument value and its other attributes stay.
                                        args.attributes().remove(TYPE_ATTR_VERSION);
                                    }
                                }

                                // Uses the out-of-box-server pattern at the same index as the
                                // install pattern.
                                DFOFileAdaptor dfoEdgeToOutOfBoxServerFile =
                                        new DFOFileAdaptor(dfoEdgeToOutOfBoxServerContents,
                                                m_edgeToOutOfBoxServerNewFileNamePatterns[i],
                                                dfoFile.getMatcher());

                                // Get or initialize the list of DFO file wrappers associated with
                                // this CUID.
                                // Add wrapped DFO file to list of DFO files associated with this
                                // CUID.
                                List<IDFOFile> dfoWrapperFileList = context.m_cuidToDFOFileLists.get(cuid);
                                // Get-or-create the per-CUID list in the shared context. This
                                // fragment is stored there and is not added to deploymentObjs, so
                                // it is not committed by this loop.
                                if (null == dfoWrapperFileList) {
                                    dfoWrapperFileList = new ArrayList<IDFOFile>();
                                    context.m_cuidToDFOFileLists.put(cuid, dfoWrapperFileList);
                                }
                                dfoWrapperFileList.add(dfoEdgeToOutOfBoxServerFile);
                            }

                            // Called last, after every conversion for the file, and only for lists
                            // other than the language defaults.
                            if (i != ITER1_LANGDFTS) {
                                // Flesh out WorkflowContext with cuid-to-name mapping and service dependencies.
                                _processDFO(context, dfoObject, cuid);
                            }
                        } catch (SAXParseException e) {
                            // A malformed DFO file counts as an error for the feature, like any
                            // other exception below.
                            Console.echo(e);
                            nerrors++;
                        } catch (Exception e)
                        {
                            Console.echo(e);
                            nerrors++;
                        }
                    }
                }
                // One failed file means none of this feature's deployment objects are committed.
                if (nerrors == 0)
                {
                    // Commit the deployment files one at a time.
                    Console.echo(RESID.COMMITTING_DFOFILES, caption);
                    for (Object obj: deploymentObjs)
                    {
                        // Committing one object at a time lets a failing object be
                        // reported on its own.
                        infoObjsToCommit = context.m_infostore.newInfoObjectCollection();
                        infoObjsToCommit.add(obj);
                        // Each object is committed in its own collection, so a failure stops the
                        // loop with earlier objects already committed and leaves infoObjsToCommit
                        // holding the last object passed to commit.
                        context.m_infostore.commit(infoObjsToCommit, true);
                    }
                    Console.echo(RESID.COMMIT_DFOFILES_SUCCESS, caption);
                }
                else
                {
                    Console.echo(RESID.COMMIT_DFOFILES_ABORT, caption);
                }
            }
            catch (SDKException e)
            {
                Console.echo(e);
                // A one-object collection here holds the object the commit loop was last working
                // on, so its content is printed along with the exception.
                if (infoObjsToCommit != null && infoObjsToCommit.size() == 1)
                {
                    Console.echoDFOContent((IDeploymentFile)infoObjsToCommit.get(0));
                }
            }
            catch (Exception e)
            {
                Console.echo(e);
            }
            finally
            {
                // A blank line separates the output of consecutive features, whether they
                // succeeded or failed.
                Console.echo("");
            }
        }

        // Runs once after all features, so the checks see every DFO and edge recorded in this run.
        _postProcessDFOs(context);

        // Returns 0 even when features failed; failures are only reported through Console.
        return 0;
    }


    /**
     * Records one hosting edge in both directions: the service joins the container's hostable set
     * and the container joins the service's container collection. Missing entries are created with
     * only a CUID, so they stay nameless until a DFO for that CUID is processed. A duplicate edge
     * is reported, and the call still goes on to record the container on the service.
     */
    private void processContainerToServiceEdge(
            WorkflowContext context, String containerCuid, String serviceCuid)
    {
        WorkflowContext.ServiceContainerInfo containerInfo =
            context.m_containerCuidToServiceContainerInfoMap.get(containerCuid);
        if (null == containerInfo) {
            containerInfo = new WorkflowContext.ServiceContainerInfo();
            context.m_containerCuidToServiceContainerInfoMap.put(containerCuid,
                    containerInfo);
            containerInfo.m_cuid = containerCuid;
        }

        Set<String> serviceCuidSet =
            containerInfo.m_hostableServiceCuids;
        // The check comes before the add, so the second identical edge is the one reported.
        if (serviceCuidSet.contains(serviceCuid)) {
            Console.echo(RESID.DUP_SERVICE_AND_CONTAINER_EDGE,
                    containerCuid, serviceCuid);
        }
        serviceCuidSet.add(serviceCuid);

        WorkflowContext.ServiceInfo serviceInfo =
            context.m_serviceCuidToServiceInfoMap.get(serviceCuid);
        if (null == serviceInfo) {
            serviceInfo = new WorkflowContext.ServiceInfo();
            context.m_serviceCuidToServiceInfoMap.put(serviceCuid, serviceInfo);
            serviceInfo.m_cuid = serviceCuid;
        }

        serviceInfo.m_serviceContainers.add(containerCuid);
    }




    /**
     * When the feature is already installed and this fragment's file name is not among its
     * registered default object fragments, removes from the installed feature each edge to the
     * install whose SI_ID also appears in the new fragment. The feature is committed if anything
     * was removed. Nothing happens when the query does not return exactly one object or the
     * installed feature lacks either bag.
     */
    private final void cleanUpRelationshipProp(
            WorkflowContext context,
            String dfoFileName,
            String featureCuid,
            DFOPropertyBag edgeToInstallPropBag) throws SDKException
    {
        // Single quotes in the CUID are doubled before it is placed inside the quoted literal.
        final String query =
            "select si_relationships, si_default_object_fragments" +
            " from ci_systemobjs where (si_cuid = '" + featureCuid.replace("'", "''") + "')";
        List<IInfoObject> installedFeatures = new ArrayList<IInfoObject>();
        InitSmartServersWorkflows.query(context.m_infostore, query, installedFeatures);
        // Don't do anything if feature isn't installed
        if (installedFeatures.size() == 1)
        {
            IInfoObject featureInfoObj = installedFeatures.get(0);
            SDKPropertyBag featureDefObjFragProps = (SDKPropertyBag)
                featureInfoObj.properties().getProperties(PropertyIDs.SI_DEFAULT_OBJECT_FRAGMENTS);
            SDKPropertyBag featureRelsPropBag = (SDKPropertyBag)
                featureInfoObj.properties().getProperties(PropertyIDs.SI_RELATIONSHIPS);
            SDKPropertyBag featureEdgeToInstallPropBag = null;
            if (null != featureRelsPropBag) {
                featureEdgeToInstallPropBag =
                    (SDKPropertyBag)featureRelsPropBag.getProperties(m_explicitEdgeToInstallPropId);
            }
            // If the feature relationship property is missing or there aren't
            // any registered default object fragments, then bail out
            if (featureEdgeToInstallPropBag != null && featureDefObjFragProps != null)
            {
                // Fragments are keyed "1" through SI_TOTAL; the loop keeps scanning after a match,
                // and the flag only records whether any file name matched.
                int totalObjFrags = featureDefObjFragProps.getInt(PropertyIDs.SI_TOTAL);
                boolean isThisFragPresent = false;
                // Search for the objectfragment in the list
                for (int fragIndex = 1; fragIndex <= totalObjFrags; fragIndex++)
                {
                    String indexStr = Integer.toString(fragIndex);
                    String fragFilenameStr = featureDefObjFragProps.getProperties(indexStr).getString(PropertyIDs.SI_FILENAME);
                    if (fragFilenameStr.equals(dfoFileName))
                        isThisFragPresent = true;
                }
                // Fragment is not present so we need to possibly clean up the relationship property
                if (false == isThisFragPresent)
                {
                    // Create an object list to allow us to update it later
                    IInfoObjects infoObjsToClean = context.m_infostore.newInfoObjectCollection();
                    // Let's build a list of OBJCUIDs that we are expecting to see
                    HashSet<String> dfoInstallCuids = new HashSet<String>();
                    // First we need to iterate over the recently imported fragment file
                    int dfoPropTotal = edgeToInstallPropBag.getInt(PropertyIDs.SI_TOTAL);
                    // Collects the SI_ID of each indexed edge in the new fragment's bag, skipping
                    // null entries.
                    for (int dfoPropIndx = 1; dfoPropIndx <= dfoPropTotal; dfoPropIndx++)
                    {
                        // Pull out the indexed property
                        String indexStr = Integer.toString(dfoPropIndx);
                        // Retrieve it cast to the correct type
                        DFOPropertyBag dfoProperty = (DFOPropertyBag)edgeToInstallPropBag.getProperties(indexStr);
                        if (null != dfoProperty)
                        {
                            // Get the CUID value
                            String dfoInstallCuid = dfoProperty.getString(PropertyIDs.SI_ID);
                            dfoInstallCuids.add(dfoInstallCuid);
                        }
                    }
                    // Let's iterate over the feature object and see if we can find any erroneous edges
                    int featurePropTotal = featureEdgeToInstallPropBag.getInt(PropertyIDs.SI_TOTAL);
                    // Tracks the shrinking count as entries are removed, so the loop bound moves
                    // with it.
                    int newFeatureTotal = featurePropTotal;
                    // The helper addresses entries from index 0, unlike the 1-based string keys
                    // used above.
                    PropertyArrayHelper<SDKPropertyBag> featureEdgeToInstallPropertyHelper =
                        new PropertyArrayHelper<SDKPropertyBag>(featureEdgeToInstallPropBag,
                            PropertyIDs.SI_TOTAL);
                    // Example: installed SI_IDs [A, B, C] with B in the new fragment. Index 0
                    // keeps A, index 1 removes B and the count drops to 2, the index steps back to
                    // 0 and then on to 1, where C now sits and is kept.
                    for (int featurePropIndx = 0; featurePropIndx < newFeatureTotal; featurePropIndx++)
                    {
                        // Pull out the CUID
                        String infoStoreInstallCuid = featureEdgeToInstallPropertyHelper.get(featurePropIndx).getString(PropertyIDs.SI_ID);

                        // An installed edge is dropped when the new fragment already carries an
                        // edge with the same SI_ID.
                        if (dfoInstallCuids.contains(infoStoreInstallCuid))
                        {
                            Console.echo(
                                    "Detected and removing erroneous edge to install property from: " +
                                    featureInfoObj.getTitle() + ".");
                            featureEdgeToInstallPropertyHelper.remove(featurePropIndx);
                            newFeatureTotal--;
                            // Steps back so the entry that shifted into this slot is checked next.
                            featurePropIndx--;
                        }
                    }
                    // If any edges were removed, commit the feature back into the infostore
                    if (featurePropTotal != newFeatureTotal)
                    {
                        // Only a changed count triggers the commit, and the whole feature object
                        // is committed in its own collection.
                        infoObjsToClean.add(featureInfoObj);
                        context.m_infostore.commit(infoObjsToClean, true);
                        Console.echo(
                                "Erroneous edge to install property removal from: " +
                                featureInfoObj.getTitle() + " successfully committed.");
                    }
                }
            }
        }
    }
    //------------------------------------------------------------
    // String resources.
    //------------------------------------------------------------
    private static final String[] serviceContainerToInstallNewFileNamePatterns =
    {
        "ServerIntelligence_ServiceContainer_%1%ServiceContainer_To_%INSTALL_NAME%_dfo_frag.xml",
    };

    /**
     * Service counterpart of the container install pattern above; both arrays have a single entry,
     * used for file list index 0.
     */
    private static final String[] serviceToInstallNewFileNamePatterns =
    {
        "ServerIntelligence_Service_%1%Service_To_%INSTALL_NAME%_dfo_frag.xml",
    };

    /**
     * Out-of-box-server pattern for containers, paired by index with the container install
     * pattern; run checks that the pair have equal lengths.
     */
    private static final String[] serviceContainerToOutOfBoxServerNewFileNamePatterns =
    {
        "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_OutOfBox%SERVER_NAME%Server_%1%ServiceContainer_dfo_frag.xml",
    };

    /**
     * Service counterpart, paired by index with serviceToInstallNewFileNamePatterns.
     */
    private static final String[] serviceToOutOfBoxServerNewFileNamePatterns =
    {
        "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_OutOfBox%SERVER_NAME%Server_%1%Service_dfo_frag.xml",
    };
}
