// Stand-in for the SDK's server (account, store, pay, host config, hot-update config, patch files)
// and for the public-IP services that PubIpLookup names. One HTTPS MockWebServer on 127.0.0.1 that
// takes CONNECT as a proxy: start() points https.proxyHost/https.proxyPort at it and writes a trust
// store holding its certificate, so every host name and fixed address the code names stays on this
// machine. It checks each signed request with the project's own AesCipher/Md5Hasher and answers
// LDResult JSON from its own state. Billing here never charges: orders are created unpaid unless a
// test calls setBillingPays(true).
package com.prilalor.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ld.sdk.net.crypto.AesCipher;
import com.ld.sdk.net.crypto.Md5Hasher;
import com.ld.sdk.net.interceptor.RequestUtilsKt;
import com.ld.sdk.util.LDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class SdkServer extends Dispatcher {
    private static final List<String> SERVER_HOSTS = Arrays.asList(
            "union-test.example", "union-gg.example", "union-alt.example", "union.example",
            "space-test.example", "space.example", "usercenter-test.example", "usercenter.example", "middata.example");
    private static final List<String> IP_HOSTS = Arrays.asList(
            "1.1.1.1", "2606:4700:4700::1111", "icanhazip.com", "ipv6.icanhazip.com", "api.ipify.org", "api6.ipify.org");
    private static final List<String> V6_HOSTS = Arrays.asList("2606:4700:4700::1111", "ipv6.icanhazip.com", "api6.ipify.org");
    private static SdkServer instance;

    private final ThreadLocal<InetAddress> caller = new ThreadLocal<>();
    private final MockWebServer server = new MockWebServer();
    private final String appKey;
    private final JsonObject productTable;
    private final Map<String, String> uidByAccount = new ConcurrentHashMap<>();
    private final Map<String, String> accountByToken = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private volatile JsonObject hostTable;
    private volatile JsonObject patchInfo;
    private volatile boolean billingPays;

    private SdkServer(Context context) throws Exception {
        appKey = context.getString(context.getResources().getIdentifier("ld_app_key", "string", context.getPackageName()));
        productTable = JsonParser.parseReader(new InputStreamReader(
                SdkServer.class.getResourceAsStream("products.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        HeldCertificate.Builder cert = new HeldCertificate.Builder().commonName("sdk-server-stand-in");
        for (String host : SERVER_HOSTS) {
            cert.addSubjectAlternativeName(host);
        }
        for (String host : IP_HOSTS) {
            cert.addSubjectAlternativeName(host);
        }
        String area = LDUtil.getAreaFromLanguage();
        cert.addSubjectAlternativeName("store-test-" + area + ".example").addSubjectAlternativeName("store-" + area + ".example");
        HeldCertificate held = cert.build();
        SSLSocketFactory tls = new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory();
        server.useHttps(new PeerNotingFactory(tls, caller), true);
        server.setDispatcher(this);
        // HTTP/1.1 keeps each request on its connection's thread, where the caller was noted.
        server.setProtocolNegotiationEnabled(false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("sdk-server", held.certificate());
        File store = File.createTempFile("sdk-server-trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // Under exec:java, Maven may have made the JVM's default SSL context, with the system's trust
        // store, before this one was written: FileDownloader's HTTPS connections are handed it here.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(held.certificate()).build().sslSocketFactory());
    }

    /**
     * Starts the one server of this process, before any client of the SDK exists.
     */
    public static synchronized SdkServer start(Context context) throws Exception {
        if (instance == null) {
            instance = new SdkServer(context);
        }
        return instance;
    }

    /**
     * Forgets accounts, orders, host table and patch: as a fresh server.
     */
    public void reset() {
        uidByAccount.clear();
        accountByToken.clear();
        files.clear();
        hostTable = null;
        patchInfo = null;
        billingPays = false;
    }

    public void setHostTable(JsonObject table) {
        hostTable = table;
    }

    /**
     * Serves the zip at https://space-test.example/patch/<version>/sdk_patch.zip and announces it.
     */
    public void setPatch(int version, byte[] zip) {
        String path = "/patch/" + version + "/sdk_patch.zip";
        files.put(path, zip);
        JsonObject info = new JsonObject();
        info.addProperty("patchVersion", version);
        info.addProperty("downloadUrl", "https://space-test.example" + path);
        info.addProperty("md5", LDUtil.md5(zip));
        patchInfo = info;
    }

    public void setBillingPays(boolean pays) {
        billingPays = pays;
    }

    public void forgetTokens() {
        accountByToken.clear();
    }

    /**
     * MockWebServer reads a tunnel's end from here: each connection is a CONNECT, then TLS.
     */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return peek();
        }
        String host = request.getHeader("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").replace("[", "").replace("]", "");
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        try {
            if (IP_HOSTS.contains(host)) {
                return ipAnswer(host, path);
            }
            byte[] file = files.get(path);
            if (file != null) {
                return new MockResponse().setBody(new Buffer().write(file)).setHeader("Content-Type", "application/zip");
            }
            switch (path) {
                case "/commonConfig/getServerDomain":
                    return signed(request, false) == null ? refuse(401, "bad sign") : ok(hostTable, false);
                case "/member/pay/config/checkHotUpdate":
                    return ok(patchInfo, false);
                case "/user/login":
                    return login(signed(request, true));
                case "/user/logout":
                    JsonObject out = signed(request, true);
                    if (out == null) return refuse(401, "bad sign");
                    accountByToken.remove(str(out, "token"));
                    return ok(null, false);
                case "/store/products":
                    return products(signed(request, false));
                case "/store/order":
                    return order(signed(request, true));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return refuse(500, e.toString());
        }
    }

    private MockResponse login(JsonObject body) {
        if (body == null) return refuse(401, "bad sign");
        String account = str(body, "account");
        if (account == null) {
            account = accountByToken.get(String.valueOf(str(body, "token")));
            if (account == null) return refuse(401, "token is not valid");
        } else {
            if (!account.matches("[A-Za-z0-9_.@-]{2,32}")) return refuse(400, "account name is not valid");
            String token = UUID.randomUUID().toString().replace("-", "");
            accountByToken.put(token, account);
            body.addProperty("token", token);
        }
        String uid = uidByAccount.computeIfAbsent(account, a -> String.valueOf(ids.incrementAndGet()));
        JsonObject session = new JsonObject();
        session.addProperty("uid", uid);
        session.addProperty("username", account);
        session.addProperty("token", str(body, "token"));
        return ok(session, true);
    }

    private MockResponse products(JsonObject body) {
        if (body == null) return refuse(401, "bad sign");
        String currency = str(body, "currency");
        if (currency == null) currency = productTable.get("defaultCurrency").getAsString();
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (JsonElement e : productTable.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            JsonElement price = p.getAsJsonObject("prices").get(currency);
            if (price == null) return refuse(400, "currency " + currency + " is not sold");
            JsonObject info = new JsonObject();
            info.addProperty("productId", p.get("productId").getAsString());
            info.addProperty("productName", p.get("productName").getAsString());
            info.addProperty("price", price.getAsLong());
            info.addProperty("currency", currency);
            list.add(info);
        }
        return ok(list, false);
    }

    private MockResponse order(JsonObject body) {
        if (body == null) return refuse(401, "bad sign");
        if (!accountByToken.containsKey(String.valueOf(str(body, "token")))) return refuse(401, "not logged in");
        JsonObject product = null;
        for (JsonElement e : productTable.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("productId").getAsString().equals(str(body, "productId"))) {
                product = e.getAsJsonObject();
            }
        }
        if (product == null) return refuse(400, "product " + str(body, "productId") + " does not exist");
        JsonElement price = product.getAsJsonObject("prices").get(String.valueOf(str(body, "currency")));
        if (price == null) return refuse(400, "currency " + str(body, "currency") + " is not sold");
        if (!price.getAsString().equals(str(body, "amount"))) {
            return refuse(400, "amount " + str(body, "amount") + " does not match the price " + price.getAsString());
        }
        String orderId = "LD" + ids.incrementAndGet();
        String state = billingPays ? "paid" : "unpaid";
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("state", state);
        return ok(order, false);
    }

    /**
     * The request's JSON body (or query) once its sign is checked, decrypted when it came encrypted;
     * null when the sign is missing or wrong.
     */
    private JsonObject signed(RecordedRequest request, boolean encrypted) {
        String timestamp = request.getHeader("timestamp");
        String requestId = request.getHeader("requestId");
        String sign = request.getHeader("sign");
        if (timestamp == null || requestId == null || sign == null) return null;
        String password = AesCipher.INSTANCE.shuffleString(appKey, Long.parseLong(timestamp));
        boolean post = "POST".equals(request.getMethod());
        String data = post ? request.getBody().readUtf8() : RequestUtilsKt.queryString(request.getRequestUrl());
        if (!Md5Hasher.INSTANCE.md5(password + timestamp + requestId + data).equals(sign)) return null;
        if (!post || data.isEmpty()) return new JsonObject();
        JsonObject body = JsonParser.parseString(data).getAsJsonObject();
        return encrypted ? JsonParser.parseString(AesCipher.INSTANCE.decrypt(body.get("data").getAsString(), password)).getAsJsonObject() : body;
    }


    /**
     * An LDResult with code 200; encrypted replies carry their data AES-encrypted with the key that
     * the reply's time shuffles, as DecryptInterceptor reads it.
     */
    private MockResponse ok(JsonElement data, boolean encrypt) {
        long time = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("message", "success");
        result.put("time", time);
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8");
        if (encrypt && data != null) {
            result.put("data", AesCipher.INSTANCE.encrypt(data.toString(), AesCipher.INSTANCE.shuffleString(appKey, time)));
            response.setHeader("encryptresponse", "true");
        } else {
            result.put("data", data);
        }
        return response.setBody(new Gson().toJson(result));
    }

    private static MockResponse refuse(int code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(new Gson().toJson(result));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }


    /**
     * The caller's own address, as text or in the trace format; a v6-only service cannot answer a
     * caller that reached it over IPv4.
     */
    private MockResponse ipAnswer(String host, String path) {
        InetAddress address = caller.get();
        boolean v6Service = V6_HOSTS.contains(host);
        // Here a v6-only service still accepts the IPv4 connection and answers 503, whereas the
        // public v6-only host names publish no IPv4 address, so a client on IPv4 fails while
        // connecting instead of getting a status.
        if (address == null || v6Service != (address instanceof Inet6Address)) {
            return new MockResponse().setResponseCode(503).setBody("no route over this address family");
        }
        String ip = address.getHostAddress();
        if (path.equals("/cdn-cgi/trace")) {
            // This trace carries only fl, h, ip, ts and http, while Cloudflare's real trace also
            // lists fields such as visit_scheme, uag, colo, loc and tls.
            return new MockResponse().setBody("fl=0\nh=" + host + "\nip=" + ip + "\nts=" + System.currentTimeMillis() / 1000 + "\nhttp=http/1.1\n");
        }
        // Any other path or query on these hosts gets the bare address and a newline, so
        // format=json, on which the public ipify service answers JSON, is ignored here.
        return new MockResponse().setBody(ip + "\n");
    }

    /**
     * Notes, for the connection's own thread, the address that a socket came from.
     */
    private static final class PeerNotingFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private final ThreadLocal<InetAddress> caller;

        PeerNotingFactory(SSLSocketFactory delegate, ThreadLocal<InetAddress> caller) {
            this.delegate = delegate;
            this.caller = caller;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            caller.set(s.getInetAddress());
            return delegate.createSocket(s, host, port, autoClose);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }
    }
}
