/*
 * Stand-in for the deployment toolkit's HTTP client factory (the toolkit can't be had here).
 */
package com.midadex.soleng.eac.toolkit.utility;

import java.net.URI;

import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientUtility {

    /**
     * A builder for a client that reaches the URI over http, or https with the JVM's own trust
     * store and the javax.net.ssl system properties.
     */
    public static HttpClientBuilder getHttpClient(URI uri) {
        return HttpClientBuilder.create().useSystemProperties();
    }
}
