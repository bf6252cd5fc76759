/*
 * Resolves host names through Alibaba's pdns SDK, joining IPv4 and IPv6 results into one list.
 * Until init finds a key and sets the static flag, lookup returns null. Each address family is
 * read from the SDK cache first, with a direct query only when the cache has nothing, and the
 * address strings are then parsed into InetAddress values.
 */
package com.ld.sdk.net.dns.alipdns;

import com.alibaba.pdns.DNSResolver;
import com.ld.sdk.PrilaLor;
import com.ld.sdk.internal.LDNative;
import com.ld.sdk.util.LDLog;
import com.ld.sdk.util.LDUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AliPdnsResolver {

    /**
     * Static, so initialisation happens once per process across all instances. The lock lets only
     * one thread call DNSResolver.Init, and the flag is set only once it has returned.
     */
    private final static AtomicBoolean initialized = new AtomicBoolean();
    
    public void init() {
            // A null key leaves init doing nothing, so a later call can still initialise once a
            // key exists, and the key array must have at least three entries.
            boolean hasIds = LDNative.INSTANCE.getAliPdnsKey() != null;

        synchronized (initialized) {
            if (hasIds && !initialized.get()) {
                DNSResolver.Init(LDUtil.getApp(),
                        LDNative.INSTANCE.getAliPdnsKey()[0],
                        LDNative.INSTANCE.getAliPdnsKey()[1],
                        LDNative.INSTANCE.getAliPdnsKey()[2]);
                DNSResolver.setTimeout(3);
                DNSResolver.setEnableLogger(PrilaLor.getDebugLogEnable());
                // The flag is set only after configuration, so a lookup that reads it outside the
                // lock never reaches a resolver that Init has not yet set up.
                initialized.set(true);
                LDLog.e("AliPdns-> init");
            }
        }
    }

    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!initialized.get()) {
            LDLog.e("AliPdns-> lookup return by uninitialized");
            return null;
        }

        // IPv4 entries come before IPv6 ones, so two IPv4 results and one IPv6 result give three
        // addresses, with the IPv4 pair first.
        List<InetAddress> addresses = new ArrayList<>();
        List<InetAddress> ipv4ToInetAddresses = toInetAddresses(queryIpv4(hostname));

        if (ipv4ToInetAddresses != null && !ipv4ToInetAddresses.isEmpty()) {
            LDLog.d("AliPdns-> host："+hostname+" , ipv4 size ："+ipv4ToInetAddresses.size());
            addresses.addAll(ipv4ToInetAddresses);
        }

        List<InetAddress> ipv6ToInetAddresses = toInetAddresses(queryIpv6(hostname));
        if (ipv6ToInetAddresses != null && !ipv6ToInetAddresses.isEmpty()) {
            LDLog.d("AliPdns-> host："+hostname+" , ipv6 size ："+ipv6ToInetAddresses.size());
            addresses.addAll(ipv6ToInetAddresses);
        }

        if (!addresses.isEmpty()) {
            LDLog.d("AliPdns-> host："+hostname+" , use pdns. ");
            return addresses;
        }

        // Null rather than an empty list, and LDDns treats the two alike.
        LDLog.d("AliPdns-> host:"+hostname+" , pdns resolve fail , use system dns.");
        return null;
    }

    private String[] queryIpv4(String hostname) {
        // A null or zero-length cache result falls through to the direct query.
        String[] ipsV4ByHost = DNSResolver.getInstance().getIpv4ByHostFromCache(hostname, true);
        if (ipsV4ByHost == null || ipsV4ByHost.length == 0) {
            ipsV4ByHost = DNSResolver.getInstance().getIPsV4ByHost(hostname);
        }
        return ipsV4ByHost;
    }

    private String[] queryIpv6(String hostname) {
        String[] ipsV6ByHost = DNSResolver.getInstance().getIpv6ByHostFromCache(hostname, true);
        if (ipsV6ByHost == null || ipsV6ByHost.length == 0) {
            ipsV6ByHost = DNSResolver.getInstance().getIPsV6ByHost(hostname);
        }
        return ipsV6ByHost;
    }

    /**
     * Returns null for null or empty input. A string that is not a valid address makes getByName
     * throw UnknownHostException, which ends the whole lookup, and PdnsDelegate turns that into
     * null.
     */
    private List<InetAddress> toInetAddresses(String[] ips) throws UnknownHostException {
        if (ips == null || ips.length <= 0) {
            return null;
        }
        List<InetAddress> result = new ArrayList<>();
        for (String ip : ips) {
            result.add(InetAddress.getByName(ip));
        }

        return result;
    }
}
