// Stand-in for the Facebook SDK's GraphRequest: a GET to https://graph.facebook.com/<path> with the access token.
package com.facebook;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        new AsyncTask<Void, Void, GraphResponse>() {
            protected GraphResponse doInBackground(Void... params) {
                return request();
            }

            protected void onPostExecute(GraphResponse response) {
                callback.onCompleted(response);
            }
        }.execute();
    }

    /**
     * Any failure, such as a network error or a body that is not JSON, only yields null JSON here,
     * with code 0 if no reply came; the SDK also reports a FacebookRequestError.
     */
    private GraphResponse request() {
        Uri.Builder uri = Uri.parse("https://graph.facebook.com/").buildUpon().appendEncodedPath(graphPath.replaceFirst("^/", ""));
        for (String key : parameters.keySet()) {
            uri.appendQueryParameter(key, parameters.getString(key));
        }
        if (accessToken != null) {
            uri.appendQueryParameter("access_token", accessToken.getToken());
        }
        int code = 0;
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(uri.build().toString()).openConnection();
            code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            conn.disconnect();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return new GraphResponse(code, code < 400 ? json : null);
        } catch (Exception e) {
            return new GraphResponse(code, null);
        }
    }
}
