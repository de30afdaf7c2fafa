/*
 * Stand-in for the deployment toolkit's Dgraph cluster (the toolkit can't be had here).
 */
package com.midadex.soleng.eac.toolkit.component.cluster;

import com.midadex.soleng.eac.toolkit.component.DgraphComponent;

import java.util.List;

public class DgraphCluster {

    private boolean enabled;

    private List<DgraphComponent> dgraphs;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<DgraphComponent> getDgraphs() {
        return dgraphs;
    }

    public void setDgraphs(List<DgraphComponent> dgraphs) {
        this.dgraphs = dgraphs;
    }
}
