/*
 * Turns each request into a form-encoded POST run on a shared pool of daemon threads. The JSON
 * answer is split into three outcomes: success, a server error for non-200 codes, or a local
 * network or parse failure. The outcome is posted to the main thread's looper, where exactly one
 * listener callback runs. getPostToken builds a signature from the params, but it is called
 * separately and not by send. The singleton exists so that all callers share one thread pool.
 */
package cn.norvemex.purchase.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.Constant;

/**
 * Signs and sends requests to getServer()/Police_app/api on a background thread and posts the
 * answer back on the main thread.
 */
public class NetworkManager {

    /**
     * This constant is appended last, after "key=", to the string that getPostToken hashes.
     */
    private static final String SECRET = "jingwu_app_secret";
    private static NetworkManager instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "network");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Creates the manager lazily. The method is synchronized so that concurrent first callers
     * still share one instance and one pool.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /** MD5 of the sorted non-null params except "token", joined as k=v&..., plus the app key. */
    public String getPostToken(Map<String, String> params) {
        // The TreeMap copy sorts keys, so the order of setParam calls does not change the result.
        // For {b=2, a=1, token=t} the hashed text is "a=1&b=2&key=" followed by the constant.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            // Null values and the "token" entry are left out of the signature, but the signature
            // itself is not added to the params here.
            if (e.getValue() != null && !"token".equals(e.getKey())) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(SECRET);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
                // Masking the byte makes it unsigned, giving two lowercase hex digits per byte, so
                // the 16-byte digest becomes a 32-character string.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The checked exceptions from the digest lookup and the encoding are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Sends req; listener gets the answer on the main thread. */
    public void send(final AbstractRequest<?, ?> req, final ReqTag tag, final RequestListener listener) {
        // The Handler is bound to the main looper explicitly, so send may be called from any
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object data = null;
                MamaHaoServerError error = null;
                AbstractRequest.MamaHaoError clientError = null;
                try {
                    // The final URL is the server, then the fixed API path, then the request's own
                    // path, which must begin with "/".
                    JsonObject res = post(Constant.getServer() + "/Police_app/api" + req.getUrl(), req.getParam());
                    // Absent data becomes JsonNull, so parse never receives null.
                    JsonElement d = res.has("data") ? res.get("data") : JsonNull.INSTANCE;
                    // A missing or non-numeric code throws at this point, and the answer is
                    // reported as PARSE_ERROR.
                    int code = res.get("code").getAsInt();
                    // Only code 200 is parsed as success. Every other code becomes a server error
                    // carrying the envelope's msg.
                    if (code == 200) {
                        data = req.parse(d);
                    } else {
                        JsonElement msg = res.get("msg");
                        // A missing or JSON-null msg becomes "", so the error message itself is
                        // never null.
                        error = new DefaultMamahaoServerError(code, msg == null || msg.isJsonNull() ? "" : msg.getAsString());
                    }
                } catch (IOException e) {
                    // IOException covers connection failures, timeouts and non-200 HTTP statuses
                    // raised by post.
                    clientError = AbstractRequest.MamaHaoError.NETWORK_ERROR;
                } catch (RuntimeException e) {
                    // RuntimeException covers malformed JSON, a non-object root and Gson failures
                    // inside parse, and all of these are reported as PARSE_ERROR.
                    clientError = AbstractRequest.MamaHaoError.PARSE_ERROR;
                }
                // The three outcomes are copied into finals so that the main-thread Runnable can
                // capture them.
                final Object fData = data;
                final MamaHaoServerError fError = error;
                final AbstractRequest.MamaHaoError fClientError = clientError;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both errors to be null. The data may still be null, for
                        // example when a BeanRequest receives JsonNull.
                        if (fError == null && fClientError == null) {
                            // The callback goes to the listener argument, not to
                            // req.getListener().
                            listener.onRequestSuccess(tag, fData);
                        } else {
                            listener.onRequestFailure(tag, fError, fClientError);
                        }
                    }
                });
            }
        });
    }

    private JsonObject post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Params are sent in insertion order and null values are skipped, matching getPostToken.
        // Unlike the signature, keys and values are URL-encoded here.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting may take 10 s and reading the answer 20 s. Exceeding either throws an
            // IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // A non-200 HTTP status is turned into an IOException, so it surfaces as NETWORK_ERROR
            // even when the body holds JSON.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            try {
                // A root that is not a JSON object throws IllegalStateException here.
                return JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            } finally {
                in.close();
            }
        } finally {
            // The connection is released in finally whether the request succeeds or throws.
            conn.disconnect();
        }
    }
}
