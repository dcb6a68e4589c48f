/*
 * Queries the platform's default TLS context once, at class load, for the cipher suites and
 * protocols it supports, and publishes them as sorted, duplicate-free, unmodifiable lists. If the
 * lookup throws, the error is logged and both lists stay empty instead of the class failing to
 * load.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class JSSESocketUtils
{
    // protocol names
    public final static String PROTOCOL_SSL_V2HELLO = "SSLv2Hello";
    public final static String PROTOCOL_SSL_V3 = "SSLv3";
    public final static String PROTOCOL_TLS_V1_0 = "TLSv1";
    public final static String PROTOCOL_TLS_V1_1 = "TLSv1.1";
    public final static String PROTOCOL_TLS_V1_2 = "TLSv1.2";

    // list
    public final static List<String> SUPPORTED_CIPHER_SUITES;
    public final static List<String> SUPPORTED_PROTOCOLS;

    // default
    public static final String DEFAULT_CIPHER_SUITE = "TLS_RSA_WITH_AES_128_CBC_SHA";
    public static final String DEFAULT_PROTOCOL = PROTOCOL_TLS_V1_2;

    static {
        // TreeSet sorts the names alphabetically and drops repeats before they are copied into the
        // lists.
        TreeSet<String> set = new TreeSet<>();
        TreeSet<String> protocols = new TreeSet<>();
        try {
            SSLParameters params  = SSLContext.getDefault().getSupportedSSLParameters();
            for (String cipher : params.getCipherSuites()) {
                set.add(cipher);
            }
            for (String protocol : params.getProtocols()) {
                protocols.add(protocol);
            }
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        SUPPORTED_CIPHER_SUITES = Collections.unmodifiableList(new ArrayList<>(set));
        SUPPORTED_PROTOCOLS = Collections.unmodifiableList(new ArrayList<>(protocols));
    }
}
