/*
 * Checks hostnames for TLS connections. A host given as an IP address literal is accepted
 * outright, and any other hostname goes to the library's default verifier. A single shared
 * instance is handed out through the static accessor.
 */
package com.altatro.connector.configuration;

import com.google.common.net.InetAddresses;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import nl.altindag.ssl.util.HostnameVerifierUtils;

/**
 * Provide an alternate hostnameVerifier for SSL to allow ip-based access to agent/controller. Normally this must failed.
 *
 */
public class UnsafeIpHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier INSTANCE = new UnsafeIpHostnameVerifier();

    private final HostnameVerifier delegate = HostnameVerifierUtils.createDefault();

    public static HostnameVerifier getInstance() {
        return INSTANCE;
    }

    private UnsafeIpHostnameVerifier() {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (InetAddresses.isInetAddress(hostname)) {
            return true;
        }
        return delegate.verify(hostname, session);
    }
}
