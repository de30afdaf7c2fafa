/*
 * Stand-in for the deployment toolkit's HTTP credentials (the toolkit can't be had here): a user
 * name and password sent as HTTP Basic authentication.
 */
package com.midadex.soleng.eac.toolkit.util.http;

import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.HttpClientBuilder;

public class Credentials {

    private final String userName;

    private final String password;

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Adds the Basic authorization header to the request; the builder is left as it is.
     */
    public void applyCredentials(HttpClientBuilder httpClientBuilder, HttpGet httpGet)
            throws AuthenticationException {
        httpGet.addHeader(new BasicScheme().authenticate(
                new UsernamePasswordCredentials(userName, password), httpGet, null));
    }

    /**
     * Takes back what applyCredentials added, so the request can be reused.
     */
    public void clearCredentials(HttpClientBuilder httpClientBuilder, HttpGet httpGet) {
        httpGet.removeHeaders(AUTH.WWW_AUTH_RESP);
    }
}
