// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.setup;

import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;

import java.io.File;
import java.util.Arrays;

/**
 * Uploads every file of a deploy directory as a DeploymentFile object titled after the file: the
 * one of that title is updated, else a new one is created.
 */
public class InstallEntDfoWrapper {
    /**
     * args: CMS, user, password, authentication, optional "AutoDelete", deploy dir. The session
     * is the caller's. AutoDelete deletes each uploaded file. Returns 0, or -1 when a file could
     * not be read, committed or deleted (the others are still uploaded).
     */
    @SuppressWarnings("unchecked")
    public static int run(String[] args, IEnterpriseSession session) {
        boolean autoDelete = args.length == 6 && "AutoDelete".equals(args[4]);
        File[] files = new File(args[args.length - 1]).listFiles(File::isFile);
        if (files == null || session == null) {
            System.out.println("Cannot upload the deployment files of " + args[args.length - 1]
                + (session == null ? ": no CMS session" : ": not a readable directory"));
            return -1;
        }
        Arrays.sort(files);
        int result = 0;
        for (File file : files) {
            try {
                IInfoStore infoStore = (IInfoStore)session.getService("InfoStore");
                IInfoObjects found = infoStore.query("select * from ci_systemobjects where si_obtype = 66"
                    + " and si_name = '" + file.getName().replace("'", "''") + "'");
                IInfoObjects objs = infoStore.newInfoObjectCollection();
                IDeploymentFile depFile;
                if (found.isEmpty()) {
                    depFile = (IDeploymentFile)objs.add("DeploymentFile");
                } else {
                    depFile = (IDeploymentFile)found.get(0);
                    objs.add(depFile);
                }
                depFile.setTitle(file.getName());
                depFile.setDFOContentFromFile(file.getPath());
                infoStore.commit(objs);
                System.out.println((found.isEmpty() ? "Uploaded " : "Updated ") + file.getName());
                if (autoDelete && !file.delete()) {
                    throw new IllegalStateException("cannot delete " + file);
                }
            } catch (Exception e) {
                System.out.println("Deployment file " + file.getName() + ": " + e.getMessage());
                result = -1;
            }
        }
        return result;
    }
}
