/*
 * Stand-in for the EAC client's provisioned application (the EAC can't be had here).
 */
package com.midadex.eac.client;

public class ApplicationType {

    private final String appId;

    private final HostType[] hosts;

    public ApplicationType(String appId, HostType[] hosts) {
        this.appId = appId;
        this.hosts = hosts;
    }

    public String getAppId() {
        return appId;
    }

    public HostType[] getHosts() {
        return hosts;
    }
}
