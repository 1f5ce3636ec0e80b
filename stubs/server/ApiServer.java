/*
 * Stand-in for the app's API server (its own backend, which cannot be had here), written from the
 * client code in me.openlight.shhy.api: every body is the AES/CBC/PKCS5Padding encryption of the
 * JSON text with the client's 32-byte key (the IV is its first 16 bytes), as base64url. It answers
 * /common/config from the JSON file it is given (its pm, update and notice objects and
 * latest_version), with ad_removed true only for an android_id whose payment it has completed;
 * /billing/payment with a new payment id; /billing/payment/complete by recording the payment of an
 * id it issued. A body it cannot read gets HTTP 500 with an encrypted error object.
 *
 * Start: java -cp <classes>:<android-all jar> server.ApiServer <port> <config.json>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Listens on the loopback address only. handle decrypts each body with crypt, then respond picks
 * the reply by URL path while holding the instance lock, which guards the payment map and the paid
 * set, and answer encrypts whatever comes back. The config file is read again on every
 * /common/config call, so edits to it show without a restart. A payment id is dropped once it is
 * completed, so completing it a second time gives error 2002 with HTTP 500. Unknown paths get 404.
 */
public class ApiServer {
    private static final String KEY = "YOUR_32_CHAR_SECRET_KEY_HERE_000";
    private static final int ERROR_INVALID_REQUEST = 2001;
    private static final int ERROR_UNKNOWN_PAYMENT = 2002;

    private final HttpServer mServer;
    private final String mConfigPath;
    /** Payment id to the android_id that asked for it. */
    private final Map<String, String> mPayments = new HashMap<>();
    private final Set<String> mPaidAndroidIds = new HashSet<>();

    public ApiServer(int port, String configPath) throws IOException {
        mConfigPath = configPath;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        new ApiServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("API server on 127.0.0.1:" + args[0] + " with " + args[1]);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(crypt(Cipher.DECRYPT_MODE, read(exchange.getRequestBody())));
        } catch (Exception e) {
            answer(exchange, 500, error(ERROR_INVALID_REQUEST, "unreadable request"));
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject response;
            synchronized (this) {
                response = respond(path, request);
            }
            if (response == null) {
                answer(exchange, 404, error(ERROR_INVALID_REQUEST, "no such path: " + path));
            } else if (response.has("error")) {
                answer(exchange, 500, response);
            } else {
                answer(exchange, 200, response);
            }
        } catch (Exception e) {
            answer(exchange, 500, error(ERROR_INVALID_REQUEST, String.valueOf(e.getMessage())));
        }
    }

    private JSONObject respond(String path, JSONObject request) throws Exception {
        String androidId = request.optString("android_id");
        switch (path) {
            case "/common/config": {
                JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(mConfigPath)), StandardCharsets.UTF_8));
                config.put("ad_removed", mPaidAndroidIds.contains(androidId));
                return config;
            }
            case "/billing/payment": {
                String paymentId = UUID.randomUUID().toString();
                mPayments.put(paymentId, androidId);
                return new JSONObject().put("payment_id", paymentId);
            }
            case "/billing/payment/complete": {
                String paymentId = request.optString("payment_id");
                if (!mPayments.containsKey(paymentId)) {
                    return error(ERROR_UNKNOWN_PAYMENT, "unknown payment id");
                }
                mPaidAndroidIds.add(mPayments.remove(paymentId));
                return new JSONObject().put("payment_id", paymentId).put("result", "completed");
            }
            default:
                return null;
        }
    }

    private static JSONObject error(int code, String text) {
        try {
            return new JSONObject().put("error", code).put("text", text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes;
        try {
            bytes = crypt(Cipher.ENCRYPT_MODE, body.toString()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Encrypts text to base64url, or decrypts base64url to text.
     */
    static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(KEY.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
