/*
 * Turns an UnknownHostException from the resolver into null, so callers test only for null or
 * empty, which the resolver itself returns when uninitialised or when nothing resolves.
 */
package com.ld.sdk.net.dns;

import com.ld.sdk.net.dns.alipdns.AliPdnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class PdnsDelegate {

    private final AliPdnsResolver pdns = new AliPdnsResolver();

    public void init() {
        pdns.init();
    }

    public List<InetAddress> lookup(String hostname) {
        try {
            return pdns.lookup(hostname);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
