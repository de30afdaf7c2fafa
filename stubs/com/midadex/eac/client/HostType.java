/*
 * Stand-in for the EAC client's host description (the EAC can't be had here).
 */
package com.midadex.eac.client;

public class HostType {

    private final String hostID;

    private final String hostname;

    public HostType(String hostID, String hostname) {
        this.hostID = hostID;
        this.hostname = hostname;
    }

    public String getHostID() {
        return hostID;
    }

    public String getHostname() {
        return hostname;
    }
}
