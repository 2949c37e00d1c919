/*
 * Supplies sockets for the https Protocol that CommHttpClient registers with Commons HttpClient.
 * Each createSocket call takes the socket factory of SSLContext.getDefault() and opens a socket
 * from it. The variant with connection params binds and connects the socket itself so that the
 * params' timeout applies. A missing SSL algorithm is rethrown as UnknownHostException, so callers
 * only ever see an IOException.
 */
package com.rennero.common.fw.comm.communication;

import com.rennero.raymedi.common.util.HttpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class TrustAllSSLSocketFactory implements ProtocolSocketFactory {

    public static final TrustManager[] TRUST_ALL_CERTS = HttpUtils.getTrustManager();

    @Override
    public Socket createSocket(String remoteHost, int remotePort, InetAddress localAddress,
            int localPort) throws IOException {
        return createSslSocketFactory().createSocket(remoteHost, remotePort, localAddress,
                localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // Binds to the local address and port, then connects within the params' connect timeout
        // (0 waits without limit).
        Socket socket = createSslSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSslSocketFactory().createSocket(host, port);
    }

    /**
     * A new lookup runs on every socket request; the result is the factory of whatever context
     * SSLContext.getDefault returns at that moment.
     */
    private static SocketFactory createSslSocketFactory() throws UnknownHostException {
        try {
            SSLContext ctx = SSLContext.getDefault();
            return ctx.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // Wrapping in UnknownHostException keeps the failure within the IOException declared
            // by every createSocket method.
            throw new UnknownHostException(e.getMessage());
        }
    }

}
