/*
 * Stand-in for the EAC client's provisioning interface (the EAC can't be had here).
 */
package com.midadex.eac.client;

public interface ProvisioningPort {

    /**
     * Throws IllegalArgumentException for an application that was never provisioned.
     */
    ApplicationType getApplication(String appId);

    void provisionApplication(ApplicationType application);
}
