/*
 * Runs one asynchronous HTTP request and reduces its outcome to a single string, an IP address or
 * null, passed to the callback on OkHttp's callback thread. A body that is a bare address is
 * passed on as is; any other body is read as key=value lines and the "ip" entry is used. Network
 * failures, non-2xx statuses, missing bodies and read errors all report null.
 */
package com.ld.sdk.net.monitor.pubip;

import com.ld.sdk.util.LDLog;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class IpHttpFetcher {
    public static void fetch(OkHttpClient client, Request request,  IpLookupProvider.ResponseCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the early returns.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onResponse(null);
                        return;
                    }
                    if (body == null) {
                        callback.onResponse(null);
                        return;
                    }
                    try {
                        String ip = body.string().trim();
                        if (isIpAddress(ip)) {
                            callback.onResponse(ip);
                        } else {
                            callback.onResponse(parseIp(ip));
                        }
                    } catch (IOException e) {
                        callback.onResponse(null);
                    }
                } catch (Exception e) {
                    callback.onResponse(null);
                }
            }
        });
    }

    public static boolean isIpAddress(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address instanceof Inet4Address || address instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static String parseIp(String response) {
        try {
            String[] lines = response.split("\n");
            for (String line : lines) {
                if (line.startsWith("ip=")) {
                    return line.split("=")[1];
                }
            }
        } catch (Throwable throwable) {
            LDLog.w("lookup response parse failed: " + throwable.getMessage());
        }
        return null;
    }
}
