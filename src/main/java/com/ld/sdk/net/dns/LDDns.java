/*
 * Resolves through the system resolver first, and falls back to the pdns path in DnsManager when
 * that throws or finds nothing.
 */
package com.ld.sdk.net.dns;

import com.ld.sdk.util.LDLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public class LDDns implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        LDLog.d("LDDns-> start query host: " + hostname + " by system dns.");
        List<InetAddress> addresses = null;
        boolean systemFailed = false;
        try {
            addresses = Dns.SYSTEM.lookup(hostname);
        } catch (Exception e) {
            LDLog.d("LDDns-> [" + hostname + "] , system dns error:" + e.getMessage());
            systemFailed = true;
        }

        // A null list here means the system lookup threw, and an empty one means it returned no
        // addresses.
        if (addresses == null || addresses.isEmpty()) {
            LDLog.d("LDDns-> [" + hostname + "] ,  system dns fail，use ali pdns.");
            List<InetAddress> aliPdnsLookup = DnsManager.getInstance().lookup(hostname);
            if (aliPdnsLookup == null || aliPdnsLookup.isEmpty()) {
                LDLog.d("LDDns-> [" + hostname + "] , pdns resolve fail，use system dns.");
            } else {
                LDLog.d("LDDns-> [" + hostname + "] , pdns resolve success，ip size : "+aliPdnsLookup.size());
                return aliPdnsLookup;
            }
        }

        // When the system lookup threw and pdns also failed, the system lookup runs again, so its
        // result or its exception reaches OkHttp instead of a null list.
        if (systemFailed) {
            return Dns.SYSTEM.lookup(hostname);
        }

        // This is the system result, which is also an empty list when the system lookup found
        // nothing without throwing and pdns failed.
        return addresses;
    }
}
