package com.ld.sdk.net.monitor.pubip;

import okhttp3.OkHttpClient;

/**
 * A public-IP service: looks up this device's public IPv4 and IPv6 addresses.
 */
public interface IpLookupProvider {
    void lookup(OkHttpClient client, IpResultCallback callback);

    interface ResponseCallback {
        void onResponse(String ip);
    }

    interface IpResultCallback {
        void onCallback(String ipv4, String ipv6);
    }
}
