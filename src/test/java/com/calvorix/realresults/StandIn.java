package com.calvorix.realresults;

import com.calvorix.backend.Backend;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URL;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Starts the backend stand-in (stubs/backend) once per JVM and reloads its seed data. Each
 * Robolectric sandbox has its own class loader, so a later one finds 443 taken and only resets.
 */
public final class StandIn {
    /**
     * One flag per class loader, so every Robolectric sandbox starts with it false; the
     * BindException below is what stops a second server.
     */
    private static boolean started;

    /** appSettings: pairs that change app 141's settings until the next call, e.g. "is_office", "1". */
    public static void start(String... appSettings) throws Exception {
        // Applies to every HttpsURLConnection opened afterwards in this JVM, including the app's
        // own, so it is set before the first request.
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        if (!started) {
            started = true;
            try {
                Backend.start();
            } catch (BindException e) {
                System.out.println("backend: already running in this JVM");
            }
        }
        StringBuilder b = new StringBuilder();
        // Reads key/value pairs; a trailing key without a value is dropped. No settings sends an
        // empty body, which reloads the seed data unchanged.
        for (int i = 0; i + 1 < appSettings.length; i += 2)
            b.append(i > 0 ? "&" : "").append(URLEncoder.encode(appSettings[i], UTF_8)).append('=').append(URLEncoder.encode(appSettings[i + 1], UTF_8));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://admin.backend.example/standin/reset").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(UTF_8));
        }
        // Any status other than 200 fails the test here rather than leaving old settings in place.
        if (c.getResponseCode() != 200) throw new IllegalStateException("backend stand-in reset: HTTP " + c.getResponseCode());
        c.getInputStream().close();
    }
}
