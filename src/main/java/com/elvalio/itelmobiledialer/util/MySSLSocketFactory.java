/*
 * Every socket-making call goes to the delegate, and its result then passes through enableTLS
 * before it is returned; the cipher suite lists come straight from the delegate.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the connection's own SSLSocketFactory and turns on every TLS version the socket supports
 * from 1.2 up, which older devices leave off by default. Trust and certificates stay the delegate's.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public MySSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Non-SSL sockets come back untouched. The enabled list keeps its entries and their order, and
     * only supported 1.2/1.3 entries missing from it are appended: enabled [TLSv1] with supported
     * [TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1, TLSv1.2].
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
            // cannot grow.
            ArrayList<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
            for (String p : ssl.getSupportedProtocols())
                if ((p.equals("TLSv1.2") || p.equals("TLSv1.3")) && !protocols.contains(p))
                    protocols.add(p);
            // Set before the socket is handed back, so a handshake started later offers the added
            // versions.
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over the already connected socket s; autoClose says whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }
}
