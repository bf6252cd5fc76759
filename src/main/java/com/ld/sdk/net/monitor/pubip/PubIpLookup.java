/*
 * Sends a public-IP lookup to every provider in parallel over one shared OkHttp client and merges
 * their answers into a single callback. Each call gets its own result map, pending counter and
 * done flag. The aggregator keeps the first non-empty IPv4 and IPv6 it sees, and fires once when
 * both are known or when every expected report has arrived, whichever comes first; it then cancels
 * the requests still in flight.
 */
package com.ld.sdk.net.monitor.pubip;

import android.text.TextUtils;
import android.util.Log;

import com.ld.sdk.net.logging.LogInterceptor;
import com.ld.sdk.net.logging.LogLevel;
import com.ld.sdk.net.monitor.pubip.provider.CloudflareLookup;
import com.ld.sdk.net.monitor.pubip.provider.IcanhazipLookup;
import com.ld.sdk.net.monitor.pubip.provider.IpifyLookup;
import com.ld.sdk.util.LDLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class PubIpLookup {
    private static final List<IpLookupProvider> providers = Arrays.asList(
            new CloudflareLookup(),
            new IpifyLookup(),
            new IcanhazipLookup()
    );

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(buildLogInterceptor())
            .build();

    public static void lookupPublicIps(IpLookupProvider.IpResultCallback callback) {
        LDLog.d("pubIpLookup start");
        ConcurrentHashMap<String, String> results = new ConcurrentHashMap<>();
        // Two reports per provider, one per family: three providers give 6, and when the count
        // reaches 0 the callback is forced even if an address is still missing.
        AtomicInteger pending = new AtomicInteger(providers.size() * 2);
        AtomicBoolean isCallbackCalled = new AtomicBoolean(false);

        IpLookupProvider.IpResultCallback aggregator = (ipv4, ipv6) -> {
            LDLog.d("pubIpLookup callback");
            // Serialises reports that arrive on different OkHttp threads, so the flag check, the
            // map updates and the decrement act as one step.
            synchronized (isCallbackCalled) {
                if (isCallbackCalled.get()) return; // 已经回调过，跳过后续任务

                if (!TextUtils.isEmpty(ipv4)) {
                    results.putIfAbsent("ipv4", ipv4);
                }
                if (!TextUtils.isEmpty(ipv6)) {
                    results.putIfAbsent("ipv6", ipv6);
                }

                boolean hasBoth = results.containsKey("ipv4") && results.containsKey("ipv6");
                boolean allDone = pending.decrementAndGet() == 0;

                boolean shouldCallback = hasBoth || allDone;

                if (shouldCallback && isCallbackCalled.compareAndSet(false, true)) {
                    // The cancelled requests still report failure to this aggregator, but they
                    // return at the flag check above.
                    httpClient.dispatcher().cancelAll();
                    LDLog.d("pubIpLookup done: hasBoth=" + hasBoth);
                    // Either argument may be null when no provider returned that family.
                    callback.onCallback(results.get("ipv4"), results.get("ipv6"));
                }
            }
        };

        for (IpLookupProvider provider : providers) {
            provider.lookup(httpClient, aggregator);
        }
    }

    private static LogInterceptor buildLogInterceptor() {
        return new LogInterceptor.Builder()
                .setLevel(LogLevel.BODY)
                .log(Log.INFO)
                .request("request")
                .response("response")
                .build();
    }
}
