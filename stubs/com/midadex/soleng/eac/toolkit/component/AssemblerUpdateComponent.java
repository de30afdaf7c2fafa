/*
 * Stand-in for the deployment toolkit's Assembler component (the toolkit can't be had here): only
 * the lookup of Assembler URLs and credentials that UsageCollector calls.
 */
package com.midadex.soleng.eac.toolkit.component;

import com.midadex.soleng.eac.toolkit.component.cluster.AppServerCluster;
import com.midadex.soleng.eac.toolkit.util.http.Credentials;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssemblerUpdateComponent {

    /**
     * Maps each Assembler's base URL followed by path to its credentials, null where it has none;
     * an empty map for a null list.
     */
    public static Map<String, Credentials> getAssemblerUrlsAndCredentials(
            List<AppServerCluster> clusters, String path) {
        Map<String, Credentials> urls = new LinkedHashMap<String, Credentials>();
        if (clusters != null) {
            for (AppServerCluster cluster : clusters) {
                for (Map.Entry<String, Credentials> assembler : cluster.getAssemblers().entrySet()) {
                    urls.put(assembler.getKey() + path, assembler.getValue());
                }
            }
        }
        return urls;
    }
}
