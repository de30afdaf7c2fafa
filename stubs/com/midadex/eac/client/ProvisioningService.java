/*
 * Stand-in for the EAC client's provisioning service. The EAC is a server that commands other
 * machines and is not rebuilt here: this one keeps the applications that the host's code
 * provisions in memory, one store for the whole JVM, whatever endpoint address is set.
 */
package com.midadex.eac.client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;

public class ProvisioningService {

    private static final Map<String, ApplicationType> APPLICATIONS = new ConcurrentHashMap<String, ApplicationType>();

    public ProvisioningPort getProvisioningService() {
        return new InMemoryProvisioningPort();
    }

    private static class InMemoryProvisioningPort implements ProvisioningPort, BindingProvider {

        private final Map<String, Object> requestContext = new HashMap<String, Object>();

        private final Map<String, Object> responseContext = new HashMap<String, Object>();

        @Override
        public ApplicationType getApplication(String appId) {
            ApplicationType application = APPLICATIONS.get(appId);
            if (application == null) {
                throw new IllegalArgumentException("Application '" + appId + "' is not provisioned");
            }
            return application;
        }

        @Override
        public void provisionApplication(ApplicationType application) {
            APPLICATIONS.put(application.getAppId(), application);
        }

        @Override
        public Map<String, Object> getRequestContext() {
            return requestContext;
        }

        @Override
        public Map<String, Object> getResponseContext() {
            return responseContext;
        }

        @Override
        public Binding getBinding() {
            throw new UnsupportedOperationException();
        }

        @Override
        public EndpointReference getEndpointReference() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
            throw new UnsupportedOperationException();
        }
    }
}
