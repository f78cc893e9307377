/*
 * A stand-in for the sign-in service: a small in-memory HTTPS server that replaces the real authentication
 * server for the tests and the example. It speaks the client's wire protocol (config, register, activate,
 * cancel, start, finish) and does the real work of each step; it is no part of the library.
 */
package com.ixlevan.stub;

import com.ixlevan.CipherUtil;
import com.ixlevan.ControllerImpl;
import com.ixlevan.CryptoConfig;
import com.ixlevan.ErrorDetailsParser;
import com.ixlevan.Failure.ServerErrorType;
import com.ixlevan.ServerResponseParser;
import com.ixlevan.encap.android.client.api.InputType;
import com.ixlevan.encap.android.client.api.LoadConfigResult;
import com.sun.net.httpserver.*;

import java.io.*;
import java.lang.reflect.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.*;

/**
 * The stand-in server: {@link #start(Settings)} listens on 127.0.0.1 at a free port, state in memory per instance.
 * Keys the client hides are read from its own classes by reflection at each use, never kept.
 */
public final class StandInServer {
    /** What the server knows and does; read at each request, so tests may change it while it runs. */
    public static final class Settings {
        /** The activation codes it knows; each activates once. Code length and type in config follow them. */
        public final Set<String> codes = ConcurrentHashMap.newKeySet();
        public volatile int pinLength = 4;
        /** ANY leaves the type out of the PIN policy. */
        public volatile InputType pinType = InputType.NUMERIC;
        /** Null: no API key check. Null application id: any. */
        public volatile String apiKey, applicationId;
        public volatile int replyDelayMillis;
        public volatile boolean clientOnlyAllowed, transportKey = true;
        /** The context register hands out (text/plain), and a notice (null: none). */
        public volatile String contextTitle = "Activation", contextContent = "Activate this device", notice, noticeTitle;
        /** Wrong PINs before a registration locks; the response type of finish: 1 OTP, 2 MESSAGE, 3 SAML_TOKEN. */
        public volatile int maxAttempts = 3, responseType = 1;

        public Settings codes(String... known) {
            codes.addAll(Arrays.asList(known));
            return this;
        }
    }

    /** An error reply: HTTP 400 with the failure JSON. */
    static final class Refusal extends Exception {
        final ServerErrorType type;
        Integer remainingAttempts;

        Refusal(ServerErrorType type, String message) {
            super(message);
            this.type = type;
        }
    }

    private static final char[] PASSWORD = "stand-in".toCharArray();
    /** Names the key store file for every class loader (Robolectric), so the JVM keeps one certificate. */
    private static final String STORE = "com.ixlevan.stub.store";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyStore store;

    private final Settings settings;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(Settings settings) throws Exception {
        this.settings = settings;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Trusts the certificate (see trustItself), then starts a server with these settings. */
    public static StandInServer start(Settings settings) throws Exception {
        trustItself();
        return new StandInServer(settings);
    }

    /** "https://127.0.0.1:PORT/" */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** True when registrationId names a registration of this server whose activation finished. */
    public boolean isActivated(String registrationId) {
        Registration r = registrationId == null ? null : registrations.get(registrationId);
        return r != null && r.activated;
    }

    /** Points javax.net.ssl.trustStore(-Type, -Password) at a PKCS12 store holding the certificate; idempotent. */
    public static synchronized void trustItself() throws Exception {
        identity();
        System.setProperty("javax.net.ssl.trustStore", System.getProperty(STORE));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    }

    /** The public key pin, "sha256/" + Base64(SHA-256(encoded public key)), as PublicKeyPin reads it. */
    public static String pin() throws Exception {
        byte[] key = identity().getCertificate("cert").getPublicKey().getEncoded();
        return "sha256/" + base64(MessageDigest.getInstance("SHA-256").digest(key));
    }

    /** Key entry "key" and trusted entry "cert": self-signed RSA, CN and IP SAN 127.0.0.1, made once per JVM. */
    private static synchronized KeyStore identity() throws Exception {
        if (store == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            if (System.getProperty(STORE) != null) {
                try (InputStream in = new FileInputStream(System.getProperty(STORE))) {
                    keyStore.load(in, PASSWORD);
                }
                return store = keyStore;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=127.0.0.1");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name, pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            keyStore.load(null, null);
            keyStore.setKeyEntry("key", pair.getPrivate(), PASSWORD, new Certificate[]{cert});
            keyStore.setCertificateEntry("cert", cert);
            File file = File.createTempFile("stand-in", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
            System.setProperty(STORE, file.getPath());
            store = keyStore;
        }
        return store;
    }

    /** Runs the op the last path segment names; a Refusal is 400 + failure JSON, anything else a bare 500. */
    private void handle(HttpExchange exchange) {
        try {
            Thread.sleep(settings.replyDelayMillis);
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply;
            int status = 400;
            try {
                if (settings.apiKey != null && !settings.apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                    throw new Refusal(ServerErrorType.apiKeyVerificationFailed, "API key refused");
                }
                switch (path.substring(path.lastIndexOf('/') + 1)) {
                    case "config" -> reply = config(body);
                    case "register" -> reply = register(body);
                    case "activate" -> reply = activate(body);
                    case "cancel" -> reply = cancel(body);
                    case "start" -> reply = start(body);
                    case "finish" -> reply = finish(body);
                    default -> throw new FileNotFoundException(path);
                }
                status = 200;
            } catch (Refusal refusal) {
                reply = failure(refusal);
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException gone) {
                // The reply had begun, or the client left (e.g. timed out).
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject config(JSONObject body) throws Exception {
        checkApplication(body);
        String all = String.join("", settings.codes);
        int length = settings.codes.stream().mapToInt(String::length).max().orElse(0);
        InputType type = all.chars().allMatch(Character::isDigit) ? InputType.NUMERIC
                : all.chars().allMatch(Character::isLetter) ? InputType.ALPHA
                : all.chars().allMatch(Character::isLetterOrDigit) ? InputType.ALPHANUMERIC : InputType.ANY;
        JSONObject reply = new JSONObject();
        for (Method getter : LoadConfigResult.class.getDeclaredMethods()) {
            String name = getter.getName();
            if (Modifier.isPublic(getter.getModifiers()) && name.startsWith("get") && getter.getParameterCount() == 0) {
                name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                reply.put(name, getter.getReturnType() == int.class ? length : type.ordinal());
            }
        }
        return reply;
    }

    private JSONObject register(JSONObject body) throws Exception {
        checkApplication(body);
        boolean clientOnly = body.optBoolean("clientOnly");
        String code = body.optString("activationCode", null);
        if (clientOnly && !settings.clientOnlyAllowed) {
            throw new Refusal(ServerErrorType.clientOnlyDisallowed, "Client-only activation is not allowed");
        }
        if (!clientOnly && (code == null || !settings.codes.contains(code) || usedCodes.contains(code))) {
            throw new Refusal(ServerErrorType.incorrectActivationCode, "Unknown or used activation code");
        }
        Registration r = new Registration(UUID.randomUUID().toString(), body.optString("accountId", null),
                body.optString("applicationId", null), clientOnly, body.optBoolean("pinRequired"),
                settings.contextContent.getBytes(StandardCharsets.UTF_8), settings.transportKey);
        r.pushRegistrationId = body.optString("pushRegistrationId", null);
        r.code = clientOnly ? null : code;
        registrations.put(r.id, r);
        return session(r, r.id, settings.contextTitle, r.content, 0).put("transportKey", base64(r.transportKey))
                .put("notice", settings.notice).put("noticeTitle", settings.noticeTitle);
    }

    /** The registration's fields as register hands them out, with this session's token, context and purpose. */
    private JSONObject session(Registration r, String token, String title, byte[] content, int purpose)
            throws Exception {
        return new JSONObject().put("accountId", r.accountId).put("storeSuffix", r.applicationId)
                .put("activationToken", token).put("title", pinPolicy()).put("contentTitle", title)
                .put("content", base64(content)).put("contentType", "text/plain").put("keyData", base64(r.keyData))
                .put("purpose", purpose).put("serverKey", base64(r.serverKey))
                .put("wrappingKey", base64(r.wrappingKey)).put("sessionKey", base64(r.sessionKey))
                .put("macKey", base64(r.macKey)).put("owner", r.owner).put("comment", r.comment).put("alias2", r.alias2);
    }

    private JSONObject activate(JSONObject body) throws Exception {
        Registration r = registrations.get(body.optString("activationToken"));
        if (r == null) {
            throw new Refusal(ServerErrorType.notRegistered, "Unknown registration");
        }
        synchronized (r) {
            if (r.session == null) {
                throw new Refusal(ServerErrorType.noSession, "No open activation");
            }
            byte[] payload, publicKey = bytes(body, "publicKey");
            try {
                payload = open(bytes(body, "paddedPayload"), r.serverKey, false);
                byte[] transport = bytes(body, "transportPayload");
                if (!Arrays.equals(payload, r.transportKey == null ? transport : open(transport, r.transportKey, true))) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                throw new Refusal(ServerErrorType.activationFailed, "Activation data refused");
            }
            if (publicKey != null && !verified(publicKey, (r.comment + r.alias2).getBytes(StandardCharsets.UTF_8),
                    bytes(body, "signature"))) {
                throw new Refusal(ServerErrorType.invalidSignature, "Signature refused");
            }
            if (r.code != null && !usedCodes.add(r.code)) {
                throw new Refusal(ServerErrorType.incorrectActivationCode, "Used activation code");
            }
            r.payload = payload;
            r.keyHash = bytes(body, "keyHash");
            r.publicKey = publicKey;
            r.activated = true;
            r.session = null;
            r.lastUsed = System.currentTimeMillis();
            byte[] blob = r.transportKey == null ? r.content : seal(r.content, r.transportKey, true);
            return new JSONObject().put("blob", base64(blob)).put("revision", 2).put("keyword", Long.toString(r.lastUsed));
        }
    }

    private JSONObject cancel(JSONObject body) throws Exception {
        checkApplication(body);
        Registration r = registrations.get(body.optString("registrationId"));
        if (r != null) {
            synchronized (r) {
                r.session = null;
            }
        }
        return new JSONObject();
    }

    /**
     * Opens an authentication (1) or signing (2) session for the registration, as a push would; the next start
     * of the registration joins it. Returns the URL pushed to the app.
     */
    public String openSession(String registrationId, int purpose, String content) {
        Registration r = registrations.get(registrationId);
        synchronized (r) {
            r.purpose = purpose;
            r.context = content.getBytes(StandardCharsets.UTF_8);
            r.pending = UUID.randomUUID().toString();
            return url() + "start/" + (purpose == 2 ? "signing" : "authentication") + "?session=" + r.pending;
        }
    }

    /** Pushes an intermediate message for the open session of the registration; returns its URL. */
    public String pushIntermediate(String registrationId) {
        Registration r = registrations.get(registrationId);
        synchronized (r) {
            r.push = UUID.randomUUID().toString();
            return url() + "intermediate/" + (r.purpose == 2 ? "signing" : "authentication") + "?session=" + r.push;
        }
    }

    /** The push registration id the app last sent for the registration. */
    public String pushRegistrationId(String registrationId) {
        return registrations.get(registrationId).pushRegistrationId;
    }

    /** Opens a session: the pending one (its purpose and content) when there is one, else one of the request's. */
    private JSONObject start(JSONObject body) throws Exception {
        checkApplication(body);
        Registration r = registrations.get(body.optString("registrationId"));
        if (r == null || !r.activated) {
            throw new Refusal(ServerErrorType.notRegistered, "Unknown registration");
        }
        synchronized (r) {
            if (r.failures >= settings.maxAttempts) {
                throw new Refusal(ServerErrorType.lockedPinVerificationFailed, "Locked after wrong PINs");
            }
            String push = body.optString("pushSessionId", null);
            if (push != null && !push.equals(r.pending)) {
                throw new Refusal(ServerErrorType.incorrectPush, "Unknown push session");
            }
            r.push = r.pending;
            if (body.has("pushRegistrationId")) {
                r.pushRegistrationId = body.getString("pushRegistrationId");
            }
            int purpose = r.pending != null ? r.purpose : body.optInt("purpose");
            if (purpose == 2 && r.publicKey == null) {
                throw new Refusal(ServerErrorType.incorrectSignature, "No signing key registered");
            }
            if (r.pending == null) {
                r.context = body.optString("clientData", "").getBytes(StandardCharsets.UTF_8);
            }
            r.pending = null;
            r.purpose = purpose;
            r.session = UUID.randomUUID().toString();
            return session(r, r.session, purpose == 2 ? "Signing" : "Authentication", r.context, purpose);
        }
    }

    /** Checks the PIN proof (and the signature when signing) and answers with the response content. */
    private JSONObject finish(JSONObject body) throws Exception {
        String token = body.optString("activationToken");
        Registration r = registrations.values().stream().filter(x -> token.equals(x.session)).findFirst().orElse(null);
        if (r == null) {
            throw new Refusal(ServerErrorType.noSession, "No open session");
        }
        synchronized (r) {
            if (!r.activated || !token.equals(r.session)) {
                throw new Refusal(ServerErrorType.noSession, "No open session");
            }
            String push = body.optString("pushSessionId", null);
            if (push != null && !push.equals(r.push)) {
                throw new Refusal(ServerErrorType.incorrectPush, "Unknown push session");
            }
            if (!MessageDigest.isEqual(bytes(body, "proof"), r.payload)) {
                Refusal refusal = new Refusal(ServerErrorType.authenticationFailed, "Wrong PIN");
                refusal.remainingAttempts = Math.max(settings.maxAttempts - ++r.failures, 0);
                if (refusal.remainingAttempts == 0) {
                    r.session = null;
                }
                throw refusal;
            }
            String data = body.optString("data", "");
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(r.context);
            signed.write(data.getBytes(StandardCharsets.UTF_8));
            if (r.purpose == 2 && !verified(r.publicKey, signed.toByteArray(), bytes(body, "signature"))) {
                throw new Refusal(ServerErrorType.incorrectSignature, "Signature refused");
            }
            r.failures = 0;
            r.session = null;
            int type = settings.responseType;
            String blob = r.purpose == 2 ? "signed" : type == 1 ? otp(r) : type == 2 ? "authenticated"
                    : "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Subject><saml:NameID>"
                    + r.id + "</saml:NameID></saml:Subject></saml:Assertion>";
            long previous = r.lastUsed == 0 ? System.currentTimeMillis() : r.lastUsed;
            r.lastUsed = System.currentTimeMillis();
            return new JSONObject().put("blob", base64(blob.getBytes(StandardCharsets.UTF_8))).put("revision", type)
                    .put("keyword", Long.toString(previous));
        }
    }

    /** Six digits of HMAC-SHA256(macKey, 8-byte counter), truncated as RFC 4226 does. */
    private static String otp(Registration r) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(r.macKey, "HmacSHA256"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(r.counter++).array());
        int at = h[h.length - 1] & 15;
        return String.format("%06d", (ByteBuffer.wrap(h, at, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /** True when signature is a SHA256withRSA signature of data under the X.509-encoded RSA public key. */
    private static boolean verified(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private void checkApplication(JSONObject body) throws Refusal {
        if (settings.applicationId != null && !settings.applicationId.equals(body.optString("applicationId", null))) {
            throw new Refusal(ServerErrorType.applicationIdMismatch, "Unknown application id");
        }
    }

    /** The PIN policy as Properties XML, under the keys CryptoConfig reads, with the values it looks for. */
    private String pinPolicy() throws Exception {
        String yes = hidden(CryptoConfig.class, "decode", 132, -26, 24);
        int[][] keys = {{235, -21, 20}, {54, -14, 8}, {251, -13, 23}, {148, -17, 5}, {207, -1, 7}, {6, 0, 7}, {243, -21, 20}};
        String[] values = {Integer.toString(settings.pinLength), "0", "AES", "k", yes, yes, null};
        int[][] types = {{0, 4, -14}, {6, -9, -16}, {30, -9, -9}};
        if (settings.pinType != InputType.ANY) {
            int[] n = types[settings.pinType.ordinal()];
            values[6] = hidden(ControllerImpl.class, "decodeBytes", n[0], n[1], n[2]);
        }
        Properties policy = new Properties();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                policy.setProperty(hidden(CryptoConfig.class, "decode", keys[i][0], keys[i][1], keys[i][2]), values[i]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        policy.storeToXML(out, null);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The failure JSON ServerResponseParser reads, its keys taken from the parser itself. */
    private static JSONObject failure(Refusal refusal) throws Exception {
        Class<?> parser = ServerResponseParser.class;
        ServerErrorType type = refusal.type;
        String name = type == ServerErrorType.activationFailed ? hidden(parser, "decodeString", 7, -10, 65)
                : type == ServerErrorType.authenticationFailed ? hidden(parser, "decodeString", 7, 0, 26)
                : hidden(parser, "decodeString", 7, -27, 139) + type.name();
        JSONObject details = new JSONObject().put("fatal", false);
        if (refusal.remainingAttempts != null) {
            details.put(hidden(ErrorDetailsParser.class, "decodeString", 0, 0, 0), refusal.remainingAttempts.intValue());
        }
        JSONObject reply = new JSONObject();
        Object[] values = {-1, false, name, new JSONArray(), refusal.getMessage(), details};
        String[] fields = {"statusKey", "flagKey", "errorTypeKey", "detailsArrayKey", "messageKey", "detailsKey"};
        for (int i = 0; i < fields.length; i++) {
            Field key = parser.getDeclaredField(fields[i]);
            key.setAccessible(true);
            reply.put((String) key.get(null), values[i]);
        }
        return reply;
    }

    /** Calls the owner's private static (int, int, int) decoder with the owner's own numbers. */
    private static String hidden(Class<?> owner, String method, int a, int b, int c) throws Exception {
        Method decoder = owner.getDeclaredMethod(method, int.class, int.class, int.class);
        decoder.setAccessible(true);
        return (String) decoder.invoke(null, a, b, c);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String randomText() {
        return HexFormat.of().formatHex(random(16));
    }

    static String base64(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] bytes(JSONObject body, String name) {
        return body.has(name) ? Base64.getMimeDecoder().decode(body.optString(name)) : null;
    }

    /** IV16 + AES/CBC/PKCS5 under k = SHA-256(key), then with mac HMAC-SHA256 (key SHA-256(k)) over both. */
    static byte[] seal(byte[] data, byte[] key, boolean mac) throws Exception {
        byte[] k = CipherUtil.combineParts(new byte[][]{key}), iv = random(16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(CipherUtil.transform(data, k, iv, true));
        if (mac) {
            out.write(hmac(k, out.toByteArray()));
        }
        return out.toByteArray();
    }

    /** Reverses {@link #seal}; a wrong MAC or padding throws. */
    static byte[] open(byte[] sealed, byte[] key, boolean mac) throws Exception {
        byte[] k = CipherUtil.combineParts(new byte[][]{key});
        int end = sealed.length - (mac ? 32 : 0);
        if (mac && !MessageDigest.isEqual(hmac(k, Arrays.copyOf(sealed, end)), Arrays.copyOfRange(sealed, end, sealed.length))) {
            throw new SecurityException("MAC mismatch");
        }
        return CipherUtil.transform(Arrays.copyOfRange(sealed, 16, end), k, Arrays.copyOf(sealed, 16), false);
    }

    private static byte[] hmac(byte[] k, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CipherUtil.combineParts(new byte[][]{k}), "HmacSHA256"));
        return mac.doFinal(data);
    }
}
