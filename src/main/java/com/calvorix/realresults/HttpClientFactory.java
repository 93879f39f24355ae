/*
 * Builds an Apache HTTP client that sends http over plain sockets on port 80 and https through
 * TlsSocketFactory on port 443.
 */
package com.calvorix.realresults;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

// Stands in for the missing client factory: https goes through TlsSocketFactory.
public class HttpClientFactory {

    public static DefaultHttpClient createClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new TlsSocketFactory(), 443));
        // The thread-safe connection manager lets one client serve requests from several threads;
        // each call still builds a new client.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(registry));
    }
}
