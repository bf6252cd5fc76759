/*
 * Robolectric tests of the SDK's networking against a local MockWebServer: request signing and
 * encrypted replies, body encryption, retries, the DNS fallback, the request monitor's reports,
 * host settings and public-IP lookup. Each test starts from an initialized UnityHost and first
 * waits until the monitor knows a public IPv4 address, so monitor reports carry one. Tracked
 * events are checked by parsing the JSON that the LDSDK log tag shows after "AppMetrica
 * reportEvent:".
 */
package com.ld.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.ld.sdk.api.SdkApiModel;
import com.ld.sdk.net.crypto.AesCipher;
import com.ld.sdk.net.crypto.Md5Hasher;
import com.ld.sdk.net.dns.LDDns;
import com.ld.sdk.net.monitor.LDNetMonitorManager;
import com.ld.sdk.net.monitor.pubip.IpHttpFetcher;
import com.ld.sdk.net.monitor.pubip.PubIpLookup;
import com.ld.sdk.patch.HostFetcher;
import com.ld.sdk.patch.bean.HostBean;
import com.prilalor.demo.host.UnityHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * This must equal the key the SDK combines with a timestamp through shuffleString to form its
     * AES password. The tests derive the same password to decrypt bodies and to check signatures.
     */
    private static final String KEY = "k7Qp2sVx9LmT4wRz";
    private final MockWebServer local = new MockWebServer();
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = UnityHost.initialized();
        // Port 0 lets the system pick a free port, and url() reads it back.
        local.start(InetAddress.getByName("127.0.0.1"), 0);
        long deadline = System.currentTimeMillis() + 20_000;
        // Waits up to 20 s for the first public-IP lookup. Each settle lets the host's pending
        // work run.
        while (LDNetMonitorManager.getInstance().publicIpv4.isEmpty() && System.currentTimeMillis() < deadline) {
            host.settle();
        }
        // Clearing after the wait keeps setup's own log lines out of the assertions.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws IOException {
        local.shutdown();
    }

    private String url() {
        return local.url("/").toString();
    }

    /**
     * Keeps log order, so index 0 is the earliest report of that event.
     */
    private static List<JSONObject> reported(String event) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LDSDK")) {
            String prefix = "AppMetrica reportEvent: " + event + ", value: ";
            if (l.msg.startsWith(prefix)) found.add(new JSONObject(l.msg.substring(prefix.length())));
        }
        return found;
    }

    @Test
    public void signedRequestAndEncryptedReply() throws Exception {
        // The reply is encrypted with the password derived from the key and this time. The client
        // can decrypt it only by taking the password from the reply's time field.
        long time = 1_700_000_000_000L;
        String data = AesCipher.INSTANCE.encrypt("{\"unionAppNewHost\":\"u.example\",\"storeApiHost\":\"s.example\"}",
                AesCipher.INSTANCE.shuffleString(KEY, time));
        // The encryptresponse header marks the data field as encrypted.
        local.enqueue(new MockResponse().setHeader("encryptresponse", "true")
                .setBody("{\"code\":200,\"message\":\"ok\",\"time\":" + time + ",\"data\":\"" + data + "\"}"));
        HostBean bean = new HostFetcher().fetchHost(url());
        assertEquals("u.example", bean.getUnionAppNewHost());
        assertEquals("s.example", bean.getStoreApiHost());

        RecordedRequest r = local.takeRequest();
        String ts = r.getHeader("timestamp");
        String password = AesCipher.INSTANCE.shuffleString(KEY, Long.parseLong(ts));
        assertEquals("10001", r.getHeader("appId"));
        // The sign header must be the md5 of password, timestamp and requestId joined together,
        // where the password comes from the request's own timestamp header.
        assertEquals(Md5Hasher.INSTANCE.md5(password + ts + r.getHeader("requestId")), r.getHeader("sign"));
    }

    @Test
    public void fullEncryptsThePostBodyAndSignOnlyKeepsIt() throws Exception {
        local.enqueue(new MockResponse().setBody("{\"code\":200}"));
        local.enqueue(new MockResponse().setBody("{\"code\":200}"));
        SdkApiModel api = new SdkApiModel();
        // login uses the full-encryption path and products only signs. Both go to the same server,
        // so takeRequest returns them in call order.
        api.getApiService(url()).login(Collections.singletonMap("account", "zoe")).execute();
        api.getApiService(url()).products(Collections.singletonMap("currency", "USD")).execute();

        RecordedRequest full = local.takeRequest();
        String password = AesCipher.INSTANCE.shuffleString(KEY, Long.parseLong(full.getHeader("timestamp")));
        String body = full.getBody().readUtf8();
        // The sent body is a JSON object whose data field holds the encrypted original form.
        String encrypted = new JSONObject(body).getString("data");
        assertEquals("{\"account\":\"zoe\"}", AesCipher.INSTANCE.decrypt(encrypted, password));
        // For an encrypted post the signature also covers the body exactly as sent.
        assertEquals(Md5Hasher.INSTANCE.md5(password + full.getHeader("timestamp") + full.getHeader("requestId") + body),
                full.getHeader("sign"));
        // The sign-only call sends its form as plain JSON.
        assertEquals("{\"currency\":\"USD\"}", local.takeRequest().getBody().readUtf8());
    }

    @Test
    public void retriesAnUnsuccessfulCallAndGivesTheLastResponse() throws Exception {
        // Two failing codes, then a success. The caller sees only the final 200, after three
        // requests.
        local.enqueue(new MockResponse().setResponseCode(503));
        local.enqueue(new MockResponse().setResponseCode(502));
        local.enqueue(new MockResponse().setBody("ok"));
        long start = System.currentTimeMillis();
        try (Response response = HttpClientManager.getInstance().getClient()
                .newCall(new Request.Builder().url(url()).build()).execute()) {
            assertEquals(200, response.code());
        }
        assertEquals(3, local.getRequestCount());
        // 3000 + 8000 ms is the least total time the two waits between attempts must take.
        assertTrue(System.currentTimeMillis() - start >= 3000 + 8000);
    }

    @Test
    public void dnsUsesTheSystemAndEndsWithItsErrorWithoutPdnsKeys() throws Exception {
        // localhost resolves through the system resolver.
        assertTrue(new LDDns().lookup("localhost").get(0).isLoopbackAddress());
        try {
            // The reserved .invalid domain never resolves. With no PDNS keys set, the fallback
            // logs that it is uninitialized, and the UnknownHostException still reaches the
            // caller.
            new LDDns().lookup("no-such-host.invalid");
            throw new AssertionError("resolved");
        } catch (UnknownHostException expected) {
            assertTrue(ShadowLog.getLogsForTag("LDSDK").stream().anyMatch(l -> l.msg.contains("AliPdns-> lookup return by uninitialized")));
        }
    }

    @Test
    public void monitorReportsCallsOtherThan200AndSlowOnesWithThePublicIp() throws Exception {
        // A 201, which is reported because it is not 200; a fast 200, which is not reported; and a
        // 200 whose headers arrive 700 ms late, which is reported as slow. So two events are
        // expected.
        local.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        local.enqueue(new MockResponse().setBody("fast"));
        local.enqueue(new MockResponse().setBody("slow").setHeadersDelay(700, TimeUnit.MILLISECONDS));
        OkHttpClient client = HttpClientManager.getInstance().getClient();
        for (int i = 0; i < 3; i++) {
            client.newCall(new Request.Builder().url(url() + "call" + i).build()).execute().close();
        }
        // Reports are queued, and settling lets them reach the log before it is read.
        host.settle();
        List<JSONObject> events = reported("net_request_event");
        assertEquals(2, events.size());
        assertEquals(url() + "call0", events.get(0).getString("request_url"));
        assertEquals(201, events.get(0).getInt("http_response_code"));
        assertEquals("127.0.0.1", events.get(0).getString("public_ip_v4"));
        assertEquals(url() + "call2", events.get(1).getString("request_url"));
        // The slow 200 has no http_response_code field, so that field is written only for codes
        // other than 200.
        assertFalse(events.get(1).has("http_response_code"));
    }

    @Test
    public void withTheMonitorTurnedOffNoRefreshRunsAndARetryClosesTheEarlierResponse() throws Exception {
        LDNetMonitorManager monitor = LDNetMonitorManager.getInstance();
        try {
            // Only the on/off flag differs from the restore call in finally.
            monitor.init(false, 500, 30);
            ShadowLog.clear();
            // Idling the main looper past 30 minutes brings no lookupPubIp log, which shows the
            // periodic public-IP refresh does not run while the monitor is off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
            assertTrue(ShadowLog.getLogsForTag("LDSDK").stream().noneMatch(l -> l.msg.equals("LDNetMonitor lookupPubIp")));
            // Unmonitored, the unsuccessful body reaches the retry unread.
            local.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
            local.enqueue(new MockResponse().setBody("ok"));
            try (Response response = HttpClientManager.getInstance().getClient()
                    .newCall(new Request.Builder().url(url()).build()).execute()) {
                // Getting "ok" shows the retry went on past the unread 503 body. This is the case
                // in which the earlier response has to be closed by the retry.
                assertEquals("ok", response.body().string());
            }
        } finally {
            // The manager is a shared singleton, so monitoring is turned back on for the tests
            // that follow.
            monitor.init(true, 500, 30);
        }
    }

    @Test
    public void reportFieldsFallBackToRequestIdAndCarryTheError() throws Exception {
        // Only a request_id header is set, so the report must take its request id from it.
        Request request = new Request.Builder().url(url()).header("request_id", "r-1").build();
        Response response = new Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1).code(404).message("nf").build();
        // report is called directly with a 404 response, a start time of 10, and an IOException as
        // the error.
        LDNetMonitorManager.getInstance().report(request, response, "path", 10, 25, new IOException("boom"), null);
        host.settle();
        JSONObject e = reported("net_request_event").get(0);
        assertEquals("r-1", e.getString("request_id"));
        assertEquals(404, e.getInt("http_response_code"));
        // A response without a body gives an empty http_response_data.
        assertEquals("", e.getString("http_response_data"));
        assertEquals(10, e.getLong("start_time"));
        assertTrue(e.getString("http_error_data").startsWith("java.io.IOException: boom"));
        assertTrue(e.getBoolean("is_proxy"));
    }

    @Test
    public void urlHostSettersAndHostChecks() {
        UrlHost hosts = UrlHost.INSTANCE;
        String store = hosts.getStoreUrl();
        try {
            // An empty host is ignored, and the previous store URL is kept.
            hosts.setStoreUrl("");
            assertEquals(store, hosts.getStoreUrl());
            hosts.setStoreUrl("shop-{area}.example");
            assertEquals("https://shop-en.example", hosts.getStoreUrl());
            assertTrue(hosts.isStoreHost("https://shop-en.example/store/products"));
            assertTrue(hosts.isKnownHost(hosts.getFallbackUnionUrl() + "/x"));
            assertFalse(hosts.isKnownHost("https://other.example/x"));
            assertTrue(hosts.isMidDataHost("https://middata.example/e"));
        } finally {
            // setStoreUrl takes a bare host, so the saved URL's scheme is cut off before
            // restoring.
            hosts.setStoreUrl(store.substring("https://".length()));
        }
    }

    @Test
    public void ipFetcherParsesPlainAndTraceBodies() throws Exception {
        // A plain address with a newline, key=value trace lines, text with no address, and an
        // empty ip= value. The first two give addresses and the last two give null.
        String[] bodies = {"203.0.113.7\n", "fl=1\nip=2001:db8::7\nts=1", "no address here", "ip="};
        for (String b : bodies) local.enqueue(new MockResponse().setBody(b));
        // A 500 reply gives null even though its body holds an address.
        local.enqueue(new MockResponse().setResponseCode(500).setBody("198.51.100.1"));
        List<String> ips = Collections.synchronizedList(new ArrayList<>());
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < 5; i++) {
            // fetch calls back asynchronously. The loop waits for each answer before the next
            // request, so answers line up with the queued replies.
            IpHttpFetcher.fetch(client, new Request.Builder().url(url()).build(), ips::add);
            while (ips.size() <= i) Thread.sleep(10);
        }
        assertEquals(java.util.Arrays.asList("203.0.113.7", "2001:db8::7", null, null, null), ips);
    }

    @Test
    public void publicIpLookupCallsBackOnceWithTheFirstAnswerPerFamily() throws Exception {
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        // One callback must carry the first answer for each family, with null for a family that
        // gives none.
        PubIpLookup.lookupPublicIps((v4, v6) -> answers.add(v4 + "/" + v6));
        long deadline = System.currentTimeMillis() + 20_000;
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // The extra 500 ms gives any second callback time to arrive, so the single-item list
        // proves there was only one.
        Thread.sleep(500);
        assertEquals(Collections.singletonList("127.0.0.1/null"), answers);
        // The level logger logged the lookups' requests and responses.
        assertTrue(ShadowLog.getLogsForTag("request").stream().anyMatch(l -> l.msg.startsWith("--> GET https://api.ipify.org/")));
        assertTrue(ShadowLog.getLogsForTag("response").stream().anyMatch(l -> l.msg.startsWith("<-- 200 https://api.ipify.org/")));
    }

    @Test
    public void curlLoggerLogsTheRequestAsACommand() throws Exception {
        local.enqueue(new MockResponse().setBody("{\"code\":200}"));
        Map<String, String> body = Collections.singletonMap("currency", "RUB");
        new SdkApiModel().getApiService(url()).products(body).execute();
        // The first CurlInterceptor line is the command for the products call.
        String curl = ShadowLog.getLogsForTag("CurlInterceptor").get(0).msg;
        // The base URL gets store/products appended, and requestId is the first -H option.
        assertTrue(curl, curl.startsWith("curl -X POST \"" + url() + "store/products\" -H \"requestId: "));
        // The -d payload is Gson's JSON of the map, showing this body goes out unencrypted.
        assertTrue(curl, curl.endsWith("-d '" + new Gson().toJson(body) + "'"));
    }
}
