/*
 * Asks one provider's trace endpoint for each address family by connecting to its IPv4 and IPv6
 * servers by literal address. Each result goes to the callback as its own report, with the other
 * family left null.
 */
package com.ld.sdk.net.monitor.pubip.provider;

import com.ld.sdk.net.monitor.pubip.IpHttpFetcher;
import com.ld.sdk.net.monitor.pubip.IpLookupProvider;
import com.ld.sdk.util.LDLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CloudflareLookup implements IpLookupProvider {

    @Override
    public void lookup(OkHttpClient client, IpResultCallback callback) {
        Request requestV4 = new Request.Builder()
                .url("https://1.1.1.1/cdn-cgi/trace")
                .get()
                .build();
        // Connecting needs an IPv6 route; without one this fetch fails and reports null for the
        // IPv6 side.
        Request requestV6 = new Request.Builder()
                .url("https://[2606:4700:4700::1111]/cdn-cgi/trace")
                .get()
                .build();

        IpHttpFetcher.fetch(client, requestV4, ip -> {
            LDLog.d("CloudflareImplcallback lookup ipv4=" + ip);
            callback.onCallback(ip, null); // 只更新 ipv4
        });

        IpHttpFetcher.fetch(client, requestV6, ip -> {
            LDLog.d("CloudflareImplcallback lookup ipv6=" + ip);
            callback.onCallback(null, ip); // 只更新 ipv6
        });
    }
}
