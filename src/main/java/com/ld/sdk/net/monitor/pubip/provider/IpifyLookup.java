/*
 * Follows the same pattern for another plain-text provider: one request per family on its own host
 * name, each result reported alone with the other family as "".
 */
package com.ld.sdk.net.monitor.pubip.provider;

import com.ld.sdk.net.monitor.pubip.IpHttpFetcher;
import com.ld.sdk.net.monitor.pubip.IpLookupProvider;
import com.ld.sdk.util.LDLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class IpifyLookup implements IpLookupProvider {

    @Override
    public void lookup(OkHttpClient client, IpResultCallback callback) {
        Request requestV4 = new Request.Builder()
                .url("https://api.ipify.org/")
                .get()
                .build();
        Request requestV6 = new Request.Builder()
                .url("https://api6.ipify.org/")
                .get()
                .build();

        // A null ip from a failed fetch still counts as one of the aggregator's expected reports,
        // so a failure never leaves it waiting.
        IpHttpFetcher.fetch(client, requestV4, ip -> {
            LDLog.d("IpifyImplcallback lookup ipv4=" + ip);
            callback.onCallback(ip, "");
        });

        IpHttpFetcher.fetch(client, requestV6, ip -> {
            LDLog.d("IpifyImplcallback lookup ipv6=" + ip);
            callback.onCallback("", ip);
        });
    }

}
