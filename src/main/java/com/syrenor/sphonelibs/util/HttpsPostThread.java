/*
 * The constructor only stores its inputs. start() runs run() on a new thread, which writes the
 * body, reads the whole reply through read() and calls the callback once at the end.
 */
package com.syrenor.sphonelibs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body and hands the HTTP status and the reply body to the callback, on this
 * thread. A connection that fails reaches the callback with code -1 and the error's message.
 */
public class HttpsPostThread extends Thread {

    public interface Callback {
        void onResult(int code, String result);
    }

    private final String url;
    private final String body;
    private final Callback callback;

    public HttpsPostThread(String url, String body, Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        int code = -1;
        String result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 15 s to connect and 10 s between reads; a timeout lands in the catch as
            // an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // If an IOException strikes after this line, the callback gets the real status with
            // the error message instead of -1.
            code = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx replies, so their bodies come from the error
            // stream, which read() turns into "" when it is null.
            result = read(code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            result = e.getMessage();
        }
        callback.onResult(code, result);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        // Decoding once, after all bytes are in, keeps a multi-byte character intact when it
        // straddles two 4096-byte reads.
        return out.toString("UTF-8");
    }
}
