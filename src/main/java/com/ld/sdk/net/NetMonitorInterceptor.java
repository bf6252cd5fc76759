/*
 * Times each request and reports it to LDNetMonitorManager when it throws an IOException, gets a
 * status other than 200, or runs longer than the manager's delay threshold. Monitoring is skipped
 * when it is disabled, or when the decoded URL is one that isMidDataHost accepts. For an
 * unsuccessful response the body is read into a string for the report, and the response is rebuilt
 * with a fresh body.
 */
package com.ld.sdk.net;

import android.text.TextUtils;

import com.ld.sdk.net.monitor.LDNetMonitorManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetMonitorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        IOException exception = null;
        Request request = chain.request();
        if (!LDNetMonitorManager.getInstance().isEnableNetMonitor()) {
            return chain.proceed(request);
        }
        String originalUrl = request.url().toString();
        // The decoded form is used only for the host check and the report, and the request still
        // goes out with its original URL.
        String url = URLDecoder.decode(originalUrl, "UTF-8");
        if (UrlHost.INSTANCE.isMidDataHost(url)) {
            return chain.proceed(request);
        }
        long timeStart = System.currentTimeMillis();
        String messageBody = null;
        try {
            response = chain.proceed(request);
            if (!response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                MediaType mediaType = null;
                try {
                    if (responseBody != null) {
                        mediaType = responseBody.contentType();
                        messageBody = responseBody.string();
                    }
                } finally {
                    if (null != responseBody) {
                        responseBody.close();
                    }
                }
                // Reading the body consumes it, so an equal body with the same media type is
                // rebuilt for callers to read, with a null or empty text becoming "".
                response = response.newBuilder().body(ResponseBody.create(mediaType, TextUtils.isEmpty(messageBody) ? "" : messageBody)).build();
            }
        } catch (IOException e) {
            exception = e;
            // Rethrown so the caller still sees the failure, while the finally block reports it
            // with a null response.
            throw e;
        } finally {
            long timeEnd = System.currentTimeMillis();
            long duration = timeEnd - timeStart;
            boolean hasException = !Objects.isNull(exception);
            // A non-200 success such as 204 is reported too, but with a null messageBody, because
            // only unsuccessful bodies are captured.
            boolean responseNot200 = !Objects.isNull(response) && response.code() != 200;
            // Both sides are milliseconds, so with a threshold of 3000 a 200 response that takes
            // 3500 ms is still reported.
            boolean interfaceIsTimeOut = duration > LDNetMonitorManager.getInstance().netMonitorDelayThreshold;
            if (hasException || responseNot200 || interfaceIsTimeOut) {
                LDNetMonitorManager.getInstance().report(request, response, url, timeStart, timeEnd, exception, messageBody);
            }
        }
        return response;
    }
}
