/*
 * Stand-in for the deployment toolkit's application server cluster (the toolkit can't be had
 * here): it holds its Assemblers, each a base URL such as http://localhost:8006/assembler with
 * its credentials.
 */
package com.midadex.soleng.eac.toolkit.component.cluster;

import com.midadex.soleng.eac.toolkit.util.http.Credentials;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppServerCluster {

    private final Map<String, Credentials> assemblers = new LinkedHashMap<String, Credentials>();

    /**
     * credentials may be null for an Assembler that asks for none.
     */
    public void addAssembler(String baseUrl, Credentials credentials) {
        assemblers.put(baseUrl, credentials);
    }

    public Map<String, Credentials> getAssemblers() {
        return assemblers;
    }
}
