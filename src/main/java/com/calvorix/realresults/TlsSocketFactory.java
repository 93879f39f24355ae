/*
 * Supplies TLS sockets to Apache HttpClient through its LayeredSocketFactory interface. It builds
 * one default TLS SSLContext lazily and checks each connected socket's certificate against the
 * host name with the platform's default HostnameVerifier. Both connecting paths, layering over an
 * existing socket and connecting a new one, run the handshake and host check before returning the
 * socket.
 */
package com.calvorix.realresults;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory {
    private SSLContext sslContext = null;
    private static SSLContext buildSslContext() throws IOException {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source, so
            // the system trust store decides which servers are accepted.
            sc.init(null, null, null);
            return sc;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    private static void verifyHostname(SSLSocket socket, String host) throws IOException {
        // The handshake must finish first so that the session holds the peer certificates the
        // verifier inspects; on a mismatch the socket is closed before throwing.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
    }
    private SSLContext getSslContext() throws IOException {
        // The context is built on first use and reused for every later socket from this instance.
        if (sslContext == null) {
            sslContext = buildSslContext();
        }
        return sslContext;
    }
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocketFactory sslSocketFactory = getSslContext().getSocketFactory();
        // Layers TLS over an already connected plain socket; autoClose decides whether closing the
        // TLS socket also closes the underlying one.
        SSLSocket sslsock = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
        verifyHostname(sslsock, host);
        return sslsock;
    }
    public Socket createSocket() throws IOException {
        SSLSocketFactory sslSocketFactory = getSslContext().getSocketFactory();
        return sslSocketFactory.createSocket();
    }
    public Socket connectSocket(Socket socket, String host, int port,
                                InetAddress localAddr, int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());
        if ((localAddr != null) || (localPort > 0)) {
            // A negative port with a given address becomes 0, letting the system pick any free
            // local port.
            if (localPort < 0)
                localPort = 0; // indicates "any"
            InetSocketAddress isa = new InetSocketAddress(localAddr, localPort);
            sslsock.bind(isa);
        }
        // A connection timeout of 0 waits without limit, as Socket.connect defines.
        sslsock.connect(remoteAddr, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        verifyHostname(sslsock, host);
        return sslsock;
    }
    /**
     * Every instance counts as equal and shares one hashCode, so any two instances are
     * interchangeable wherever HttpClient compares factories.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass().equals(TlsSocketFactory.class)) {
            return true;
        }
        return false;
    }
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
    public boolean isSecure(Socket socket) {
        return true;
    }
}
