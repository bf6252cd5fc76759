// Stand-in for Alibaba's pdns DNSResolver (not served by any registry here): the members the SDK
// calls, resolving through the system resolver with a cache of its own.
package com.alibaba.pdns;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DNSResolver {
    private static final DNSResolver INSTANCE = new DNSResolver();
    private static int timeoutSeconds = 3;
    private static boolean logEnabled;
    private final ConcurrentHashMap<String, String[]> cache = new ConcurrentHashMap<>();

    public static void Init(Context context, String accountId, String accessKeyId, String accessKeySecret) {
        log("init for account " + accountId);
    }

    /**
     * The stored timeout is never read: lookups go through the system resolver on its own timing,
     * whereas the library bounds its queries by this value.
     */
    public static void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    public static void setEnableLogger(boolean enable) {
        logEnabled = enable;
    }

    public static DNSResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The cached answer; with allowExpired false nothing cached is offered, since this cache keeps
     * no times.
     */
    public String[] getIpv4ByHostFromCache(String host, boolean allowExpired) {
        return allowExpired ? cache.get("4/" + host) : null;
    }

    public String[] getIpv6ByHostFromCache(String host, boolean allowExpired) {
        return allowExpired ? cache.get("6/" + host) : null;
    }

    public String[] getIPsV4ByHost(String host) {
        return resolve(host, true);
    }

    public String[] getIPsV6ByHost(String host) {
        return resolve(host, false);
    }

    private String[] resolve(String host, boolean v4) {
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (v4 ? address instanceof Inet4Address : address instanceof Inet6Address) {
                    ips.add(address.getHostAddress());
                }
            }
        } catch (Exception e) {
            log("resolve " + host + " failed: " + e);
        }
        String[] result = ips.toArray(new String[0]);
        if (result.length > 0) {
            cache.put((v4 ? "4/" : "6/") + host, result);
        }
        return result;
    }

    private static void log(String msg) {
        if (logEnabled) {
            Log.d("DNSResolver", msg);
        }
    }
}
