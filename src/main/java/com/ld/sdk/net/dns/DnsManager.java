/*
 * Holds one process-wide PdnsDelegate and passes init and lookup straight to it, and the holder
 * class creates the instance on the first getInstance call.
 */
package com.ld.sdk.net.dns;

import java.net.InetAddress;
import java.util.List;

public class DnsManager {

    private final PdnsDelegate resolver = new PdnsDelegate();

    private static class SingletonHolder {
        private static final DnsManager INSTANCE = new DnsManager();
    }

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init() {
        resolver.init();
    }

    public List<InetAddress> lookup(String hostname) {
        return resolver.lookup(hostname);
    }
}
