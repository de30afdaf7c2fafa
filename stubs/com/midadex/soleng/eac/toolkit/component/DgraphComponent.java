/*
 * Stand-in for the deployment toolkit's Dgraph component (the toolkit can't be had here): the
 * host, port and certificate file that UsageCollector reads.
 */
package com.midadex.soleng.eac.toolkit.component;

import com.midadex.soleng.eac.toolkit.base.EacElement;

public class DgraphComponent extends EacElement {

    private String hostId;

    private int port;

    private String certFile;

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCertFile() {
        return certFile;
    }

    public void setCertFile(String certFile) {
        this.certFile = certFile;
    }
}
