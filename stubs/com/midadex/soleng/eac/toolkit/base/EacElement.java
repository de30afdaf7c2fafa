/*
 * Stand-in for the deployment toolkit's base class of configured components (the toolkit can't be
 * had here): the fields and members that UsageCollector uses, and the setters the host configures.
 */
package com.midadex.soleng.eac.toolkit.base;

public class EacElement {

    protected String elementId;

    protected String appName;

    protected String eacHost;

    protected int eacPort;

    protected String workingDir;

    protected boolean sslEnabled;

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setEacHost(String eacHost) {
        this.eacHost = eacHost;
    }

    public void setEacPort(int eacPort) {
        this.eacPort = eacPort;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }
}
