/*
 * Queries one plain-text provider on separate IPv4 and IPv6 host names and sends each result to
 * the callback as its own report, with the family it did not query given as "".
 */
package com.ld.sdk.net.monitor.pubip.provider;

import com.ld.sdk.net.monitor.pubip.IpHttpFetcher;
import com.ld.sdk.net.monitor.pubip.IpLookupProvider;
import com.ld.sdk.util.LDLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class IcanhazipLookup implements IpLookupProvider {

    @Override
    public void lookup(OkHttpClient client, IpResultCallback callback) {
        Request requestV4 = new Request.Builder()
                .url("https://icanhazip.com/")
                .get()
                .build();
        Request requestV6 = new Request.Builder()
                .url("https://ipv6.icanhazip.com/")
                .get()
                .build();

        IpHttpFetcher.fetch(client, requestV4, ip -> {
            LDLog.d("IcanhazipImplcallback lookup ipv4=" + ip);
            // The aggregator treats "" like null, so only the queried family can be recorded.
            callback.onCallback(ip, "");
        });

        IpHttpFetcher.fetch(client, requestV6, ip -> {
            LDLog.d("IcanhazipImplcallback lookup ipv6=" + ip);
            callback.onCallback("", ip);
        });
    }

}
